/*
 * The ApiResponse envelope whose data is a list of ActivitiesResponseData entries; subclassing
 * fixes T so Gson knows that type.
 */
package com.evmero.cumulusai.retrofit.model.activities

import com.evmero.cumulusai.retrofit.model.ApiResponse

class ActivitiesResponse : ApiResponse<List<ActivitiesResponseData>>()
