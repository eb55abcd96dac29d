/*
 * Hands an activity result's request code, result code and optional data to a listener.
 */
package com.evmero.cumulusai.listeners

import android.content.Intent

interface GoogleAuthenticationListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
