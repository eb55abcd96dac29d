/*
 * Callback telling a listener whether to change colour, along with the activities list.
 */
package com.evmero.cumulusai.listeners

import com.evmero.cumulusai.database.UserActivitysDataModel

interface OnItemColorChangeListener {
    fun onColorChange(shouldChangeColor: Boolean, activitiesList: List<UserActivitysDataModel>)
}
