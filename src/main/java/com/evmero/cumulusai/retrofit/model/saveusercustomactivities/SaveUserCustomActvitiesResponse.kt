/*
 * The ApiResponse envelope whose data is parsed as SaveUserCustomActvitiesResponseData, with the
 * type fixed by subclassing.
 */
package com.evmero.cumulusai.retrofit.model.saveusercustomactivities

import com.evmero.cumulusai.retrofit.model.ApiResponse

class SaveUserCustomActvitiesResponse : ApiResponse<SaveUserCustomActvitiesResponseData>()
