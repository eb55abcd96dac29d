/*
 * The ApiResponse envelope whose data is parsed as OTPVerifyResponseData, with the type fixed by
 * subclassing.
 */
package com.evmero.cumulusai.retrofit.model.verifyotp

import com.evmero.cumulusai.retrofit.model.ApiResponse

class OTPVerifyResponse : ApiResponse<OTPVerifyResponseData>()
