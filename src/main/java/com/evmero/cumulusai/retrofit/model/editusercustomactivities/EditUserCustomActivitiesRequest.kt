package com.evmero.cumulusai.retrofit.model.editusercustomactivities

import com.evmero.cumulusai.views.SelectActivitiesScreen

//Edit User Custom Activities Request Body
data class EditUserCustomActivitiesRequest(
        val userCustomActivitiesId: Int,
        val userId: String,
        val groupSwitchStatus: String,
        val timeLimit: String,
        val applist: List<SelectActivitiesScreen.SaveUserActivityAppsListModel>,
        val activitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel>
)
