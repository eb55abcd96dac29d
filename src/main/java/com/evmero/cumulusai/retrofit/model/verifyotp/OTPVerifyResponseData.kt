/*
 * Receives the user record returned after a one-time code check. Gson maps each field from the
 * JSON key named in its annotation. Every field is nullable and starts null, so a missing key
 * leaves null instead of failing.
 */
package com.evmero.cumulusai.retrofit.model.verifyotp

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OTPVerifyResponseData {
    @SerializedName("createdDate")
    @Expose
    var createdDate: Long? = null

    @SerializedName("deviceId")
    @Expose
    var deviceId: String? = null

    @SerializedName("emailId")
    @Expose
    var emailId: String? = null

    @SerializedName("emailVerification")
    @Expose
    var emailVerification: String? = null

    @SerializedName("fcmId")
    @Expose
    var fcmId: String? = null

    @SerializedName("otp")
    @Expose
    var otp: String? = null

    /**
     * Typed Long here, while the custom activities response types its updatedDate as Any.
     */
    @SerializedName("updatedDate")
    @Expose
    var updatedDate: Long? = null

    @SerializedName("userId")
    @Expose
    var userId: String? = null

    @SerializedName("userInfoId")
    @Expose
    var userInfoId: Int? = null
}
