/*
 * Bundles the ids and the new group switch status, all as strings.
 */
package com.evmero.cumulusai.retrofit.model.switchupdate

data class SwitchUpdateRequest(
    val userActivitiesId: String,
    val userId: String,
    val groupSwitchStatus: String
)
