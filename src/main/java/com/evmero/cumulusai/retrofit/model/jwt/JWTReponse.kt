/*
 * The ApiResponse envelope whose data field Gson reads as a plain string.
 */
package com.evmero.cumulusai.retrofit.model.jwt

import com.evmero.cumulusai.retrofit.model.ApiResponse

class JWTReponse : ApiResponse<String>()
