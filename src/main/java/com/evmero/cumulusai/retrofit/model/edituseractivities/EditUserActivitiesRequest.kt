/*
 * Immutable data class of an Int id, three Strings and two lists of models nested in
 * SelectActivitiesScreen.
 */
package com.evmero.cumulusai.retrofit.model.edituseractivities

import com.evmero.cumulusai.views.SelectActivitiesScreen

/**
 * All six values are required and non-null.
 */
data class EditUserActivitiesRequest(
    val userActivitiesId: Int,
    val userId: String,
    val groupSwitchStatus: String,
    val timeLimit: String,
    val applist: List<SelectActivitiesScreen.SaveUserActivityAppsListModel>,
    val activitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel>
)
