package com.evmero.cumulusai.retrofit.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The server's envelope around each answer, as GetForceUpdateModel shows it.
 */
open class ApiResponse<T> {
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
    var data: T? = null
}
