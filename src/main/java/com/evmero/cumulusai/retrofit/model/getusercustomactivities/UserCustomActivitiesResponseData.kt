/*
 * Reuses the combined response's JSON keys, but Gson reads userActivitiesList as custom rows and
 * leaves customActivities untyped, yielding plain maps, lists or primitives.
 */
package com.evmero.cumulusai.retrofit.model.getusercustomactivities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserCustomActivitiesResponseData {
    @SerializedName("customActivities")
    @Expose
    var customActivities: Any? = null

    @SerializedName("userActivitiesList")
    @Expose
    var userActivitiesList: List<UserCustomActivitiesResponseList>? = null
}
