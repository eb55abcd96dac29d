/*
 * The ApiResponse envelope whose data holds a single UserActivitiesResponseData object, fixed by
 * subclassing.
 */
package com.evmero.cumulusai.retrofit.model.getuseractivities

import com.evmero.cumulusai.retrofit.model.ApiResponse

class UserActivitiesResponse : ApiResponse<UserActivitiesResponseData>()
