/*
 * Gson maps a save-activities response onto these nullable fields by their @SerializedName keys,
 * and any missing key stays null.
 */
package com.evmero.cumulusai.retrofit.model.saveuseractivities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evmero.cumulusai.views.SelectActivitiesScreen

class SaveUserActvitiesResponseData {
    /**
     * Both the list and its elements are nullable, so a JSON null entry is kept as null.
     */
    @SerializedName("activitiesList")
    @Expose
    var activitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel?>? = null

    @SerializedName("applist")
    @Expose
    var applist: List<SelectActivitiesScreen.SaveUserActivityAppsListModel?>? = null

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
     * Because the type is Any, the JSON decides the runtime type: Gson makes a number a Double,
     * text a String and an object a map.
     */
    @SerializedName("updatedDate")
    @Expose
    var updatedDate: Any? = null

    @SerializedName("userActivitiesId")
    @Expose
    var userActivitiesId: Int? = null

    @SerializedName("userId")
    @Expose
    var userId: String? = null
}
