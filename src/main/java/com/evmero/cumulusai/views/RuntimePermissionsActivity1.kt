/*
 * Shows the phone permission screen of the walkthrough and routes the user onward. Got it calls
 * startDashboard, which asks for phone state and call answering access under REQUEST_PERMISSION.
 * The system's answer returns through onRequestPermissionsResult, which clears the task and opens
 * RuntimePermissionsActivity2 on Android 14 and above, or GetStartedScreenActivity on older
 * versions. Skip reads the isFromHomePermissions flag from the "pref" preferences to choose
 * between ConfigureAppsActivity, which gets the app list from DatabaseHelper, and
 * GetStartedScreenActivity. onResume uses the same Android version split to pick the progress
 * image.
 */
package com.evmero.cumulusai.views

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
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

class RuntimePermissionsActivity1 : AppCompatActivity() {
    private var sharedPreferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    /**
     * Read only when skip is tapped with isFromHomePermissions set, to build the appInfoList
     * extra.
     */
    private lateinit var databaseHelper: DatabaseHelper
    private var closebtn: ImageView? = null
    /**
     * Found in onCreate, so the !! in onResume holds because onResume always runs after onCreate.
     */
    private var progressIcon: ImageView? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_runtime_permissions1)

        val gotitBtn = findViewById<Button>(R.id.gotitBtn)
        val skipBtn = findViewById<Button>(R.id.skipBtn)
        closebtn = findViewById(R.id.closeIcon)
        progressIcon=findViewById(R.id.progressIcon)
        databaseHelper = DatabaseHelper(this)

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for the statusBarColor on the next line
        // to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        // Set the status bar text color (dark text on a light background)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        Utility.statusBarColor(this)

        gotitBtn.setOnClickListener {
            startDashboard(it)
        }

        skipBtn.setOnClickListener {
            // The flag defaults to false when the key is absent. When it is true, skipping goes to
            // ConfigureAppsActivity with the stored app list; otherwise it goes to
            // GetStartedScreenActivity. Both paths leave out RuntimePermissionsActivity2.
            if (sharedPreferences!!.getBoolean("isFromHomePermissions", false)) {
                // This assigns the activity's own intent property, not a new local, so it replaces
                // the intent this activity was started with.
                intent = Intent(this@RuntimePermissionsActivity1, ConfigureAppsActivity::class.java)
                intent.putParcelableArrayListExtra(
                    "appInfoList",
                    ArrayList(databaseHelper.getAppInfoList())
                )
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                // finishAffinity closes this activity and the ones below it in the task, so back
                // from the next screen does not return to the walkthrough.
                finishAffinity()
            } else {
                startActivity(
                    Intent(
                        this@RuntimePermissionsActivity1,
                        GetStartedScreenActivity::class.java
                    )
                )
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                finishAffinity()
            }
        }
        // Opens the launcher home screen in a new task without finishing this activity, so the app
        // reopens on this screen.
        closebtn!!.setOnClickListener {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        // Preferences are fetched after the listeners are registered. The listeners' !! reads
        // still hold because clicks arrive only after onCreate returns.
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

        // Only grantResults[0] decides each branch. With READ_PHONE_STATE granted and
        // ANSWER_PHONE_CALLS denied, the flow still moves on. An empty array, as when the request
        // is interrupted, counts as a denial and leaves the user on this screen.
        when (requestCode) {
            REQUEST_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On API 34 (UPSIDE_DOWN_CAKE) and above, RuntimePermissionsActivity2 follows
                    // to ask for location. Older versions go straight to GetStartedScreenActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startActivity(
                            Intent(
                                this@RuntimePermissionsActivity1,
                                RuntimePermissionsActivity2::class.java
                            )
                        )
                        finishAffinity()
                    } else {
                        startActivity(
                            Intent(
                                this@RuntimePermissionsActivity1,
                                GetStartedScreenActivity::class.java
                            )
                        )
                        finishAffinity()
                    }
                    // Called after startActivity so that the slide animation applies to the
                    // transition just started.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
            // Uses the same routing as the branch above, but first starts MonitorService as a
            // foreground service.
            PERMISSION_REQUEST_DEF_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startForegroundService(
                        Intent(
                            this@RuntimePermissionsActivity1,
                            MonitorService::class.java
                        )
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startActivity(
                            Intent(
                                this@RuntimePermissionsActivity1,
                                RuntimePermissionsActivity2::class.java
                            )
                        )
                        finishAffinity()
                    } else {
                        startActivity(
                            Intent(
                                this@RuntimePermissionsActivity1,
                                GetStartedScreenActivity::class.java
                            )
                        )
                        finishAffinity()
                    }
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Shows permission_progress3 on API 34 and above, where RuntimePermissionsActivity2 still
        // follows. Shows permission_progress4 on older versions, where this screen leads to
        // GetStartedScreenActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            progressIcon!!.setImageResource(R.drawable.permission_progress3)
        }else{
            progressIcon!!.setImageResource(R.drawable.permission_progress4)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    // Requests the phone state and call answering permissions
    @RequiresApi(Build.VERSION_CODES.CUPCAKE)
    fun startDashboard(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // REQUEST_PERMISSION ties the system's answer to the first branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this@RuntimePermissionsActivity1,
                arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS),
                REQUEST_PERMISSION
            )
        } else {
            ActivityCompat.requestPermissions(this@RuntimePermissionsActivity1,
                arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS),
                REQUEST_PERMISSION
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        /**
         * Request codes only need to be unique within an activity, because results return to the
         * activity that asked. RuntimePermissionsActivity2 reuses the same values.
         */
        private const val PERMISSION_REQUEST_DEF_CODE = 102
        private const val REQUEST_PERMISSION = 101
    }

}
