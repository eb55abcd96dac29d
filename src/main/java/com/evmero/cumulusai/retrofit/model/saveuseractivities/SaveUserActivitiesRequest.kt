/*
 * Immutable save request pairing userId and setting strings with two lists of model types nested
 * in SelectActivitiesScreen; nothing may be null.
 */
package com.evmero.cumulusai.retrofit.model.saveuseractivities

import com.evmero.cumulusai.views.SelectActivitiesScreen

data class SaveUserActivitiesRequest(
    val userId: String,
    val groupSwitchStatus: String,
    val timeLimit: String,
    val applist: List<SelectActivitiesScreen.SaveUserActivityAppsListModel>,
    val activitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel>,
    val systemPref: String
)
