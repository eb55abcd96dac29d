/*
 * Immutable value bundling one app activity's text fields and integer fields under an id.
 */
package com.evmero.cumulusai.database

data class AppsModel(
    val id:Long,
    val packageNamesList: String, val activityNames: String, val activityDesc:String,
    val activityId: String, val activityTime: String,
    val userActivityIds: Int, val activityTimeId: Int, val activitySwitch:Int,
    val activitySync:Int, val activitySyncEdited:Int, val activityTimeStamp:String,
    val systemPref:String
)
