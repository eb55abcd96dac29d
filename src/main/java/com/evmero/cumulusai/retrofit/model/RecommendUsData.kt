/*
 * Gson fills these four strings from JSON keys of the same name; any key missing from a reply
 * leaves its field null.
 */
package com.evmero.cumulusai.retrofit.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One recommended app, as the server's getAppsInfo lists it.
 */
class RecommendUsData {
    @SerializedName("appName")
    @Expose
    var appName: String? = null

    @SerializedName("packageName")
    @Expose
    var packageName: String? = null

    @SerializedName("appIcon")
    @Expose
    var appIcon: String? = null

    @SerializedName("appUrl")
    @Expose
    var appUrl: String? = null
}
