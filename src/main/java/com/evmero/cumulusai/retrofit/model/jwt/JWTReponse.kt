package com.evmero.cumulusai.retrofit.model.jwt

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The server's envelope around the token (String).
 */
class JWTReponse {
    @SerializedName("statusCode")
    @Expose
    var statusCode: Int? = null

    @SerializedName("status")
    @Expose
    var status: Boolean? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("data")
    @Expose
    var data: String? = null
}
