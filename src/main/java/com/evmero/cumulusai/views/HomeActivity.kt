/*
 * Runs the home screen: a two-page ViewPager kept in step with a bottom navigation bar, an
 * overflow menu, a group-creation button, and the sync between the local group tables and the
 * server. onCreate registers a package add/remove receiver and, on the first online start of a
 * day, reports device details and checks for a forced update. onResume pushes unsynced and edited
 * groups once a JWT is stored, pulls the user's groups and the activity lookup list at most daily,
 * and starts MonitorService when a group exists. Every request is enqueued through Retrofit;
 * callbacks write to the DatabaseHelper tables and the shared "pref" preferences.
 */
package com.evmero.cumulusai.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.firebase.MyFirebaseMessagingService
import com.evmero.cumulusai.fragments.CumulusAIFragmentNew
import com.evmero.cumulusai.fragments.RecentActivityFragmentNew
import com.evmero.cumulusai.receivers.AppChangeReceiver
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.DeleteUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.ForceUpdate.GetForceUpdateModel
import com.evmero.cumulusai.retrofit.model.activities.ActivitiesResponse
import com.evmero.cumulusai.retrofit.model.devicedetails.DeviceDetailsRequest
import com.evmero.cumulusai.retrofit.model.devicedetails.DeviceDetailsResponse
import com.evmero.cumulusai.retrofit.model.edituseractivities.EditUserActivitiesRequest
import com.evmero.cumulusai.retrofit.model.edituseractivities.EditUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.editusercustomactivities.EditUserCustomActivitiesRequest
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.jwt.JWTReponse
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActvitiesResponse
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActvitiesResponse
import com.evmero.cumulusai.service.MonitorService
import com.evmero.cumulusai.utility.Utility
import com.evmero.cumulusai.views.SelectActivitiesScreen.SaveUserActivityAppsListModel
import com.evmero.cumulusai.views.SelectActivitiesScreen.SaveUserActivitysListModel

import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : AppCompatActivity() {
    /**
     * Last menu item checked by onPageSelected; it is unchecked before the next one is checked.
     * While it is still null, item 0 is unchecked instead, which is the item the bar starts with
     * checked.
     */
    var prevMenuItem: MenuItem? = null
    /**
     * Set to true each time the overflow popup is shown in showMenuInflaterMenu.
     */
    var isPopupWindowShowing = false
    /**
     * Editor over the "pref" file, created in onCreate and replaced by callJWTTokenAPI. Most
     * writes go out with commit, which writes synchronously, and a few with apply; both reach the
     * same file.
     */
    lateinit var editor: SharedPreferences.Editor
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Instances created in setupViewPager and handed to the adapter, which returns these same
     * objects for pages 0 and 1.
     */
    var cumulusaifragment: CumulusAIFragmentNew? = null
    var recentactivityfragment: RecentActivityFragmentNew? = null
    /**
     * Obtained in onCreate and closed in onDestroy. Every sync method reads and writes the group
     * tables and the activity lookup table through it, including from network callbacks.
     */
    private lateinit var databaseHelper: DatabaseHelper
    var bottomNavigationView: BottomNavigationView? = null
    lateinit var addGroup: ImageView
    lateinit var bottomImage: ImageView
    private var viewPager: ViewPager? = null
    lateinit var menuImage: ImageView
    /**
     * Shared by the delete, update and logout dialogs. Each show replaces the reference, and their
     * click handlers read this field at the moment they are clicked, not the dialog they were
     * built with.
     */
    private lateinit var dialog: Dialog
    private var rateUsDialog: Dialog? = null
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private val appChangeReceiver = AppChangeReceiver()


    /**
     * Sets up the window, views, pager and listeners. Order matters: sharedPreferences and editor
     * must exist before the daily check reads activeUserDate, and bottomNavigationView and the
     * image views must be found before the pager listener and click handlers use them.
     */
    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selectedapps)
        // The package added and removed broadcasts carry a package: data URI, so the filter needs
        // the package scheme or it matches none of them.
        val filter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        filter.addAction("android.intent.action.PACKAGE_REMOVED")
        filter.addDataScheme("package")
        registerReceiver(appChangeReceiver, filter)

        // A DatabaseHelper is built only to call getInstance on it; the instance getInstance
        // returns is the one kept.
        databaseHelper = DatabaseHelper(this).getInstance(this)

        //ActionBar
        val toolbar: Toolbar = findViewById(R.id.toolbar_getstarted)
        setSupportActionBar(toolbar)

        val window = this.window
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for statusBarColor to take effect; the
        // light status bar appearance then asks for dark status icons over it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true

        Utility.statusBarColor(this)
        toolbar.overflowIcon = getDrawable(R.drawable.menu_blue)
        // callJWTTokenAPI reopens the same "pref" file and reassigns these two fields.
        sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        Build.MANUFACTURER.lowercase(Locale.getDefault())

        viewPager = findViewById(R.id.viewpager)
        addGroup = findViewById(R.id.addGroupIcon)
        bottomImage = findViewById(R.id.bottomIcon)
        menuImage = findViewById(R.id.ivmenuinflater)
        val fcmToken = MyFirebaseMessagingService.getToken(this)
        Log.e("fcmTokenasdfsdfasd", "fcmToken$fcmToken")

        // Daily gate: runs when the stored activeUserDate differs, ignoring case, from today's
        // string and the network is up. Offline nothing is stored, so the next online start that
        // day runs it. Because the date is committed here before onResume reads it, a freshly
        // created instance finds the date already current in onResume and skips that method's
        // daily fetches; they run when an existing instance is resumed on a later day.
        if (!(Utility.getToday("dd/M/yyyy")).equals(
                sharedPreferences.getString(
                    "activeUserDate",
                    ""
                ), true
            ) && Utility.isNetworkAvailable(this)
        ) {
            callDeviceDetailsApi()
            getForceUpdate()
            editor.putString("activeUserDate", Utility.getToday("dd/M/yyyy"))
            editor.commit()
        }
        bottomNavigationView = findViewById(R.id.bottom_navigation)
        // Tapping an item moves the pager and restyles the bar. Returning false leaves the check
        // mark to onPageSelected, which runs once the page changes; the background and visibility
        // settings repeat the ones there for the same position.
        bottomNavigationView!!.setOnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.overview_menuitem -> {
                        viewPager!!.currentItem = 0
                        bottomNavigationView!!.setBackgroundResource(R.drawable.cumulus_fragment_tab_bg)
                        addGroup.visibility = View.VISIBLE
                        bottomImage.visibility = View.VISIBLE
                    }
                    R.id.settings_menuitem -> {
                        viewPager!!.currentItem = 1
                        bottomNavigationView!!.setBackgroundResource(R.drawable.recent_fragment_tab_bg)
                        addGroup.visibility = View.GONE
                        bottomImage.visibility = View.GONE
                    }
                }
                false
            }

        // Swipes also arrive here, so this listener, not the bar's, keeps the checked item, the
        // bar background and the plus and bottom icons in step with the visible page.
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        bottomNavigationView!!.setBackgroundResource(R.drawable.cumulus_fragment_tab_bg)
                        addGroup.visibility = View.VISIBLE
                        bottomImage.visibility = View.VISIBLE
                    }
                    1 -> {
                        // Only selecting the second page sends an analytics event.
                        FirebaseAnalyticsInstance.sendEvent(
                            this@HomeActivity,
                            getString(R.string.home_screen),
                            getString(R.string.home_screen_recent_activity_tab_selected)
                        )
                        bottomNavigationView!!.setBackgroundResource(R.drawable.recent_fragment_tab_bg)
                        addGroup.visibility = View.GONE
                        bottomImage.visibility = View.GONE
                    }
                }
                if (prevMenuItem != null) {
                    prevMenuItem!!.isChecked = false
                } else {
                    bottomNavigationView!!.menu.getItem(0).isChecked = false
                }
                // Menu item order must match page order, because position is used for both.
                bottomNavigationView!!.menu.getItem(position).isChecked = true
                prevMenuItem = bottomNavigationView!!.menu.getItem(position)
            }


            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // The adapter is attached only after the page listener is in place.
        setupViewPager(viewPager)


        menuImage.setOnClickListener { v: View? ->
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity,
                getString(R.string.home_screen),
                getString(R.string.home_screen_menu_clicked)
            )
            showMenuInflaterMenu(menuImage)
        }

        // Opens ConfigureAppsActivity only when overlay drawing and usage access are both granted
        // and, on API 34 and above, Utility.allPermissionGranted also holds. Otherwise it sets
        // isFromHomePermissions and opens a permission screen: RuntimePermissionsActivity2 when
        // only the API 34 check fails, DeviceSettingsPermissionsActivity1 when overlay or usage
        // access is missing. isSystemPre is written true on every tap, before any check.
        addGroup.setOnClickListener { v: View? ->
            editor.putBoolean("isSystemPre", true)
            editor.apply()
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity,
                getString(R.string.home_screen),
                getString(R.string.home_screen_plus_clicked)
            )
            if (Settings.canDrawOverlays(this) && Utility.hasUsageAccessPermission(this)) {

                if (Build.VERSION.SDK_INT >= 34) {
                    if (!Utility.allPermissionGranted(this)) {
                        editor.putBoolean("isFromHomePermissions", true)
                        editor.commit()
                        Toast.makeText(
                            this,
                            getString(R.string.allow_permission),
                            Toast.LENGTH_SHORT
                        ).show()
                        startActivity(
                            Intent(
                                this,
                                RuntimePermissionsActivity2::class.java
                            )
                        )
                        overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                        )
                    } else {
                        // Assigning intent goes through Activity.setIntent, so this activity's
                        // getIntent returns this launch intent afterwards. The extra carries a new
                        // ArrayList copied from the database's app info list, with isFromGroup
                        // false.
                        intent = Intent(this, ConfigureAppsActivity::class.java)
                        intent.putParcelableArrayListExtra(
                            "appInfoList",
                            ArrayList(databaseHelper.getAppInfoList())
                        )
                        intent.putExtra("isFromGroup", false)
                        startActivity(intent)
                        overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                        )
                    }
                } else {
                    intent = Intent(this, ConfigureAppsActivity::class.java)
                    intent.putParcelableArrayListExtra(
                        "appInfoList",
                        ArrayList(databaseHelper.getAppInfoList())
                    )
                    intent.putExtra("isFromGroup", false)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left
                    )
                }
            } else {
                editor.putBoolean("isFromHomePermissions", true)
                editor.commit()
                startActivity(
                    Intent(
                        this,
                        DeviceSettingsPermissionsActivity1::class.java
                    )
                )
                overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
                Toast.makeText(
                    this,
                    getString(R.string.allow_permission),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * super.onBackPressed finishes this activity; the launcher is then started as a new task and
     * finishAffinity closes every activity of this task, so back from here leaves the app instead
     * of returning to earlier screens.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
        finishAffinity()
        finish()
    }


    /**
     * Pulls the user's groups and rebuilds the local tables from them. A reply whose data has
     * neither list resets both group tables and the selection prefs. Otherwise each table is
     * replaced only when its server list is non-null and its size differs from the local row
     * count; equal counts leave a table untouched even if contents differ. Example: 3 custom
     * groups on the server and 2 locally means the custom table is cleared and refilled with 3.
     * Replacing the plain table also restarts HomeActivity. Transport failures change nothing.
     */
    private fun callActivitiesbyUserIdApi() {
        val userid = sharedPreferences.getString("userid", "")
        val apiService: ApiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val call: Call<UserActivitiesResponse> =
            apiService.getActivitisByUserID(
                sharedPreferences.getString("jwToken", ""),
                "getUserActivities?userId=$userid"
            )
        call.enqueue(object : Callback<UserActivitiesResponse?> {
            override fun onResponse(
                call: Call<UserActivitiesResponse?>,
                response: Response<UserActivitiesResponse?>
            ) {
                try {

                    val activitiesItems = response.body()

                    val data = activitiesItems?.data

                    if (data != null) {
                        val userActivitiesList = data.userActivitiesList
                        val customActivities = data.customActivities

                        // Both lists null is handled as an account with no groups: the same reset
                        // as a reply without data, plus userActivitiesIds set to 0.
                        if (userActivitiesList == null && customActivities == null) {

                            databaseHelper.clearCumulusAIAppsListTable()
                            databaseHelper.clearCumulusAICustomAppsListTable()
                            editor.putStringSet("selectedApps", HashSet<String>())
                            editor.putStringSet("recentlyOpenApps", HashSet<String>())
                            editor.putStringSet("selectedActivitiesNAMES", HashSet<String>())
                            editor.putStringSet("selectedActivitiesIDs", HashSet<String>())
                            editor.putInt("appTimeLimitId", 0)
                            editor.putInt("userActivitiesIds", 0)
                            editor.putInt("appTimeLimitValue", 0)
                            editor.commit()
                        } else {
                            // Both local row counts are read before either table is touched, so
                            // clearing the custom table cannot change the plain-table comparison
                            // below.
                            val dblist = databaseHelper.getCumulusAiAppsDataList(this@HomeActivity)
                            val dbcustomlist =
                                databaseHelper.getCumulusAiCustomAppsDataList(this@HomeActivity)

                            if (customActivities != null && customActivities.size != dbcustomlist.size) {
                                databaseHelper.clearCumulusAICustomAppsListTable()
                                for (item in customActivities) {
                                    // applist and activitiesList are asserted non-null; a null one
                                    // throws, and the outer catch swallows it after the custom
                                    // table was already cleared and only partly refilled.
                                    val packageNames =
                                        item.applist!!.map { it.packageName }.toSet()

                                    val activitiesList = item.activitiesList!!

                                    val userActivityIds: MutableSet<String?> =
                                        mutableSetOf()

                                    val activityNames: MutableSet<String?> =
                                        mutableSetOf()

                                    val activityDescriptions: MutableSet<String?> =
                                        mutableSetOf()
                                    var activityTimeStamp = ""
                                    var activitysystempref: String? = "false"
                                    // This loop variable shadows the group item only inside the
                                    // loop. Ids, names and descriptions are gathered into sets, so
                                    // duplicates collapse; the timestamp and system pref end up as
                                    // those of the last activity, or "" and "false" when the list
                                    // is empty.
                                    for (item in activitiesList) {
                                        userActivityIds.add(item.activityId)
                                        activityNames.add(item.activityName)
                                        activityDescriptions.add(item.activityDescription)
                                        activityTimeStamp = item.activityCreatedDate
                                        activitysystempref = item.activitySystemPref ?: "false"
                                    }
                                    // Any text other than false, including null, whose text is
                                    // "null", maps to 1. Example: true gives 1, null gives 1,
                                    // false gives 0.
                                    var groupSwitchStatusInt = 0
                                    if (!(item.groupSwitchStatus.toString() == "false")) {
                                        groupSwitchStatusInt = 1
                                    }
                                    val mLimitId =
                                        sharedPreferences.getInt("appTimeLimitId", 0)
                                    // Each set is flattened by toString and bracket removal.
                                    // Example: a set holding p1 and p2 prints "[p1, p2]" and is
                                    // stored as "p1, p2", with a comma and a space between
                                    // entries. mLimitId is the same pref value for every row.
                                    databaseHelper.insertCumulusAiCustomAppsData(
                                        packageNames.toString().replace("[", "")
                                            .replace("]", ""),
                                        activityNames.toString().replace("[", "")
                                            .replace("]", ""),
                                        activityDescriptions.toString().replace("[", "")
                                            .replace("]", ""),
                                        userActivityIds.toString().replace("[", "")
                                            .replace("]", ""),
                                        item.timeLimit!!,
                                        item.userCustomActivitiesId!!,
                                        mLimitId,
                                        groupSwitchStatusInt,
                                        1, 1,
                                        activityTimeStamp.toString(), activitysystempref!!
                                    )

                                }
                            }
                            if (userActivitiesList != null && userActivitiesList.size != dblist.size) {
                                databaseHelper.clearCumulusAIAppsListTable()
                                for (item in userActivitiesList) {
                                    val systemPref = item.systemPref ?: "false"

                                    val packageNames =
                                        item.applist!!.map { it.packageName }.toSet()
                                    val activitiesList = item.activitiesList!!
                                    val userActivityIds = mutableSetOf<String?>()
                                    val activityNames = mutableSetOf<String?>()

                                    var activityTimeStamp = ""
                                    for (item in activitiesList) {
                                        userActivityIds.add(item.activityId)
                                        activityNames.add(item.activityName)
                                        activityTimeStamp = item.activityCreatedDate
                                    }

                                    val groupSwitchStatusInt =
                                        if (item.groupSwitchStatus.toString() == "false") 0 else 1
                                    val mLimitId =
                                        sharedPreferences.getInt("appTimeLimitId", 0)
                                    // Plain groups store an empty description and take the system
                                    // pref from the group itself rather than from its activities.
                                    databaseHelper.insertCumulusAiAppsData(
                                        packageNames.toString().replace("[", "")
                                            .replace("]", ""),
                                        activityNames.toString().replace("[", "")
                                            .replace("]", ""),
                                        "",
                                        userActivityIds.toString().replace("[", "")
                                            .replace("]", ""),
                                        item.timeLimit!!,
                                        item.userActivitiesId!!,
                                        mLimitId,
                                        groupSwitchStatusInt,
                                        1, 1,
                                        activityTimeStamp.toString(), systemPref
                                    )
                                }

                                // Only replacing the plain-group table restarts the screen;
                                // finishAffinity then closes this instance and the rest of the
                                // task, so only the new instance remains.
                                intent =
                                    Intent(
                                        this@HomeActivity,
                                        HomeActivity::class.java
                                    )
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_left
                                )
                                finishAffinity()
                            }
                        }
                    } else if (activitiesItems != null) {
                        // A reply without data resets local groups and selection prefs. An error
                        // status (Retrofit gives it no body) leaves them as they are.
                        val set = HashSet<String>()
                        databaseHelper.clearCumulusAIAppsListTable()
                        databaseHelper.clearCumulusAICustomAppsListTable()
                        editor.putInt("appTimeLimitValue", 0)
                        editor.putInt("userActivitiesIds", 0)
                        editor.putInt("appTimeLimitId", 0)
                        editor.putStringSet("selectedApps", set)
                        editor.putStringSet("recentlyOpenApps", set)
                        editor.putStringSet("selectedActivitiesNAMES", set)
                        editor.putStringSet("selectedActivitiesIDs", set)
                        editor.commit()
                        sharedPreferences.getInt("appTimeLimitValue", 0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<UserActivitiesResponse?>, t: Throwable) {


            }
        })
    }

    /**
     * Sends an edited custom group. The request has one activity entry per id in activityId, each
     * built from the group's whole name and description strings, the custom row's timestamp and an
     * empty id, and one app entry per package with its application name. The switch status sent is
     * "false" only when the stored value is 0; null or any other value sends "true".
     */
    private fun callEditUserCustomActivitiesApi(appInfoDataItem: AppsModel) {
        val userCustomActivityIds = appInfoDataItem.userActivityIds
        val userId = sharedPreferences.getString("userid", "")
        val timeInMillis = appInfoDataItem.activityTime
        val activityTimeStamp = appInfoDataItem.activityTimeStamp
        val systemPref = appInfoDataItem.systemPref

        val activitiesIDsSet =
            Utility.convertCommaSeparatedStringToSet(appInfoDataItem.activityId)
        val activitiesNamesSet =
            Utility.convertCommaSeparatedStringToSet(appInfoDataItem.activityNames)
        val SaveUserActivitysList: MutableList<SaveUserActivitysListModel> = ArrayList()

        activitiesIDsSet?.toList()?.forEach { id ->
            val customactivityName = appInfoDataItem.activityNames.toString()
            val customactivityDesc = appInfoDataItem.activityDesc.toString()
            // The timestamp row is asserted non-null; a missing row throws before any request is
            // built, and the caller's surrounding try block stops the rest of that sync pass.
            val customActivityRow =
                databaseHelper.getTimeStampCustomActivityRow(appInfoDataItem.userActivityIds)!!

            val SaveUserActivitys =
                SaveUserActivitysListModel(
                    customactivityName,
                    customactivityDesc,
                    "",
                    customActivityRow,
                    "false"
                )
            SaveUserActivitysList.add(SaveUserActivitys)
        }
        val packageNamesSet =
            Utility.convertCommaSeparatedStringToSet(appInfoDataItem.packageNamesList)
        val SaveUserActivityAppsList: MutableList<SaveUserActivityAppsListModel> = ArrayList()
        packageNamesSet.forEach { pckName ->
            val packageNames = pckName.replace("[", "").replace("]", "")
            val applicationName = Utility.getApplicationName(
                this,
                pckName.replace("[", "").replace("]", "")
            )
            val SaveUserActivityApps =
                SaveUserActivityAppsListModel(
                    packageNames,
                    applicationName
                )
            SaveUserActivityAppsList.add(SaveUserActivityApps)
        }

        val customSwitchStatusInt =
            databaseHelper.getCustomAppSwitchStatusRow(userCustomActivityIds)
        var userSwitchStatusBoolean = "false"
        if ((customSwitchStatusInt == null) || (customSwitchStatusInt != 0)) {
            userSwitchStatusBoolean = "true"
        }

        val requestBody = EditUserCustomActivitiesRequest(
            userCustomActivityIds,
            userId.toString(),
            userSwitchStatusBoolean,
            timeInMillis.toString(), SaveUserActivityAppsList, SaveUserActivitysList
        )
        val apiService: ApiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val call: Call<EditUserActivitiesResponse> =
            apiService.editUserCustomActivities(
                sharedPreferences.getString("jwToken", ""),
                requestBody
            )
        // Retrofit on Android delivers these callbacks on the main thread, so the database write
        // and the dialog dismissal run there.
        call.enqueue(object : Callback<EditUserActivitiesResponse?> {
            override fun onResponse(
                call: Call<EditUserActivitiesResponse?>,
                response: Response<EditUserActivitiesResponse?>
            ) {
                try {
                    val editUserActivitiesResponse = response.body()
                    // Existence of the local row is re-checked when the reply arrives, and the row
                    // is rewritten only if it is still there and the reply has a body; an error
                    // status leaves it marked as not yet sent.
                    val rowExists =
                        databaseHelper.isRecordExistscumulusAICustomAppsList(userCustomActivityIds)
                    if (rowExists && editUserActivitiesResponse != null) {
                        // The values written are the ones captured when the request was built, so
                        // any local change made while the request was in flight is overwritten by
                        // them.
                        databaseHelper.cumulusAICustomAppsListRowUpdateData(
                            packageNamesSet.toString().replace("[", "").replace("]", ""),
                            appInfoDataItem.activityNames.toString(),
                            appInfoDataItem.activityDesc.toString(),
                            activitiesIDsSet.toString().replace("[", "").replace("]", ""),
                            timeInMillis.toString(),
                            userCustomActivityIds,
                            0, customSwitchStatusInt!!,
                            1, 1,
                            activityTimeStamp, systemPref
                        )
                    }
                    Utility.dismissProgressDialog(this@HomeActivity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<EditUserActivitiesResponse?>,
                t: Throwable
            ) {
                Utility.dismissProgressDialog(this@HomeActivity)
            }
        })
    }

    /**
     * Uploads a custom group that has no server id yet. The reply's userCustomActivitiesId is
     * written into the local row found by the local userActivityIds, tying the two together. The
     * request has the same shape as the edit call, without a group id. A reply with no body, data
     * or id throws inside the try and leaves the row unchanged; a transport failure only closes
     * the progress dialog.
     */
    private fun callSaveUserCustomActivitiesApi(appInfoCustomDataItem: AppsModel) {
        val userId = sharedPreferences.getString("userid", "")
        val timeInMillis = appInfoCustomDataItem.activityTime

        val activitiesIDsSet =
            Utility.convertCommaSeparatedStringToSet(appInfoCustomDataItem.activityId)
        val activityNamesSet =
            Utility.convertCommaSeparatedStringToSet(appInfoCustomDataItem.activityNames)
        val activitysDescSet =
            Utility.convertCommaSeparatedStringToSet(appInfoCustomDataItem.activityDesc)
        val SaveUserActivitysList: MutableList<SaveUserActivitysListModel> = ArrayList()
        activitiesIDsSet?.toList()?.forEach { id ->
            val customactivityName = appInfoCustomDataItem.activityNames.toString()
            val customactivityDesc = appInfoCustomDataItem.activityDesc.toString()
            val customActivityRow =
                databaseHelper.getTimeStampCustomActivityRow(appInfoCustomDataItem.userActivityIds)!!

            val SaveUserActivitys =
                SaveUserActivitysListModel(
                    customactivityName,
                    customactivityDesc,
                    "",
                    customActivityRow,
                    "false"
                )
            SaveUserActivitysList.add(SaveUserActivitys)
        }
        val packageNamesSet =
            Utility.convertCommaSeparatedStringToSet(appInfoCustomDataItem.packageNamesList)
        val SaveUserActivityAppsList: MutableList<SaveUserActivityAppsListModel> =
            ArrayList()
        packageNamesSet?.forEach { pckName ->
            val packageNames = pckName.replace("[", "").replace("]", "")
            val applicationName =
                Utility.getApplicationName(this, pckName.replace("[", "").replace("]", ""))
            val SaveUserActivityApps =
                SaveUserActivityAppsListModel(
                    packageNames,
                    applicationName
                )
            SaveUserActivityAppsList.add(SaveUserActivityApps)
        }

        // Same rule as the edit path: a stored 0 sends "false" and writes 0 back; null or any
        // other value sends "true" and writes 1. Example: stored 2 sends "true" and the row's
        // value becomes 1.
        val userSwitchStatusInt =
            databaseHelper.getSwitchStatusCustomTableRow(appInfoCustomDataItem.userActivityIds)
        var userSwitchStatusBoolean = "true"
        var userSwitchStatus = 1
        if ((userSwitchStatusInt == null) || (userSwitchStatusInt != 0)) {
            userSwitchStatusBoolean = "true"
        } else {
            userSwitchStatus = 0
            userSwitchStatusBoolean = "false"
        }
        val requestBody = SaveUserCustomActivitiesRequest(
            userId.toString(),
            userSwitchStatusBoolean,
            timeInMillis.toString(), SaveUserActivityAppsList, SaveUserActivitysList
        )
        val apiService: ApiInterface =
            ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val call: Call<SaveUserCustomActvitiesResponse> =
            apiService.saveUserCustomActivities(
                sharedPreferences.getString("jwToken", ""),
                requestBody
            )
        call.enqueue(object : Callback<SaveUserCustomActvitiesResponse?> {
            override fun onResponse(
                call: Call<SaveUserCustomActvitiesResponse?>,
                response: Response<SaveUserCustomActvitiesResponse?>
            ) {
                try {
                    val saveResponse = response.body()!!
                    databaseHelper.cumulusAICustomAppsListRowUpdateUserActivityIDData(
                        packageNamesSet.toString().replace("[", "").replace("]", ""),
                        activityNamesSet.toString().replace("[", "").replace("]", ""),
                        activitysDescSet.toString().replace("[", "").replace("]", ""),
                        activitiesIDsSet.toString().replace("[", "").replace("]", ""),
                        timeInMillis,
                        appInfoCustomDataItem.userActivityIds, 0, userSwitchStatus,
                        1, 1,
                        saveResponse.data!!.userCustomActivitiesId!!,
                        appInfoCustomDataItem.activityTimeStamp, appInfoCustomDataItem.systemPref
                    )
                    Utility.dismissProgressDialog(this@HomeActivity)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<SaveUserCustomActvitiesResponse?>,
                t: Throwable
            ) {
                Utility.dismissProgressDialog(this@HomeActivity)
            }
        })
    }

    /**
     * Sends an edited plain group. Unlike the custom path, each id is resolved through the
     * activity lookup table to its own name and description, and every entry carries the group
     * row's timestamp and system pref. A lookup that returns null becomes the text "null", because
     * toString runs on the null result.
     */
    private fun callEditUserActivitiesApi(appInfoDataItem: AppsModel) {
        val userActivitiesIds = appInfoDataItem.userActivityIds

        val userId = sharedPreferences.getString("userid", "")
        val timeInMillis = appInfoDataItem.activityTime
        val activityTimeStamp = appInfoDataItem.activityTimeStamp
        val systemPref = appInfoDataItem.systemPref


        val activitiesIDsSet =
            Utility.convertCommaSeparatedStringToSet(appInfoDataItem.activityId)
        val activitiesNamesSet =
            Utility.convertCommaSeparatedStringToSet(appInfoDataItem.activityNames)
        val SaveUserActivitysList: MutableList<SaveUserActivitysListModel> =
            ArrayList()
        activitiesIDsSet?.toList()?.forEach { id ->
            val activitiesNames = databaseHelper.getActivityNameById(id)
                ?.replace("[", "")?.replace("]", "").toString()
            val activitiesDesc = databaseHelper.getActivityDescById(id)
                ?.replace("[", "")?.replace("]", "").toString()
            val ActivitiesIds = id.replace("[", "").replace("]", "")
            // Both row lookups are asserted non-null; a missing group row throws before the
            // request is sent, and the caller's try block ends the rest of that sync pass.
            val userActivityRow =
                databaseHelper.getTimeStampUserActivityRow(appInfoDataItem.userActivityIds)!!
            val userSystemPrefStatusRow =
                databaseHelper.getsystemPrefStatusRow(appInfoDataItem.userActivityIds)!!

            val SaveUserActivitys = SaveUserActivitysListModel(
                activitiesNames,
                activitiesDesc,
                ActivitiesIds,
                userActivityRow,
                userSystemPrefStatusRow
            )
            SaveUserActivitysList.add(SaveUserActivitys)
        }
        val packageNamesSet =
            Utility.convertCommaSeparatedStringToSet(appInfoDataItem.packageNamesList)
        val SaveUserActivityAppsList: MutableList<SaveUserActivityAppsListModel> =
            ArrayList()
        packageNamesSet.forEach { pckName ->
            val packageNames = pckName.replace("[", "").replace("]", "")
            val applicationName = Utility.getApplicationName(
                this,
                pckName.replace("[", "").replace("]", "")
            )

            val SaveUserActivityApps = SaveUserActivityAppsListModel(
                packageNames, applicationName
            )
            SaveUserActivityAppsList.add(SaveUserActivityApps)
        }

        // Edit requests send "true" unless the stored switch status is exactly 0.
        val switchStatusInt = databaseHelper.getSwitchStatusRow(userActivitiesIds)
        var userSwitchStatusBoolean = "false"
        if ((switchStatusInt == null) || (switchStatusInt != 0)) {
            userSwitchStatusBoolean = "true"
        }

        val requestBody = EditUserActivitiesRequest(
            userActivitiesIds,
            userId.toString(),
            userSwitchStatusBoolean,
            timeInMillis.toString(), SaveUserActivityAppsList, SaveUserActivitysList
        )
        val apiService: ApiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val call: Call<EditUserActivitiesResponse> =
            apiService.editUserActivities(
                sharedPreferences.getString("jwToken", ""),
                requestBody
            )
        call.enqueue(object : Callback<EditUserActivitiesResponse?> {
            override fun onResponse(
                call: Call<EditUserActivitiesResponse?>,
                response: Response<EditUserActivitiesResponse?>
            ) {
                try {
                    val editUserActivitiesResponse = response.body()
                    // userActivitiesIds is turned into text and parsed back to an Int for the
                    // existence check; a non-numeric value throws NumberFormatException and the
                    // catch leaves the row as it was.
                    val rowExists = databaseHelper.isRecordExistscumulusAIAppsList(
                        Integer.parseInt(
                            userActivitiesIds.toString()
                        )
                    )
                    if (rowExists && editUserActivitiesResponse != null) {
                        databaseHelper.cumulusAIAppsListRowUpdateData(
                            packageNamesSet.toString().replace("[", "").replace("]", ""),
                            activitiesNamesSet.toString().replace("[", "").replace("]", ""),
                            appInfoDataItem.activityDesc.toString(),
                            activitiesIDsSet.toString().replace("[", "").replace("]", ""),
                            timeInMillis.toString(),
                            userActivitiesIds,
                            0, switchStatusInt!!,
                            1, 1,
                            activityTimeStamp, systemPref

                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<EditUserActivitiesResponse?>,
                t: Throwable
            ) {
                Log.e("onFailure", "::$t")
            }
        })
    }


    /**
     * Uploads a plain group that has no server id yet. Activities are walked by name: names found
     * in the lookup table are sent with their stored id and description, and empty names are
     * skipped. The reply's userActivitiesId is stored on the local row only if that row still
     * exists when the reply arrives.
     */
    private fun callSaveUserActivitiesApi(appInfoData: AppsModel) {
        val userId = sharedPreferences.getString("userid", "")
        val timeInMillis = appInfoData.activityTime

        val activitiesIDsSet = Utility.convertCommaSeparatedStringToSet(appInfoData.activityId)
        val activitiesNamesSet = Utility.convertCommaSeparatedStringToSet(appInfoData.activityNames)
        val activitysDescSet = Utility.convertCommaSeparatedStringToSet(appInfoData.activityDesc)

        val activitiesDescSet = activitysDescSet.map {
            if (it.isEmpty()) "" else it
        }
        Log.e("callSaveUserActivitiesApi", "activitiesIDsSet: $activitiesDescSet")
        val SaveUserActivitysList: MutableList<SaveUserActivitysListModel> =
            ArrayList()
        activitiesNamesSet.toList().forEach { id ->
            if (id.isNotEmpty()) {
                // Names not yet in the lookup table go out as new activities. They carry the
                // group's first non-blank description, or an empty text when every description
                // is blank, plus a fixed id string.
                if (!(databaseHelper.isRecordExistsUserActivityList(id))) {

                    // first non-blank description of the group
                    val activitiesDesc =
                        activitiesDescSet.map { it.trim() }.find { it.isNotBlank() }.orEmpty()
                    val userActivityRow =
                        databaseHelper.getTimeStampUserActivityRow(appInfoData.userActivityIds)!!
                    val userSystemPrefStatusRow =
                        databaseHelper.getsystemPrefStatusRow(appInfoData.userActivityIds)!!

                    val SaveUserActivitys = SaveUserActivitysListModel(
                        id, activitiesDesc, "12",
                        userActivityRow, userSystemPrefStatusRow
                    )
                    SaveUserActivitysList.add(SaveUserActivitys)
                } else {
                    // The lookup by name trims first, and the id it returns is used to read the
                    // name and description back, so the name sent is the stored spelling rather
                    // than the local one.
                    val ActivitiesIds = databaseHelper.getIdByActivityName(id.trim())
                    val activitiesNames = databaseHelper.getActivityNameById(
                        ActivitiesIds.toString()
                    )?.replace("[", "")?.replace("]", "").toString()
                    val activitiesDesc = databaseHelper.getActivityDescById(
                        ActivitiesIds.toString()
                    )?.replace("[", "")?.replace("]", "").toString()
                    val activitiesId =
                        ActivitiesIds?.replace("[", "")!!.replace("]", "")
                    val userActivityRow =
                        databaseHelper.getTimeStampUserActivityRow(appInfoData.userActivityIds)!!
                    val userSystemPrefStatusRow =
                        databaseHelper.getsystemPrefStatusRow(appInfoData.userActivityIds)!!

                    val SaveUserActivitys = SaveUserActivitysListModel(
                        activitiesNames,
                        activitiesDesc, activitiesId, userActivityRow, userSystemPrefStatusRow
                    )
                    SaveUserActivitysList.add(SaveUserActivitys)
                }
            }
        }

        val packageNamesSet =
            Utility.convertCommaSeparatedStringToSet(appInfoData.packageNamesList)
        val SaveUserActivityAppsList: MutableList<SaveUserActivityAppsListModel> =
            ArrayList()
        packageNamesSet.forEach { pckName ->
            val packageNames = pckName.replace("[", "").replace("]", "")
            // Application names here come from MonitorService.getApplicationName, whereas the
            // other request builders use Utility.getApplicationName.
            val applicationName = MonitorService.getApplicationName(
                this,
                pckName.replace("[", "").replace("]", "")
            )
            val SaveUserActivityApps = SaveUserActivityAppsListModel(
                packageNames,
                applicationName
            )
            SaveUserActivityAppsList.add(SaveUserActivityApps)
        }

        // Only a stored 1 sends "true"; 0 or any other value sends "false". Example: a stored 2
        // sends "false" here but "true" in both edit requests. A group row without a switch status
        // throws here, before the request is built.
        val switchStatusInt = databaseHelper.getSwitchStatusRow(appInfoData.userActivityIds)!!

        val userSwitchStatus = switchStatusInt == 1
        val userSystemPrefStatusRow =
            databaseHelper.getsystemPrefStatusRow(appInfoData.userActivityIds)!!

        val requestBody = SaveUserActivitiesRequest(
            userId.toString(), userSwitchStatus.toString(),
            timeInMillis.toString(),
            SaveUserActivityAppsList,
            SaveUserActivitysList,
            userSystemPrefStatusRow
        )
        val apiService: ApiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val call: Call<SaveUserActvitiesResponse> = apiService.saveUserActivities(
            sharedPreferences.getString("jwToken", ""), requestBody
        )

        Log.e("requestBody", "::" + requestBody)
        call.enqueue(object : Callback<SaveUserActvitiesResponse?> {
            override fun onResponse(
                call: Call<SaveUserActvitiesResponse?>,
                response: Response<SaveUserActvitiesResponse?>
            ) {
                try {
                    val saveResponse: SaveUserActvitiesResponse? =
                        response.body()

                    val rowExists = databaseHelper.isRecordExistscumulusAIAppsList(
                        Integer.parseInt(
                            appInfoData.userActivityIds.toString()
                        )
                    )
                    // When the row exists, a missing body, data or id throws inside the try and
                    // the row gets no server id. A row deleted meanwhile is skipped even though
                    // the server has created the group.
                    if (rowExists) {
                        databaseHelper.cumulusAIAppsListRowUpdateUserActivityIDData(
                            packageNamesSet.toString().replace("[", "").replace("]", ""),
                            activitiesNamesSet.toString().replace("[", "").replace("]", ""),
                            activitiesIDsSet.toString().replace("[", "").replace("]", ""),
                            timeInMillis.toString(),
                            appInfoData.userActivityIds, 0, switchStatusInt,
                            1, 1, saveResponse!!.data!!.userActivitiesId!!, userSystemPrefStatusRow
                        )
                    }


                } catch (e: Exception) {

                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<SaveUserActvitiesResponse?>,
                t: Throwable
            ) {
                Utility.dismissProgressDialog(this@HomeActivity)
            }
        })
    }

    /**
     * Sends one save request per unsynced group, plain groups first, then custom ones. Each
     * request is enqueued on its own, so replies can arrive in any order and nothing waits for one
     * reply before sending the next. Which rows count as unsynced is decided by the Utility lists.
     */
    fun nonSyncActivitiesApiCalling() {
        val nonsynedActivities = Utility.getNonSyncActivities(this)
        val nonsynedCustomActivities = Utility.getNonSyncCustomActivities(this)
        Log.e("getNonSyncActivities", "nonSyncActivitiesApiCalling: ${nonsynedActivities.size}")
        Log.e(
            "getNonSyncCustomActivities",
            "nonSyncActivitiesApiCalling: ${nonsynedCustomActivities.size}"
        )

        for (item in nonsynedActivities) {
            callSaveUserActivitiesApi(item)
        }

        for (item in nonsynedCustomActivities) {
            callSaveUserCustomActivitiesApi(item)

        }
    }

    /**
     * Sends edits only for groups whose local row still exists during this pass, so rows deleted
     * locally are not pushed as edits. These calls run independently of the save calls, whose
     * replies may still be pending.
     */
    fun nonSyncActivitiesApiCallingEdited() {
        val nonsynedActivitiesEdited = Utility.getNonSyncActivitiesEdited(this)
        val nonsynedCustomActivitiesEdited = Utility.getNonSyncCustomActivitiesEdited(this)

        Log.e(
            "getNonSyncActivitiesEdited",
            "nonSyncActivitiesApiCallingEdited: ${nonsynedActivitiesEdited.size}"
        )
        Log.e(
            "getNonSyncCustomActivitiesEdited",
            "nonSyncActivitiesApiCallingEdited: ${nonsynedCustomActivitiesEdited.size}"
        )

        for (item in nonsynedActivitiesEdited) {
            if (databaseHelper.isRecordExistscumulusAIAppsList(item.userActivityIds)) {
                callEditUserActivitiesApi(item)
            }
        }

        for (item in nonsynedCustomActivitiesEdited) {
            if (databaseHelper.isRecordExistscumulusAICustomAppsList(item.userActivityIds)) {
                callEditUserCustomActivitiesApi(item)
            }
        }

    }

    /**
     * Runs on every return to the screen, in this order: push unsynced saves and edits for a
     * logged-in user with network, fetching a token first if none is stored; sync deletions; at
     * most once a day fetch the user's groups and, when the lookup table is empty, the activity
     * list; then start MonitorService when any group exists and it is not running.
     */
    override fun onResume() {
        super.onResume()
        resources.configuration
        val isLoggedIn = sharedPreferences.getBoolean("islogin", false)
        try {
            val userId = sharedPreferences.getString("userid", "")
            // Both a non-empty userid and islogin are needed; logout and account deletion clear
            // both, so a signed-out user skips the push entirely.
            if (userId!!.isNotEmpty() && isLoggedIn) {
                if (Utility.isNetworkAvailable(this)) {
                val mobJWTToken = sharedPreferences.getString("jwToken", "")

                if (mobJWTToken.toString().isEmpty()) {
                    // The token request is asynchronous. The sync calls read "jwToken" when they
                    // are built, so they are made once the token is stored.
                    callJWTTokenAPI(this) { nonSyncActivitiesApiCalling(); nonSyncActivitiesApiCallingEdited() }
                } else if (Utility.isNetworkAvailable(this)) {
                nonSyncActivitiesApiCalling()
                nonSyncActivitiesApiCallingEdited()
                    }
            }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Runs on every resume whatever the login state; its failures are swallowed so the
            // steps below still run.
            Utility.syncDeletedActivities(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val currentDate = Utility.getToday("dd/M/yyyy")
        // read once: both daily checks below compare against the date stored before this resume
        val activeUserDate = sharedPreferences.getString("activeUserDate", "")
        if (!currentDate.equals(activeUserDate, true)) {
            Log.e("kimcheckingapi", "checkingggggggg11")
            if (Utility.isNetworkAvailable(this)) {

            Log.e("kimcheckingapi", "checkingggggggg22")
                val mobJWTToken = sharedPreferences.getString("jwToken", "")
                val loginStatus = sharedPreferences.getBoolean("islogin", false)
                val userId = sharedPreferences.getString("userid", "")

                // Without a token the group fetch waits for callJWTTokenAPI's callback, which uses
                // the login state captured here.
                if (mobJWTToken.toString().isEmpty()) {
                    callJWTTokenAPI(this) { if (userId!!.isNotEmpty() && loginStatus) callActivitiesbyUserIdApi() }
            Log.e("kimcheckingapi", "checkingggggggg33")
            } else if (userId!!.isNotEmpty() && loginStatus) {
                callActivitiesbyUserIdApi()
            Log.e("kimcheckingapi", "checkingggggggg44")
            }

                // The date is stored right after the request is enqueued, without waiting for the
                // reply, so a failed fetch is not repeated until the next day.
                editor.putString("activeUserDate", Utility.getToday("dd/M/yyyy"))
                editor.commit()
            }
            }

        // Read now, before this resume's requests could refill the table, since their replies
        // arrive later.
        val getUserActivitiesDataList =
            databaseHelper.getUserActivitiesDataList()

        val userAndCustomActivities = databaseHelper.getCumulusAiAppsDataList(this) +
                databaseHelper.getCumulusAiCustomAppsDataList(this)


        if (!currentDate.equals(activeUserDate, true) && Utility.isNetworkAvailable(this)) {
            // Like the branch above, the date is stored only with network, so an offline resume
            // leaves the day's fetches to the next one.
            editor.putString("activeUserDate", Utility.getToday("dd/M/yyyy"))
            editor.commit()
            // The activity list is fetched only while its table is empty. Example: a stored date
            // from an earlier day, network up and an empty table send both the group fetch above
            // and this one in the same resume.
            if (Utility.isNetworkAvailable(this) && getUserActivitiesDataList.size == 0) {
                if (sharedPreferences.getString("jwToken", "").toString().isEmpty()) callJWTTokenAPI(this) { callActivitiesApi() } else
                callActivitiesApi()
            }
        }

        try {
            // MonitorService starts only when at least one plain or custom group row exists. From
            // API 26 (O) it is started with startForegroundService, which on those versions
            // requires the service to call startForeground shortly after starting.
            if (((databaseHelper.getCumulusAiAppsDataList(this)).size > 0) || ((databaseHelper.getCumulusAiCustomAppsDataList(
                    this
                )).size > 0)
            ) {

                if (!(Utility.isServiceRunning(this))) {

                    val serviceIntent = Intent(this, MonitorService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }

                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pages are added in menu order, CumulusAIFragmentNew at 0 and RecentActivityFragmentNew at 1,
     * matching the positions both listeners in onCreate use.
     */
    private fun setupViewPager(viewPager: ViewPager?) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        cumulusaifragment = CumulusAIFragmentNew()
        recentactivityfragment = RecentActivityFragmentNew()
        adapter.addFragment(
            cumulusaifragment
        )
        adapter.addFragment(
            recentactivityfragment
        )
        viewPager!!.adapter = adapter
    }

    /**
     * Serves a fixed list of fragment instances by position, and getCount is the list size, so
     * fragments must be added before the adapter is set on the pager. addFragment rejects null
     * through the assertion.
     */
    private class ViewPagerAdapter(manager: FragmentManager?) : FragmentStatePagerAdapter(
        manager!!
    ) {
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment?) {
            mFragmentList.add(fragment!!)
        }
    }

    /**
     * Undoes the receiver registration made in onCreate and closes the database helper.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(appChangeReceiver)
        databaseHelper.close()
    }

    /**
     * Asks for confirmation before deleting the account. Yes always closes the dialog, but the
     * progress dialog and the delete request follow only with network; offline the tap does
     * nothing more. The dialog cannot be cancelled by back or an outside touch, so one of the two
     * buttons must be used.
     */
    fun showDeleteUserPopup() {
        try {
            dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialog.window != null) {
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setContentView(R.layout.user_delete_popup)
            val appNameTv = dialog.findViewById<TextView>(R.id.appNameTv)
            appNameTv.text = "Are you sure you want to delete your Account?"
            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener { v: View? ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                if (Utility.isNetworkAvailable(this)) {
                    Utility.showProgressDialog(this, "Please wait...")
                    callDeleteUserActivitiesApi()
                }
            }
            dialog.findViewById<View>(R.id.noBtn).setOnClickListener { v: View? ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Refills the activity lookup table unless the local table is non-empty and already holds as
     * many rows as the server list. Example: local 10 and server 10 keeps the table; local 10 and
     * server 12 clears and refills it with 12; local 0 clears and fills it. A null body throws
     * before anything is cleared. Null fields are stored as the text "null" through toString.
     */
    private fun callActivitiesApi() {
        val apiService: ApiInterface =
            ApiClient.getotpClient()!!.create(
                ApiInterface::class.java
            )

        val jwtToken = sharedPreferences.getString("jwToken", "")
        val call: Call<ActivitiesResponse> =
            apiService.getActivitis(
                jwtToken,
                "getActivities"
            )
        call.enqueue(object : Callback<ActivitiesResponse?> {
            override fun onResponse(
                call: Call<ActivitiesResponse?>,
                response: Response<ActivitiesResponse?>
            ) {
                try {

                    val activitiesItems = response.body()!!
                    val data = activitiesItems.data
                    // With an empty local table the right side is never evaluated, so null data
                    // clears the table and inserts nothing; with a non-empty table, null data
                    // throws and the table stays as it was.
                    if (!(databaseHelper.getUserActivitiesDataList().size != 0 && databaseHelper.getUserActivitiesDataList().size == activitiesItems.data!!.size)) {
                        databaseHelper.clearUserActivitiesListTable()

                        if (data != null) {
                            if (data.size > 0) {
                                for (item in data) {
                                    val name = item.activityName
                                    val activityLkpId = item.activitiesLkpId
                                    val description = item.description
                                    databaseHelper.insertUserActivitiesData(
                                        name.toString(),
                                        activityLkpId.toString(),
                                        description.toString(),
                                        ""
                                    )
                                }
                            }
                        }
                    }
                    databaseHelper.getUserActivitiesDataList()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<ActivitiesResponse?>,
                t: Throwable
            ) {
            }
        })
    }

    /**
     * Reports this device from onCreate's daily gate: ANDROID_ID, the app's versionName, the
     * default locale's language code, manufacturer, model and the messaging token, with three
     * fields sent empty. The request carries no JWT, and its reply and failures are both ignored.
     * A null messaging token makes the assertion throw before anything is sent.
     */
    private fun callDeviceDetailsApi() {
        val mobileDeviceUniqueId: String = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val appVersion = packageInfo.versionName
        val countryCode = Locale.getDefault().language
        val fcmToken = MyFirebaseMessagingService.getToken(this)

        val requestBody = DeviceDetailsRequest(
            mobileDeviceUniqueId,
            appVersion,
            "",
            "",
            "",
            Build.MANUFACTURER,
            Build.MODEL,
            countryCode,
            fcmToken!!
        )
        val apiService: ApiInterface =
            ApiClient.getotpClient()!!.create(ApiInterface::class.java)

        val call: Call<DeviceDetailsResponse> =
            apiService.savedevicedetails(requestBody)

        Log.e("requestBody", "::$requestBody")

        call.enqueue(object : Callback<DeviceDetailsResponse?> {
            override fun onResponse(
                call: Call<DeviceDetailsResponse?>,
                response: Response<DeviceDetailsResponse?>
            ) {
            }

            override fun onFailure(call: Call<DeviceDetailsResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * A reply with a body signs the user out, clears local groups and selection prefs, and
     * restarts at EmailSetupActivity. An error status (no body) or a transport failure changes
     * nothing but closing the progress dialog.
     */
    private fun callDeleteUserActivitiesApi() {
        val jwtToken = sharedPreferences.getString("jwToken", "")
        val userId = sharedPreferences.getString("userid", "")

        val apiService: ApiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val call: Call<DeleteUserActivitiesResponse>? =
            apiService.deleteUserActivities(jwtToken, "deleteUser?userId=$userId")
        call!!.enqueue(object : Callback<DeleteUserActivitiesResponse?> {
            override fun onResponse(
                call: Call<DeleteUserActivitiesResponse?>,
                response: Response<DeleteUserActivitiesResponse?>
            ) {
                val deleteResponse = response.body()
                try {
                    if (deleteResponse == null) {
                        Utility.dismissProgressDialog(this@HomeActivity)
                        Toast.makeText(this@HomeActivity, "Something went wrong.", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // isfromLoginOption is set false here before EmailSetupActivity opens, whereas
                    // the menu's login item sets it true before opening the same screen.
                    editor.putBoolean("islogin", false)
                    editor.putString("userid", "")
                    editor.apply()
                    databaseHelper.clearCumulusAIAppsListTable()
                    databaseHelper.clearCumulusAICustomAppsListTable()
                    editor.putStringSet("selectedApps", HashSet())
                    editor.putStringSet("recentlyOpenApps", HashSet())
                    editor.putStringSet("selectedActivitiesNAMES", HashSet())
                    editor.putStringSet("selectedActivitiesIDs", HashSet())
                    editor.putInt("appTimeLimitId", 0)
                    editor.putInt("appTimeLimitValue", 0)
                    editor.commit()
                    Utility.dismissProgressDialog(this@HomeActivity)
                    intent = Intent(this@HomeActivity, EmailSetupActivity::class.java)
                    editor.putBoolean("isfromLoginOption", false)
                    editor.commit()
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    // finishAffinity closes every activity in this task, so back from
                    // EmailSetupActivity cannot return to the home screen.
                    finishAffinity()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<DeleteUserActivitiesResponse?>,
                t: Throwable
            ) {
                Utility.dismissProgressDialog(this@HomeActivity)
            }
        })
    }

    /**
     * Shows the overflow menu popup below the given anchor view.
     */
    private fun showMenuInflaterMenu(button: View) {
        // Inflated with a null parent, so the root's layout params are not applied; the popup's
        // WRAP_CONTENT size governs instead.
        val customView: View = layoutInflater.inflate(
            R.layout.homemenuitemsnew,
            null
        )
        // The last argument makes the popup focusable; with the background drawable set below, a
        // touch outside it or the back key closes it.
        val popupWindow = PopupWindow(
            customView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val enterAnim = AnimationUtils.loadAnimation(this, R.anim.dropenter)
        customView.startAnimation(enterAnim)
        // The popup is shifted left from the anchor's left edge by the 15sdp dimension, converted
        // to pixels.
        val marginEnd = resources.getDimensionPixelSize(com.intuit.sdp.R.dimen._15sdp)
        popupWindow.setWindowLayoutMode(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        popupWindow.showAsDropDown(button, -marginEnd, 0)

        isPopupWindowShowing = true

        val createGroup = customView.findViewById<TextView>(R.id.createGroup)
        val aboutUs = customView.findViewById<TextView>(R.id.aboutUs)
        val recommendUs = customView.findViewById<TextView>(R.id.recommendUs)
        val notification = customView.findViewById<TextView>(R.id.menuNotification)
        val login = customView.findViewById<TextView>(R.id.loginUser)
        val logout = customView.findViewById<TextView>(R.id.logoutUser)
        val logoutLyt = customView.findViewById<ConstraintLayout>(R.id.logoutLyt)
        val loginLyt = customView.findViewById<ConstraintLayout>(R.id.loginLyt)

        // Logged in means a non-empty userid and islogin true together; if either is missing, the
        // login row shows instead of the logout row.
        val islogin = sharedPreferences.getBoolean("islogin", false)
        val userId = sharedPreferences.getString("userid", "")
        if (userId!!.isNotEmpty() && islogin) {
            loginLyt.visibility = View.GONE
            logoutLyt.visibility = View.VISIBLE
        } else {
            loginLyt.visibility = View.VISIBLE
            logoutLyt.visibility = View.GONE
        }

        // This item opens SettingsActivity.
        createGroup.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity,
                getString(R.string.home_screen),
                getString(R.string.home_screen_menu_settings_clicked)
            )

            val mIntent = Intent(this@HomeActivity, SettingsActivity::class.java)

            startActivity(mIntent)
            overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }
        aboutUs.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity,
                getString(R.string.home_screen),
                getString(R.string.home_screen_menu_about_us_clicked)
            )
            startActivity(Intent(this@HomeActivity, AboutUsActivity::class.java))
            overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }
        recommendUs.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity,
                getString(R.string.home_screen),
                getString(R.string.home_screen_menu_recommend_us_clicked)
            )
            Utility.recommendUs(this)
        }
        notification.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity,
                getString(R.string.home_screen),
                getString(R.string.home_screen_menu_notification_clicked)
            )
            startActivity(Intent(this@HomeActivity, NotificationActivity::class.java))
            overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }

        login.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity, getString(R.string.home_screen),
                getString(R.string.home_screen_menu_login_clicked)
            )
            val loginIntent = Intent(this@HomeActivity, EmailSetupActivity::class.java)

            // Marks the launch as coming from this menu item; account deletion writes false to the
            // same key before opening the same screen.
            editor.putBoolean("isfromLoginOption", true)
            editor.commit()
            startActivity(loginIntent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        logout.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@HomeActivity, getString(R.string.home_screen),
                getString(R.string.home_screen_menu_login_clicked)
            )
            Log.d("SettingsActivityNew", "Yes button clicked")
            showLogoutPopup()


        }


    }

    /**
     * Builds the update prompt. A forceFlag of "true", in any case, hides Later and leaves Update
     * as the only button; outside touches do not close the dialog, though it stays cancelable by
     * back. Update opens the app's store page through a VIEW intent. Any exception while building
     * the dialog is swallowed and nothing is shown.
     */
    private fun showAppversionDialog(forceFlag: String, dismessage: String) {
        try {
            dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialog.window != null) {
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setContentView(R.layout.user_delete_popup_new)
            dialog.setCanceledOnTouchOutside(false)
            val appNameTv = dialog.findViewById<TextView>(R.id.appNameTv)
            val popupImage = dialog.findViewById<ImageView>(R.id.popupImage)
            val yesBtn = dialog.findViewById<Button>(R.id.yesBtn)
            val noBtn = dialog.findViewById<Button>(R.id.noBtn)
            val closeImage = dialog.findViewById<ImageView>(R.id.closeImage)
            val activityName = dialog.findViewById<TextView>(R.id.activityName)
            appNameTv.text = "CumulusAI recommends you to update the Latest Version."
            yesBtn.text = "Update"
            noBtn.text = "Later"
            activityName.visibility = View.GONE
            closeImage.visibility = View.GONE
            popupImage.setImageResource(R.drawable.force_update_icon)

            if (forceFlag.equals("true", ignoreCase = true)) {
                noBtn.visibility = View.GONE
            }
            if (!dialog.isShowing) dialog.show()
            yesBtn.setOnClickListener { v: View? ->
                dialog.dismiss()
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                } catch (ex: ActivityNotFoundException) {
                    // The system's chooser always opens; with no app for the link it says so.
                    startActivity(Intent.createChooser(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        ), null)
                    )
                }
            }
            noBtn.setOnClickListener { v: View? ->
                dialog.dismiss()
            }
            closeImage.setOnClickListener { v: View? -> dialog.dismiss() }
        } catch (e: Exception) {
        }
    }

    /**
     * Asks a separate client for the current Android version info and passes the reply body, which
     * may be null, to forceUpdateDialog; failures are ignored. Only onCreate's daily gate calls
     * it.
     */
    fun getForceUpdate() {
        val apiService = ApiClient.forceUpdate()!!.create(ApiInterface::class.java)
        val forceUpdate = apiService.getForceUpdate("android")
        forceUpdate!!.enqueue(object : Callback<GetForceUpdateModel?> {
            override fun onResponse(
                call: Call<GetForceUpdateModel?>,
                response: Response<GetForceUpdateModel?>
            ) {
                val model = response.body()
                forceUpdateDialog(model)
            }

            override fun onFailure(call: Call<GetForceUpdateModel?>, t: Throwable) {}
        })
    }

    /**
     * Shows the prompt only when the server's appVersion is all digits, the installed versionCode
     * is lower than it, and the installed versionName does not end in "2". Example: versionCode 40
     * against "41" shows it; against "40" or "4a" it does not. A null body skips everything; a
     * missing list entry or field throws and the catch drops it silently.
     */
    private fun forceUpdateDialog(model: GetForceUpdateModel?) {
        if (model != null) {
            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                val version = pInfo.versionName
                val versionNumber = pInfo.versionCode
                val digitsOnly = TextUtils.isDigitsOnly(model.data!![0]!!.appVersion)
                if (!version.endsWith("2") && digitsOnly && versionNumber < model.data!![0]!!.appVersion!!.toInt()) {
                    showAppversionDialog(model.data!![0]!!.updateForceFlag!!, "")
                }
            } catch (e: java.lang.Exception) {
            }
        }
    }

    /**
     * Confirms logout in a dialog that back or an outside touch can cancel. OK commits the
     * sign-out, starts a new HomeActivity and finishes this one, with the toast raised from the
     * finishing activity.
     */
    private fun showLogoutPopup() {
        try {
            dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialog.window != null) {
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.user_delete_popup_new)
            val appNameTv = dialog.findViewById<TextView>(R.id.appNameTv)
            val popupImage = dialog.findViewById<ImageView>(R.id.popupImage)
            val yesBtn = dialog.findViewById<Button>(R.id.yesBtn)
            val noBtn = dialog.findViewById<Button>(R.id.noBtn)
            val closeImage = dialog.findViewById<ImageView>(R.id.closeImage)
            val activityName = dialog.findViewById<TextView>(R.id.activityName)
            appNameTv.text = "Are you sure you want to Logout of your account?"
            activityName.visibility = View.GONE
            yesBtn.text = "OK"
            noBtn.text = "NO"
            activityName.visibility = View.GONE
            popupImage.setImageResource(R.drawable.ic_logout)

            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener { v: View? ->
                Log.d("SettingsActivityNew", "Yes button clicked")
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                // Logout clears only the login flag and user id; local groups, tables and other
                // prefs stay. A new HomeActivity replaces this one so the menu re-reads the login
                // state.
                editor.putBoolean("islogin", false)
                editor.putString("userid", "")
                editor.commit()
                startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                Toast.makeText(
                    this@HomeActivity,
                    "Logout has been successful.",
                    Toast.LENGTH_LONG
                ).show()
            }
            dialog.findViewById<View>(R.id.noBtn).setOnClickListener { v: View? ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            closeImage.setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches a token for this device's ANDROID_ID. It is stored in "jwToken" already prefixed
     * with "Bearer ", so readers pass the stored value unchanged; then onToken runs.
     */
    @SuppressLint("HardwareIds","NewApi")
    fun callJWTTokenAPI(context: Context, onToken: () -> Unit = {}) {
        try {
            sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()

            val mobileDeviceUniqueId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )


            val apiService: ApiInterface =
                ApiClient.getotpClient()!!.create(ApiInterface::class.java)
            val call: Call<JWTReponse> =
                apiService.getJWToken("createJWTToken?deviceUniqueId=$mobileDeviceUniqueId")
            call.enqueue(object : Callback<JWTReponse?> {
                override fun onResponse(
                    call: Call<JWTReponse?>,
                    response: Response<JWTReponse?>
                ) {
                    try {

                        val jwtResponse = response.body()!!

                        val token = jwtResponse.data

                        editor.putString("jwToken", "Bearer $token")
                        editor.commit()
                        onToken()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<JWTReponse?>, t: Throwable) {

                    if (t is SocketTimeoutException) {
                        Utility.dismissProgressDialog(context)
                        Utility.showServerDownPopup(context)
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
