/*
 * The ApiResponse envelope whose data is parsed as LoginResponseData; EmailSetupActivity reads its
 * status, statusCode and message.
 */
package com.evmero.cumulusai.retrofit.model.login

import com.evmero.cumulusai.retrofit.model.ApiResponse

class LoginResponse : ApiResponse<LoginResponseData>()
