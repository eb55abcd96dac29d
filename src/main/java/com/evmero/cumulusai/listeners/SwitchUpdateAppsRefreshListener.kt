/*
 * Callback with no arguments that a listener implements to be told to refresh.
 */
package com.evmero.cumulusai.listeners

interface SwitchUpdateAppsRefreshListener {
    fun switchUpdateAppsRefresh()
}
