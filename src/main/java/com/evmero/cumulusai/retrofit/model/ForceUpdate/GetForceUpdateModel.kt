/*
 * Serializable model whose status, code, message and Data list are all nullable and default to
 * null.
 */
package com.evmero.cumulusai.retrofit.model.ForceUpdate

import java.io.Serializable

class GetForceUpdateModel : Serializable {
    var status: Boolean? = null
    var statusCode: Int? = null
    var message: String? = null
    var data: List<Data>? = null

    /**
     * Data must stay Serializable, or serializing the outer model fails on its list.
     */
    class Data : Serializable {
        var forceUpdateId: Int? = null
        var platformType: String? = null
        var appVersion: String? = null
        var updateForceFlag: String? = null
        var appUrl: String? = null
        var msg: String? = null
        var created_date: Long? = null
    }
}
