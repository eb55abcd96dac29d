/*
 * Routes each app start: on the first launch it records a flag in the "pref" preferences and opens
 * SplashActivity, otherwise HomeActivity, then finishes so this screen does not stay on the back
 * stack.
 */
package com.evmero.cumulusai.views

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

class LauncherActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()
        // A missing key defaults to true, so a fresh install counts as a first launch until the
        // flag is written below.
        var isFirstLaunch: Boolean = sharedPreferences!!.getBoolean("isFirstLaunch", true)
        Log.e("isFirstLaunch", "isFirstLaunch$isFirstLaunch")

        if (isFirstLaunch) {
            editor!!.putBoolean("isFirstLaunch", false)
            editor!!.commit()
            editor!!.apply()
            startActivity(Intent(this, SplashActivity::class.java))
        } else {
            startActivity(Intent(this, HomeActivity::class.java))
        }
        finish()
    }
}
