/*
 * Runs the location step of the permission walkthrough as two chained permission requests before
 * starting MonitorService. Got it opens a dialog that cannot be cancelled, and its yes button
 * calls startDashboard to ask for fine and coarse location under REQUEST_PERMISSION. A grant makes
 * onRequestPermissionsResult call requestBackGroundServicePermissions, which asks under
 * PERMISSION_REQUEST_DEF_CODE for the foreground service and location permissions. A grant of that
 * starts MonitorService and clears the task toward ConfigureAppsActivity or
 * GetStartedScreenActivity, depending on the isFromHomePermissions preference. Skip uses the same
 * preference to choose between HomeActivity and GetStartedScreenActivity.
 */
package com.evmero.cumulusai.views

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.service.MonitorService
import com.evmero.cumulusai.utility.Utility

class RuntimePermissionsActivity2 : AppCompatActivity() {
    /**
     * Rebuilt on every got it tap in backgroundLocationPopup, and read only inside that method's
     * listeners, after it has been assigned.
     */
    private lateinit var dialog: Dialog
    private var sharedPreferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    /**
     * Loads the app list that is passed to ConfigureAppsActivity once the second request is
     * granted.
     */
    private lateinit var databaseHelper: DatabaseHelper

    private var closebtn: ImageView? = null
    private var progressIcon: ImageView? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_runtime_permissions2)

        databaseHelper = DatabaseHelper(this)

        val gotitBtn = findViewById<Button>(R.id.gotitBtn)
        val skipBtn = findViewById<Button>(R.id.skipBtn)
        closebtn = findViewById(R.id.closeIcon)
        progressIcon=findViewById(R.id.progressIcon)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        // Set the status bar text color (dark text on a light background)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        Utility.statusBarColor(this)

        gotitBtn.setOnClickListener {
            backgroundLocationPopup(it)
        }

        skipBtn.setOnClickListener {
            // Unlike RuntimePermissionsActivity1, skipping with the flag set goes to HomeActivity,
            // without the app list. The flag defaults to false when the key is absent.
            if (sharedPreferences!!.getBoolean("isFromHomePermissions", false)) {
                startActivity(Intent(this@RuntimePermissionsActivity2, HomeActivity::class.java))
                // finishAffinity clears this activity and the ones below it in the task. The
                // transition override still applies to the activity started just before it.
                finishAffinity()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

            } else {
                startActivity(Intent(this@RuntimePermissionsActivity2, GetStartedScreenActivity::class.java))
                finishAffinity()
            }
        }

        // Opens the launcher home screen in a new task without finishing this activity.
        closebtn!!.setOnClickListener {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        // Assigned after the listeners are set up. Their !! reads are reached only on clicks,
        // which arrive after onCreate returns.
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences!!.edit()
    }

    @RequiresApi(Build.VERSION_CODES.CUPCAKE)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Both steps check only grantResults[0]. An empty array, as when the request is
        // interrupted, counts as a denial and leaves the user here. For REQUEST_PERMISSION that
        // first entry is ACCESS_FINE_LOCATION, so denying fine location while granting coarse
        // stops the chain.
        when (requestCode) {
            REQUEST_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The second request starts only from this callback, so it always follows a
                    // granted first request.
                    requestBackGroundServicePermissions()
                }
            }
            PERMISSION_REQUEST_DEF_CODE -> {
                // Here grantResults[0] is the FOREGROUND_SERVICE entry, the first in the array
                // built by requestBackGroundServicePermissions.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startForegroundService(Intent(this@RuntimePermissionsActivity2, MonitorService::class.java))

                    if (sharedPreferences!!.getBoolean("isFromHomePermissions", false)) {
                        // Assigns the activity's intent property. The DatabaseHelper list is
                        // wrapped in a new ArrayList because putParcelableArrayListExtra takes
                        // that type.
                        intent = Intent(this@RuntimePermissionsActivity2, ConfigureAppsActivity::class.java)
                        intent.putParcelableArrayListExtra("appInfoList",
                            ArrayList(
                                databaseHelper.getAppInfoList()
                            )
                        )
                        startActivity(intent)
                        finishAffinity()
                    } else {
                        startActivity(
                            Intent(
                                this@RuntimePermissionsActivity2,
                                GetStartedScreenActivity::class.java
                            )
                        )
                        finishAffinity()
                    }
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            progressIcon!!.setImageResource(R.drawable.permission_progress4)
        }else{
            progressIcon!!.setImageResource(R.drawable.permission_progress4)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    // Requests the fine and coarse location permissions
    @RequiresApi(Build.VERSION_CODES.CUPCAKE)
    fun startDashboard(view: View) {
        // REQUEST_PERMISSION sends the answer to the branch that chains into
        // requestBackGroundServicePermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this@RuntimePermissionsActivity2,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_PERMISSION
            )
        } else {
            ActivityCompat.requestPermissions(this@RuntimePermissionsActivity2,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_PERMISSION
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        private const val PERMISSION_REQUEST_DEF_CODE = 102
        private const val REQUEST_PERMISSION = 101
    }

    @RequiresApi(Build.VERSION_CODES.CUPCAKE)
    private fun requestBackGroundServicePermissions() {
        try {
            // FOREGROUND_SERVICE_LOCATION exists from API 34, which is the range for which
            // RuntimePermissionsActivity1 routes here. Fine and coarse location are asked for
            // again alongside the foreground service permissions.
            val backgroundPermissions = arrayOf(
                Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION,
            )
            // PERMISSION_REQUEST_DEF_CODE sends the answer to the branch that starts
            // MonitorService and leaves this screen.
            ActivityCompat.requestPermissions(
                this,
                backgroundPermissions,
                PERMISSION_REQUEST_DEF_CODE,
            )
        } catch (e: Exception) {
            TODO("Not yet implemented")
        }
    }

    @RequiresApi(Build.VERSION_CODES.CUPCAKE)
    fun backgroundLocationPopup(view: View) {
        try {
            // FEATURE_NO_TITLE must be requested before setContentView. The transparent window
            // background lets the popup layout's own background show.
            dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(R.layout.background_location_permission_popup)
            // Yes dismisses the dialog, then requests location, passing on the view that opened
            // the popup.
            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener {
                if (dialog.isShowing) dialog.dismiss()
                startDashboard(view)
            }
            // The terms link dismisses the dialog and opens TermsAndConditions. Coming back shows
            // this screen without the dialog, so got it must be tapped again.
            dialog.findViewById<View>(R.id.termsofserviceText).setOnClickListener {
                if (dialog.isShowing) dialog.dismiss()
                startActivity(
                    Intent(
                        this@RuntimePermissionsActivity2,
                        TermsAndConditions::class.java
                    )
                )
            }
            // Back presses and outside taps do not close the dialog, so the yes button and the
            // terms link are the only ways out.
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: Exception) {
            // An exception while building or showing the dialog is only printed, so the got it tap
            // then shows nothing.
            e.printStackTrace()
        }
    }

}
