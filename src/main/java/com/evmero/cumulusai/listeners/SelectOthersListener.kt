/*
 * Click callback carrying an activity name, selection state, custom-origin flag and the selected
 * activity's text.
 */
package com.evmero.cumulusai.listeners

interface SelectOthersListener {
    fun onClick(
        activityName: String?, isSelected: Boolean, isFromCustom: Boolean,
        selectedActivity: String?, selectedActivityDesc: String?
    )

}
