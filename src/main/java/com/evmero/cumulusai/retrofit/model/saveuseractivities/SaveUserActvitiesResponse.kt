/*
 * The ApiResponse envelope whose data is parsed as SaveUserActvitiesResponseData, with the type
 * fixed by subclassing.
 */
package com.evmero.cumulusai.retrofit.model.saveuseractivities

import com.evmero.cumulusai.retrofit.model.ApiResponse

class SaveUserActvitiesResponse : ApiResponse<SaveUserActvitiesResponseData>()
