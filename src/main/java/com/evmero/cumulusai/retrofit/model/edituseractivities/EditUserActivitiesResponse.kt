/*
 * The ApiResponse envelope with untyped data, so only its status fields have a fixed type.
 */
package com.evmero.cumulusai.retrofit.model.edituseractivities

import com.evmero.cumulusai.retrofit.model.ApiResponse

class EditUserActivitiesResponse : ApiResponse<Any>()
