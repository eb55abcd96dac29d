/*
 * Gson fills this holder from a response that carries both custom rows and standard activity rows;
 * either list stays null if its key is absent.
 */
package com.evmero.cumulusai.retrofit.model.getuseractivities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evmero.cumulusai.retrofit.model.getusercustomactivities.UserCustomActivitiesResponseList

class UserActivitiesResponseData {
    @SerializedName("customActivities")
    @Expose
    var customActivities: List<UserCustomActivitiesResponseList>? = null

    @SerializedName("userActivitiesList")
    @Expose
    var userActivitiesList: List<UserActivitiesResponseList>? = null
}
