/*
 * Runs the usage access step of a permission setup flow. The screen asks for usage access, then
 * sends the user on to runtime permissions, app configuration or a get-started screen, and
 * finishes itself with finishAffinity. onCreate wires the buttons and, for a fixed set of device
 * makers, shows a battery hint dialog while the "batteryPermision" preference is false. onResume
 * checks usage access again each time the user comes back from system settings. The route it takes
 * depends on the Android version, the "isFromHomePermissions" preference and whether Utility
 * reports every permission granted.
 */
package com.evmero.cumulusai.views

import android.accounts.AccountManager
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.Utility

import java.util.Locale

class DeviceSettingsPermissionsActivity2 : AppCompatActivity() {
    private var donebtn: Button? = null
    private var skipbtn: Button? = null
    private var closebtn: ImageView? = null
    private var progressIcon: ImageView? = null
    /**
     * Only showDiscardPopup assigns this, so any read elsewhere must first check isInitialized. On
     * devices outside the maker list, or once the battery flag is true, it is never set.
     */
    private lateinit var dialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor


    /**
     * Lowercased with the default locale in onCreate before the substring checks, so only
     * lowercase patterns in that check can match.
     */
    private var manufacturer: String? = null
    private lateinit var databaseHelper: DatabaseHelper

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings_permissions2)
        donebtn = findViewById<Button>(R.id.gotitBtn)
        skipbtn = findViewById<Button>(R.id.skipBtn)
        closebtn = findViewById<ImageView>(R.id.closeIcon)
        progressIcon = findViewById<ImageView>(R.id.progressIcon)
        databaseHelper = DatabaseHelper(this)
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(
                this@DeviceSettingsPermissionsActivity2,
                R.color.black
            )

            // setAppearanceLightStatusBars(true) asks for dark status bar icons, drawn over the
            // black background set just above; Utility.statusBarColor runs after this block.
            val insetsController =
                WindowCompat.getInsetsController(window, window.decorView)
            insetsController.setAppearanceLightStatusBars(true)
        }

        // Both flags read here live in the private "pref" file, and the keys must match whatever
        // code writes them, spelling included. A missing key reads as false, which means the popup
        // is eligible and the "not from home" routes are taken.
        sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        Utility.statusBarColor(this)

        val permissionDevice = sharedPreferences.getBoolean("batteryPermision", false)
        manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        Log.e("manufacturer","manufacturer"+manufacturer)
        // These manufacturers get the battery hint popup until the battery permission is recorded
        if (manufacturer!!.contains("oneplus") ||
            manufacturer!!.contains("nokia") ||
            manufacturer!!.contains("Xiaomi") ||
            manufacturer!!.contains("asus") ||
            manufacturer!!.contains("vivo") ||
            manufacturer!!.contains("oppo") ||
            manufacturer!!.contains("huawei") ||
            manufacturer!!.contains("coloros") ||
            manufacturer!!.contains("iqoo") ||
            manufacturer!!.contains("miui") ||
            manufacturer!!.contains("letv") ||
            manufacturer!!.contains("meizu") ||
            manufacturer!!.contains("xiaomi")
        ) {
            // The maker check only decides whether the hint can appear. When the flag is already
            // true, no dialog exists and onResume can move on at once.
            if(!permissionDevice)
            showDiscardPopup()
        }

        // One button serves as Allow or Next, and onResume sets its label. Without usage access it
        // opens the system usage access list. If resolveActivity finds no handler, the tap does
        // nothing.
        donebtn!!.setOnClickListener {
            if (!Utility.hasUsageAccessPermission(this)) {
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            } else {
                // Check the Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Code for Android 14 or newer
                    println("Running on Android 14 or newer")
                    // On Android 14 and newer, the home flag and the granted state are ignored,
                    // and RuntimePermissionsActivity1 starts without the appInfoList extra.
                    startActivity(Intent(this.applicationContext,RuntimePermissionsActivity1::class.java))
                    finishAffinity()
                } else {
                    // Code for older versions of Android
                    println("Running on an older version of Android")
                    // Both branches send the not-granted case to RuntimePermissionsActivity1 with
                    // the stored app list. They differ only when everything is granted: the home
                    // flag leads to ConfigureAppsActivity, otherwise GetStartedScreenActivity.
                    val isFromHomePermissions = sharedPreferences.getBoolean("isFromHomePermissions", false)
                    if (isFromHomePermissions)
                    {
                        val allPermissionsGranted = Utility.allPermissionGranted(this)
                        if (!allPermissionsGranted) {
                            // This assigns the Activity's own intent property through setIntent,
                            // not a local variable, so the activity's intent is replaced before
                            // startActivity.
                            intent = Intent(
                                this,
                                RuntimePermissionsActivity1::class.java
                            )
                            // The database list is copied into an ArrayList because
                            // putParcelableArrayListExtra takes that type.
                            intent.putParcelableArrayListExtra(
                                "appInfoList",
                                ArrayList(databaseHelper.getAppInfoList())
                            )
                            startActivity(intent)
                            finishAffinity()
                        } else {
                            intent = Intent(this, ConfigureAppsActivity::class.java)
                            intent.putParcelableArrayListExtra(
                                "appInfoList",
                                ArrayList(databaseHelper.getAppInfoList())
                            )
                            startActivity(intent)
                            finishAffinity()
                        }
                    } else {
                        val allPermissionsGranted = Utility.allPermissionGranted(this)
                        if (!allPermissionsGranted) {
                            intent = Intent(
                                this,
                                RuntimePermissionsActivity1::class.java
                            )
                            intent.putParcelableArrayListExtra(
                                "appInfoList",
                                ArrayList(databaseHelper.getAppInfoList())
                            )
                            startActivity(intent)
                            finishAffinity()
                        } else {
                            startActivity(Intent(this, GetStartedScreenActivity::class.java))
                            finishAffinity()

                        }
                    }
                }
            }
        }

        // Skip ignores usage access and permission state. Unlike Next it never calls
        // finishAffinity, so this screen stays on the back stack behind the next one.
        skipbtn!!.setOnClickListener {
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

        // Starts the launcher through a HOME category intent with FLAG_ACTIVITY_NEW_TASK. This
        // activity is not finished, so it is still there when the app is reopened.
        closebtn!!.setOnClickListener {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

    }


    private fun getEmailId() {
        val am = AccountManager.get(this)
        val accounts = am.accounts
        var gmail: String
        for (account in accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                gmail = account.name
            }
        }
    }

    /**
     * Returning here with usage access granted moves on without a tap on Next, so coming back from
     * the usage access settings screen advances the flow. As with Next, finishAffinity closes this
     * screen; while the battery popup shows, moving on waits for its OK.
     */
    override fun onResume() {
        super.onResume()
        // The progress image is chosen by the same Android 14 boundary as the routing below:
        // permission_progress2 from Android 14 on, permission_progress3 before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            progressIcon!!.setImageResource(R.drawable.permission_progress2)
        } else {
            // Code for older versions of Android
            progressIcon!!.setImageResource(R.drawable.permission_progress3)
        }

        // The label is refreshed on every resume, so it tracks access that was granted or revoked
        // while the user was in settings.
        if (!Utility.hasUsageAccessPermission(this)) {
            donebtn!!.text = "Allow"
        } else {
            donebtn!!.text = "Next"
            // The isInitialized check guards the lateinit read on devices where the popup never
            // ran. Returning here also skips the getEmailId call at the end.
            if (::dialog.isInitialized && dialog.isShowing) return
            // Check the Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Code for Android 14 or newer
                println("Running on Android 14 or newer")
                // This mirrors the Next button's Android 14 path: the runtime permission screen
                // with no extra, whatever the stored flags say.
                startActivity(Intent(this.applicationContext,RuntimePermissionsActivity1::class.java))
            } else {
                // Code for older versions of Android
                println("Running on an older version of Android")
                val isFromHomePermissions =
                    sharedPreferences.getBoolean("isFromHomePermissions", false)
                if (isFromHomePermissions) {
                    val allPermissionsGranted = Utility.allPermissionGranted(this)
                    if (!allPermissionsGranted) {
                        intent = Intent(
                            this,
                            RuntimePermissionsActivity1::class.java
                        )
                        intent.putParcelableArrayListExtra(
                            "appInfoList",
                            ArrayList(databaseHelper.getAppInfoList())
                        )
                        startActivity(intent)
                    } else {
                        intent = Intent(this, ConfigureAppsActivity::class.java)
                        intent.putParcelableArrayListExtra(
                            "appInfoList",
                            ArrayList(databaseHelper.getAppInfoList())
                        )
                        startActivity(intent)
                    }
                } else if (!Utility.allPermissionGranted(this)) {
                    Log.e("permissiondeviceeee","permissiondeviceeee1111")
                    // Unlike the matching Next branch, this route starts
                    // RuntimePermissionsActivity1 without the appInfoList extra.
                    startActivity(Intent(this, RuntimePermissionsActivity1::class.java))
                } else {
                    startActivity(Intent(this, GetStartedScreenActivity::class.java))
                }
            }
            // Every branch under granted access reaches this call. So once usage access is present
            // and no dialog is showing, resuming always leaves this screen.
            finishAffinity()
        }

        getEmailId()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Turns the generic user_delete_popup_new layout into a one-button notice. The name text shows
     * the battery hint, the title, close icon and second button are hidden, and the confirm button
     * reads OK. Any exception while building the dialog is only printed, which can leave it
     * assigned but not showing. In that case onResume sees isShowing false and moves on.
     */
    fun showDiscardPopup() {
        try{
            dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(R.layout.user_delete_popup_new)

            val appNameTv : TextView = dialog.findViewById(R.id.appNameTv)
            val popupImage : ImageView = dialog.findViewById(R.id.popupImage)
            val closeImage : ImageView = dialog.findViewById(R.id.closeImage)
            val yesBtn : Button = dialog.findViewById(R.id.yesBtn)
            val noBtn : Button = dialog.findViewById(R.id.noBtn)
            val activityName: TextView = dialog.findViewById(R.id.activityName)

            appNameTv.text= resources.getString(R.string.one_plus_hint_text)
            activityName.visibility=View.GONE
            closeImage.visibility=View.GONE
            noBtn.visibility=View.GONE
            yesBtn.text="OK"
            popupImage.setImageResource(R.drawable.popup_discard_icon)

            // Dismisses the dialog before navigating, so a later onResume finds it not showing and
            // can advance. If BatteryHintScreensActivity cannot be started, the system app list
            // opens instead and this screen finishes.
            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener{
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                try {
                    intent = Intent(this, BatteryHintScreensActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left
                    )
                } catch (anf: ActivityNotFoundException) {
                    startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
                    finish()
                }
            }
            dialog.findViewById<View>(R.id.noBtn).setOnClickListener{
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            dialog.findViewById<View>(R.id.closeImage).setOnClickListener{
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            // Back presses and outside taps cannot close the dialog, so with the other controls
            // hidden, OK is the only way to dismiss it.
            dialog.setCancelable(false)
            dialog.show()
        }catch (e :Exception){
            e.printStackTrace()
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_DEF_CODE = 102
        private const val RESTRICT_NOTIFICATION = 104
        private const val ENABLE_ACCESSIBILITY = 105
        private const val ENABLE_USAGEACCESS = 106
        private const val ENABLE_DRAWOVERAPPS = 107
        private const val DISABLE_VOICEASSIST = 108

        private const val ACTION_NOTIFICATION_LISTENER_SETTINGS =
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
    }
}
