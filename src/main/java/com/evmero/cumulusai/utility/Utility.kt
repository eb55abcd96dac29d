/*
 * Shared helpers for an Android app, all kept in one singleton: popups and progress dialogs,
 * permission and usage-access checks, package lookups, date and duration formatting, share
 * intents, reads of activity rows through DatabaseHelper, and two Retrofit calls. Popups are held
 * in the single dialog field, progress spinners in progressDialog and appsProgressDialog, so each
 * show call replaces the instance that the matching dismiss later closes. Several methods reassign
 * sharedPreferences and editor to the "pref" file before using them. callJWTTokenAPI stores
 * "jwToken", which callDeleteUserActivitieByUserIDApi sends, so the token must exist before
 * offline deletes are synced. Both network calls are enqueued and return at once; their results
 * land in callbacks.
 */
package com.evmero.cumulusai.utility

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.provider.Settings.Secure
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.toColorInt

import com.google.android.gms.cast.framework.SessionManager
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.DeleteUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.jwt.JWTReponse
import com.evmero.cumulusai.views.HomeActivity

import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Being an object, every field below is one per process and shared by all callers, so one screen's
 * show or dismiss call acts on whatever another screen stored last.
 */
object Utility {
    var pm: PackageManager?= null
    /**
     * Holds the latest popup. The click handlers read this field when clicked, not the instance
     * that existed when the popup was built.
     */
    lateinit var dialog : Dialog
    /**
     * Kept apart from dialog so a spinner and a popup can be shown together without one replacing
     * the other.
     */
    lateinit var appsProgressDialog: Dialog
    /**
     * Set only by showProgressDialog. dismissProgressDialog's catch absorbs the exception thrown
     * if it was never set.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Reassigned to the "pref" file by installedSystemApps, callDeleteUserActivitieByUserIDApi and
     * callJWTTokenAPI before each of them writes.
     */
    var sharedPreferences: SharedPreferences?=null
    private var editor: SharedPreferences.Editor? = null
    var sessionManager : SessionManager?=null
    /**
     * Caches the last result of hintRegisteredMailId.
     */
    private var registeredMailId: String?=null
    private var totalAppsSet: List<String>?= null
    private val token: String?=null
    var packagenamelist: List<String> = ArrayList()

    @SuppressLint("UnspecifiedImmutableFlag", "InflateParams")
    fun showNotificationPopup(context: Context) {
        try {
            dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            if (window != null) {
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setContentView(R.layout.notifications_permission_popup)

            // The dialog is dismissed before the settings screen starts, so it is not left open
            // behind it.
            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                enableNotifications(context)
            }

            dialog.findViewById<View>(R.id.noBtn).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            dialog.findViewById<View>(R.id.closeImage).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            // Back presses and taps outside do not close it; only the three handlers above do.
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On API 26 and above it reads the app-wide importance, where IMPORTANCE_NONE means
     * notifications are blocked. Older releases use the compat areNotificationsEnabled check. The
     * popup is shown only when notifications are off; otherwise nothing happens.
     */
    fun notificationsAccessPermission(context : Context) {
        val notificationManager= context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.importance == NotificationManager.IMPORTANCE_NONE) {
                showNotificationPopup(context)
            }
        } else {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                showNotificationPopup(context)
            }
        }
    }

    /**
     * On API 26 and above it opens this app's notification settings page, named through
     * EXTRA_APP_PACKAGE. Older releases have no such page, so it opens the app details screen
     * through a "package:" URI.
     */
    private fun enableNotifications(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            context.startActivity(settingsIntent)
        } else {
            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            settingsIntent.data = Uri.parse("package:" + context.packageName)
            context.startActivity(settingsIntent)
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun getDate(): String {
        val format = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        return format.format(Date())
    }

    /**
     * Same date layout followed by a 12-hour time (hh runs from 01 to 12) and an AM/PM marker from
     * the default locale.
     */
    fun getDateTime(): String {
        val format = SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.getDefault())
        return format.format(Date())
    }

    @SuppressLint("InflateParams", "UnspecifiedImmutableFlag")
    fun showDiscardPopup(context: Context, activity: Activity) {
        try {
            dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setContentView(R.layout.user_delete_popup_new)
            val appNameTv = dialog.findViewById<TextView>(R.id.appNameTv)
            val popupImage = dialog.findViewById<ImageView>(R.id.popupImage)
            val closeImage = dialog.findViewById<ImageView>(R.id.closeImage)
            val activityNameTv = dialog.findViewById<TextView>(R.id.activityName)

            appNameTv.text = "Do you want to Discard the changes?"
            activityNameTv.visibility=View.GONE
            popupImage.setImageResource(R.drawable.popup_discard_icon)

            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                // overridePendingTransition must come right after startActivity to apply to this
                // launch. finishAffinity then closes this activity and those below it in the task
                // that share its affinity, so Back does not return to the discarded screen.
                context.startActivity(Intent(context, HomeActivity::class.java))
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                activity.finishAffinity()
            }

            dialog.findViewById<View>(R.id.noBtn).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            dialog.findViewById<View>(R.id.closeImage).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            dialog.setCancelable(false)
            dialog.show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("InflateParams", "UseCompatLoadingForDrawables")
    fun showServerDownPopup(context: Context) {
        try {
            dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setContentView(R.layout.user_delete_popup_new)
            val appNameTv = dialog.findViewById<TextView>(R.id.appNameTv)
            val popupImage = dialog.findViewById<ImageView>(R.id.popupImage)
            val yesBtn = dialog.findViewById<Button>(R.id.yesBtn)
            val noBtn = dialog.findViewById<Button>(R.id.noBtn)
            val closeImage = dialog.findViewById<ImageView>(R.id.closeImage)
            val activityNameTv = dialog.findViewById<TextView>(R.id.activityName)

            appNameTv.text = "We're currently experiencing a server issue. Our team is on it and working to get things back to normal. Thank you for your patience!"
            yesBtn.text="OK"
            activityNameTv.visibility=View.GONE
            noBtn.visibility=View.GONE
            popupImage.setImageResource(R.drawable.server_down)

            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }

            }

                dialog.findViewById<View>(R.id.closeImage).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            dialog.setCancelable(false)
            dialog.show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Queries daily usage buckets from one year ago up to now. endTime is taken before
     * calendar.add moves the calendar back a year, so the two ends differ by exactly one year. The
     * query needs usage access; see hasUsageAccessPermission.
     */
    fun getUsageStatsList(context: Context): List<UsageStats?>? {
        val usageStatsManager = getUsageStatsManager(context)
        val calendar = Calendar.getInstance()
        val endTime = calendar.timeInMillis
        calendar.add(Calendar.YEAR, -1)
        return usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            calendar.timeInMillis,
            endTime
        )
    }

    /**
     * Asks app-ops about the usage-stats operation for this process's uid and package. Only
     * MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED yield false.
     */
    fun hasUsageAccessPermission(context: Context): Boolean {
        return (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * The literal string is the value of Context.USAGE_STATS_SERVICE. The lint suppression covers
     * passing it as a raw string.
     */
    @SuppressLint("WrongConstant")
    private fun getUsageStatsManager(context: Context): UsageStatsManager {
        return context.getSystemService("usagestats") as UsageStatsManager
    }

    /**
     * Scans running services for one class name and returns true on the first match. Since API 26
     * getRunningServices lists only the caller's own services, which is enough for a service
     * inside this app.
     */
    fun isServiceRunning(context: Context): Boolean {
        try {
            val manager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if ("com.evmero.cumulusai.service.MonitorService" == service.service.className) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            TODO("Not yet implemented")
        }
    }


    @SuppressLint("InlinedApi")
    fun allPermissionGranted(context: Context?): Boolean {
        var status = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (ActivityCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.READ_PHONE_STATE
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return status
                } else {
                    status = true
                }
            } else {
                if (ActivityCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.READ_PHONE_STATE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return status
                } else {
                    status = true
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return status
    }

    /**
     * True when there is an active network that reports itself connected. It does not test whether
     * the internet can actually be reached.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Creates a new ProgressDialog on each call and stores it in progressDialog. A
     * BadTokenException, thrown when the context's window is already gone, is swallowed so the
     * caller carries on without a spinner.
     */
    fun showProgressDialog(context: Context?, message: String?) {
        try {
            progressDialog = ProgressDialog(context)
            progressDialog.setMessage(message)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setCancelable(false)
            if (!progressDialog.isShowing) progressDialog.show()
        } catch (ignored: WindowManager.BadTokenException) {
        }
    }

    /**
     * Closes whichever ProgressDialog showProgressDialog stored last. The context argument is not
     * read.
     */
    fun dismissProgressDialog(context: Context?) {
        try {
            if (progressDialog.isShowing)
                progressDialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* Checks whether the application with the given package name is installed on the device */
    fun appInstalledOrNot(context: Context, packageName: String?): Boolean {
        // Callers must pass a non-null name, because the !! throws and only NameNotFoundException
        // is caught.
        val pm: PackageManager = context.packageManager
        return try {
            pm.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }
    /**
     * Starts from true and clears the flag if any process of foreground importance lists this
     * app's package. A process that merely hosts this package at a lower importance keeps the
     * result true.
     */
    fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses =
            am.runningAppProcesses
        for (processInfo in runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (activeProcess in processInfo.pkgList) {
                    if (activeProcess == context.packageName) {
                        isInBackground = false
                    }
                }
            }
        }
        return isInBackground
    }

    /*Collects the launchable installed package names, stores them in shared preferences
          and returns their number*/
        fun installedSystemApps(ctx: Context): Int {
            // Points the shared fields at the "pref" file; editor is used for the writes at the
            // end.
            sharedPreferences = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE)
            editor = sharedPreferences!!.edit()
            val pckMan = ctx.packageManager
            val names: MutableList<String> = ArrayList()
            val sysNames: MutableList<String> = ArrayList()
            var packListNames: MutableList<String> = ArrayList()
            // Asks for every activity that can appear in the launcher. A package with several
            // launcher activities comes back several times, which the set below collapses.
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val resolveInfos =
                pckMan.queryIntentActivities(mainIntent, 0)
            val packgeNames: MutableSet<String> = HashSet()

            // Remove duplicated packagename from the list
            for (resolveInfo in resolveInfos) {
                packgeNames.add(resolveInfo.activityInfo.packageName)
            }

            // List name for the installed package
            val installedAppList: MutableList<ApplicationInfo> = ArrayList()
            for (packgeName in packgeNames) {
                var info: ApplicationInfo? = null
                try {
                    // A package removed between the query and this lookup throws
                    // NameNotFoundException and is skipped.
                    info = pckMan.getApplicationInfo(packgeName, PackageManager.GET_META_DATA)
                } catch (e: PackageManager.NameNotFoundException) {
                }
                if (info != null) {
                    installedAppList.add(info)
                }
            }

            // Get Package name from Installed Apps List and separate Sys and Non Sys Apps List
            if (!installedAppList.isEmpty()) {
                for (packageInfo in installedAppList) {
                    // Infix `and` binds tighter than `==`, so this masks the flags first.
                    if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM) {
                        // System packages count only when they have a launch intent, and this
                        // app's own package is left out by exact match.
                        val intent: Intent? =
                            ctx.packageManager.getLaunchIntentForPackage(packageInfo.packageName)
                        if(intent != null) {
                            if (packageInfo.packageName != "com.evmero.cumulusai") {
                                sysNames.add(packageInfo.packageName)
                            }
                        }
                    } else {
                        val intent: Intent? =
                            ctx.packageManager.getLaunchIntentForPackage(packageInfo.packageName)
                        if(intent != null) {
                            // Non-system packages also need a launch intent, and here this app's
                            // package is excluded ignoring case.
                            if (!packageInfo.packageName.equals(
                                    "com.evmero.cumulusai",
                                    ignoreCase = true
                                )
                            ) {
                                names.add(packageInfo.packageName)
                            }
                        }
                    }
                }
            }

            // Get the list of Installed Apps List
            packListNames.addAll(sysNames)
            packListNames.addAll(names)
            // Sorting merges system and non-system names into one alphabetical list. The
            // LinkedHashSet keeps that order, though a SharedPreferences string set does not
            // promise to keep it.
            packListNames.sort()
            val packageListSet= LinkedHashSet<String>()
            packageListSet.addAll(packListNames)

            // Both keys get the same set, so every call resets "unselectedApps" to all apps.
            // commit writes synchronously, so the values can be read right after. Example:
            // launcher entries for p.a (twice), p.b and this app give three unique packages;
            // dropping this app returns 2.
            editor!!.putStringSet("allApps",packageListSet)
            editor!!.putStringSet("unselectedApps",packageListSet)
            editor!!.commit()
            return packageListSet.size
    }

    /**
     * Opens a share chooser with a fixed subject and message. If no app can take the intent,
     * ActivityNotFoundException is caught and a toast is shown instead.
     */
    fun recommendUs(context: Context){
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "CumulusAI")
            putExtra(Intent.EXTRA_TEXT, "I tried CumulusAI on Android and it is awesome thought you would love it too. Download it at https://play.google.com/store/apps/details?id=com.evmero.cumulusai&hl=en-IN")
        }
        try {
            context.startActivity(Intent.createChooser(intent, "Share"))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the activityTime of the last default row whose package list holds packageName, or
     * "00:00" if none does. The lists are split on commas with every space removed, so "a.b, c.d"
     * becomes {a.b, c.d} and "c.d" matches.
     */
    fun getupdatedappmonitorTimeFromDB(
        context: Context,
        packageName: String
    ): String?{
        var appmonitorTime="00:00"
        val objDbHelper = DatabaseHelper(context)
        var activityList: List<AppsModel> = objDbHelper.getCumulusAiAppsDataList(context)

        var allPackageNames: Set<String>
        var allActivityNames: Collection<String> = emptySet()
        var allActivityDesc: Set<String>
        var allActivityId: Set<String?>
        allActivityDesc = emptySet()
        allActivityId = emptySet()
        var activitySwitch = -1
        if (activityList.size > 0) {
            for (singleItem in activityList) {
                allPackageNames = singleItem.packageNamesList.split(",").map { it.replace(" ","")}.toSet()
                if (allPackageNames.contains(packageName) ||
                    allPackageNames.contains(" $packageName") ||
                    allPackageNames.contains("  $packageName") ||
                    allPackageNames.contains("   $packageName") ||
                    allPackageNames.contains("    $packageName") ||
                    allPackageNames.contains("     $packageName")) {

                    allPackageNames = singleItem.packageNamesList.split(",").map { it.replace(" ","")}.toSet()
                    allActivityNames = singleItem.activityNames.split(",").map { it.replace(" ","") }.toSet()
                    activitySwitch = singleItem.activitySwitch
                    // A later matching row overwrites an earlier one, so the last match in list
                    // order wins.
                    appmonitorTime = singleItem.activityTime
                }
            }
        }else{
            appmonitorTime = "00:00"
        }


        // "00:00" covers both no match and a matched default row whose stored time is "00:00". In
        // either case the custom rows are searched the same way, and "00:00" is returned if they
        // match nothing.
        if (appmonitorTime.equals("00:00")) {
            activityList = objDbHelper.getCumulusAiCustomAppsDataList(context)
            allPackageNames = emptySet()
            allActivityNames = ArrayList()
            activitySwitch = -1
            if (activityList.size > 0) {
                for (singleItem in activityList) {
                    allPackageNames = singleItem.packageNamesList.split(",").map { it.replace(" ","") }.toSet()
                    if (allPackageNames.contains(packageName) ||
                        allPackageNames.contains(" $packageName") ||
                        allPackageNames.contains("  $packageName") ||
                        allPackageNames.contains("   $packageName") ||
                        allPackageNames.contains("    $packageName") ||
                        allPackageNames.contains("     $packageName")) {

                        allPackageNames = singleItem.packageNamesList.split(",").map { it.replace(" ","") }.toSet()
                        allActivityNames = singleItem.activityNames.split(",").map { it.replace(" ","") }.toSet()
                        activitySwitch = singleItem.activitySwitch
                        appmonitorTime = singleItem.activityTime
                    }
                }
            }
        }
        return appmonitorTime
    }

    /**
     * Gathers every default row and then every custom row whose package list holds packageName,
     * defaults first and each group in the order the helper returns them. Here items are only
     * trimmed at the ends, so "a. b" keeps its inner space and will not match "a.b". An empty list
     * means no row matched.
     */
    fun getRecentAppsListFromDB(
        context: Context,
        packageName: String
    ): ArrayList<AppsModel> {
        val objDbHelper = DatabaseHelper(context)
        var activityList = objDbHelper.getCumulusAiAppsDataList(context) //get default apps
        val activityListCustom =
            objDbHelper.getCumulusAiCustomAppsDataList(context) //get custom apps

        var allPackageNames: Set<String>
        allPackageNames = emptySet()
        val appsModelList: ArrayList<AppsModel> = ArrayList<AppsModel>()
        if (activityList.size > 0) {
            for (singleItem in activityList) {
                allPackageNames = singleItem.packageNamesList.split(",").map { it.trim()}.toSet()
                if (allPackageNames.contains(packageName) ||
                    allPackageNames.contains(" $packageName") ||
                    allPackageNames.contains("  $packageName") ||
                    allPackageNames.contains("   $packageName") ||
                    allPackageNames.contains("    $packageName") ||
                    allPackageNames.contains("     $packageName")) {

                    // Each copy takes every argument from the stored row except the second, which
                    // is the queried package name.
                    val appsModel = AppsModel(
                        singleItem.id,
                        packageName,
                        singleItem.activityNames,
                        singleItem.activityDesc,
                        singleItem.activityId,
                        singleItem.activityTime,
                        singleItem.userActivityIds,
                        singleItem.activityTimeId,
                        singleItem.activitySwitch,
                        singleItem.activitySync,
                        singleItem.activitySyncEdited,
                        singleItem.activityTimeStamp,singleItem.systemPref
                    )
                    appsModelList.add(appsModel)
                }
            }
        }

        if (activityListCustom.size > 0) {
            for (singleItem in activityListCustom) {
                allPackageNames = singleItem.packageNamesList.split(",").map { it.trim()}.toSet()

                if (allPackageNames.contains(packageName) ||
                    allPackageNames.contains(" $packageName") ||
                    allPackageNames.contains("  $packageName") ||
                    allPackageNames.contains("   $packageName") ||
                    allPackageNames.contains("    $packageName") ||
                    allPackageNames.contains("     $packageName")) {

                    val appsModel = AppsModel(
                        singleItem.id,
                        packageName,
                        singleItem.activityNames,
                        singleItem.activityDesc,
                        singleItem.activityId,
                        singleItem.activityTime,
                        singleItem.userActivityIds,
                        singleItem.activityTimeId,
                        singleItem.activitySwitch,
                        singleItem.activitySync,
                        singleItem.activitySyncEdited,
                        singleItem.activityTimeStamp,
                        singleItem.systemPref
                    )
                    appsModelList.add(appsModel)
                }
            }
        }

        return appsModelList
    }

    fun hintRegisteredMailId(registeredMail: String?): String? {
        if (registeredMail != null) {
            // Input with no "@" or no dot after it throws here. The catch then returns the address
            // unmasked.
            try {
                val usernames = registeredMail.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val domainParts = registeredMail.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                val domainName =
                    domainParts[1].split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val domain = domainName[0]
                val extension = domainName[1]
                val character = domain[domain.length - 1]

                registeredMailId = "" + usernames[0].substring(0, 1) + "...@" +
                        domainParts[1].substring(0, 1) + "..." + "" + character + "." + extension
            } catch (e: Exception) {
                e.printStackTrace()
                registeredMailId = registeredMail
            }
            return registeredMailId
        }
        return registeredMail
    }

    /**
     * The context must be an Activity; any other Context throws ClassCastException on the cast.
     * The same holds for the two methods below.
     */
    fun statusBarColor(context: Context){
        val window: Window = (context as Activity).window
        window.statusBarColor = ContextCompat.getColor(context, R.color.white)
    }

    fun statusBarColorHintScreen(context: Context){
        val window: Window = (context as Activity).window
        window.statusBarColor = ContextCompat.getColor(context, R.color.about_us_text_color)

    }
    fun statusBarColorHintScreenAboutUs(context: Context){
        val window: Window = (context as Activity).window
        window.statusBarColor = "#ECF2FA".toColorInt()
    }

    /**
     * Returns the icon's resource id inside the named package, which has to be resolved against
     * that package's resources, not this app's. Returns null when the package is not found and 0
     * when the app declares no icon.
     */
    fun getApplicationIconResource(context: Context, packageName: String): Int? {
        var iconResource: Int? = null
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            iconResource = applicationInfo.icon
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return iconResource
    }

    /**
     * Falls back to the package name itself when the package cannot be found.
     */
    fun getApplicationName(context: Context, packageName: String): String {
        var appName = packageName

        try {
            val applicationManager =  context.packageManager
            val applicationInfo = applicationManager.getApplicationInfo(packageName, 0)
            appName =  applicationManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return appName
    }

    /**
     * The caller supplies the pattern. An invalid pattern makes SimpleDateFormat throw
     * IllegalArgumentException, which is not caught here.
     */
    fun getToday(format: String): String {
        val now = Date()
        val dateFormat = SimpleDateFormat(format)
        return dateFormat.format(now)
    }
    /**
     * Stacks the icon over two lines of 48px text. The width is fixed to the icon's width and text
     * is drawn from x=20 without wrapping. Both line heights come from the same paint's font
     * metrics, so they are equal and the measureText results do not change them. Example: for a
     * 100px icon and line height h, the bitmap is 100+20+h+10+h pixels tall.
     */
    fun createShareableBitmap(
        title: String,
        description: String,
        iconResId: Int,
        context: Context
    ): Bitmap {
        val drawable = context.resources.getDrawable(iconResId,context.theme)
        val iconBitmap= drawable.toBitmap()
        val paint = Paint()
        paint.textSize = 48f
        paint.isAntiAlias = true
        paint.measureText(title)
        val fmAppDesc = paint.fontMetrics
        val hAppDesc = (fmAppDesc.bottom - fmAppDesc.top)
        paint.measureText(description)
        val fmActivityDesc = paint.fontMetrics
        val hActivityDesc = (fmActivityDesc.bottom - fmActivityDesc.top)
        val bitmap = Bitmap.createBitmap(
            iconBitmap.width,
            (iconBitmap.height + 20 + hAppDesc + 10 + hActivityDesc).toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(iconBitmap, 0f, 0f, paint)
        val text1X = 20f // apply 20px margin
        val text1Y = (iconBitmap.height + 20 + hAppDesc)
        // Text is drawn at a baseline y, so the title's baseline sits one line height below the
        // 20px gap under the icon.
        canvas.drawText(title, text1X, text1Y.toFloat(), paint)
        val text2X = 20f // apply 20px margin
        val text2Y = (iconBitmap.height + 20 + hAppDesc + 10 + hActivityDesc)
        canvas.drawText(description, text2X, text2Y.toFloat(), paint)
        return bitmap
    }

    /**
     * Sends description, a blank line and the url as plain text. When no app can handle
     * ACTION_SEND for text, nothing happens. NEW_TASK lets a non-Activity context start the
     * chooser.
     */
    fun shareContent(context: Context, description: String, url: String) {
        val message = "$description\n\n$url" // add line breaks and content separation
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        sendIntent.type = "text/plain"

        val share = Intent.createChooser(sendIntent, "Share via")
        if (sendIntent.resolveActivity(context.packageManager) != null) {
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(share)
        }
    }

    /**
     * Integer division splits the seconds into parts, and leftover seconds are shown only when the
     * total is under a minute. Example: 3725 gives hours 1, minutes 2 and secs 5, so the result is
     * "01 Hour 02 Minutes". 90 gives "01 Minute" and 0 gives "00 Second". The "s" is added only
     * for values above 1, so 0 stays singular.
     */
    fun convertSecondsToHM(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        return when {
            hours >= 1 -> {
                // If the duration is greater than or equal to 1 hour
                String.format(
                    "%02d Hour%s %02d Minute%s",
                    hours,
                    if (hours > 1) "s" else "",
                    minutes,
                    if (minutes > 1) "s" else ""
                )
            }

            minutes >= 1 -> {
                // If the duration is less than 1 hour but greater than or equal to 1 minute
                String.format("%02d Minute%s", minutes, if (minutes > 1) "s" else "")
            }

            else -> {
                // If the duration is less than 1 minute (assumed seconds)
                String.format("%02d Second%s", secs, if (secs > 1) "s" else "")
            }
        }
    }

    /**
     * Duplicates merge after trimming, so "a, b,a" gives {a, b}. An empty input gives a set
     * holding one empty string.
     */
    fun convertCommaSeparatedStringToSet(input: String): Set<String> {
        return input.split(",")
            .map { it.trim() } // Trim spaces around each string
            .toSet()           // Convert the list to a set
    }

    /**
     * Filters custom rows whose activitySync flag is 0. The three methods below differ only in the
     * table they read (default or custom) and the flag they test (activitySync or
     * activitySyncEdited).
     */
    fun getNonSyncCustomActivities(context: Context): List<AppsModel>{
        val objDbHelper = DatabaseHelper(context)
        val activityList = objDbHelper.getCumulusAiCustomAppsDataList(context)
        val activityListSync: MutableList<AppsModel> = ArrayList<AppsModel>()

        for (activity in activityList){
            if (activity.activitySync == 0){
                activityListSync.add(activity)
            }
        }

        return activityListSync
    }
    fun getNonSyncActivities(context: Context): List<AppsModel>{
        val objDbHelper= DatabaseHelper(context)
        val activityList= objDbHelper.getCumulusAiAppsDataList(context)
        val activityListSync: MutableList<AppsModel> = ArrayList<AppsModel>()

        for (activity in activityList){
            if (activity.activitySync == 0){
                activityListSync.add(activity)
            }
        }

        return activityListSync
    }

    fun getNonSyncActivitiesEdited(context: Context): List<AppsModel>{
        val objDbHelper= DatabaseHelper(context)
        val activityList= objDbHelper.getCumulusAiAppsDataList(context)
        val activityListSyncEdited: MutableList<AppsModel> = ArrayList<AppsModel>()

        for (activity in activityList){
            if (activity.activitySyncEdited == 0){
                activityListSyncEdited.add(activity)
            }
        }
        return activityListSyncEdited
    }

    fun getNonSyncCustomActivitiesEdited(context: Context): List<AppsModel>{
        val objDbHelper = DatabaseHelper(context)
        val activityList = objDbHelper.getCumulusAiCustomAppsDataList(context)
        val activityListSyncEdited: MutableList<AppsModel> = ArrayList<AppsModel>()
        for (activity in activityList){
            if (activity.activitySyncEdited ==0){
                activityListSyncEdited.add(activity)
            }
        }
        return activityListSyncEdited
    }

    fun syncDeletedActivities(context: Context){
        // The ids that deletes made offline have queued in the app's preferences.
        val offlineDeletedUserActivityIdSet: Set<String> = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getStringSet("offlineDeleteUserActivityId", HashSet<String>()) ?: HashSet()
        // Network availability is checked again for each id. Each id enqueues its own request, and
        // this method returns before any response arrives.
        for (id in offlineDeletedUserActivityIdSet) {
            if (Utility.isNetworkAvailable(context)) {
                callDeleteUserActivitieByUserIDApi(id,context)
            }
        }
    }

    private fun callDeleteUserActivitieByUserIDApi(
        offlineId: String,
        context: Context
    ) {
        // Reassigns the shared preferences fields, then sends the stored "jwToken" (set by
        // callJWTTokenAPI as "Bearer " plus the token) or an empty string when none is stored.
        sharedPreferences =
            context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences!!.edit()
        val retrofit = ApiClient.getotpClient()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call =
            apiInterface.deleteUserActivitiesByUserID(
                sharedPreferences!!.getString("jwToken", ""),
                "deleteUserActivities?userActivitiesId=$offlineId"
            )

        // The id leaves the pending set only on a successful response. After a failure or an error
        // status it stays stored and is sent again on the next syncDeletedActivities.
        call.enqueue(object : Callback<DeleteUserActivitiesResponse?> {
            override fun onResponse(
                call: Call<DeleteUserActivitiesResponse?>,
                response: Response<DeleteUserActivitiesResponse?>
            ) {
                try {
                    val offlineDeleteUserActivityId: MutableSet<String> =
                        sharedPreferences!!.getStringSet(
                            "offlineDeleteUserActivityId",
                            HashSet()
                        )!!

                    // The contains check skips the write when the id has already been removed.
                    if (response.isSuccessful && offlineDeleteUserActivityId.contains(offlineId)) {
                        // The stored set must not be modified in place; save an updated copy
                        val remainingIds = HashSet(offlineDeleteUserActivityId)
                        remainingIds.remove(offlineId)
                        sharedPreferences!!.edit()
                            .putStringSet("offlineDeleteUserActivityId", remainingIds)
                            .apply()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<DeleteUserActivitiesResponse?>,
                t: Throwable
            ) {
            }
        })
    }

    fun showToast(context: Context, message: String){
        Toast.makeText(context,message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends this device's ANDROID_ID as deviceUniqueId and stores the returned data as "Bearer
     * <data>" under "jwToken", written synchronously with commit.
     */
    fun callJWTTokenAPI(context: Context) {
        try{
            sharedPreferences =
                context.getSharedPreferences("pref", Context.MODE_PRIVATE)
            editor = sharedPreferences!!.edit()

            val androidId = Secure.getString(
                context.contentResolver,
                Secure.ANDROID_ID
            )

            val retrofit = ApiClient.getotpClient()
            val apiInterface = retrofit.create(ApiInterface::class.java)
            val call = apiInterface.getJWToken(
                "createJWTToken?deviceUniqueId=$androidId"
            )
            call.enqueue(object : Callback<JWTReponse?> {
                override fun onResponse(
                    call: Call<JWTReponse?>,
                    response: Response<JWTReponse?>
                ) {
                    try {
                        // A response without a body, such as an error status, makes the !! throw.
                        // The catch then leaves any previously stored token in place.
                        val jwtReponse: JWTReponse = response.body()!!
                        val data = jwtReponse.data
                        editor!!.putString("jwToken", "Bearer $data")
                        editor!!.commit()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                // Only a socket timeout produces feedback: the progress dialog is closed, then the
                // server-down popup is shown. Other failures are silent. This needs a context that
                // can still host a dialog.
                override fun onFailure(call: Call<JWTReponse?>, t: Throwable) {
                    if (t is SocketTimeoutException){
                        dismissProgressDialog(context)
                        showServerDownPopup(context)
                    }
                }
            })
        }catch (e: Exception){
            e.printStackTrace()
        }

    }
    /**
     * This dialog uses its own field, appsProgressDialog, so it can be open alongside the popups held in
     * dialog.
     */
    fun showProgressDialogApps(context: Context, message: String) {
        appsProgressDialog = Dialog(context)
        appsProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        appsProgressDialog.setContentView(R.layout.progress_dialog)
        appsProgressDialog.setCancelable(false)

        // The views are looked up as nullable, so a layout without one of these ids just skips
        // that step instead of throwing.
        val progressBar: ProgressBar? = appsProgressDialog.findViewById(R.id.progress_bar)
        val progressText: TextView? = appsProgressDialog.findViewById(R.id.progress_text)

        progressText?.text = message // Set the message dynamically

        val window = appsProgressDialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        progressBar?.visibility = View.VISIBLE
        appsProgressDialog.show()
    }

    /**
     * Closes the spinner that showProgressDialogApps stored last, if it is still showing. The
     * context argument is not read.
     */
    fun dismissProgressDialogApps(context: Context) {
        if (appsProgressDialog != null && appsProgressDialog.isShowing) {
            appsProgressDialog.dismiss()
        }
    }

    /**
     * Opens the url with any app that handles it. Otherwise it targets a fixed browser package
     * directly. Exceptions from either path, including that package being absent, are swallowed,
     * so nothing happens when no app can open the url.
     */
    fun openWebsite(url: String, context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK // Ensure it opens in a new task

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                intent.setPackage("com.android.chrome") // Fall back to Chrome
                context.startActivity(intent)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Like appInstalledOrNot but takes a non-null name, requests no extra package info and prints
     * nothing when the package is missing.
     */
    fun isAppInstalled(packageName: String, context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

}
