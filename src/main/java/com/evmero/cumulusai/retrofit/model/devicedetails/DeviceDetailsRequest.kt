/*
 * Immutable data class of nine non-null String fields; equals and copy() cover all nine.
 */
package com.evmero.cumulusai.retrofit.model.devicedetails

data class DeviceDetailsRequest(
    val deviceId: String,
    val deviceAndroidVersion: String,
    val country: String,
    val state: String,
    val city: String,
    val deviceName: String,
    val osType: String,
    val deviceLanguage: String,
    val fmcId: String
)
