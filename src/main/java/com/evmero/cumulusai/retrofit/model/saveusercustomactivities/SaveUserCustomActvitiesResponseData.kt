/*
 * Holds the server's record of a saved custom activity setup. Gson fills it from the JSON keys
 * named in each annotation. Every field starts null and stays null when its key is missing.
 */
package com.evmero.cumulusai.retrofit.model.saveusercustomactivities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evmero.cumulusai.views.SelectActivitiesScreen

class SaveUserCustomActvitiesResponseData {
    @SerializedName("activitiesList")
    @Expose
    var activitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel>? = null

    @SerializedName("applist")
    @Expose
    var applist: List<SelectActivitiesScreen.SaveUserActivityAppsListModel>? = null

    @SerializedName("createdDate")
    @Expose
    var createdDate: Long? = null

    @SerializedName("groupSwitchStatus")
    @Expose
    var groupSwitchStatus: String? = null

    @SerializedName("timeLimit")
    @Expose
    var timeLimit: String? = null

    /**
     * Typed Any, so Gson keeps whatever JSON value arrives; a number comes back as a Double,
     * unlike createdDate, which is read as a Long.
     */
    @SerializedName("updatedDate")
    @Expose
    var updatedDate: Any? = null

    @SerializedName("userCustomActivitiesId")
    @Expose
    var userCustomActivitiesId: Int? = null

    @SerializedName("userId")
    @Expose
    var userId: String? = null
}
