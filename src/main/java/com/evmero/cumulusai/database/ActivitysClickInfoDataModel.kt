/*
 * Immutable value pairing a button activity and an activity with a click count.
 */
package com.evmero.cumulusai.database

data class ActivitysClickInfoDataModel(
    val id: Long,
    val buttonActivityName: String,
    val activityName: String,
    val buttonActivityClickCount: Int
)
