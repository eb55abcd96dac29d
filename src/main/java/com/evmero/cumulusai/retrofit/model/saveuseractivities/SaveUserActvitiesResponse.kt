package com.evmero.cumulusai.retrofit.model.saveuseractivities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The server's envelope around SaveUserActvitiesResponseData.
 */
class SaveUserActvitiesResponse {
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
    var data: SaveUserActvitiesResponseData? = null
}
