package com.evmero.cumulusai.utility

import android.content.Context
import android.content.SharedPreferences

/**
 * The first-time-launch flag, kept in its own prefs file apart from "pref".
 */
class PrefManager(context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences("welcome", Context.MODE_PRIVATE)

    fun setFirstTimeLaunch(isFirstTime: Boolean) {
        pref.edit().putBoolean("IsFirstTimeLaunch", isFirstTime).apply()
    }

    fun isFirstTimeLaunch(): Boolean {
        return pref.getBoolean("IsFirstTimeLaunch", true)
    }
}
