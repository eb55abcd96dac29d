/*
 * Logs Firebase Analytics events in two shapes, each method fetching the analytics instance from
 * the given context and packing a one- or two-entry bundle before logging. A null context or event
 * name throws inside the try, so the stack trace is printed and nothing is logged.
 */
package com.evmero.cumulusai.firebase

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseAnalyticsInstance {
    fun sendEvent(context: Context?, eventName: String?, eventMessage: String?) {
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
            val bundle = Bundle()
            // The name goes in as the item-name parameter, while eventMessage (below) is the event
            // name actually logged.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
            firebaseAnalytics.logEvent(eventMessage!!, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendCustomEvent(context: Context?, eventName: String?, eventMessageName: String?, eventMessage: String?) {
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
            val bundle = Bundle()
            // The caller chooses both the bundle key and its value, so the event carries one
            // custom parameter under whatever name is passed.
            bundle.putString(eventMessageName, eventMessage)
            firebaseAnalytics.logEvent(eventName!!, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
