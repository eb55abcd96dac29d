/*
 * Gson maps one stored activities row onto this class by the @SerializedName keys; every field is
 * nullable and stays null when the JSON omits it, so callers must null-check each one.
 */
package com.evmero.cumulusai.retrofit.model.getuseractivities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evmero.cumulusai.views.SelectActivitiesScreen

class UserActivitiesResponseList {
    @SerializedName("userActivitiesId")
    @Expose
    var userActivitiesId: Int? = null

    @SerializedName("userId")
    @Expose
    var userId: String?= null

    /**
     * Uses the same nested item types as EditUserCustomActivitiesRequest, so these lists can be
     * passed into an edit request once a null value is handled.
     */
    @SerializedName("activitiesList")
    @Expose
    var activitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel>? = null

    @SerializedName("timeLimit")
    @Expose
    var timeLimit: String? = null

    @SerializedName("createdDate")
    @Expose
    var createdDate: Long? = null

    @SerializedName("updatedDate")
    @Expose
    var updatedDate: Long? = null

    @SerializedName("groupSwitchStatus")
    @Expose
    var groupSwitchStatus: String? = null

    @SerializedName("applist")
    @Expose
    var applist: List<SelectActivitiesScreen.SaveUserActivityAppsListModel>? = null

    @SerializedName("systemPref")
    @Expose
    var systemPref: String? = null
}
