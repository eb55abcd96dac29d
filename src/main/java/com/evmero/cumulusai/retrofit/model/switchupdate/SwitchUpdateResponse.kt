/*
 * The ApiResponse envelope with untyped data, which Gson reads as generic JSON values.
 */
package com.evmero.cumulusai.retrofit.model.switchupdate

import com.evmero.cumulusai.retrofit.model.ApiResponse

class SwitchUpdateResponse : ApiResponse<Any>()
