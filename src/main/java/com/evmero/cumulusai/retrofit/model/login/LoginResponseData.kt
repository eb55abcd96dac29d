/*
 * Gson fills a login response by reflection, matching each JSON key named in @SerializedName to a
 * field. Every field is nullable and starts as null, so a key missing from the JSON leaves it
 * null. Timestamps arrive as Long and userInfoId as Int.
 */
package com.evmero.cumulusai.retrofit.model.login

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginResponseData {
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
