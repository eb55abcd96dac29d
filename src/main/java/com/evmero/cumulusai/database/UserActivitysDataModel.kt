/*
 * Immutable value holding a user activity's name, description, id text and sytemPref.
 */
package com.evmero.cumulusai.database

data class UserActivitysDataModel(
    val id:Long, val activityName:String, val activityDesc:String, val activityId:String
    , val sytemPref:String
)
