/*
 * Immutable value for one notification, keeping its title, description, package name and time, all
 * as strings.
 */
package com.evmero.cumulusai.database

data class UserNotificationDataModel(val id:Long, val notificationTitle:String,
                                     val notificationDesc:String, val notificationPkgName:String,
                                     val notificationTime:String)
