/*
 * Immutable login request body of four non-null string fields.
 */
package com.evmero.cumulusai.retrofit.model.login

data class LoginRequest(
    val emailId: String,
    val fcmId: String,
    val deviceId: String,
    val googleLogin: String,
)
