/*
 * Pairs an email address with the one-time code entered for it.
 */
package com.evmero.cumulusai.retrofit.model.verifyotp

data class OTPVerifyRequest(
    val emailId: String,
    val otp: String
)
