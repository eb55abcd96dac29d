package com.evmero.cumulusai.retrofit.model.devicedetails

import com.evmero.cumulusai.retrofit.model.ApiResponse

/**
 * The ApiResponse envelope with untyped data, which Gson reads as generic maps, lists or
 * primitives.
 */
class DeviceDetailsResponse : ApiResponse<Any>()
