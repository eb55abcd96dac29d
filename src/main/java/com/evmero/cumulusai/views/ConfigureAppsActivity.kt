/*
 * Shows the device's apps in a searchable four-column grid so the user can pick which apps to
 * limit, then moves on to SelectTimeActivity. onCreate reads the launch extras and either resets
 * or keeps the selection stored in the "pref" SharedPreferences, wires the search box, select-all
 * checkbox and done button, and then builds the list in gettingapps on the main dispatcher. When
 * the screen is opened for an existing group, gettingapps loads that group's database row and
 * writes its selected and unselected apps, activity names, ids, descriptions and timer into
 * preferences; otherwise it uses the list passed in the intent. Preferences are the state shared
 * with the adapter: after a selection change, the adapter calls refreshSelectAllrefreshlistener,
 * which reads "selectedApps" to style the done button. Going forward needs overlay, usage-access
 * and runtime permissions, and when any is missing a popup sends the user to the matching
 * permission screen.
 */
package com.evmero.cumulusai.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.AppInfo
import com.evmero.cumulusai.adapter.ConfigureAppsAdapterNew
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.listeners.SelectAllRefreshListener
import com.evmero.cumulusai.utility.Utility

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ConfigureAppsActivity : AppCompatActivity(),
    SelectAllRefreshListener {
    lateinit var noappsFoundText: TextView
    private lateinit var scrollView: NestedScrollView
    /**
     * The same list instance is handed to the adapter when it is built; filterApps clears it and
     * passes each search result to the adapter's updateApps.
     */
    private val filteredAppList = mutableListOf<AppInfo>()
    /**
     * Set to this activity in onCreate and passed to the adapter, so the adapter can call
     * refreshSelectAllrefreshlistener here.
     */
    private var selectAllRefreshListener: SelectAllRefreshListener? = null
    private lateinit var progressBarLyt: ConstraintLayout
    lateinit var closeIcon: ImageView
    lateinit var searchView: SearchView
    private var done_btn: Button? = null
    /**
     * Full app list for the screen; filterApps always filters from it and select-all passes it to
     * the adapter, so a search never removes entries from it.
     */
    var appInfoArrayList = mutableListOf<AppInfo>()
    /**
     * True only when the "isFromGroup" extra is set; it decides whether onCreate resets the stored
     * selection and where gettingapps gets its apps.
     */
    var ISFROMGROUP: Boolean = false
    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    private lateinit var databaseHelper: DatabaseHelper
    lateinit var checkBoxSelectUnselect: CheckBox
    private lateinit var appListAdapter: ConfigureAppsAdapterNew

    private var permissionDialog: Dialog? = null
    /**
     * Group row id from the "userActivitiesIdsFromDB" extra, 0 when the extra is absent; it is the
     * lookup key in gettingapps and is also given to the adapter.
     */
    private var userActivitiesIdsFromDB = 0
    private lateinit var selectAppText: TextView

    companion object {
        /**
         * Request codes matched in onRequestPermissionsResult, which only shows a toast with the
         * result.
         */
        private const val REQUEST_WRITE_STORAGE = 112
        private const val REQUEST_INSTALL_PACKAGES = 113
    }


    var progressgbar: ProgressBar? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        val activity = this
        setContentView(R.layout.activity_configure_apps_new)
        // Every selection value on this screen lives in the "pref" file, shared with the adapter
        // and later screens; the single editor is reused for all writes in this class.
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()
        databaseHelper = DatabaseHelper(context)
        selectAllRefreshListener = this
        noappsFoundText = findViewById(R.id.noappsFoundText)
        scrollView = findViewById(R.id.frameLayout)
        selectAppText = findViewById(R.id.selectappText)

        val window = this.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The loading dialog stays up until the coroutine at the end of onCreate dismisses it,
        // whether the list loads or fails.
        Utility.showProgressDialogApps(
            context, "Please wait.. while we are fetching your apps."
        )
        window.statusBarColor = ContextCompat.getColor(context, R.color.black)
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        Utility.statusBarColor(context)
        val contentView = this.findViewById<View>(android.R.id.content)
        // Hide the bottom controls while the soft keyboard takes up the screen
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                contentView.getWindowVisibleDisplayFrame(r)
                val screenHeight = contentView.rootView.height
                var keypadHeight = screenHeight - r.bottom
                // keypadHeight is the part of the root view below the visible frame. Example: root
                // 2000 px and visible bottom 1100 px gives 900 > 300 (15% of 2000), so the
                // keyboard counts as open; a 100 px navigation bar stays under the threshold and
                // keeps the controls shown.
                if (keypadHeight > screenHeight * 0.15) {
                    done_btn!!.visibility = View.GONE
                    selectAppText.visibility = View.GONE
                    checkBoxSelectUnselect.visibility = View.GONE
                } else {
                    done_btn!!.visibility = View.VISIBLE
                    selectAppText.visibility = View.VISIBLE
                    checkBoxSelectUnselect.visibility = View.VISIBLE
                }
            }
        })
        try {
            // With no extras, ISFROMGROUP stays false and the group id stays 0, but nothing stored
            // is reset.
            if (intent.extras != null) {
                ISFROMGROUP = intent.extras!!.getBoolean("isFromGroup")
                userActivitiesIdsFromDB = intent.extras!!.getInt("userActivitiesIdsFromDB")
                // Stored so later screens can tell whether this flow started from a group.
                editor.putBoolean("isFromGroupChecking", ISFROMGROUP)
                editor.apply()

                // A fresh selection clears every stored selection key, so no app, activity, timer
                // or id from an earlier group carries over; commit writes synchronously before the
                // screen goes on.
                if (!ISFROMGROUP) {
                    editor.putString("appTimer", "00:00")
                    editor.putStringSet("selectedApps", HashSet())
                    editor.putStringSet("selectedActivitiesNAMES", HashSet())
                    editor.putStringSet("selectedActivitiesIDs", HashSet())
                    editor.putInt("appTimeLimitId", 0)
                    editor.putInt("appTimeLimitValue", 0)
                    editor.putInt("appTimeLimitId", 0)
                    editor.putInt("userActivitiesIds", 0)
                    editor.putInt("userActivitiesIdsFromDB", 0)
                    editor.commit()

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        done_btn = findViewById(R.id.done_btn)
        // Only the background changes here; the click handler still runs and checks "selectedApps"
        // itself. A group opens with its apps preselected, so it starts with the active style.
        if (ISFROMGROUP) {
            done_btn!!.setBackgroundResource(R.drawable.button_bg)
        } else {
            done_btn!!.setBackgroundResource(R.drawable.disable_btn_bg)
        }
        closeIcon = findViewById(R.id.closeIcon)
        checkBoxSelectUnselect = findViewById(R.id.checkbox_selectunselect)
        searchView = findViewById(R.id.searchView)
        progressBarLyt = findViewById(R.id.progressBarLyt)
        // Uses the AppCompat internal id to reach the SearchView's EditText so that both the text
        // and the hint can be recolored.
        val searchViewEditText = searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        searchViewEditText.setTextColor(resources.getColor(R.color.apps_active_dots_color))
        searchViewEditText.setHintTextColor(resources.getColor(R.color.apps_active_dots_color))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Filter the list based on the entered text
                filterApps(newText ?: "")
                return true
            }
        })

        // Replaces the default close behaviour; setting an empty query fires onQueryTextChange
        // with "", which refills the grid with every app through filterApps.
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
            .setOnClickListener {
                searchView.setQuery("", false)  // Reset the search query
                searchView.clearFocus()      // Hide the keyboard
            }


        // Both branches set the same label, and only the analytics event and the flag differ;
        // selectAllApps always receives the full appInfoArrayList, not the filtered list.
        checkBoxSelectUnselect.setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                FirebaseAnalyticsInstance.sendEvent(
                    activity,
                    getString(R.string.configure_apps_screen),
                    getString(R.string.configure_apps_select_all_clicked)
                )
                checkBoxSelectUnselect.setText(R.string.all)
                appListAdapter.selectAllApps(true, appInfoArrayList)
            } else {
                FirebaseAnalyticsInstance.sendEvent(
                    activity,
                    getString(R.string.configure_apps_screen),
                    getString(R.string.configure_apps_unselect_all_clicked)
                )
                checkBoxSelectUnselect.setText(R.string.all)
                appListAdapter.selectAllApps(false, appInfoArrayList)
            }
        }


        done_btn!!.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(
                context,
                getString(R.string.configure_apps_screen),
                getString(R.string.configure_apps_next_clicked)
            )
            // Checks run in order: at least one stored selected app, then overlay and usage
            // access, then all runtime permissions; a missing permission at either step opens
            // PermissionPopup instead of moving on.
            val selectedApps = sharedPreferences.getStringSet("selectedApps", HashSet())
            if (selectedApps!!.size > 0) {
                if (Settings.canDrawOverlays(context) && Utility.hasUsageAccessPermission(context)) {
                    if (Utility.allPermissionGranted(context)) {
                        try {
                            val getSelecteApps =
                                sharedPreferences.getStringSet("selectedApps", HashSet())
                            if (getSelecteApps!!.size > 0) {
                                // Replaces the activity's own intent property with the new Intent
                                // before starting SelectTimeActivity.
                                intent = Intent(context, SelectTimeActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.slide_in_right, R.anim.slide_out_left
                                )
                            } else {
                                Toast.makeText(
                                    context, "Please select the app(s) to set time.", Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        PermissionPopup()
                    }
                } else {
                    PermissionPopup()
                }
            } else {
                Toast.makeText(
                    context, "Please select the app(s) to set time.", Toast.LENGTH_SHORT
                ).show()
            }
        }
        // The close icon and the progress layout both open the discard popup; only the progress
        // layout also logs the discard analytics event.
        closeIcon.setOnClickListener {
            Utility.showDiscardPopup(context, activity)
        }

        progressBarLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(
                context,
                getString(R.string.configure_apps_screen),
                getString(R.string.configure_apps_discard_changes_clicked)
            )
            Utility.showDiscardPopup(context, activity)
        }
        // Runs on the main dispatcher because gettingapps touches views. The loading dialog is
        // dismissed 2 ms after the list is built. If the list cannot be built (the group's row is
        // gone), the dialog is dismissed and the screen closes.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                gettingapps()
                // Handler() binds to the current thread's looper, which is the main looper because
                // this coroutine runs on Dispatchers.Main.
                val handler = Handler()
                handler.postDelayed(
                    {
                        Utility.dismissProgressDialogApps(
                            context
                        )
                    }, 2
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Utility.dismissProgressDialogApps(context)
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clear the search query when the activity is paused
        searchView.setQuery("", false)
        // Dropping focus hides the keyboard; the cleared query also resets the grid to the full
        // list through onQueryTextChange.
        searchView.clearFocus()
    }

    override fun onResume() {
        super.onResume()

    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first grant result is checked; request codes other than these two are
            // ignored.
            REQUEST_WRITE_STORAGE, REQUEST_INSTALL_PACKAGES -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Granted.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Permission Denied.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Must run on the main thread because it looks up views and builds the RecyclerView. Any
     * exception it throws (missing row, missing extra, null id) reaches the catch in onCreate,
     * which closes the screen.
     */
    @SuppressLint("Range")
    fun gettingapps() {
        val context = this
        sharedPreferences.getBoolean("islogin", false)
        sharedPreferences.getString("userid", "")
        if (ISFROMGROUP) {
            val res: List<AppsModel>
            appInfoArrayList.clear()
            val appListAllValues: MutableList<AppInfo> = java.util.ArrayList()
            var isCustom = 0
            // A group found in the built-in table gives isCustom 0; otherwise the custom table is
            // read and isCustom is 1. Only the first row of the result is used.
            if (databaseHelper.isRecordExistscumulusAIAppsList(userActivitiesIdsFromDB)) {
                res = databaseHelper.getSingleCumulusAIAppsListRow(userActivitiesIdsFromDB)
                isCustom = 0

            } else {
                res = databaseHelper.getSingleCumulusAICustomAppsListRow(userActivitiesIdsFromDB)
                isCustom = 1

            }

            // Splits the comma list without trimming. Example: "com.a.x, com.b.y" gives "com.a.x"
            // and " com.b.y"; selectedApps keeps the leading space, while removeSpaceApps holds
            // "com.b.y", the form matched against "allApps".
            val packageNamesList = ArrayList<String>(
                TextUtils.split(res[0].packageNamesList, ",").toList()
            )
            val selectedApps = mutableSetOf<String>()
            val removeSpaceApps = mutableSetOf<String>()
            val unSelectedApps = mutableSetOf<String>()
            var getAppsFromSharedPref =
                sharedPreferences.getStringSet("allApps", HashSet())
            getAppsFromSharedPref = HashSet(getAppsFromSharedPref)
            var extractedToSelectAppsNAMES: MutableSet<String?>
            // The still-empty sets are written first, then filled below and written again with
            // commit.
            editor.putStringSet("selectedApps", selectedApps)
            editor.putStringSet("unselectedApps", unSelectedApps)
            editor.apply()
            // unselectedApps becomes all known apps minus the group's packages. Example: allApps
            // {a, b, c} with group "a, c" gives selected {"a", " c"} and unselected {b}.
            for (knownApp in getAppsFromSharedPref) unSelectedApps.add(knownApp)
            for (packageName in packageNamesList) {
                removeSpaceApps.add(packageName.replace(" ", ""))
                selectedApps.add(packageName)
            }
            for (removeSpace in removeSpaceApps) {
                unSelectedApps.remove(removeSpace)
            }
            editor.putStringSet("selectedApps", selectedApps)
            editor.putStringSet("unselectedApps", unSelectedApps)
            editor.commit()
            sharedPreferences.getStringSet("unselectedApps", HashSet())!!
            val storedSelectedApps = sharedPreferences.getStringSet("selectedApps", HashSet())
            val storedUnselectedApps =
                sharedPreferences.getStringSet("unselectedApps", HashSet())
            // Selected apps are added before unselected ones, so the group's apps head the grid.
            // Spaces are stripped only for the name lookup, and packageName keeps the stored form.
            for (selectedApp in storedSelectedApps!!) {
                val info = AppInfo()
                info.packageName = selectedApp
                info.isSelected = true
                info.appName = Utility.getApplicationName(
                    context, selectedApp.replace(" ", "")
                )
                appInfoArrayList.add(info)
            }
            for (unselectedApp in storedUnselectedApps!!) {
                val info = AppInfo()
                info.packageName = unselectedApp
                info.isSelected = false
                info.appName = Utility.getApplicationName(
                    context, unselectedApp.replace(" ", "")
                )
                appInfoArrayList.add(info)
            }
            // Names and descriptions are trimmed and ids are stripped of spaces, and each set is a
            // LinkedHashSet, so duplicates collapse into one entry.
            extractedToSelectAppsNAMES = LinkedHashSet()
            editor.putStringSet("selectedActivitiesNAMES", extractedToSelectAppsNAMES)
            editor.apply()
            val activityNameList = ArrayList<String>(
                TextUtils.split(res[0].activityNames, ",").toList()
            )
            for (check in activityNameList) {
                extractedToSelectAppsNAMES.add(check.trim())
            }
            var extractedToSelectAppsIDS = LinkedHashSet<String>()
            editor.putStringSet("selectedActivitiesIDs", extractedToSelectAppsIDS)
            editor.apply()
            var extractedToSelectAppsDesc: MutableSet<String> = LinkedHashSet()
            editor.putStringSet("selectedActivitiesDesc", extractedToSelectAppsDesc)
            editor.apply()
            val activityDescList = ArrayList<String>(
                TextUtils.split(res[0].activityDesc, ",").toList()
            )
            for (check in activityDescList) {
                extractedToSelectAppsDesc.add(check.trim())
            }
            // isfromCustom records which table supplied the row; isfromGroupOrNot is true on this
            // path and false on the other.
            if (isCustom!=0) {
                editor.putBoolean("isfromCustom", true)
                editor.putBoolean("isfromGroupOrNot", true)
                editor.commit()
            } else {
                editor.putBoolean("isfromCustom", false)
                editor.putBoolean("isfromGroupOrNot", true)
                editor.commit()
            }

            // Built-in groups take their ids from the activityId list; custom groups use the
            // numeric userActivityIds, so the split gives a single id.
            val activityIdList = ArrayList<String>(
                TextUtils.split(
                    if (isCustom==0) {
                        res[0].activityId

                    } else {
                        res[0].userActivityIds.toString()

                    }, ","
                ).toList()
            )

            for (check in activityIdList) {
                extractedToSelectAppsIDS.add(check.replace(" ", ""))
            }
            editor.putStringSet("selectedActivitiesNAMES", extractedToSelectAppsNAMES)
            editor.putStringSet("selectedActivitiesIDs", extractedToSelectAppsIDS)
            editor.putStringSet("selectedActivitiesDesc", extractedToSelectAppsDesc)
            // The group's saved time replaces the "00:00" default; the !! on userActivityIds
            // throws when it is null, and onCreate catches that.
            editor.putString("appTimer", res[0].activityTime)
            editor.putInt("userActivitiesIds", res[0].userActivityIds!!)
            editor.commit()
            sharedPreferences.getStringSet("selectedApps", HashSet())!!

        } else {
            editor.putBoolean("isfromGroupOrNot", false)
            editor.putBoolean("isfromCustom", false)
            editor.commit()

            // The list comes from the "appInfoList" parcelable extra; if it is missing, !! throws
            // and the caller closes the screen.
            appInfoArrayList = intent.getParcelableArrayListExtra<AppInfo>("appInfoList")!!
        }

        // On either path, an empty list falls back to databaseHelper.getAppInfoList().
        if (appInfoArrayList.size == 0) {
            appInfoArrayList = databaseHelper.getAppInfoList().toMutableList()

        }

        // The filtered list starts as a full copy, so the grid first shows every app before any
        // search.
        filteredAppList.addAll(appInfoArrayList)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.isDrawingCacheEnabled = true
        recyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // Four columns per row.
        val gridLayoutManager = GridLayoutManager(context, 4)
        recyclerView.layoutManager = gridLayoutManager
        appListAdapter = ConfigureAppsAdapterNew(
            filteredAppList, context, selectAllRefreshListener!!, userActivitiesIdsFromDB
        )
        recyclerView.adapter = appListAdapter
        scrollToBottom()
    }

    /**
     * Does nothing when the adapter is empty; otherwise it animates to the last index, itemCount -
     * 1.
     */
    private fun scrollToBottom() {
        val itemCount = appListAdapter.itemCount
        if (itemCount > 0) {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.smoothScrollToPosition(itemCount - 1)
        }
    }

    /**
     * Case-insensitive substring match on package name or app name, where a null field counts as
     * "" and an empty query matches every app. Example: "MAP" becomes "map" and matches
     * "com.example.maps". If the adapter is not built yet, updateApps fails and the exception is
     * only printed.
     */
    private fun filterApps(query: String) {
        filteredAppList.clear()

        val lowerCaseQuery = query.lowercase(Locale.ROOT)
        val filteredList = appInfoArrayList.filter {
            val packageMatches = (it.packageName?.lowercase(Locale.ROOT) ?: "").contains(lowerCaseQuery)
            val appNameMatches = (it.appName?.lowercase(Locale.ROOT) ?: "").contains(lowerCaseQuery)
            packageMatches || appNameMatches

        }

        // Update noappsFoundText visibility
        if (filteredList.isEmpty()) {
            noappsFoundText.visibility = View.VISIBLE
        } else {
            noappsFoundText.visibility = View.GONE
        }
        try {

            appListAdapter.updateApps(filteredList)
        } catch (e: Exception) {
               e.printStackTrace()
        }
    }

    /**
     * Counts "selectedApps" in preferences rather than the list, so the button reflects the last
     * write, whether it came from the adapter or from gettingapps.
     */
    override fun refreshSelectAllrefreshlistener() {
        val selectedApps = sharedPreferences.getStringSet("selectedApps", HashSet())
        Log.e("TAG", "refreshSelectAllrefreshlistener: " + selectedApps!!.size)
        if (selectedApps!!.size > 0) {
            done_btn!!.setBackgroundResource(R.drawable.button_bg)
        } else {
            done_btn!!.setBackgroundResource(R.drawable.disable_btn_bg)
        }
    }

    /**
     * After the default back handling, it also starts HomeActivity with the reverse slide
     * animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Reuses the user_delete_popup_new layout with a permission message and hides its second text
     * line. It cannot be closed by touching outside, but back still closes it.
     */
    private fun PermissionPopup() {
        val activity = this
        permissionDialog = Dialog(activity)
        permissionDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        permissionDialog!!.window
            ?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        permissionDialog!!.setContentView(R.layout.user_delete_popup_new)
        permissionDialog!!.setCanceledOnTouchOutside(false)
        permissionDialog!!.setCancelable(true)
        permissionDialog!!.show()
        val yesBtn = permissionDialog!!.findViewById<View>(R.id.yesBtn)
        val noBtn = permissionDialog!!.findViewById<View>(R.id.noBtn)
        val appName = permissionDialog!!.findViewById<TextView>(R.id.appNameTv)
        val activityName =
            permissionDialog!!.findViewById<TextView>(R.id.activityName)
        val popupImage = permissionDialog!!.findViewById<ImageView>(R.id.popupImage)
        val closeImage = permissionDialog!!.findViewById<View>(R.id.closeImage)

        //Set values
        appName.text = "Please allow all permissions to avail these features."
        activityName.visibility = View.GONE
        popupImage.setImageResource(R.drawable.popup_discard_icon)
        yesBtn.setOnClickListener {
            val context: Context = activity
            // Missing overlay or usage access leads to DeviceSettingsPermissionsActivity1, and
            // missing runtime permissions lead to RuntimePermissionsActivity1; each path sets
            // isFromHomePermissions first, and the dialog is dismissed after navigation.
            if (!Settings.canDrawOverlays(context) || !Utility.hasUsageAccessPermission(context)) {
                editor.putBoolean("isFromHomePermissions", true)
                editor.commit()
                val intent = Intent(context, DeviceSettingsPermissionsActivity1::class.java)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.slide_in_right, R.anim.slide_out_left
                )
                Toast.makeText(
                    context, getString(R.string.allow_permission), Toast.LENGTH_SHORT
                ).show()
            } else {
                if (!Utility.allPermissionGranted(context)) {
                    editor.putBoolean("isFromHomePermissions", true)
                    editor.commit()
                    val intent = Intent(context, RuntimePermissionsActivity1::class.java)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.slide_in_right, R.anim.slide_out_left
                    )
                    Toast.makeText(
                        context, getString(R.string.allow_permission), Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Reached when every check passes, and it still opens
                    // DeviceSettingsPermissionsActivity1 with the same flag and toast.
                    editor.putBoolean("isFromHomePermissions", true)
                    editor.commit()
                    val intent =
                        Intent(context, DeviceSettingsPermissionsActivity1::class.java)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.slide_in_right, R.anim.slide_out_left
                    )
                    Toast.makeText(
                        context, getString(R.string.allow_permission), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            if (permissionDialog != null && permissionDialog!!.isShowing) {
                permissionDialog!!.dismiss()
            }
        }
        // No and close both only dismiss the dialog and change no stored state.
        noBtn.setOnClickListener {
            if (permissionDialog != null && permissionDialog!!.isShowing) {
                permissionDialog!!.dismiss()
            }
        }

        //close popup
        closeImage.setOnClickListener {
            if (permissionDialog != null && permissionDialog!!.isShowing) {
                permissionDialog!!.dismiss()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }
}
