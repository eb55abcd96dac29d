/*
 * The shared ApiResponse envelope with untyped data, which Gson reads as generic JSON values.
 */
package com.evmero.cumulusai.retrofit.model

class DeleteUserActivitiesResponse : ApiResponse<Any>()
