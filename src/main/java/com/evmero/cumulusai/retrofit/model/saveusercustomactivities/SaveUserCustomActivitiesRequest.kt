/*
 * Carries one user's custom activity setup (group switch status, time limit, chosen apps and
 * activities) as a single request with no optional fields.
 */
package com.evmero.cumulusai.retrofit.model.saveusercustomactivities

import com.evmero.cumulusai.views.SelectActivitiesScreen

data class SaveUserCustomActivitiesRequest(
    val userId: String,
    val groupSwitchStatus: String,
    val timeLimit: String,
    val applist: MutableList<SelectActivitiesScreen.SaveUserActivityAppsListModel>,
    val activitiesList: MutableList<SelectActivitiesScreen.SaveUserActivitysListModel>
)
