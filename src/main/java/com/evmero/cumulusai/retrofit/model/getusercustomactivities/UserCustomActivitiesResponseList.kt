/*
 * Gson maps one custom activities row onto this class; its fields match the standard row apart
 * from the id key and the absent systemPref.
 */
package com.evmero.cumulusai.retrofit.model.getusercustomactivities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evmero.cumulusai.views.SelectActivitiesScreen

class UserCustomActivitiesResponseList {
    /**
     * EditUserCustomActivitiesRequest needs this id as a non-null Int, so check it for null before
     * building that request from a fetched row.
     */
    @SerializedName("userCustomActivitiesId")
    @Expose
    var userCustomActivitiesId: Int? = null

    @SerializedName("userId")
    @Expose
    var userId: String? = null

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
}
