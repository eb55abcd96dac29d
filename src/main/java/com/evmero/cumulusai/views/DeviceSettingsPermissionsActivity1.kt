/*
 * Shows the overlay-permission step with a progress image, a button that opens the system overlay
 * settings for this package, Skip, and a close icon that goes to the home screen. onResume checks
 * the permission on every return and, once it is granted, hands off through openUsageAccessStep,
 * which also finishes this screen. The "isFromHomePermissions" flag in the "pref" file decides
 * where Skip leads.
 */
package com.evmero.cumulusai.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.Utility

/**
 * The overlay ("display over other apps") step. Once the permission is granted it goes on to the
 * usage access step, DeviceSettingsPermissionsActivity2.
 */
class DeviceSettingsPermissionsActivity1 : AppCompatActivity() {
    private var donebtn: Button? = null
    private var skipbtn: Button? = null
    private var closebtn: ImageView? = null
    private var progressIcon: ImageView? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var databaseHelper: DatabaseHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings_permissions1)
        donebtn = findViewById<Button>(R.id.gotitBtn)
        skipbtn = findViewById<Button>(R.id.skipBtn)
        closebtn = findViewById<ImageView>(R.id.closeIcon)
        progressIcon = findViewById<ImageView>(R.id.progressIcon)
        databaseHelper = DatabaseHelper(this)
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(
                this@DeviceSettingsPermissionsActivity1,
                R.color.black
            )
            WindowCompat.getInsetsController(window, window.decorView)
                .setAppearanceLightStatusBars(true)
        }
        sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // Utility.statusBarColor runs after the window settings above, so anything it sets
        // replaces them.
        Utility.statusBarColor(this)

        donebtn!!.setOnClickListener {
            // The settings screen opens only while the permission is missing; if it is already
            // granted, the tap moves on at once. If no activity handles the settings intent, the
            // exception is printed and the screen stays as it is.
            if (!Settings.canDrawOverlays(this)) {
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            } else {
                openUsageAccessStep()
            }
        }

        // Skip goes where the usage access step's Skip goes.
        skipbtn!!.setOnClickListener {
            // Coming from home, the app list from the database is copied into an ArrayList, the
            // type putParcelableArrayListExtra requires; otherwise GetStartedScreenActivity opens.
            // This screen is not finished in either case.
            if (sharedPreferences.getBoolean("isFromHomePermissions", false)) {
                intent = Intent(this, ConfigureAppsActivity::class.java)
                intent.putParcelableArrayListExtra(
                    "appInfoList",
                    ArrayList(databaseHelper.getAppInfoList())
                )
                startActivity(intent)
            } else {
                startActivity(Intent(this, GetStartedScreenActivity::class.java))
            }
        }

        closebtn!!.setOnClickListener {
            // The home intent goes out in a new task, and this activity stays on its back stack
            // underneath.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Coming back from the overlay settings screen with the permission granted moves on without a
     * tap.
     */
    override fun onResume() {
        super.onResume()
        // Android 14 and later get permission_progress1; earlier versions get
        // permission_progress2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            progressIcon!!.setImageResource(R.drawable.permission_progress1)
        } else {
            progressIcon!!.setImageResource(R.drawable.permission_progress2)
        }
        // This check also runs on the first resume, so a permission granted earlier skips this
        // screen right away.
        if (Settings.canDrawOverlays(this)) {
            openUsageAccessStep()
        }
    }

    // This screen is finished, so Back from the usage access step does not land here again.
    private fun openUsageAccessStep() {
        startActivity(Intent(this, DeviceSettingsPermissionsActivity2::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
}
