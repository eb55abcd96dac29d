/*
 * Gson model of three nullable fields, each bound to a fixed JSON key.
 */
package com.evmero.cumulusai.retrofit.model.activities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ActivitiesResponseData {
    /**
     * Renaming a property keeps its JSON key, which this annotation sets.
     */
    @SerializedName("activitiesLkpId")
    @Expose
    var activitiesLkpId: Int? = null

    @SerializedName("activityName")
    @Expose
    var activityName: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null
}
