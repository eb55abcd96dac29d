/*
 * Shows one saved group of activities and apps, passed in by the intent, and lets the user enable,
 * disable, edit or delete it. A toggle rewrites the group's row, and a delete removes it, in
 * whichever DatabaseHelper table holds its id, with the regular table checked before the custom
 * one. When the user is logged in and online, the change also goes to the server through Retrofit
 * with the stored jwToken. The cloud icon starts a chain: Google sign-in, the login call, a JWT
 * request, then one upload per stored group, counted down in listSize until the last answer
 * triggers a fetch that rebuilds both tables.
 */
package com.evmero.cumulusai.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.DetailScreenAppsAdapter
import com.evmero.cumulusai.adapter.SelectActivitiesDetailScreenAdapter
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.DeleteUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.activities.ActivitiesResponse
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponseData
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponseList
import com.evmero.cumulusai.retrofit.model.getusercustomactivities.UserCustomActivitiesResponseList
import com.evmero.cumulusai.retrofit.model.jwt.JWTReponse
import com.evmero.cumulusai.retrofit.model.login.LoginRequest
import com.evmero.cumulusai.retrofit.model.login.LoginResponse
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActvitiesResponse
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActvitiesResponse
import com.evmero.cumulusai.retrofit.model.switchupdate.SwitchUpdateRequest
import com.evmero.cumulusai.retrofit.model.switchupdate.SwitchUpdateResponse
import com.evmero.cumulusai.service.MonitorService
import com.evmero.cumulusai.utility.AppConstants
import com.evmero.cumulusai.utility.Utility

import java.net.SocketTimeoutException
import java.util.Arrays
import java.util.Collections

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DetailsScreenActivity : AppCompatActivity() {
    private lateinit var detailsSwitchIcon: SwitchCompat
    private var cumulusAiText: TextView? = null
    private var backIcon: ImageView? = null
    private var detailsEditIcon: ImageView? = null
    private var detailsDeleteIcon: ImageView? = null
    private var activitiesDetailsRecyclerView: RecyclerView? = null
    private var createdTimeStamp2: TextView? = null
    private var hourText: TextView? = null
    /**
     * Rebuilt on each showDeleteGroupPopup call; the popup is made non-cancelable, so its buttons
     * are the only way it closes.
     */
    private lateinit var dialog: Dialog
    private var optionsMenu: ImageView? = null
    private lateinit var setTimeLyt: ConstraintLayout
    /**
     * Raw group name string from the intent, used only as the text of the delete confirmation
     * popup, where brackets are stripped and, for a comma list, only one part is shown.
     */
    var appInfoactivityName = ""
    /**
     * Comma-separated activity names for the grid: the literal "System Preferences" for a
     * system-preferences group, otherwise the saved activitiesdetails preference.
     */
    var activities = ""
    /**
     * The intent's AppConstants.SYSTEM_PREFERENCES extra as text; compared with "true" to pick the
     * grid label and the isSystemPre flag stored before ConfigureAppsActivity opens.
     */
    var systemPref=""
    var activityDescription =""
    var activityTimeStamp =""
    var activitySystemPref="false"


    /**
     * Comma-separated package names of the group as received, written back unchanged as the first
     * argument of every row update.
     */
    var appdetailspackageNamedetails = ""
    /**
     * Reminder interval from the intent; split on ":" into hour and minute parts for the label
     * when it holds a colon, and copied into row updates as the timings argument.
     */
    var appdetailstime = ""
    /**
     * Passed back as the dayTimerCount argument of every row update; this screen never changes it.
     */
    var appdetailstimeid = 0
    /**
     * Comma-separated activity ids; list brackets are stripped before it is written back.
     */
    var activityid = ""
    /**
     * Id of the group's row; used to find it in the regular or custom table and sent to the
     * switch-update and delete endpoints.
     */
    var appInfoId = 0
    var activityNumber = ""
    /**
     * 1 when the group is enabled. It sets the switch's first state and the menu label, and the
     * menu toggle stores the new value after each change.
     */
    var appInfoSwitch = 0
    /**
     * Sync flag from the intent that this class only reads: onResume colours the cloud icon from
     * it and every row update copies it unchanged.
     */
    var activitySync = 0
    var activitySyncEdited = 0
    lateinit var sharedPreferences: SharedPreferences
    /**
     * The one editor used for every preference write here; some paths apply and others commit, and
     * both make the new value visible to sharedPreferences reads at once.
     */
    var editor: SharedPreferences.Editor? = null
    /**
     * Built in onCreate with the email scope; signIn uses it to sign out and then launch the
     * account picker.
     */
    var gsc: GoogleSignInClient? = null
    var gso: GoogleSignInOptions? = null
    var formattedTime: String? = null
    var pickedHour: Int? = null
    var pickedMinute: Int? = null
    private var imageCalendar: ImageView? = null
    private var setTimeText: TextView? = null
    /**
     * Countdown of pending upload responses after login; both upload callbacks count it down.
     */
    var listSize = 0
    private lateinit var databaseHelper: DatabaseHelper
    private var cloud_sync: ImageView? = null

    /**
     * Set-up runs in a fixed order: the database helper, preferences and sign-in client first,
     * since the intent parsing and listeners below use them; then the views, then the intent
     * extras, then labels and listeners, and last the two lists, which depend on the activities
     * string settled in between.
     */
    @SuppressLint("ResourceType")
    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_screen_new)
        databaseHelper= DatabaseHelper(this@DetailsScreenActivity).getInstance(this@DetailsScreenActivity)
        databaseHelper = DatabaseHelper(this@DetailsScreenActivity)
        // The "pref" file is this screen's shared state. This class only reads activitiesdetails,
        // detailsscreenappsset and fcmToken; it writes islogin, userid, jwToken and adminEmail
        // during the login chain, isSystemPre before opening ConfigureAppsActivity, and several
        // selection keys when the server fetch finds no groups.
        sharedPreferences = this.getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        gsc = GoogleSignIn.getClient(this, gso!!)
        // Get data from SharedPreferences
        val selectedAppsSet =
            sharedPreferences.getStringSet("detailsscreenappsset", emptySet<String>())

        // Initialize ViewPager2 and DotsIndicator
        val viewPager: ViewPager2 = findViewById(R.id.viewPager)
        val dotsIndicator: DotsIndicator = findViewById(R.id.dotsIndicator)

        val window: Window = window
        // The window flag is what lets statusBarColor apply; Utility.statusBarColor runs after
        // both, so anything it sets on the bar wins. The light status bar appearance asks for dark
        // icons.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true

        Utility.statusBarColor(this)

        activities=  if(sharedPreferences.getString("activitiesdetails","")!!.isEmpty()){"System Preferences"}else{
            sharedPreferences.getString("activitiesdetails", "")

        }!!

        setTimeLyt = findViewById(R.id.setTimeLyt)
        hourText = findViewById(R.id.hourText)
        cumulusAiText = findViewById(R.id.cumulusAiText)
        createdTimeStamp2 = findViewById(R.id.createdTimeStamp2)
        activitiesDetailsRecyclerView = findViewById(R.id.activitiesDetailsRecyclerView)
        backIcon = findViewById(R.id.backIcon)
        detailsEditIcon = findViewById(R.id.detailsEditIcon)
        cloud_sync = findViewById(R.id.cloud_sync)
        detailsDeleteIcon = findViewById(R.id.detailsDeleteIcon)
        optionsMenu = findViewById(R.id.optionsMenu)
        detailsSwitchIcon = findViewById<SwitchCompat>(R.id.detailsSwitchIcon)

        // Extras read with !! must be present, or onCreate throws before any listener is wired;
        // int extras fall back to 0 when absent, which leaves the switch off and the cloud icon
        // grey.
        if (intent.extras != null) {
            appInfoId = intent.extras!!.getInt("appInfo")
            appInfoactivityName =
                intent.extras!!.getString("appInfoActivityName")!!
            appInfoSwitch = intent.extras!!.getInt("appInfoSwitch")
            activitySync = intent.extras!!.getInt("appInfoSync")
            activitySyncEdited = intent.extras!!.getInt("appInfoSyncEdited")
            // systemPref and activitySystemPref read the same AppConstants.SYSTEM_PREFERENCES
            // extra: the first drives the grid label and the edit flag, the second is the value
            // written back into the row.
            systemPref = intent.extras!!.getString(AppConstants.SYSTEM_PREFERENCES)!!

            activityTimeStamp = if(activityTimeStamp==null){
               Utility.getDateTime()
            }else{
                // When the caller sends no activityTimeStamp, the current date-time from Utility
                // is used; the value is shown under the title and written back with every row
                // update.
                intent?.extras?.getString("activityTimeStamp") ?: Utility.getDateTime()
            }

            Log.e("activityTimeStamp","activityTimestamp"+activityTimeStamp.toString())
            activityDescription = intent.extras!!.getString("detailsActivityDescription")!!
            activityid = intent.extras!!.getString("detailsActivityId")!!
            appdetailstime = intent.extras!!.getString("detailsActivityTime")!!
            appdetailstimeid = intent.extras!!.getInt("detailsActivityTimeId")
            appdetailspackageNamedetails =
                intent.extras!!.getString("detailsPackageNameList")!!
            activityNumber = intent.extras!!.getString("activityNumber")!!
            // Defaults to "false" when the caller does not pass it. This value is written back
            // with every row update on this screen.
            activitySystemPref = intent?.extras?.getString(AppConstants.SYSTEM_PREFERENCES) ?: "false"

        }
        Log.e("activitySystemPref12","activitySystemgh1122"+activitySystemPref.toString())

        if (activityNumber != null) {
            cumulusAiText!!.text = activityNumber
        } else {
            cumulusAiText!!.text = "Activities Info"
        }

        // Settles the grid's names. A group whose systemPref extra is "true" shows the single
        // label; any other value, including "false", shows the saved activitiesdetails text. That
        // text may be empty: convertCommaSeparatedStringToSet("") returns [""], so the grid then
        // gets one blank cell.
        if(systemPref!=null && systemPref.equals("true")){
            activities="System Preferences"
        }
        else{
            activities =
                sharedPreferences.getString("activitiesdetails", "")!!
        }

        // Logs an analytics event, then opens the edit, delete and enable/disable popup anchored
        // on the menu icon itself.
        optionsMenu!!.setOnClickListener { v: View? ->
            FirebaseAnalyticsInstance.sendEvent(
                this@DetailsScreenActivity,
                getString(R.string.activities_info_screen),
                getString(R.string.activities_info_screen_menu_icon_clicked)
            )
            showMenuInflaterMenu(
                optionsMenu!!
            )
        }

        cloud_sync!!.setOnClickListener { v: View ->
            FirebaseAnalyticsInstance.sendEvent(
                this@DetailsScreenActivity, getString(R.string.activities_info_screen),
                getString(R.string.activities_info_screen_cloud_icon_clicked)
            )
            // The cloud icon only starts sign-in when the user is not fully logged in: islogin
            // false, or an empty userid. With islogin true and userid "" sign-in still starts;
            // with both set, the tap only sends the analytics event.
            val isLogin = sharedPreferences.getBoolean("islogin", false)
            val userId = sharedPreferences.getString("userid", "")
            if (userId!!.isEmpty() || userId.length <= 0 || !isLogin) {
                signIn()
            }

        }
        createdTimeStamp2!!.text = activityTimeStamp
        // Builds the reminder label. With a colon, the part before it gets " hr" for "01", " hrs"
        // for other values and nothing for "00", and the part after gets min or mins the same way;
        // leading zeros stay. Examples: "01:30" gives "Remind me every 01 hr 30 mins", "00:45"
        // gives "Remind me every  45 mins" and "02:00" gives "Remind me every 02 hrs ". Text
        // without a colon is appended as it is.
        if (appdetailstime.contains(":")) {
            val splitStringTime = appdetailstime.split(":")

            val hr = if (splitStringTime[0].equals("00")) {
                ""
            } else if (splitStringTime[0].equals("01")) {
                splitStringTime[0] + " hr"
            } else {
                splitStringTime[0] + " hrs"
            }
            val mins = if (splitStringTime[1].equals("00")) {
                ""
            } else if (splitStringTime[1].equals("01")) {
                splitStringTime[1] + " min"
            } else {
                splitStringTime[1] + " mins"
            }

            val timeRemind = "Remind me every " + hr + " " + mins
            hourText!!.text = timeRemind
        } else {
            val timeRemind = "Remind me every " + appdetailstime
            hourText!!.text = timeRemind
        }

        // The starting state is set before the change listener is attached below, so this
        // assignment does not call the switch-update API or rewrite the row.
        if (appInfoSwitch == 1) {
            detailsSwitchIcon.isChecked = true
        } else {
            detailsSwitchIcon.isChecked = false
        }

        // Checking the switch calls the switch-update API with "true" and rewrites the local row
        // with switch 1. Unchecking calls it with "false" and rewrites the row with switch 0.
        detailsSwitchIcon.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                // callSwitchUpdateApi writes the same row on its own: in its response callback
                // when online, at once when logged out, and not at all when logged in but offline.
                // The write below happens straight away in every case, so the local row follows
                // the switch even when the network call fails or never starts.
                callSwitchUpdateApi("true")
                // An id is looked up in the regular table first; only when it is absent there is
                // the custom table updated, so at most one row changes. When neither table holds
                // the id, nothing is written but the toast still shows.
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoId) ||
                    databaseHelper.isRecordExistscumulusAICustomAppsList(appInfoId)
                ) {
                    val getActivities = sharedPreferences.getString("activitiesdetails", "")
                    val getdesciption = activityDescription
                    val activityId = activityid
                    val getTimings = appdetailstime

                    val getIds = appInfoId
                    val dayTimerCount = appdetailstimeid

                    if (databaseHelper.isRecordExistscumulusAIAppsList(getIds)) {
                        // Row update arguments: packages, activity names from the
                        // activitiesdetails preference, description and ids with list brackets
                        // stripped (so "[Yoga, Run]" becomes "Yoga, Run"), interval, row id,
                        // dayTimerCount, switch value 1, activitySync, a 0 that every update on
                        // this screen passes, timestamp and activitySystemPref. Stripping removes
                        // every "[" and "]", including any inside a name.
                        databaseHelper.cumulusAIAppsListRowUpdateData(appdetailspackageNamedetails,
                            getActivities.toString().replace("[", "").replace("]", ""),
                            getdesciption.toString().replace("[", "").replace("]", "")
                            ,
                            activityId.toString().replace("[", "").replace("]", ""),
                            getTimings,
                            appInfoId,
                            dayTimerCount,
                            1,
                            activitySync,
                            0,
                            activityTimeStamp,
                            activitySystemPref)

                    } else {
                        if (databaseHelper.isRecordExistscumulusAICustomAppsList(getIds)) {
                            databaseHelper.cumulusAICustomAppsListRowUpdateData(appdetailspackageNamedetails,
                                getActivities.toString().replace("[", "").replace("]", ""),
                                getdesciption.toString().replace("[", "").replace("]", ""),
                                activityId.toString().replace("[", "").replace("]", ""),
                                getTimings,
                                appInfoId,
                                dayTimerCount,
                                1,
                                activitySync,
                                0,
                                activityTimeStamp,
                                activitySystemPref)


                        }
                    }
                }
                Toast.makeText(
                    this@DetailsScreenActivity,
                    "This group has been enabled.", Toast.LENGTH_SHORT
                ).show()

            } else {

                // Mirror of the enable branch with switch value 0: the server gets "false" and the
                // row is written at once with the same fields.
                callSwitchUpdateApi("false")
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoId) ||
                    databaseHelper.isRecordExistscumulusAICustomAppsList(appInfoId)
                ) {
                    val getActivities = sharedPreferences.getString("activitiesdetails", "")
                    val getdesciption = activityDescription

                    val activityId = activityid
                    val getTimings = appdetailstime

                    val getIds = appInfoId
                    val dayTimerCount = appdetailstimeid
                    if (databaseHelper.isRecordExistscumulusAIAppsList(getIds)) {
                        databaseHelper.cumulusAIAppsListRowUpdateData(appdetailspackageNamedetails,
                            getActivities.toString().replace("[", "").replace("]", ""),
                            getdesciption.toString().replace("[", "").replace("]", ""),
                            activityId.toString().replace("[", "").replace("]", ""),
                            getTimings,
                            appInfoId,
                            dayTimerCount,
                            0,
                            activitySync,
                            0,
                            activityTimeStamp,
                            activitySystemPref)
                    } else {
                        if (databaseHelper.isRecordExistscumulusAICustomAppsList(getIds)) {
                            databaseHelper.cumulusAICustomAppsListRowUpdateData(appdetailspackageNamedetails,
                                getActivities.toString().replace("[", "").replace("]", ""),
                                getdesciption.toString().replace("[", "").replace("]", ""),
                                activityId.toString().replace("[", "").replace("]", ""),
                                getTimings,
                                appInfoId,
                                dayTimerCount,
                                0,
                                activitySync,
                                0,
                                activityTimeStamp,
                                activitySystemPref)

                        }
                    }
                }
                Toast.makeText(
                    this@DetailsScreenActivity,
                    "This group has been disabled.", Toast.LENGTH_SHORT
                ).show()
            }
        }


        backIcon!!.setOnClickListener { v: View? ->
            onBackPressed()
        }



        // Saves whether this is a system-preferences group as isSystemPre, then opens
        // ConfigureAppsActivity in group mode with the whole app info list and this group's row
        // id.
        detailsEditIcon!!.setOnClickListener { v: View? ->
            editor!!.putBoolean("isSystemPre", systemPref.equals("true"))
            editor!!.apply()

            val viewIntent = Intent(this@DetailsScreenActivity, ConfigureAppsActivity::class.java)

            viewIntent.putExtra("isFromGroup", true)

            // putParcelableArrayListExtra needs an ArrayList, so the list from the database is
            // copied into one.
            val appInfoList = databaseHelper.getAppInfoList()
            viewIntent.putParcelableArrayListExtra(
                "appInfoList",
                ArrayList(appInfoList)
            )

            val getIds = appInfoId
            viewIntent.putExtra("userActivitiesIdsFromDB", getIds)

            startActivity(viewIntent)
            // finishAffinity closes this screen and the activities below it in the task that share
            // its affinity, so back from the configure screen does not return here.
            finishAffinity()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }


        // Asks for confirmation before anything is deleted; the popup's yes button does the work.
        detailsDeleteIcon!!.setOnClickListener { v: View? ->

            showDeleteGroupPopup(
                appInfoId,
                appInfoactivityName
            )

        }


        backIcon!!.setOnClickListener { v: View? -> finish() }



        // Activity names are laid out three per row.
        activitiesDetailsRecyclerView!!.layoutManager = GridLayoutManager(this, 3)

    // Split the activities string into trimmed names
    val attributesSet = convertCommaSeparatedStringToSet(activities)

    // The adapter receives a List, so repeated and empty names each get a cell, in the order the
    // string lists them.
    val adapter = SelectActivitiesDetailScreenAdapter(attributesSet, this@DetailsScreenActivity)
        activitiesDetailsRecyclerView!!.adapter = adapter



        // Apps are paged 16 at a time. Example: 20 package names give pages of 16 and 4, and the
        // dots are attached; 16 or fewer give one page and the dots are hidden, as they are for an
        // empty set, which yields no pages at all.
        val appsList = selectedAppsSet.chunked(16)
        val detailScreenAdapter = DetailScreenAppsAdapter(appsList, this)
        viewPager.adapter = detailScreenAdapter
        if (appsList.size > 1) {
            dotsIndicator.setViewPager2(viewPager)
        } else {
            dotsIndicator.visibility = View.GONE
        }
    }

    /**
     * Splits on commas and trims each piece, keeping order, duplicates and empty pieces, and
     * returns a List in spite of the name. Example: " Yoga, Run,,Yoga " gives ["Yoga", "Run", "",
     * "Yoga"], and "" gives [""].
     */
    fun convertCommaSeparatedStringToSet(input: String): List<String> {
        // Split the input string by comma
        val elements = input.split(",")

        // Trim spaces from each element and collect to a list
        val set = elements.map { it.trim() }.toList()

        return set
    }




    /**
     * super finishes this screen; HomeActivity is then started and finishAffinity clears the
     * remaining activities of this affinity, so system back lands on a fresh home screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this@DetailsScreenActivity, HomeActivity::class.java))
        finishAffinity()
    }

    /**
     * activitySync is only set from the intent, so the cloud icon shows the sync state the screen
     * was opened with: green for 1, grey for anything else, even after a login on this screen.
     */
    override fun onResume() {
        super.onResume()


        if (activitySync == 1) {
            cloud_sync!!.setImageResource(R.drawable.cloud_green)
        } else {
            cloud_sync!!.setImageResource(R.drawable.cloud_grey)
        }

    }


    // delete popup
    fun showDeleteGroupPopup(userActivityIds: Int, activityNames: String) {
        // Builds a title-less dialog with a transparent window background so only the layout's own
        // shape shows; any exception while building it is printed and no popup appears.
        try {
            dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(R.layout.user_delete_popup_new)

            val infoText: TextView = dialog.findViewById(R.id.appNameTv)
            val aiName: TextView = dialog.findViewById(R.id.activityName)
            val closeImg: ImageView = dialog.findViewById(R.id.closeImage)

            infoText.text = "Are you sure you want to delete Group?"
            // Assuming activityNames is a String containing comma-separated values
            val namesText = activityNames.replace("[", "").replace("]", "")

// Check if activityNames contains a comma
            if (namesText.contains(",")) {
                // If it contains a comma, split the string into words
                val nameParts = namesText.split(",")

                // Check if the first element is empty before setting the text
                if (nameParts[0].isEmpty()) {
                    // Reached when the text starts with a comma: ",Run,Walk" shows "Run ...".
                    // Otherwise the first part is shown untrimmed, so "Yoga, Run" shows "Yoga
                    // ...", and text without a comma is shown whole.
                    aiName.text = nameParts[1] + " ..."
                } else {
                    aiName.text = nameParts[0] + " ..."
                }
            } else {
                // If activityNames doesn't contain a comma, directly set the text
                aiName.text = namesText
            }

            // Yes first closes the popup; what follows depends on login state and network.
            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                val isLogin = sharedPreferences.getBoolean("islogin", false)
                val userId = sharedPreferences.getString("userid", "")

                // Logged in (non-empty userid and islogin true) and online: the server delete is
                // enqueued, the local row is removed at once without waiting for the answer, and
                // the screen goes home.
                if (userId!!.isNotEmpty() && userId.length > 0 && isLogin) {
                    if (Utility.isNetworkAvailable(this)) {
                        // Must run before the local deletes below: the API call picks its endpoint
                        // by checking which table still holds the id, and afterwards neither does.
                        callDeleteUserActivitieByUserIDApi(userActivityIds)
                        if (databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)) {
                            databaseHelper.cumulusAIappsdeleteRowData(userActivityIds)
                        }
                        if (databaseHelper.isRecordExistscumulusAICustomAppsList(userActivityIds)) {
                            databaseHelper.cumulusAICustomappsdeleteRowData(userActivityIds)
                        }
                        Toast.makeText(
                            this,
                            "This group has been deleted successfully.", Toast.LENGTH_SHORT
                        ).show()
                        intent = Intent(
                            this,
                            HomeActivity::class.java
                        )
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        // Starting home first and then calling finishAffinity leaves the new
                        // HomeActivity above nothing else of this affinity.
                        finishAffinity()
                    } else {
                        // Logged in but offline: nothing is deleted locally or remotely, and the
                        // popup is already gone.
                        Toast.makeText(this, resources.getString(R.string.noNetwork), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Logged out: only the local row is removed; the server is not told.
                    if (databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)) {
                        databaseHelper.cumulusAIappsdeleteRowData(userActivityIds)
                    }
                    if (databaseHelper.isRecordExistscumulusAICustomAppsList(userActivityIds)) {
                        databaseHelper.cumulusAICustomappsdeleteRowData(userActivityIds)
                    }
                    Toast.makeText(this, "This group has been deleted successfully.", Toast.LENGTH_SHORT).show()
                    intent = Intent(
                        this,
                        HomeActivity::class.java
                    )
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    finishAffinity()
                }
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

            // Not cancelable, so the back key and outside taps leave it open; yes, no and the
            // close image are the only ways out.
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a progress dialog that both callbacks dismiss. On a 200 answer the rows are deleted
     * again only if still present, so the repeat does nothing when the caller has already removed
     * them.
     */
    private fun callDeleteUserActivitieByUserIDApi(userActivityIds: Int) {
        Utility.showProgressDialog(this, "Deleting group please wait...")

        // retrofit call
        val retrofit = ApiClient.getotpClient()!!
        val apiInterface: ApiInterface =
            retrofit.create(ApiInterface::class.java)

        val jWToken = sharedPreferences.getString("jwToken", "")
        // The endpoint path is chosen by the table that holds the id: regular rows use the
        // deleteUserActivities path, others the deleteUserCustomActivities path. Example: id 42
        // found only in the custom table sends
        // "deleteUserCustomActivities?userCustomActivitiesId=42". An id in neither table also
        // takes the custom path.
        val call: Call<DeleteUserActivitiesResponse>? = if(databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds))apiInterface.deleteUserActivitiesByUserID(jWToken, "deleteUserActivities?userActivitiesId=" + userActivityIds)
                                else apiInterface.deleteUserActivitiesByUserID(jWToken, "deleteUserCustomActivities?userCustomActivitiesId=" + userActivityIds)
        call!!.enqueue(object : Callback<DeleteUserActivitiesResponse?> {
            override fun onResponse(
                call: Call<DeleteUserActivitiesResponse?>,
                response: Response<DeleteUserActivitiesResponse?>
            ) {
                try {
                    val deleteResponse = response.body()
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)

                    // Only a non-null body with statusCode 200 triggers the delete; any other
                    // answer leaves the tables as they are, with no message.
                    if (deleteResponse != null && (deleteResponse.statusCode == 200)) {
                       if(databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)){
                           databaseHelper.cumulusAIappsdeleteRowData(userActivityIds)
                       }
                        if(databaseHelper.isRecordExistscumulusAICustomAppsList(userActivityIds)){
                           databaseHelper.cumulusAICustomappsdeleteRowData(userActivityIds)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A network failure only dismisses the dialog and shows a toast; nothing is retried.
            override fun onFailure(call: Call<DeleteUserActivitiesResponse?>, t: Throwable) {
                Utility.dismissProgressDialog(this@DetailsScreenActivity)
                Toast.makeText(
                    this@DetailsScreenActivity,
                    "Something went wrong...please try again later.",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }


    /**
     * Sends the group's new enabled state and mirrors it into the local row. Logged in and online,
     * the request (row id, user id, status) is enqueued and the row is rewritten in the response
     * callback; logged in but offline, only a toast shows; logged out, the row is rewritten at
     * once. The activity names come from the preference, not from the activities field.
     */
    fun callSwitchUpdateApi(switchStatus: String) {
        val isLogin = sharedPreferences.getBoolean("islogin", false)
        val userId = sharedPreferences.getString("userid", "")
        // Rows written by this method take their activity names from the saved activitiesdetails
        // preference.
        val getActivites =
            sharedPreferences.getString("activitiesdetails", "")
        // Logged in means a non-empty userid and islogin true; if either is missing, control goes
        // to the local-only branch at the end.
        if (userId!!.isNotEmpty() && userId.length > 0 && isLogin) {
            if (Utility.isNetworkAvailable(this@DetailsScreenActivity)) {
                Utility.showProgressDialog(this@DetailsScreenActivity, "Please wait...")
                val switchUpdateRequest = SwitchUpdateRequest(
                    appInfoId.toString(), userId.toString(),
                    switchStatus
                )
                val retrofit = ApiClient.getotpClient()!!
                val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
                apiInterface.switchUpdate(
                    sharedPreferences.getString(
                        "jwToken",
                        ""
                    ),
                    switchUpdateRequest
                ).enqueue(object : Callback<SwitchUpdateResponse> {
                    @SuppressLint("KotlinNullnessAnnotation")
                    override fun onResponse(
                        call: Call<SwitchUpdateResponse>,
                        response: Response<SwitchUpdateResponse>
                    ) {
                        try {
                            val data = response.body()
                            Utility.dismissProgressDialog(this@DetailsScreenActivity)
                            // The body is not inspected: any HTTP response, success or error,
                            // rewrites the row, and only onFailure skips the write.
                            if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoId) ||
                                databaseHelper.isRecordExistscumulusAICustomAppsList(appInfoId)
                            ) {

                                val getActivities = getActivites
                                val getdesciption = activityDescription
                                val activityId = activityid
                                val getTimings = appdetailstime

                                val getIds = appInfoId
                                val dayTimerCount = appdetailstimeid

                                var switchCount = 0
                                // Any status other than the exact text "false" counts as on:
                                // "true" gives 1, "false" gives 0, and "False" would give 1.
                                switchCount = if (!switchStatus.equals("false")) {
                                    1
                                } else {
                                    0
                                }

                                if (databaseHelper.isRecordExistscumulusAIAppsList(getIds)) {
                                    databaseHelper.cumulusAIAppsListRowUpdateData( appdetailspackageNamedetails,
                                        getActivities.toString().replace("[", "").replace("]", ""),
                                        getdesciption.toString().replace("[", "").replace("]", ""),
                                        activityId.toString().replace("[", "").replace("]", ""),
                                        getTimings.toString(),
                                        appInfoId,
                                        dayTimerCount,
                                        switchCount,
                                        activitySync,
                                        0,
                                        activityTimeStamp,
                                        activitySystemPref)
                                } else {
                                    if (databaseHelper.isRecordExistscumulusAICustomAppsList(getIds)) {

                                        databaseHelper.cumulusAICustomAppsListRowUpdateData( appdetailspackageNamedetails,
                                            getActivities.toString().replace("[", "").replace("]", ""),
                                            getdesciption.toString().replace("[", "").replace("]", ""),
                                            activityId.toString().replace("[", "").replace("]", ""),
                                            getTimings.toString(),
                                            appInfoId,
                                            dayTimerCount,
                                            switchCount,
                                            activitySync,
                                            0,
                                            activityTimeStamp,
                                            activitySystemPref)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // On failure the row is left as the caller wrote it, and only a toast is
                    // shown.
                    override fun onFailure(call: Call<SwitchUpdateResponse>, t: Throwable) {
                        Utility.dismissProgressDialog(this@DetailsScreenActivity)
                        Toast.makeText(
                            this@DetailsScreenActivity,
                            "Something went wrong...please try again later.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
            } else {
                Toast.makeText(
                    this@DetailsScreenActivity,
                    resources.getString(R.string.noNetwork), Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // Logged out: the row is rewritten straight away with the same arguments the online
            // callback uses.
            if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoId) ||
                databaseHelper.isRecordExistscumulusAICustomAppsList(appInfoId)
            ) {
                val getActivities = getActivites
                val getdesciption = activityDescription
                val activityId = activityid
                val getTimings = appdetailstime

                val getIds = appInfoId
                val dayTimerCount = appdetailstimeid
                var switchCount = 0
                switchCount = if (!switchStatus.equals("false")) {
                    1
                } else {
                    0
                }

                if (databaseHelper.isRecordExistscumulusAIAppsList(getIds)) {
                    databaseHelper.cumulusAIAppsListRowUpdateData( appdetailspackageNamedetails,
                        getActivities.toString().replace("[", "").replace("]", ""),
                        getdesciption.toString().replace("[", "").replace("]", ""),
                        activityId.toString().replace("[", "").replace("]", ""),
                        getTimings.toString(),
                        appInfoId,
                        dayTimerCount,
                        switchCount,
                        activitySync,
                        0,
                        activityTimeStamp,
                        activitySystemPref)
                } else {
                    if (databaseHelper.isRecordExistscumulusAICustomAppsList(getIds)) {
                        databaseHelper.cumulusAICustomAppsListRowUpdateData( appdetailspackageNamedetails,
                            getActivities.toString().replace("[", "").replace("]", ""),
                            getdesciption.toString().replace("[", "").replace("]", ""),
                            activityId.toString().replace("[", "").replace("]", ""),
                            getTimings.toString(),
                            appInfoId,
                            dayTimerCount,
                            switchCount,
                            activitySync,
                            0,
                            activityTimeStamp,
                            activitySystemPref)
                    }
                }
            }
        }
    }

    /**
     * Shows a focusable popup below the menu icon (the last constructor argument is true, so a
     * touch outside dismisses it) with edit, delete and enable/disable entries; each entry
     * dismisses the popup before acting.
     */
    private fun showMenuInflaterMenu(view: View) {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView: View = inflater.inflate(R.layout.optionsmenu_group, null)
        // Create the popup window with the inflated view
        val popupWindow =
            PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Start the animation
        val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.dropenter)
        // The drop-in animation runs on the content view, not on the popup window.
        customView.startAnimation(animation)
        // Calculate the horizontal offset to move the popup to the left
        val marginEnd =
            resources.getDimensionPixelSize(com.intuit.sdp.R.dimen._15sdp)
        popupWindow.setWindowLayoutMode(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A negative x offset shifts the popup left of the anchor's left edge by the _15sdp
        // dimension in pixels; if that resolved to 40 px, the popup would start 40 px to the left.
        popupWindow.showAsDropDown(view, -marginEnd, 0)
        val editMenuTxt = customView.findViewById<TextView>(R.id.editMenuTxt)
        val deleteMenuTxt =customView.findViewById<TextView>(R.id.deleteMenuTxt)
        val disableMenuTxt =customView.findViewById<TextView>(R.id.disableMenuTxt)
        // The label is worked out from appInfoSwitch each time the popup opens: 1 offers
        // "Disable", anything else "Enable".
        if(appInfoSwitch ==1)
        {
            disableMenuTxt.text = "Disable"
        }else{
            disableMenuTxt.text = "Enable"
        }
        editMenuTxt.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@DetailsScreenActivity,
                getString(R.string.activities_info_screen),
                getString(R.string.activities_info_screen_menu__edit_cliked)
            )
            // Same isSystemPre flag the edit icon stores; systemPref must be exactly "true" to set
            // it.
            if(systemPref.equals("true")){
                 editor!!.putBoolean("isSystemPre",true)
                 editor!!.apply()
            }else{
                editor!!.putBoolean("isSystemPre",false)
                editor!!.apply()
            }

            // Unlike the edit icon, this menu path keeps this screen in the back stack.
            val viewIntent = Intent(this@DetailsScreenActivity, ConfigureAppsActivity::class.java)

            viewIntent.putExtra("isFromGroup", true)

            val appInfoList = databaseHelper.getAppInfoList()
            viewIntent.putParcelableArrayListExtra(
                "appInfoList",
                ArrayList(appInfoList)
            )

            val getIds = appInfoId
            viewIntent.putExtra("userActivitiesIdsFromDB", getIds)

            startActivity(viewIntent)

        }
        // Same confirmation path as the delete icon.
        deleteMenuTxt.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@DetailsScreenActivity,
                getString(R.string.activities_info_screen),
                getString(R.string.activities_info_screen_menu__delete_cliked)
            )
            showDeleteGroupPopup(
                appInfoId,
                appInfoactivityName
            )
        }
        // Toggles from appInfoSwitch, not from the switch widget: 0 enables, anything else
        // disables. Each branch calls the switch-update API, writes the row at once with the
        // activitiesdetails names and stores the new value in appInfoSwitch.
        disableMenuTxt.setOnClickListener { v: View? ->
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(
                this@DetailsScreenActivity,
                getString(R.string.activities_info_screen),
                getString(R.string.activities_info_screen__disableenable_cliked)
            )
            val getActivites = sharedPreferences.getString("activitiesdetails", "")
            val getpackagenames =
                TextUtils.split(appdetailspackageNamedetails, ",")
            val myListAppPackages: ArrayList<String?> =
                ArrayList<String?>(Arrays.asList<String?>(*getpackagenames))
            if (appInfoSwitch == 0) {
                callSwitchUpdateApi("true")
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoId) ||
                    databaseHelper.isRecordExistscumulusAICustomAppsList(appInfoId)
                ) {

                    val getdesciption = activityDescription
                    val activityId = activityid
                    val getTimings = appdetailstime

                    val getIds = appInfoId
                    val dayTimerCount = appdetailstimeid
                    if (databaseHelper.isRecordExistscumulusAIAppsList(getIds)) {
                        databaseHelper.cumulusAIAppsListRowUpdateData( appdetailspackageNamedetails,
                            getActivites.toString().replace("[", "").replace("]", ""),
                            getdesciption.toString().replace("[", "").replace("]", ""),
                            activityId.toString().replace("[", "").replace("]", ""),
                            getTimings,
                            appInfoId,
                            dayTimerCount,
                            1,
                            activitySync,
                            0,
                            activityTimeStamp,
                            activitySystemPref)
                    } else {
                        if (databaseHelper.isRecordExistscumulusAICustomAppsList(getIds)) {
                            databaseHelper.cumulusAICustomAppsListRowUpdateData( appdetailspackageNamedetails,
                                getActivites.toString().replace("[", "").replace("]", ""),
                                getdesciption.toString().replace("[", "").replace("]", ""),
                                activityId.toString().replace("[", "").replace("]", ""),
                                getTimings.toString(),
                                appInfoId,
                                dayTimerCount,
                                1,
                                activitySync,
                                0,
                                activityTimeStamp,
                                activitySystemPref)
                        }
                    }
                }
                Toast.makeText(
                    this@DetailsScreenActivity,
                    "This group has been enabled.", Toast.LENGTH_SHORT
                ).show()
                // The popup is already dismissed, so this stored value is what the label check
                // uses the next time the menu opens.
                appInfoSwitch = 1
            } else {
                callSwitchUpdateApi("false")
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoId) ||
                    databaseHelper.isRecordExistscumulusAICustomAppsList(appInfoId)
                ) {
                    val getdesciption = activityDescription
                    val activityId = activityid
                    val getTimings = appdetailstime
                    val getIds = appInfoId
                    val dayTimerCount = appdetailstimeid
                    if (databaseHelper.isRecordExistscumulusAIAppsList(getIds)) {
                        databaseHelper.cumulusAIAppsListRowUpdateData( appdetailspackageNamedetails,
                            getActivites.toString().replace("[", "").replace("]", ""),
                            getdesciption.toString().replace("[", "").replace("]", ""),
                            activityId.toString().replace("[", "").replace("]", ""),
                            getTimings.toString(),
                            appInfoId,
                            dayTimerCount,
                            0,
                            activitySync,
                            0,
                            activityTimeStamp,
                            activitySystemPref)
                    } else {
                        if (databaseHelper.isRecordExistscumulusAICustomAppsList(getIds)) {
                            databaseHelper.cumulusAICustomAppsListRowUpdateData( appdetailspackageNamedetails,
                                getActivites.toString().replace("[", "").replace("]", ""),
                                getdesciption.toString().replace("[", "").replace("]", ""),
                                activityId.toString().replace("[", "").replace("]", ""),
                                getTimings.toString(),
                                appInfoId,
                                dayTimerCount,
                                0,
                                activitySync,
                                0,
                                activityTimeStamp,
                                activitySystemPref)
                        }
                    }
                }
                Toast.makeText(
                    this@DetailsScreenActivity,
                    "This group has been disabled.", Toast.LENGTH_SHORT
                ).show()
                disableMenuTxt.text = "Enable"
                appInfoSwitch = 0
            }
        }
    }


    /**
     * Shows progress and signs the client out so the account picker is offered instead of reusing
     * the last account. Only after sign-out completes is the sign-in intent launched, with request
     * code 1000, which onActivityResult matches. A failed sign-out ends the flow with a toast.
     */
    fun signIn() {
        Utility.showProgressDialog(this@DetailsScreenActivity, "Please wait...")
        gsc!!.signOut()
            .addOnCompleteListener { task: Task<Void?> ->
                if (task.isSuccessful) {
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)
                    val signInIntent = gsc!!.signInIntent
                    startActivityForResult(signInIntent, 1000)
                } else {
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)
                    Toast.makeText(
                        this@DetailsScreenActivity,
                        "Sign-out failed. Please try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }



    /**
     * getResult throws ApiException when sign-in was cancelled or failed; that is printed and
     * handleResult is not reached, so the login chain only starts with a successful account.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(
                    ApiException::class.java
                )
                handleResult(task)
            } catch (e: ApiException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Stores the account email as adminEmail before calling the login API, which reads it back
     * from preferences instead of taking a parameter. A null account does nothing.
     */
    fun updateUI(acct: GoogleSignInAccount?) {
        if (acct != null) {
            val userName = acct.email
            editor!!.putString("adminEmail", userName)
            editor!!.commit()
            callLoginApi()
        }
    }


    /**
     * Reads the same completed task again and reaches updateUI only with a non-null account.
     */
    private fun handleResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(
                ApiException::class.java
            )
            if (account != null) {
                updateUI(account)
            }
        } catch (e: ApiException) {
            // Failed sign-in results are ignored
        }
    }

    /**
     * Second step of login: asks for a token for this device's ANDROID_ID and stores it as "Bearer
     * <token>" under jwToken, which every other call sends as it is. When the login answer has
     * status true, it marks the user logged in and uploads each locally stored group. A login
     * answer without status true still leaves the token stored but uploads nothing.
     */
    fun callJWTTokenAPI(data: LoginResponse?) {
        try {
            val device_unique_id =
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            // retrofit call
            val retrofit = ApiClient.getotpClient()!!
            val apiInterface: ApiInterface =
                retrofit.create(ApiInterface::class.java)
            val call: Call<JWTReponse> =
                apiInterface.getJWToken("createJWTToken?deviceUniqueId=" + device_unique_id)
            call.enqueue(object : Callback<JWTReponse?> {
                override fun onResponse(
                    call: Call<JWTReponse?>,
                    response: Response<JWTReponse?>
                ) {
                    try {
                        // A null body throws here; the catch dismisses progress and shows the
                        // generic error toast.
                        val jwtResponse = response.body()!!
                        val getJWT = jwtResponse.data
                        editor!!.putString("jwToken", "Bearer $getJWT")
                        editor!!.commit()
                        if (getJWT!!.isNotEmpty()) {
                            if (data!!.status == true) {
                                editor!!.putBoolean("islogin", true)
                                editor!!.putString(
                                    "userid",
                                    "" + data.data!!.userId
                                )
                                editor!!.apply()
                                val pendingAppsList =
                                    databaseHelper.getCumulusAiAppsDataList(
                                        this@DetailsScreenActivity
                                    )
                                val pendingCustomAppsList =
                                    databaseHelper.getCumulusAiCustomAppsDataList(
                                        this@DetailsScreenActivity
                                    )
                                // Set before any upload is enqueued. Example: 3 regular and 2
                                // custom rows give 5, and the server fetch runs after the fifth
                                // counted answer. With no stored rows, listSize is 0, no upload
                                // runs and uploadAnswered is never called, so no fetch follows
                                // this login. Retrofit delivers callbacks on the main thread on
                                // Android, so none can count down before this line.
                                listSize = pendingAppsList.size + pendingCustomAppsList.size
                                for (item in pendingAppsList) {
                                    callSaveUserActivitiesApi(item)
                                }
                                for (customItem in pendingCustomAppsList) {
                                    callSaveUserCustomActivitiesApi(
                                        customItem
                                    )
                                }
                                Toast.makeText(
                                    this@DetailsScreenActivity,
                                    getString(R.string.login_success),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        } else {
                            Utility.showToast(
                                this@DetailsScreenActivity,
                                resources.getString(R.string.somethingwentWrong)
                            )
                        }
                        // Progress is dismissed here on every path that gets a body without
                        // throwing, after the uploads are enqueued but before they answer.
                        Utility.dismissProgressDialog(this@DetailsScreenActivity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Utility.dismissProgressDialog(this@DetailsScreenActivity)
                        Utility.showToast(this@DetailsScreenActivity, resources.getString(R.string.somethingwentWrong))
                    }
                }

                // Any failure dismisses progress; a timeout also shows the server-down popup,
                // posted to the UI thread.
                override fun onFailure(call: Call<JWTReponse?>, t: Throwable) {
                    if (t is SocketTimeoutException) {
                        runOnUiThread {
                            Utility.dismissProgressDialog(
                                this@DetailsScreenActivity
                            )
                            Utility.showServerDownPopup(
                                this@DetailsScreenActivity
                            )
                        }
                    }
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * First step of login: sends the stored email, FCM token, ANDROID_ID and "true" to the login
     * endpoint. Only a body with status true and statusCode 200 goes on to the JWT request, which
     * keeps the progress dialog open until it finishes.
     */
    private fun callLoginApi() {
        Utility.showProgressDialog(this@DetailsScreenActivity, "Please wait...")
        val device_unique_id: String =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val fcmToken = sharedPreferences.getString("fcmToken", "")
        val adminEmail = sharedPreferences.getString("adminEmail", null)
        // String concatenation turns a missing value into text, so a null adminEmail is sent as
        // "null".
        val loginRequest = LoginRequest(
            "" + adminEmail,
            "" + fcmToken,
            device_unique_id,
            "true"
        )
        val retrofit = ApiClient.getotpClient()!!
        val apiInterface: ApiInterface =
            retrofit.create(ApiInterface::class.java)
        apiInterface.getOtp(loginRequest)
            .enqueue(object : Callback<LoginResponse?> {
                override fun onResponse(
                    call: Call<LoginResponse?>,
                    response: Response<LoginResponse?>
                ) {
                    try {
                        val responseGetOtp: LoginResponse = response.body()!!
                        if (responseGetOtp.status == true && responseGetOtp.statusCode == 200) {
                            callJWTTokenAPI(responseGetOtp)
                        } else {
                            Utility.dismissProgressDialog(this@DetailsScreenActivity)
                            // Within a failed answer, 502 and 504 show the server-down popup;
                            // other codes show a long generic toast.
                            if (responseGetOtp.statusCode == 502 || responseGetOtp.statusCode == 504) {
                                Utility.showServerDownPopup(this@DetailsScreenActivity)
                            } else {
                                Toast.makeText(
                                    this@DetailsScreenActivity,
                                    this@DetailsScreenActivity.resources.getString(R.string.somethingwentWrong),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Utility.dismissProgressDialog(this@DetailsScreenActivity)
                        Utility.showToast(this@DetailsScreenActivity, resources.getString(R.string.somethingwentWrong))
                    }
                }

                // A timeout shows the server-down popup; other failures show a short generic
                // toast.
                override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)
                    if (t is SocketTimeoutException) {
                        Utility.showServerDownPopup(this@DetailsScreenActivity)
                    } else {
                        Utility.showToast(this@DetailsScreenActivity, resources.getString(R.string.somethingwentWrong))
                    }
                }
            })
    }


    /**
     * Uploads one regular group row. Each non-empty activity name becomes one entry: when
     * isRecordExistsUserActivityList is false for the name, the entry gets the group's first
     * non-blank description and the id "12"; otherwise it gets the stored name, description and
     * id. Every entry carries the row's timestamp and systemPref, and each package goes up with
     * its app label. A response rewrites the row with the server's id, then counts the upload
     * down.
     */
    private fun callSaveUserActivitiesApi(appInfoData: AppsModel) {
        val getUserId = sharedPreferences.getString("userid", "")
        val getActivityTime = appInfoData.activityTime

        val activityIds = Utility.convertCommaSeparatedStringToSet(
            appInfoData.activityId);

        val activityNames = Utility.convertCommaSeparatedStringToSet(
            appInfoData.activityNames);

        val activityDesc = Utility.convertCommaSeparatedStringToSet(
                appInfoData.activityDesc);

        val modifiedStringSet = activityDesc.map { if (it.isNotEmpty()) it else "" }.toList()
        Log.e("callSaveUserActivitiesApi", "activitiesIDsSet: $modifiedStringSet")
        // Create SaveUserActivitysListModel instances for each activity
        val userActivitysList: MutableList<SelectActivitiesScreen.SaveUserActivitysListModel> = ArrayList()

        // The existence check uses the name as split; the id lookup in the else branch trims it
        // first.
        for ((index, name) in activityNames.toList().withIndex()) {
            // Skip empty activity names
            if (name.isNotEmpty()) {
                // Check if the record with the given name exists in the UserActivityList table

                if (!databaseHelper.isRecordExistsUserActivityList(name)) {
                    // Take the first non-blank trimmed description
                    val firstDesc = activityDesc.map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
                    // Timestamp and systemPref come from the group's own row, so every entry of
                    // one group carries the same two values. A missing row makes !! throw into the
                    // try of callJWTTokenAPI's response handler, which stops the remaining uploads
                    // and shows the generic error.
                    val userActivityTimeStamp= databaseHelper.getTimeStampUserActivityRow(appInfoData.userActivityIds)!!
                    val systemPref= databaseHelper.getsystemPrefStatusRow(appInfoData.userActivityIds)!!

                    // If the record does not exist, create a new entry with the fixed ID "12"
                    userActivitysList.add(SelectActivitiesScreen.SaveUserActivitysListModel(
                        name,
                        firstDesc,
                        "12",
                        userActivityTimeStamp,
                        systemPref)
                    )
                } else {
                    // Lookups by trimmed name; the returned strings are stripped of list brackets
                    // before use, so a value such as "[7]" is sent as "7".
                    val activityById = databaseHelper.getIdByActivityName(name.trim())

                    val getActivityName = databaseHelper.getActivityNameById(activityById.toString()).replace("[", "").replace("]", "")
                    val getActivityDescById = databaseHelper.getActivityDescById(activityById.toString()).replace("[", "").replace("]", "")

                    val getActivityIdOnly = activityById?.replace("[", "")!!.replace("]", "")

                    val userActivityTimeStamp= databaseHelper.getTimeStampUserActivityRow(appInfoData.userActivityIds)!!
                    val systemPref= databaseHelper.getsystemPrefStatusRow(appInfoData.userActivityIds)!!

                    userActivitysList.add(SelectActivitiesScreen.SaveUserActivitysListModel(
                        getActivityName,
                        getActivityDescById,
                        getActivityIdOnly,
                        userActivityTimeStamp,
                        systemPref)
                    )
                }
            }
        }
        // Create SaveUserActivityAppsListModel instances for each app
        val userActivityAppsList: MutableList<SelectActivitiesScreen.SaveUserActivityAppsListModel> = ArrayList()
        // Each package string, with brackets removed, goes up with the label
        // MonitorService.getApplicationName returns for it.
        val packageNames = Utility.convertCommaSeparatedStringToSet(
            appInfoData.packageNamesList);
        for (app in packageNames) {
            userActivityAppsList.add(
                SelectActivitiesScreen.SaveUserActivityAppsListModel(
                    app.replace("[", "").replace("]", ""),
                    MonitorService.getApplicationName(
                        this@DetailsScreenActivity,
                        app.replace("[", "").replace("]", ""))
                )
            )
        }

        // A stored switch of 1 is sent as "true" and any other value as "false"; systemPref is
        // sent as stored.
        val switchStatus = databaseHelper.getSwitchStatusRow(appInfoData.userActivityIds)!!
        val systemPref = databaseHelper.getsystemPrefStatusRow(appInfoData.userActivityIds)!!

        val groupSwitchStatus = if (switchStatus == 1) "true" else "false"
        val saveUserActivitiesRequest = SaveUserActivitiesRequest(
            getUserId.toString(), groupSwitchStatus,
            getActivityTime.toString(), userActivityAppsList, userActivitysList, systemPref)


        val jWToken = sharedPreferences.getString("jwToken", "")

        val retrofit = ApiClient.getotpClient()!!
        val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)

        val call: Call<SaveUserActvitiesResponse> = apiInterface.saveUserActivities(jWToken, saveUserActivitiesRequest)
        Log.e("requestBody", "::" + saveUserActivitiesRequest)

        call.enqueue(object : Callback<SaveUserActvitiesResponse> {
            override fun onResponse(call: Call<SaveUserActvitiesResponse>, response: Response<SaveUserActvitiesResponse>) {
                try {
                    val data = response.body()

                    // On a response the row is rewritten with the id returned by the server and
                    // all three sync flags set to 1. HomeActivity is then started; one already on
                    // top takes the intent instead of another.
                    if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoData.userActivityIds)) {
                        // Lists are written back through List.toString with the brackets removed,
                        // which joins items with ", ", so ["a", "b"] is stored as "a, b". When the
                        // row exists, a missing server id throws before uploadAnswered, and that
                        // upload is not counted.
                        databaseHelper.cumulusAIAppsListRowUpdateUserActivityIDData(packageNames.toString().replace("[", "").replace("]", ""),
                                activityNames.toString().replace("[", "").replace("]", ""),
                                activityIds.toString().replace("[", "").replace("]", ""),
                                        getActivityTime.toString(),
                                appInfoData.userActivityIds,
                                0,
                                1,
                                1,
                                1,
                                data!!.data!!.userActivitiesId!!,
                                systemPref)
                        intent =
                            Intent(this@DetailsScreenActivity, HomeActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                    }
                    // Counted down like the custom uploads; an upload left unanswered keeps the
                    // follow-up fetch from replacing its unsaved row.
                    uploadAnswered()

                } catch (e: Exception) {
                    e.printStackTrace()
                    Utility.showToast(this@DetailsScreenActivity, resources.getString(R.string.somethingwentWrong))
                }
            }

            // Only dismisses progress; the upload is not counted, so listSize does not reach 0 for
            // this login.
            override fun onFailure(call: Call<SaveUserActvitiesResponse>, t: Throwable) {
                Utility.dismissProgressDialog(this@DetailsScreenActivity)
            }
        })
    }



    /**
     * Refreshes the local activity catalogue. It is kept when it is non-empty and already has as
     * many entries as the server list; otherwise it is cleared and refilled. Examples: 10 local
     * and 10 from the server keeps it; 10 and 12 replaces it; 0 local always replaces it, and a
     * null or empty server list then leaves it empty.
     */
    private fun callActivitiesApi() {
        val jWToken = sharedPreferences.getString("jwToken", "")
        // retrofit call
        val retrofit = ApiClient.getotpClient()!!
        val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
        val call: Call<ActivitiesResponse> = apiInterface.getActivitis(jWToken, "getActivities")
        call.enqueue(object : Callback<ActivitiesResponse?> {
            override fun onResponse(call: Call<ActivitiesResponse?>, response: Response<ActivitiesResponse?>) {
                try {
                    val activitiesResponse = response.body()
                    val data = response.body()!!.data
                    // The server list is only dereferenced when the local catalogue is non-empty;
                    // a null list then throws, and the catch keeps the table as it was.
                    if (!(databaseHelper.getUserActivitiesDataList().size != 0 &&
                                databaseHelper.getUserActivitiesDataList().size== activitiesResponse!!.data!!.size)) {
                        databaseHelper.clearUserActivitiesListTable()
                        if (data != null && data.size > 0) {
                            // Each entry is stored as name, lookup id and description, with "" as
                            // the fourth value; the "" + prefix turns a null field into "null".
                            for (list in data) {
                                databaseHelper.insertUserActivitiesData(
                                    "" + list.activityName,
                                    "" + list.activitiesLkpId,
                                    "" + list.description,
                                    "")
                            }
                        }
                    }
                   databaseHelper.getUserActivitiesDataList()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Only a timeout is reported; other failures are ignored.
            override fun onFailure(call: Call<ActivitiesResponse?>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)
                    Utility.showServerDownPopup(this@DetailsScreenActivity)
                }
            }
        })
    }


    /**
     * Fetches the user's groups, rebuilds the local tables from them, then calls
     * recyclerViewRefresh. A body without data clears the saved selection keys but keeps both
     * tables; data with both lists null clears both tables and the selection keys; otherwise each
     * list that is present replaces its own table, and a null list leaves its table untouched.
     */
    private fun callActivitiesbyUserIdApi() {
        val getUserId = sharedPreferences.getString("userid", "")
        val jWtoken = sharedPreferences.getString("jwToken", "")
        // retrofit call
        val retrofit = ApiClient.getotpClient()!!
        val apiInterface: ApiInterface =
            retrofit.create(ApiInterface::class.java)
        val call: Call<UserActivitiesResponse> =
            apiInterface.getActivitisByUserID(jWtoken,
                "getUserActivities?userId=" + getUserId
            )
        call!!.enqueue(object : Callback<UserActivitiesResponse?> {
            override fun onResponse(call: Call<UserActivitiesResponse?>, response: Response<UserActivitiesResponse?>) {
                try {
                    val resposeUserActivities = response.body()
                    val data: UserActivitiesResponseData?

                    data = resposeUserActivities?.data

                   if(data!=null) {
                       val userActivitiesList: List<UserActivitiesResponseList>? = data.userActivitiesList
                       val customActivities: List<UserCustomActivitiesResponseList>? = data.customActivities
                       //Clear list
                       if (userActivitiesList == null && customActivities == null) {
                           databaseHelper.clearCumulusAIAppsListTable()
                           databaseHelper.clearCumulusAICustomAppsListTable()

                           editor?.putStringSet("selectedApps", HashSet<String>())
                           editor?.putStringSet("recentlyOpenApps", HashSet<String>())
                           editor?.putStringSet("selectedActivitiesNAMES", HashSet<String>())
                           editor?.putStringSet("selectedActivitiesIDs", HashSet<String>())
                           editor?.putInt("appTimeLimitId", 0)
                           editor?.putInt("userActivitiesIds", 0)
                           editor?.putInt("appTimeLimitValue", 0)
                           editor?.commit()

                       } else {
                           // Custom groups: the table is cleared once, then each group is inserted
                           // with its packages, names, descriptions and ids flattened to ",
                           // "-joined text, the two sync arguments set to 1 and systemPref fixed
                           // at "false".
                           if (customActivities != null) {
                               databaseHelper.clearCumulusAICustomAppsListTable()
                               for (item in customActivities) {
                                   val packageNamesList: List<SelectActivitiesScreen.SaveUserActivityAppsListModel>? = item.applist
                                   // LinkedHashSet keeps first-seen order and drops repeats, so
                                   // ["a", "b", "a"] is stored as "a, b".
                                   val packageNames: MutableSet<String?>? = LinkedHashSet<String?>()
                                   for (e in packageNamesList!!) {
                                       packageNames!!.add(e.packageName)
                                   }
                                   val activityIds: MutableSet<String?>? = LinkedHashSet<String?>()
                                   val activitesAIName: MutableSet<String?>? = LinkedHashSet<String?>()
                                   val activitiesCurrentCreatedTime: MutableSet<String?> = LinkedHashSet<String?>()
                                   val selectedActivitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel> = item.activitiesList!!
                                   var activitiesCurrentCreatedTimeStamp: String? = ""
                                   // When several activities are listed, the created date of the
                                   // last one is the one kept for the row.
                                   for (activity in selectedActivitiesList) {
                                       activityIds!!.add(activity.activityId)
                                       activitesAIName!!.add(activity.activityName)
                                       activitiesCurrentCreatedTime.add(activity.activityDescription)
                                       activitiesCurrentCreatedTimeStamp = activity.activityCreatedDate
                                   }

                                   var switchCount = 0
                                   // Only the text "false" gives 0; a null status becomes "null"
                                   // through the template and counts as 1.
                                   switchCount = if (!"${item.groupSwitchStatus}".equals("false") ) {
                                       1
                                   } else {
                                       0
                                   }



                                   // Every inserted row gets the same dayTimeCount, read from the
                                   // appTimeLimitId preference (0 when unset).
                                   val getIds =sharedPreferences.getInt("appTimeLimitId",0)

                                   // A null created date is replaced by the current date-time; a
                                   // group with no activities keeps the empty starting value.
                                   if(activitiesCurrentCreatedTimeStamp==null) {
                                       activitiesCurrentCreatedTimeStamp=
                                       Utility.getDateTime()
                                   }
                                   databaseHelper.insertCumulusAiCustomAppsData(
                                       /* appsListPackages = */ packageNames.toString().replace(
                                           "[",
                                           ""
                                       ).replace("]", ""),
                                       /* appsListName = */ activitesAIName.toString().replace(
                                           "[",
                                           ""
                                       ).replace("]", ""),
                                       /* activitiesCurrentDescription = */ activitiesCurrentCreatedTime.toString()
                                       .replace(
                                           "[",
                                           ""
                                       ).replace("]", ""),
                                       /* activiIds = */activityIds.toString().replace(
                                           "[",
                                           ""
                                       ).replace("]", ""),
                                       /* pickedTime = */ item.timeLimit!!,
                                       /* userActivitiesIds = */item.userCustomActivitiesId!!,
                                       /* dayTimeCount = */ getIds,
                                       /* switchCount = */ switchCount,
                                       /* switchCountSync = */ 1,
                                       /* switchCountSyncEdited = */  1,
                                       /* activityCurrentTimeStamp = */activitiesCurrentCreatedTimeStamp,
                                        "false"
                                   )
                               }
                           }

                           // Regular groups are flattened the same way, but the description is
                           // stored empty, systemPref comes from the server (defaulting to
                           // "false") and the timestamp must be non-null.
                           if (userActivitiesList != null) {
                               databaseHelper.clearCumulusAIAppsListTable()
                               for (item in userActivitiesList) {

                                    val systemPref = item.systemPref?:"false"

                                   val packageNamesList: List<SelectActivitiesScreen.SaveUserActivityAppsListModel>? = item.applist
                                   val packageNames: MutableSet<String?> =
                                       LinkedHashSet<String?>()
                                   for (e in packageNamesList!!) {
                                       packageNames.add(e.packageName)


                                   }
                                   val activityIds: MutableSet<String?> =
                                       LinkedHashSet<String?>()
                                   val activitesAIName: MutableSet<String?> =
                                       LinkedHashSet<String?>()
                                   val selectedActivitiesList: List<SelectActivitiesScreen.SaveUserActivitysListModel> = item.activitiesList!!
                                   var activitiesCurrentCreatedTimeStamp: String? = ""
                                   for (activity in selectedActivitiesList) {
                                       activityIds.add(activity.activityId)
                                       activitesAIName.add(activity.activityName)
                                       activitiesCurrentCreatedTimeStamp = activity.activityCreatedDate
                                   }

                                   var switchCount = 0
                                   switchCount = if (!"${item.groupSwitchStatus}".equals("false")) {
                                       1
                                   } else {
                                       0
                                   }


                                   val getIds =
                                       sharedPreferences.getInt(
                                           "appTimeLimitId",
                                           0
                                       )



                                   databaseHelper.insertCumulusAiAppsData(
                                       /* appsListPackages = */ packageNames.toString().replace(
                                       "[",
                                       ""
                                   ).replace("]", ""),
                                       /* appsListName = */ activitesAIName.toString().replace(
                                       "[",
                                       ""
                                   ).replace("]", ""),
                                       /* activitiesCurrentDescription = */ "",
                                       /* activiIds = */
                                       activityIds.toString().replace(
                                           "[",
                                           ""
                                       ).replace("]", ""),
                                       /* pickedTime = */  item.timeLimit!!,
                                       /* userActivitiesIds = */item.userActivitiesId!!,
                                       /* dayTimeCount = */

                                       getIds,
                                       /* switchCount = */ switchCount,
                                       /* switchCountSync = */ 1,
                                       /* switchCountSyncEdited = */  1,
                                       /* activityCurrentTimeStamp = */  activitiesCurrentCreatedTimeStamp!!,
                                       /* systemPref = */ systemPref

                                   )


                               }
                           }
                       }
                   }else{
                       // No data in the body: only the selection keys are reset to empty sets and
                       // 0; the tables keep their rows.
                       val selectedApps: Set<String> = LinkedHashSet()
                       editor!!.putInt("appTimeLimitValue", 0)
                       editor!!.putInt("userActivitiesIds", 0)
                       editor!!.putInt("appTimeLimitId", 0)
                       editor!!.putStringSet("selectedApps", selectedApps)
                       editor!!.putStringSet("selectedActivitiesNAMES", selectedApps)
                       editor!!.putStringSet("selectedActivitiesIDs", selectedApps)
                       editor!!.commit()


                       sharedPreferences.getInt("appTimeLimitValue", 0)
                   }

                    // Runs on every parsed response, including the empty-data case; an exception
                    // earlier in the block skips it.
                    recyclerViewRefresh()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<UserActivitiesResponse?>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)
                    Utility.showServerDownPopup(this@DetailsScreenActivity)
                }
            }
        })
    }

    /**
     * Counts down once per upload the server took. When the last pending upload has answered
     * (listSize exactly 0), the activity catalogue is fetched if it is empty, and then the server
     * copy of the user's groups replaces the local tables.
     */
    private fun uploadAnswered() {
        listSize -= 1
        if (listSize == 0) {

            // The catalogue fetch is only issued when the local catalogue is empty, and it is not
            // awaited: both requests run at the same time, so the group fetch does not depend on
            // it.
            if (databaseHelper.getUserActivitiesDataList().size == 0) {
                callActivitiesApi()
            }
            callActivitiesbyUserIdApi()
        }
    }

    /**
     * Uploads one custom group row. One activity entry is sent per comma-separated id, each
     * carrying the group's whole name and description strings with brackets removed, plus the
     * row's timestamp and systemPref "false". Example: ids "5,7" with names "[Yoga, Run]" give two
     * entries, both named "Yoga, Run", with ids "5" and "7". Packages go up with their app labels
     * as in the regular upload.
     */
    private fun callSaveUserCustomActivitiesApi(
        appInfoCustomDataItem: AppsModel
    ) {
        val getUserId = sharedPreferences.getString("userid", "")
        val getActivityTime = appInfoCustomDataItem.activityTime

        val activityIds = convertCommaSeparatedStringToSet(
            appInfoCustomDataItem.activityId);


        // Create SaveUserActivitysListModel instances for each activity
        val userActivitysList: MutableList<SelectActivitiesScreen.SaveUserActivitysListModel> = ArrayList<SelectActivitiesScreen.SaveUserActivitysListModel>()
        if (activityIds != null) {
            for (id in activityIds.toList()) {
                userActivitysList.add(SelectActivitiesScreen.SaveUserActivitysListModel(
                    appInfoCustomDataItem.activityNames.replace("[", "").replace("]", ""),
                    appInfoCustomDataItem.activityDesc.replace("[", "").replace("]", ""),
                    id.replace("[", "").replace("]", ""),
                    databaseHelper.getTimeStampCustomActivityRow(appInfoCustomDataItem.userActivityIds)!!,
                    "false")
                )
            }
        }
        // Create SaveUserActivityAppsListModel instances for each app
        val userActivityAppsList: MutableList<SelectActivitiesScreen.SaveUserActivityAppsListModel> = ArrayList()
        val packageNames = convertCommaSeparatedStringToSet(
            appInfoCustomDataItem.packageNamesList);
        for (app in packageNames) {
            userActivityAppsList.add(
                SelectActivitiesScreen.SaveUserActivityAppsListModel(
                    app.replace("[", "").replace("]", ""),
                    MonitorService.getApplicationName(
                        this@DetailsScreenActivity,
                        app.replace("[", "").replace("]", ""))
                )
            )
        }

        // A stored switch of 1 is sent as "true" and anything else as "false"; a missing row makes
        // !! throw.
        val switchStatus = databaseHelper.getSwitchStatusCustomTableRow(appInfoCustomDataItem.userActivityIds)!!
        val groupSwitchStatus = if (switchStatus == 1) "true" else "false"
        val saveUserActivitiesRequest = SaveUserCustomActivitiesRequest(
            getUserId.toString(), groupSwitchStatus,
            getActivityTime, userActivityAppsList, userActivitysList)


        val jWToken = sharedPreferences.getString("jwToken", "")

        val retrofit = ApiClient.getotpClient()!!
        val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
        val call: Call<SaveUserCustomActvitiesResponse> =
            apiInterface.saveUserCustomActivities(jWToken, saveUserActivitiesRequest)
        call.enqueue(object : Callback<SaveUserCustomActvitiesResponse> {
            override fun onResponse(
                call: Call<SaveUserCustomActvitiesResponse>,
                response: Response<SaveUserCustomActvitiesResponse>
            ) {
                try {
                    val data = response.body()
                    // An upload the server did not take is not counted, so the follow-up fetch
                    // cannot replace its unsaved row.
                    if (data?.data == null) return

                    uploadAnswered()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A failure does not count the upload down; a timeout also shows the server-down
            // popup.
            override fun onFailure(call: Call<SaveUserCustomActvitiesResponse>, t: Throwable) {
                Utility.dismissProgressDialog(this@DetailsScreenActivity)
                if (t is SocketTimeoutException) {
                    Utility.dismissProgressDialog(this@DetailsScreenActivity)
                    Utility.showServerDownPopup(this@DetailsScreenActivity)
                }
            }
        })

    }


     /**
      * Reads both tables, puts rows with activitySwitch 1 ahead of the rest and reverses each
      * part. Example: regular [A on, B off] and custom [C on] give on [C, A] and off [B], so the
      * combined order is C, A, B.
      */
     fun recyclerViewRefresh() {

         // Retrieve the list of all apps from the database
         val regularApps: List<AppsModel> = databaseHelper
             .getCumulusAiAppsDataList(this@DetailsScreenActivity)
         val customApps: List<AppsModel> = databaseHelper
             .getCumulusAiCustomAppsDataList(this@DetailsScreenActivity)

         // Combine the lists
         val allApps: MutableList<AppsModel> = ArrayList<AppsModel>(regularApps)
         allApps.addAll(customApps)

         // Separate into two lists based on activityswitch value: 1 or 0
         val onApps: MutableList<AppsModel> = ArrayList<AppsModel>() // For 'activityswitch' = 1
         val offApps: MutableList<AppsModel> = ArrayList<AppsModel>() // For 'activityswitch' = 0

         for (app in allApps) {
             val activitySwitch = app.activitySwitch
             if (activitySwitch  == 1) {
                 onApps.add(app) // Add apps with 'activityswitch' = 1 to the on list
             } else {
                 offApps.add(app) // Add apps with 'activityswitch' = 0 to the off list
             }
         }

         // Reverse the onApps and offApps lists
         Collections.reverse(onApps)
         Collections.reverse(offApps)

         onApps + offApps
     }


}
