/*
 * A single no-argument callback; what it refreshes is left to the implementer.
 */
package com.evmero.cumulusai.listeners

interface SelectAllRefreshListener {
    fun refreshSelectAllrefreshlistener()
}
