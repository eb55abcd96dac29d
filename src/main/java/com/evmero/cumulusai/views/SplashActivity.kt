/*
 * Shows the splash screen, caches a Firebase Cloud Messaging token and, two seconds after each
 * resume, sends the user on to the first screen they should see. onCreate sets up the "pref"
 * preferences, their editor and the database helper, which every later step shares. Each onResume
 * resets a flag, schedules routing through LoadScreen on the shared Handler, and starts a
 * coroutine that rebuilds the stored app list from preference sets when the installed app count
 * differs from the stored one. Routing chooses between the tutorial, the permission screens, app
 * setup and home, based on preference flags and database row counts.
 */
package com.evmero.cumulusai.views

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.AppInfo
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.MyFirebaseMessagingService
import com.evmero.cumulusai.utility.Utility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

     /**
      * Emptied at the start of each app list rebuild in onResume; the rebuild writes its results
      * into a local list instead.
      */
     val appInfoArrayList: MutableList<AppInfo> = mutableListOf()
    /**
     * Created once in onCreate from sharedPreferences, so onCreate must run before LoadScreen or
     * the onResume coroutine use it.
     */
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var sharedPreferences: SharedPreferences
    lateinit var databaseHelper: DatabaseHelper
    /**
     * Created with no Looper argument during construction, so it posts to the main thread;
     * LoadScreen and onPause share it.
     */
    private val handler = Handler()


    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()
        databaseHelper = DatabaseHelper(this)
        val window: Window = window
        // The window needs this flag for the statusBarColor set next to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor =
            ContextCompat.getColor(this, R.color.black)
        val decorView = window.decorView
        val windowInsetsController = WindowCompat.getInsetsController(window, decorView)
        windowInsetsController.isAppearanceLightStatusBars =
            true // true gives dark status bar icons

        // Written on every create, so the flag is true from the first launch onward.
        editor.putBoolean("isSystemPref", true)
        editor.apply()
        editor.commit()
        Utility.statusBarColor(this)
        screenWidth()

        MyFirebaseMessagingService.getToken(this@SplashActivity)
        // The token is requested only when Utility reports a network connection.
        if (Utility.isNetworkAvailable(this)) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(
                OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(
                            "TAG",
                            "Fetching FCM registration token failed",
                            task.exception
                        )
                        return@OnCompleteListener
                    }
                    // The default of an empty string keeps the non-null assertion below from
                    // throwing when no token was ever stored.
                    val fcmToken = sharedPreferences.getString("fcmToken", "")
                    // Only the first successful fetch is stored: once "fcmToken" holds a value,
                    // later tokens returned here are not written.
                    if (fcmToken!!.isEmpty()) {
                        // Get new FCM registration token
                        val token = task.result

                        editor.putString(
                            "fcmToken",
                            token
                        )
                        editor.commit()
                    }
                })
        }


    }

    /**
     * The result is the usage-access check alone; the overlay check on the line above does not
     * change it.
     */
    private fun checkPermissions(): Boolean {
        Utility.hasUsageAccessPermission(this@SplashActivity)
        Utility.hasUsageAccessPermission(this@SplashActivity)
        Settings.canDrawOverlays(this)
        return Utility.hasUsageAccessPermission(this@SplashActivity)
    }


    fun LoadScreen() {
        // Routing runs 2000 ms after the call. onResume calls this, and onPause cancels a routing
        // still waiting, so one resume starts one delayed navigation.
        handler.postDelayed({
             // The tutorial only shows while "splashCountNumber1" is 0 and the counter is set to 1
             // right away, so it appears once per install.
             if(sharedPreferences.getInt("splashCountNumber1",0)==0){
                 editor.putInt("splashCountNumber1",1)
                 editor.apply()
                val intent = Intent(this@SplashActivity, TutorialsActivity::class.java)
                // This branch does not call finishAffinity, so the splash stays below the
                // tutorial; if it resumes again, the next routing skips this branch because the
                // counter is now 1.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }else if (sharedPreferences.getBoolean("islogin", false)){
                // Either saved list counts. For example, with 0 rows in the apps list and 3 in the
                // custom apps list, the next branch still opens HomeActivity.
                if ( databaseHelper.getCumulusAiAppsDataList(this@SplashActivity).size > 0) {
                                // Assigning to intent here sets this activity's own intent
                                // property before starting it; finishAffinity then closes this
                                // activity and the ones below it in the task.
                                intent = Intent(this@SplashActivity, HomeActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                                finishAffinity()
                            } else if (databaseHelper.getCumulusAiCustomAppsDataList(this@SplashActivity).size>0) {
                                intent = Intent(this@SplashActivity, HomeActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                                finishAffinity()
                            }else if(sharedPreferences.getBoolean("getstartedclicked",false)){
                                intent = Intent(this@SplashActivity, ConfigureAppsActivity::class.java)
                                intent.putParcelableArrayListExtra(
                                    "appInfoList",
                                    ArrayList(databaseHelper.getAppInfoList())
                                )
                                intent.putExtra("isFromGroup", false)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                                finishAffinity()
                            }else{
                                intent = Intent(this@SplashActivity, GetStartedScreenActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                                finishAffinity()
                            }

            }else if (!checkPermissions()) {
                intent = Intent(this@SplashActivity, DeviceSettingsPermissionsActivity1::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                finishAffinity()
            } else if (!Utility.allPermissionGranted(this@SplashActivity)) {
                intent = Intent(this@SplashActivity, RuntimePermissionsActivity1::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                finishAffinity()
            } else {
                // This repeats the logged-in routing, so once permissions are granted both kinds
                // of user reach the same screens.
                if ( databaseHelper.getCumulusAiAppsDataList(this@SplashActivity).size > 0) {
                    intent = Intent(this@SplashActivity, HomeActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                    finishAffinity()
                } else if (databaseHelper.getCumulusAiCustomAppsDataList(this@SplashActivity).size>0) {
                    intent = Intent(this@SplashActivity, HomeActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                    finishAffinity()
                }else if(sharedPreferences.getBoolean("getstartedclicked",false)){
                    intent = Intent(this@SplashActivity, ConfigureAppsActivity::class.java)
                    intent.putParcelableArrayListExtra(
                        "appInfoList",
                        ArrayList(databaseHelper.getAppInfoList())
                    )
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                    finishAffinity()
                }else{
                    intent = Intent(this@SplashActivity, GetStartedScreenActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                    finishAffinity()
                }
            }
        }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending callback and message on this handler, including a
        // delayed routing.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Settings.Secure.getString(this@SplashActivity.contentResolver, Settings.Secure.ANDROID_ID)
        // The flag is cleared and committed synchronously on every resume, before routing is
        // scheduled.
        editor.putBoolean("isFromHomePermissions",false)
        editor.commit()
        // The try covers only the call that schedules the routing; the routing body runs later on
        // the handler, outside this block.
        try {
            LoadScreen()
        }catch (e:Exception){
            e.printStackTrace()
        }

        // Rebuild the stored app list when the installed app count no longer matches it
        CoroutineScope(Dispatchers.Main).launch {
            Utility.installedSystemApps(this@SplashActivity);
            databaseHelper.getAppInfoList().size;
            // The returned count is compared with the number of rows the database holds for the
            // app list.
            val systemApps = Utility.installedSystemApps(this@SplashActivity);

            // Equal counts end the coroutine with the stored list unchanged; for example, 40
            // installed against 38 stored goes on to rebuild.
            if(systemApps==databaseHelper.getAppInfoList().size){
                return@launch
            }

            withContext(Dispatchers.IO) {
                Utility.installedSystemApps(this@SplashActivity);
            }

            appInfoArrayList.clear()
            val selectedApps = sharedPreferences.getStringSet("selectedApps", emptySet()) as Set<String>
            // The whole "allApps" set is treated as unselected.
            var unselectedApps = sharedPreferences.getStringSet("allApps", emptySet()) as Set<String>
            // After this write, preferences hold no selected apps and every app from "allApps" as
            // unselected, while the rebuilt database list below still marks the earlier selected
            // apps with isSelected true.
            editor.putStringSet("selectedApps", emptySet())
            editor.putStringSet("unselectedApps", unselectedApps)
            editor.apply()
            val list = ArrayList<AppInfo>()
            // Selected apps go first in the list, followed by every package from "allApps", each
            // resolved to a name and icon through Utility.
            for (packageName in selectedApps) {
                val appInfo = AppInfo()
                appInfo.packageName = packageName
                appInfo.isSelected = true
                appInfo.appName =
                    Utility.getApplicationName(this@SplashActivity, packageName)
                appInfo.icon = Utility.getApplicationIconResource(this@SplashActivity, packageName)
                list.add(appInfo)
            }

            for (packageName in unselectedApps) {
                val appInfo = AppInfo()
                appInfo.packageName = packageName
                appInfo.isSelected = false
                appInfo.appName =
                    Utility.getApplicationName(this@SplashActivity, packageName)
                appInfo.icon = Utility.getApplicationIconResource(this@SplashActivity, packageName)
                list.add(appInfo)
            }

            // Clearing must come before adding, so that the table ends up holding only the rebuilt
            // list; both run off the main thread.
            withContext(Dispatchers.IO) {
                databaseHelper.clearAppInfoListTable()
                databaseHelper.addAppInfoList(list)
            }

        }

    }

    /**
     * Reads the default display's size in pixels and only logs it; nothing is stored or returned.
     */
    fun screenWidth() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        Log.e("ramummmmm", "height" + height);
        Log.e("ramummmmm", "width" + width);
    }

}
