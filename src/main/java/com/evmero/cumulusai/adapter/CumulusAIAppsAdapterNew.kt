/*
 * Binds each stored activity group (an AppsModel) to a row showing its number, creation time, a
 * short activity label, its reminder interval, a cloud sync icon, an on/off switch and a
 * four-column grid of its apps drawn by RecyclerGridViewAppsAdapter. Turning a group on or off,
 * from the switch or from the row's popup menu, goes through callSwitchUpdateApi and also rewrites
 * the group's row in whichever of the two DatabaseHelper tables holds it, then repaints the row
 * and tells SwitchUpdateAppsRefreshListener. Deleting goes through a confirmation dialog. It
 * removes the row locally, calls the delete API when logged in and online, and otherwise queues
 * synced ids in the "offlineDeleteUserActivityId" preference set. Reloads go through
 * refreshAdapter(list), which puts enabled groups before disabled ones. One SharedPreferences
 * file, "pref", and one editor are shared by all handlers for login state, the token and values
 * handed to the details and configure screens.
 */
package com.evmero.cumulusai.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.listeners.NoAppstextListener
import com.evmero.cumulusai.listeners.SwitchUpdateAppsRefreshListener
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.DeleteUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.switchupdate.SwitchUpdateRequest
import com.evmero.cumulusai.retrofit.model.switchupdate.SwitchUpdateResponse
import com.evmero.cumulusai.utility.AppConstants
import com.evmero.cumulusai.utility.Utility
import com.evmero.cumulusai.views.ConfigureAppsActivity
import com.evmero.cumulusai.views.DetailsScreenActivity

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the list shown by the adapter; refreshAdapter(list) replaces it wholesale and is the only
 * place in this class that changes it. NoAppstextListener is told about logged-out cloud taps and
 * about each reload. SwitchUpdateAppsRefreshListener is told about each on/off change.
 */
class CumulusAIAppsAdapterNew(
    private var appsList: List<AppsModel>,
    private val context: Context,
    noAppstextListener: NoAppstextListener,
    switchUpdateAppsRefreshListener: SwitchUpdateAppsRefreshListener
) : RecyclerView.Adapter<CumulusAIAppsAdapterNew.MyViewHolder>() {
    private val noAppstextListener = noAppstextListener
    private val switchUpdateAppsRefreshListener = switchUpdateAppsRefreshListener
    /**
     * Every handler below shares this "pref" file and this single editor. Some writes use commit,
     * which blocks until the value is on disk, and some use apply, which writes in the background.
     * Reads through sharedPreferences see the new value at once in both cases.
     */
    var sharedPreferences: SharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var editor: SharedPreferences.Editor = sharedPreferences.edit()
    private var icon: Drawable? = null
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * Created anew by each showDeleteGroupPopup call; the button listeners dismiss it through this
     * field.
     */
    private lateinit var dialog: Dialog

    init {
        // Fetched once per adapter and used by every bind, toggle and delete below to find which
        // table holds a group and to read or rewrite its row.
        databaseHelper = DatabaseHelper(context).getInstance(context)
    }

    /**
     * Each position has its own view type (see getItemViewType), so a holder made here is only
     * reused for the same position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(
                R.layout.overview_apps_list_row_new,
                parent, false
            )
        return MyViewHolder(itemView)
    }

    /**
     * Fills one row and wires all its listeners. Everything shown comes from the AppsModel at this
     * position. The click handlers capture that model, so they act on the group as it was when
     * bound, except where they query databaseHelper themselves.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val cumulusAiAppsObjectData = appsList[position]
            // packageNamesList is stored like a printed list: "[com.a,com.b]" becomes
            // "com.a,com.b" and then ["com.a", "com.b"]. TextUtils.split returns an empty array
            // for an empty string, so "[]" gives an empty list, which hides the details area for
            // an enabled group. Spaces after commas are not trimmed.
            val packageNamesText = cumulusAiAppsObjectData.packageNamesList.replace("[", "").replace("]", "")
            val packageNames = TextUtils.split(packageNamesText, ",")
            var packageNamesArray = ArrayList(listOf(*packageNames))

            holder.createdTimeStamp.text = cumulusAiAppsObjectData.activityTimeStamp
            // Rows are numbered in descending order from the top: with 5 groups, position 0 shows
            // "Activity : 5" and position 4 shows "Activity : 1".
            val activityNumber = itemCount - position
            holder.activitiesNumber.text = "Activity : $activityNumber"
            val activityNumberLabel = "Activity - " + activityNumber + " Info"
            // Each bind overwrites this preference, so it holds the label of whichever row was
            // bound last.
            editor.putString("activityNumber", activityNumberLabel)
            editor.commit()
            Log.e("systefffmPref", "systemPref" + cumulusAiAppsObjectData.systemPref)

            // systemPref is a string, and only the exact text "true" counts; such a row shows a
            // fixed label instead of activity names.
            if (cumulusAiAppsObjectData.systemPref == "true") {
                holder.activitiesValueTxt.setText(R.string.system_preferences)
            } else {
                val activityNamesData = cumulusAiAppsObjectData.activityNames
                // Shows the first activity name followed by " ...", or the second one if the first
                // is empty. "[Walk,Run]" gives "Walk ...", "[,Run]" gives "Run ...", and "[Walk]",
                // with no comma, gives "Walk" unchanged.
                val activityNamesText = activityNamesData.replace("[", "").replace("]", "")
                if (activityNamesText.contains(",")) {
                    val splitactivityNames = activityNamesText.split(",")
                    if (splitactivityNames[0].isEmpty()) {
                        holder.activitiesValueTxt.text = splitactivityNames[1] + " ..."
                    } else {
                        holder.activitiesValueTxt.text = splitactivityNames[0] + " ..."
                    }
                } else {
                    holder.activitiesValueTxt.text = activityNamesText
                }
            }

            // Setting a click listener, even an empty one, makes the grid view clickable.
            holder.appsRecyclerView.setOnClickListener {
            }
            // The app grid takes every touch that its "more" row leaves: the details area gets it.
            holder.appsRecyclerView.setOnTouchListener { _, event -> holder.appDetailsLyt.onTouchEvent(event) }
            // activityTime is split as "HH:MM" and each part is compared as text, keeping leading
            // zeros. "01:30" gives "Remind me every 01 hr 30 mins", "02:01" gives "02 hrs 01 min",
            // and "00:15" gives an empty hour part and so a double space before "15 mins". A value
            // without ":" is shown unchanged after the prefix.
            val reminderTime = cumulusAiAppsObjectData.activityTime
            if (reminderTime.contains(":")) {
                val splitTime = reminderTime.split(":")
                var hour = ""
                if (splitTime[0].equals("00")) {
                    hour = ""
                } else if (splitTime[0].equals("01")) {
                    hour = splitTime[0] + " hr"
                } else {
                    hour = splitTime[0] + " hrs"
                }
                var min = ""
                if (splitTime[1].equals("00")) {
                    min = ""
                } else if (splitTime[1].equals("01")) {
                    min = splitTime[1] + " min"
                } else {
                    min = splitTime[1] + " mins"
                }
                holder.setTimeValueTxt.text = "Remind me every " + hour + " " + min
            } else {
                holder.setTimeValueTxt.text = "Remind me every " + cumulusAiAppsObjectData.activityTime
            }

            // Before opening details, the group's package set, timer and activity names are
            // written to preferences with commit, which returns only after the write is done. The
            // rest is passed as intent extras.
            holder.appDetailsLyt.setOnClickListener {
                FirebaseAnalyticsInstance.sendEvent(context, context.getString(R.string.home_screen), context.getString(R.string.home_screen_item_more_info_cliked))
                val detailsPackageNamesText = cumulusAiAppsObjectData.packageNamesList.replace("[", "").replace("]", "")
                val detailsPackageNames = TextUtils.split(detailsPackageNamesText, ",")
                val detailsPackageNamesList = ArrayList(listOf(*detailsPackageNames))
                // Duplicate package names collapse here because toSet keeps one copy of each.
                editor.putStringSet("detailsscreenappsset", detailsPackageNamesList.toSet())
                editor.putString("timer", cumulusAiAppsObjectData.activityTime)
                editor.putString("activitiesdetails",cumulusAiAppsObjectData.activityNames)
                editor.commit()
                val intent = Intent(context, DetailsScreenActivity::class.java)
                intent.putExtra("appInfo", cumulusAiAppsObjectData.userActivityIds)
                intent.putExtra("appInfoActivityName", cumulusAiAppsObjectData.activityNames)
                if (cumulusAiAppsObjectData.systemPref == "true") {
                    intent.putExtra(AppConstants.SYSTEM_PREFERENCES, "true")
                } else {
                    intent.putExtra(AppConstants.SYSTEM_PREFERENCES, "false")
                }

                // Each lookup below checks the apps list table first and queries the custom table
                // only when that fails. If neither table holds the id, the extra is not added and
                // the details screen gets no value for that key.
                if (databaseHelper.isRecordExistscumulusAIAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "appInfoSwitch",
                        databaseHelper.getSwitchStatusRow(cumulusAiAppsObjectData.userActivityIds)
                    )
                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "appInfoSwitch",
                        databaseHelper.getCustomAppSwitchStatusRow(cumulusAiAppsObjectData.userActivityIds)
                    )
                }
                intent.putExtra(
                    "detailsActivityDescription",
                    cumulusAiAppsObjectData.activityDesc
                )
                intent.putExtra("detailsActivityId", cumulusAiAppsObjectData.activityId)
                intent.putExtra(
                    "detailsActivityTime",
                    cumulusAiAppsObjectData.activityTime
                )
                intent.putExtra(
                    "detailsActivityTimeId",
                    cumulusAiAppsObjectData.activityTimeId
                )
                // The package list is passed without brackets, e.g. "com.a,com.b".
                intent.putExtra(
                    "detailsPackageNameList",
                    cumulusAiAppsObjectData.packageNamesList.replace("[", "").replace("]", "")
                )
                if (databaseHelper.isRecordExistscumulusAIAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "appInfoSync",
                        databaseHelper.getSyncStatusRow(cumulusAiAppsObjectData.userActivityIds)
                    )
                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "appInfoSync",
                        databaseHelper.getSyncStatusCustomRow(cumulusAiAppsObjectData.userActivityIds)
                    )
                }
                if (databaseHelper.isRecordExistscumulusAIAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "appInfoSyncEdited",
                        databaseHelper.getSyncStatusRowEdited(cumulusAiAppsObjectData.userActivityIds)
                    )
                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "appInfoSyncEdited",
                        databaseHelper.getSyncStatusCustomRowEdited(cumulusAiAppsObjectData.userActivityIds)
                    )
                }
                if (databaseHelper.isRecordExistscumulusAIAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "activityTimeStamp",
                        databaseHelper.getTimeStampUserActivityRow(cumulusAiAppsObjectData.userActivityIds)
                    )
                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                        cumulusAiAppsObjectData.userActivityIds
                    )
                ) {
                    intent.putExtra(
                        "activityTimeStamp",
                        databaseHelper.getTimeStampCustomActivityRow(cumulusAiAppsObjectData.userActivityIds)
                    )
                }
                intent.putExtra(
                    "detailsActivityDescription",
                    cumulusAiAppsObjectData.activityDesc
                )
                intent.putExtra("detailsActivityId", cumulusAiAppsObjectData.activityId)
                intent.putExtra(
                    "detailsActivityTime",
                    cumulusAiAppsObjectData.activityTime
                )
                intent.putExtra(
                    "detailsActivityTimeId",
                    cumulusAiAppsObjectData.activityTimeId
                )
                intent.putExtra(
                    "detailsPackageNameList",
                    cumulusAiAppsObjectData.packageNamesList.replace("[", "").replace("]", "")
                )

                // activityNumberLabel was captured when this row was bound, so it matches the number
                // shown on the row.
                intent.putExtra("activityNumber", activityNumberLabel)

                // This value comes from the database row, not from the bound model, so it reflects
                // the table at tap time.
                intent.putExtra(
                    "systemPref",
                    databaseHelper.getsystemPrefStatusRow(cumulusAiAppsObjectData.userActivityIds)
                )
                context.startActivity(intent)
            }

            // The edit icon and the popup menu's Edit item do the same work. They store whether
            // this is a system-preferences group under "isSystemPre", then open
            // ConfigureAppsActivity with every app from getAppInfoList plus this group's id. apply
            // writes in the background, but reads see the new value at once.
            holder.editIcon.setOnClickListener {
                if (cumulusAiAppsObjectData.systemPref == "true") {
                    editor.putBoolean("isSystemPre", true)
                    editor.apply()
                } else {
                    editor.putBoolean("isSystemPre", false)
                    editor.apply()
                }
                val intent = Intent(context, ConfigureAppsActivity::class.java)
                intent.putExtra("isFromGroup", true)
                val appsList = databaseHelper.getAppInfoList()
                intent.putParcelableArrayListExtra(
                    "appInfoList",
                    ArrayList(appsList)
                )
                intent.putExtra(
                    "userActivitiesIdsFromDB",
                    cumulusAiAppsObjectData.userActivityIds
                )
                context.startActivity(intent)
            }
            // Confirmation, the server call and local removal all happen in showDeleteGroupPopup.
            holder.deleteIcon.setOnClickListener {
                showDeleteGroupPopup(
                    cumulusAiAppsObjectData.userActivityIds,
                    cumulusAiAppsObjectData.activityNames
                )
            }

            // Login state and user id are read once per bind. The cloud click below uses these
            // captured values, so a login after binding is not seen until the row is bound again.
            val isLogin = sharedPreferences.getBoolean("islogin", false)
            val emailid = sharedPreferences.getString("userid", "")

            val activitySync = cumulusAiAppsObjectData.activitySync
            // activitySync == 1 marks a synced group. The icon is set again below by switch state,
            // giving four looks: enabled and synced is cloud_green, enabled and unsynced is
            // cloud_grey, disabled and synced is cloud_icon_grey, disabled and unsynced is
            // cloud_inactive_grey.
            if (activitySync == 1) {
                holder.cloudIcon.setImageResource(R.drawable.cloud_green)
            } else {
                holder.cloudIcon.setImageResource(R.drawable.cloud_grey)
            }
            // Logs an analytics event and opens the popup, passing the holder so menu actions can
            // repaint this row.
            holder.optionsMenu.setOnClickListener {
                FirebaseAnalyticsInstance.sendEvent(context, context.getString(R.string.home_screen), context.getString(R.string.home_screen_item_menu_cliked))
                showMenuInflaterMenu(holder.optionsMenu, cumulusAiAppsObjectData, holder)

            }
            // The tap does something only when the user id is empty or the login flag is false; it
            // then hands the group to the host with true. When logged in, the tap is ignored.
            holder.cloudIcon.setOnClickListener {
                if (emailid!!.isEmpty() || !isLogin) {
                    noAppstextListener.noappsvalidationcheck(true,cumulusAiAppsObjectData)
                }
            }

            val activitySwitch = cumulusAiAppsObjectData.activitySwitch
            // The recycled row still holds the listener of the group that it showed before.
            holder.appmonitorswitch.setOnCheckedChangeListener(null)
            // isChecked is set while no listener is attached, so binding does not fire
            // callSwitchUpdateApi or the database writes; the listener is attached only after the
            // state is set.
            if (activitySwitch == 1) {
                holder.appmonitorswitch.isChecked = true
                holder.timeIcon.setImageResource(R.drawable.timer_icon)
                holder.activitiesValueTxt.setTextColor(context.getResources().getColor(R.color.color_blue))
                holder.setTimeValueTxt.setTextColor(context.getResources().getColor(R.color.black))

                val activitySync = cumulusAiAppsObjectData.activitySync
                if (activitySync == 1) {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_green)
                } else {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_grey)
                }
                // Each bind installs a new four-column layout manager and a new grid adapter on
                // the nested list.
                val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 4)
                holder.appsRecyclerView.setLayoutManager(layoutManager)
                // Only the enabled branch hides the details area when the group has no packages;
                // the disabled branch leaves its visibility as it was.
                if (packageNamesArray.size <= 0) {
                    holder.appDetailsLyt.visibility = View.GONE
                } else {
                    holder.appDetailsLyt.visibility = View.VISIBLE
                    // The third argument is false for enabled groups and true for disabled ones,
                    // here and everywhere else the grid adapter is built.
                    val adapter = RecyclerGridViewAppsAdapter(
                        packageNamesArray,
                        context,
                        false,
                        cumulusAiAppsObjectData
                    )
                    holder.appsRecyclerView.setAdapter(adapter)
                }
            } else {
                holder.appmonitorswitch.isChecked = false
                holder.timeIcon.setImageResource(R.drawable.time_icon_grey)
                holder.activitiesValueTxt.setTextColor(context.getResources().getColor(R.color.grey_700))
                holder.setTimeValueTxt.setTextColor(context.getResources().getColor(R.color.grey_700))

                val activitySync = cumulusAiAppsObjectData.activitySync
                if (activitySync == 1) {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_icon_grey)
                } else {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_inactive_grey)
                }
                val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 4)
                holder.appsRecyclerView.setLayoutManager(layoutManager)
                val adapter = RecyclerGridViewAppsAdapter(
                    packageNamesArray,
                    context,
                    true,
                    cumulusAiAppsObjectData
                )
                holder.appsRecyclerView.setAdapter(adapter)
            }

            // A user toggle updates three places in order: callSwitchUpdateApi, the local row with
            // switch 1 or 0, then the row's own views. callSwitchUpdateApi may write the row
            // itself, either at once or after the server answers. The bound model is not changed,
            // so activitySync and activitySwitch keep their bind-time values until the list is
            // reloaded.
            holder.appmonitorswitch.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    // When logged in and online, the server response later rewrites the same row
                    // with the same switch value. When logged in but offline, only the local write
                    // below records the change.
                    callSwitchUpdateApi(cumulusAiAppsObjectData, "true")
                    // The row is rewritten in full with its current values, apart from the switch
                    // field, and brackets are stripped from every text column. activityTime and
                    // activityTimeId must be non-null, or the !! throws a NullPointerException.
                    if (databaseHelper.isRecordExistscumulusAIAppsList(
                            cumulusAiAppsObjectData.userActivityIds
                        ) || databaseHelper.isRecordExistscumulusAICustomAppsList(
                            cumulusAiAppsObjectData.userActivityIds
                        )
                    ) {
                        val activityName = cumulusAiAppsObjectData.activityNames
                        val activityDescription = cumulusAiAppsObjectData.activityDesc
                        val activityId = cumulusAiAppsObjectData.activityId
                        val activityTime = cumulusAiAppsObjectData.activityTime
                        val activityTimeId = cumulusAiAppsObjectData.activityTimeId
                        val activities = cumulusAiAppsObjectData.packageNamesList
                        val activitySync = cumulusAiAppsObjectData.activitySync
                        val timeStamp = cumulusAiAppsObjectData.activityTimeStamp
                        val systemPref = cumulusAiAppsObjectData.systemPref
                        if (databaseHelper.isRecordExistscumulusAIAppsList(
                                cumulusAiAppsObjectData.userActivityIds
                            )
                        ) {
                            databaseHelper.cumulusAIAppsListRowUpdateData(
                                activities.replace("[", "").replace("]", ""),
                                activityName.replace("[", "").replace("]", ""),
                                activityDescription.replace("[", "").replace("]", ""),
                                activityId.replace("[", "").replace("]", ""),
                                activityTime!!, cumulusAiAppsObjectData.userActivityIds,
                                activityTimeId!!,
                                1,
                                activitySync, 0,
                                timeStamp, systemPref
                            )

                        } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                                cumulusAiAppsObjectData.userActivityIds
                            )
                        ) {
                            databaseHelper.cumulusAICustomAppsListRowUpdateData(
                                activities.replace("[", "").replace("]", ""),
                                activityName.replace("[", "").replace("]", ""),
                                activityDescription.replace("[", "").replace("]", ""),
                                activityId.replace("[", "").replace("]", ""), activityTime!!,
                                cumulusAiAppsObjectData.userActivityIds,
                                activityTimeId!!,
                                1,
                                activitySync, 0, timeStamp, systemPref
                            )

                        }
                    }
                    Toast.makeText(context, "This group has been enabled.", Toast.LENGTH_SHORT)
                        .show()
                    holder.timeIcon.setImageResource(R.drawable.timer_icon)
                    holder.activitiesValueTxt.setTextColor(context.getResources().getColor(R.color.color_blue))
                    holder.setTimeValueTxt.setTextColor(context.getResources().getColor(R.color.black))

                    val activitySync = cumulusAiAppsObjectData.activitySync
                    if (activitySync == 1) {
                        holder.cloudIcon.setImageResource(R.drawable.cloud_green)
                    } else {
                        holder.cloudIcon.setImageResource(R.drawable.cloud_grey)
                    }

                    val layoutManager: RecyclerView.LayoutManager =
                        GridLayoutManager(context, 4)
                    holder.appsRecyclerView.setLayoutManager(layoutManager)
                    val adapter = RecyclerGridViewAppsAdapter(
                        packageNamesArray,
                        context,
                        false,
                        cumulusAiAppsObjectData
                    )
                    holder.appsRecyclerView.setAdapter(adapter)
                    // The host is told after the local write, so any reload it does reads the new
                    // switch value.
                    switchUpdateAppsRefreshListener.switchUpdateAppsRefresh()
                } else {
                    // Same steps as the enabled branch, with switch 0 and the grey colours, icons
                    // and grid variant.
                    callSwitchUpdateApi(cumulusAiAppsObjectData, "false")
                    if (databaseHelper.isRecordExistscumulusAIAppsList(
                            cumulusAiAppsObjectData.userActivityIds
                        ) || databaseHelper.isRecordExistscumulusAICustomAppsList(
                            cumulusAiAppsObjectData.userActivityIds
                        )
                    ) {
                        val activityName = cumulusAiAppsObjectData.activityNames
                        val activityDescription = cumulusAiAppsObjectData.activityDesc
                        val activityId = cumulusAiAppsObjectData.activityId
                        val activityTime = cumulusAiAppsObjectData.activityTime
                        val activityTimeId = cumulusAiAppsObjectData.activityTimeId
                        val activities = cumulusAiAppsObjectData.packageNamesList
                        val activitySync = cumulusAiAppsObjectData.activitySync
                        val timeStamp = cumulusAiAppsObjectData.activityTimeStamp
                        val systemPref = cumulusAiAppsObjectData.systemPref
                        if (databaseHelper.isRecordExistscumulusAIAppsList(
                                cumulusAiAppsObjectData.userActivityIds
                            )
                        ) {
                            databaseHelper.cumulusAIAppsListRowUpdateData(
                                activities.replace("[", "").replace("]", ""),
                                activityName.replace("[", "").replace("]", ""),
                                activityDescription.replace("[", "").replace("]", ""),
                                activityId.replace("[", "").replace("]", ""),
                                activityTime!!, cumulusAiAppsObjectData.userActivityIds,
                                activityTimeId!!,
                                0,
                                activitySync, 0,
                                timeStamp, systemPref
                            )

                        } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                                cumulusAiAppsObjectData.userActivityIds
                            )
                        ) {
                            databaseHelper.cumulusAICustomAppsListRowUpdateData(
                                activities.replace("[", "").replace("]", ""),
                                activityName.replace("[", "").replace("]", ""),
                                activityDescription.replace("[", "").replace("]", ""),
                                activityId.replace("[", "").replace("]", ""), activityTime!!,
                                cumulusAiAppsObjectData.userActivityIds,
                                activityTimeId!!,
                                0,
                                activitySync, 0, timeStamp, systemPref
                            )

                        }
                    }
                    Toast.makeText(context, "This group has been disabled.", Toast.LENGTH_SHORT)
                        .show()

                    holder.activitiesValueTxt.setTextColor(context.getResources().getColor(R.color.grey_700))
                    holder.setTimeValueTxt.setTextColor(context.getResources().getColor(R.color.grey_700))

                    val activitySync = cumulusAiAppsObjectData.activitySync
                    if (activitySync == 1) {
                        holder.cloudIcon.setImageResource(R.drawable.cloud_icon_grey)
                    } else {
                        holder.cloudIcon.setImageResource(R.drawable.cloud_inactive_grey)
                    }
                    holder.timeIcon.setImageResource(R.drawable.time_icon_grey)
                    val layoutManager: RecyclerView.LayoutManager =
                        GridLayoutManager(context, 4)
                    holder.appsRecyclerView.setLayoutManager(layoutManager)

                    val adapter = RecyclerGridViewAppsAdapter(
                        packageNamesArray,
                        context,
                        true,
                        cumulusAiAppsObjectData
                    )
                    holder.appsRecyclerView.setAdapter(adapter)
                    switchUpdateAppsRefreshListener.switchUpdateAppsRefresh()
                }
            })
        } catch (error: PackageManager.NameNotFoundException) {
            error.printStackTrace()
        }
    }

    /**
     * Redraws the current list as it is, without reloading or re-sorting.
     */
    fun refreshAdapter() {
        notifyDataSetChanged()
    }

    /**
     * Input A(on), B(off), C(on), D(off) gives onList [A, C], reversed to [C, A], and offList [B,
     * D], reversed to [D, B]. The list becomes C, A, D, B. After the redraw the host is told with
     * false and null.
     */
    fun refreshAdapter(cumulusAiAppsDataList: List<AppsModel>) {
        // Enabled groups first, then disabled ones, each group in reverse order
        val onList = ArrayList<AppsModel>()
        val offList = ArrayList<AppsModel>()
        for (appsObjectData in cumulusAiAppsDataList) {
            if (appsObjectData.activitySwitch == 1) {
                onList.add(appsObjectData)
            } else {
                offList.add(appsObjectData)
            }
        }
        Collections.reverse(onList)
        Collections.reverse(offList)
        val onOffList = mutableListOf<AppsModel>()
        onOffList.addAll(onList)
        onOffList.addAll(offList)

        // The adapter keeps this freshly built list, so later changes to the caller's list do not
        // reach it.
        appsList = onOffList
        notifyDataSetChanged()
        noAppstextListener.noappsvalidationcheck(false, null)
    }

    override fun getItemCount(): Int {
        return appsList.size
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView never rebinds a
     * holder made for one position at another. As a result, no holder is shared between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Ids equal positions, so after a reorder the same group can get a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returns the app's label from the package manager. When no such package is installed, it
     * returns the package name itself, e.g. "com.a.b" stays "com.a.b".
     */
    fun getApplicationName(context: Context, packageName: String?): String {
        var packageManager: PackageManager? = null
        var applicationInfo: ApplicationInfo?
        try {
            packageManager = context.applicationContext.packageManager
            applicationInfo = packageManager.getApplicationInfo(packageName!!, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return packageName.orEmpty()
        }
        // applicationInfo is always set when this line is reached, since the only path that leaves
        // it unset returns early.
        return (if (packageManager != null) packageManager.getApplicationLabel(applicationInfo!!) else null).toString()
    }

    /**
     * Shows a confirmation dialog. On Yes the group is removed from whichever table holds it, and
     * the list is reloaded and re-sorted. Logged in and online also calls the delete API. Logged
     * in and offline queues the id if the group was synced. Logged out only deletes locally.
     */
    fun showDeleteGroupPopup(userActivityIds: Int, activityNames: String) {

        try {
            dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window: Window? = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(R.layout.user_delete_popup_new)

            val txtTitle = dialog.findViewById<TextView>(R.id.appNameTv)
            val actName = dialog.findViewById<TextView>(R.id.activityName)
            val close = dialog.findViewById<ImageView>(R.id.closeImage)
                txtTitle.setText("Are you sure you want to delete Group?")
            var name = activityNames
            name = name.replace("[", "").replace("]", "")
            // Same short-label rule as the row: the first name plus " ...", or the second if the
            // first is empty.
            if (name.contains(",")) {
                val splitName = name.split(",")
                if (splitName[0].isEmpty()) {
                    actName.text = splitName[1] + " ..."
                } else {
                    actName.text = splitName[0] + " ..."
                }
            } else {
                actName.text = name
            }

            dialog.findViewById<View>(R.id.yesBtn)
                .setOnClickListener {
                    if (dialog.isShowing()) {
                        dialog.dismiss()
                    }
                    // Login state is read again at click time, not taken from the bind.
                    val isLogin = sharedPreferences.getBoolean("islogin", false)
                    val emailID = sharedPreferences.getString("userid", "")
                    // A non-empty user id and the login flag are both needed for any server call;
                    // otherwise only the local delete in the last branch runs.
                    if (emailID!!.isNotEmpty() && isLogin) {
                        if (Utility.isNetworkAvailable(context)) {
                            // The API call comes before the local delete because
                            // callDeleteUserActivitieByUserIDApi picks its endpoint by checking
                            // whether the id is still in the apps list table. If the row were
                            // deleted first, every group would go to the custom endpoint.
                            callDeleteUserActivitieByUserIDApi(userActivityIds)
                            if (databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)) {
                                databaseHelper.cumulusAIappsdeleteRowData(userActivityIds)
                            }
                            if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                                    userActivityIds
                                )
                            ) {
                                databaseHelper.cumulusAICustomappsdeleteRowData(userActivityIds)
                            }
                            // Both tables are read again and joined, apps list first, before
                            // refreshAdapter sorts them.
                            val rawList = databaseHelper.getCumulusAiAppsDataList(context)
                            val rawList2 = databaseHelper.getCumulusAiCustomAppsDataList(context)

                            refreshAdapter(rawList + rawList2)

                            Toast.makeText(
                                context,
                                "This group has been deleted successfully.",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // Ids of synced groups deleted while offline
                            var offlineDeleteUserActivityId: MutableSet<String> =
                                HashSet(
                                    sharedPreferences.getStringSet(
                                        "offlineDeleteUserActivityId",
                                        HashSet()
                                    )!!
                                )
                            // The stored set was copied into a new HashSet because the set
                            // returned by getStringSet must not be modified in place. Only rows
                            // with activitySync == 1 add their id, as text (42 becomes "42").
                            // Unsynced groups are deleted locally without being queued.
                            if (databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)) {
                                val rawList =
                                    databaseHelper.getSingleCumulusAIAppsListRow(userActivityIds)
                                for (cumulusAIAppsListPojo in rawList) {
                                    val activitySync = cumulusAIAppsListPojo.activitySync
                                    if (activitySync == 1) {
                                        offlineDeleteUserActivityId.add(userActivityIds.toString())
                                    }
                                }
                                databaseHelper.cumulusAIappsdeleteRowData(userActivityIds)
                            }
                            if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                                    userActivityIds
                                )
                            ) {
                                val rawList =
                                    databaseHelper.getSingleCumulusAICustomAppsListRow(
                                        userActivityIds
                                    )
                                for (cumulusAIAppsListPojo in rawList) {
                                    val activitySync = cumulusAIAppsListPojo.activitySync
                                    if (activitySync == 1) {
                                        offlineDeleteUserActivityId.add(userActivityIds.toString())
                                    }
                                }
                                databaseHelper.cumulusAICustomappsdeleteRowData(userActivityIds)
                            }
                            // The set is saved with commit, so the queue is written before the
                            // list reloads.
                            editor.putStringSet(
                                "offlineDeleteUserActivityId",
                                offlineDeleteUserActivityId
                            )
                            editor.commit()
                            val rawList = databaseHelper.getCumulusAiAppsDataList(context)
                            val rawList2 = databaseHelper.getCumulusAiCustomAppsDataList(context)

                            refreshAdapter(rawList + rawList2)
                            Toast.makeText(
                                context,
                                "This group has been deleted successfully.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // Logged out: the group is removed from each table that holds it, and
                        // nothing is queued for the server.
                        if (databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)) {
                            databaseHelper.cumulusAIappsdeleteRowData(userActivityIds)
                        }
                        if (databaseHelper.isRecordExistscumulusAICustomAppsList(userActivityIds)) {
                            databaseHelper.cumulusAICustomappsdeleteRowData(userActivityIds)
                        }
                        val rawList = databaseHelper.getCumulusAiAppsDataList(context)
                        val rawList2 = databaseHelper.getCumulusAiCustomAppsDataList(context)

                        refreshAdapter(rawList + rawList2)
                        Toast.makeText(
                            context,
                            "This group has been deleted successfully.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            // No and the close icon only dismiss the dialog; nothing is deleted.
            dialog.findViewById<View>(R.id.noBtn)
                .setOnClickListener {
                    if (dialog.isShowing()) {
                        dialog.dismiss()
                    }
                }
            dialog.findViewById<View>(R.id.closeImage)
                .setOnClickListener {
                    if (dialog.isShowing()) {
                        dialog.dismiss()
                    }
                }

            // With setCancelable(false), back presses and outside touches do not close the dialog;
            // only the three buttons do.
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Looks up every view of one row once, when the holder is created; onBindViewHolder and the
     * menu handlers change these views directly.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var editIcon: ImageView = view.findViewById(R.id.edit_icon)
        var cloudIcon: ImageView = view.findViewById(R.id.cloud_sync)
        var optionsMenu: ImageView = view.findViewById(R.id.optionsMenu)

        var deleteIcon: ImageView = view.findViewById(R.id.deleteIcon)
        var timeIcon: ImageView = view.findViewById(R.id.timeIcon)
        var setTimeValueTxt: TextView = view.findViewById(R.id.setTimeValueTxt)
        var activitiesValueTxt: TextView = view.findViewById(R.id.activitiesValueTxt)
        var activitiesNumber: TextView = view.findViewById(R.id.activitiesNumber)
        var createdTimeStamp: TextView = view.findViewById(R.id.createdTimeStamp)
        var appmonitorswitch: SwitchCompat = view.findViewById(R.id.appmonitorswitch)
        var appsRecyclerView: RecyclerView = view.findViewById(R.id.appsRecyclerView)
        var appDetailsLyt: ConstraintLayout = view.findViewById(R.id.appDetailsLyt)
        var appsLyt: ConstraintLayout = view.findViewById(R.id.appsLyt)
    }

    /**
     * Sends the delete for one group and shows a progress dialog that both callbacks dismiss. The
     * request runs asynchronously, so its answer arrives after the caller's local delete and
     * reload have already happened.
     */
    private fun callDeleteUserActivitieByUserIDApi(userActivityIds: Int) {
        Utility.showProgressDialog(context, "Deleting group please wait...")
        val retrofit = ApiClient.getotpClient()!!
        val apiInterface: ApiInterface =
            retrofit.create<ApiInterface>(ApiInterface::class.java)

        // The token is read from "jwToken", defaulting to an empty string, and sent with the
        // request.
        val jwtToken = sharedPreferences.getString("jwToken", "")
        val call: Call<DeleteUserActivitiesResponse>?
        if (databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)) {
            call = apiInterface.deleteUserActivitiesByUserID(
                jwtToken,
                "deleteUserActivities?userActivitiesId=" + userActivityIds
            )
        } else {
            call = apiInterface.deleteUserActivitiesByUserID(
                jwtToken,
                "deleteUserCustomActivities?userCustomActivitiesId=" + userActivityIds
            )
        }
        call!!.enqueue(object : Callback<DeleteUserActivitiesResponse?> {
            override fun onResponse(
                call: Call<DeleteUserActivitiesResponse?>,
                response: Response<DeleteUserActivitiesResponse?>
            ) {
                try {
                    // The progress dialog is dismissed before the body is examined, so it closes
                    // on every response.
                    val responseBody = response.body()
                    Utility.dismissProgressDialog(context)
                    // Success means a body whose statusCode is 200. Otherwise the id is queued
                    // for a later delete, as an offline delete is. The caller has already deleted
                    // the row locally, so the exists checks below usually skip the deletes and the
                    // list is just reloaded.
                    if (responseBody != null && responseBody.statusCode == 200) {
                        if (databaseHelper.isRecordExistscumulusAIAppsList(userActivityIds)) {
                            databaseHelper.cumulusAIappsdeleteRowData(userActivityIds);
                        }
                        if (databaseHelper.isRecordExistscumulusAICustomAppsList(userActivityIds)) {
                            databaseHelper.cumulusAICustomappsdeleteRowData(userActivityIds);
                        }
                        val rawList =
                            databaseHelper.getCumulusAiAppsDataList(context);
                        val rawList2 =
                            databaseHelper.getCumulusAiCustomAppsDataList(context);
                        refreshAdapter(rawList + rawList2)
                    } else {
                        // A HashSet plus a string yields a new set with the id added: {"7"} plus
                        // "42" gives {"7", "42"}, and an id already queued stays once. commit
                        // stores it before the callback returns.
                        editor.putStringSet("offlineDeleteUserActivityId", HashSet(sharedPreferences.getStringSet("offlineDeleteUserActivityId", HashSet())!!) + userActivityIds.toString()).commit()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            // A failed request queues the id the same way as an unsuccessful response and shows a
            // retry message.
            override fun onFailure(call: Call<DeleteUserActivitiesResponse?>, t: Throwable) {
                Utility.dismissProgressDialog(context)
                editor.putStringSet("offlineDeleteUserActivityId", HashSet(sharedPreferences.getStringSet("offlineDeleteUserActivityId", HashSet())!!) + userActivityIds.toString()).commit()
                Toast.makeText(
                    context,
                    "Something went wrong...please try again later.", Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Reports a group's new on/off state. Logged in and online, it posts the group id, user id and
     * "true" or "false", then rewrites the local row on the response. Logged in but offline, it
     * only shows the no-network toast. Logged out, it rewrites the local row at once.
     */
    fun callSwitchUpdateApi(appInfo: AppsModel, switchStatus: String) {
        val isLogin = sharedPreferences.getBoolean("islogin", false)
        val emailID = sharedPreferences.getString("userid", "")
        if (emailID!!.isNotEmpty() && isLogin) {
            if (Utility.isNetworkAvailable(context)) {
                Utility.showProgressDialog(context, "Please wait...")
                // The id goes into the request as text, e.g. 42 becomes "42".
                val userActivityIds = appInfo.userActivityIds.toString()
                val switchUpdateRequest = SwitchUpdateRequest(
                    userActivityIds,
                    emailID,
                    switchStatus
                )
                val retrofit = ApiClient.getotpClient()!!
                val apiInterface: ApiInterface =
                    retrofit.create<ApiInterface>(ApiInterface::class.java)

                val jwtToken = sharedPreferences.getString("jwToken", "")
                val call: Call<SwitchUpdateResponse> =
                    apiInterface.switchUpdate(jwtToken, switchUpdateRequest)
                call.enqueue(object : Callback<SwitchUpdateResponse?> {
                    override fun onResponse(
                        call: Call<SwitchUpdateResponse?>,
                        response: Response<SwitchUpdateResponse?>
                    ) {
                        try {
                            Utility.dismissProgressDialog(context)
                            // The local write happens on every response, whatever its status or
                            // body; only onFailure skips it.
                            if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds) || databaseHelper.isRecordExistscumulusAICustomAppsList(appInfo.userActivityIds)) {
                                val activityName = appInfo.activityNames
                                val activityDescription = appInfo.activityDesc
                                val activityId = appInfo.activityId
                                val activityTime = appInfo.activityTime
                                val activityTimeId = appInfo.activityTimeId
                                val activities = appInfo.packageNamesList
                                val activitySync = appInfo.activitySync
                                val timeStamp = appInfo.activityTimeStamp
                                val systemPref = appInfo.systemPref
                                // Any switchStatus other than "false" maps to 1, so "true" gives 1
                                // and "false" gives 0.
                                var activityStatus = 1
                                if (switchStatus.equals("false")) {
                                    activityStatus = 0
                                }
                                // Same full-row rewrite as the toggle handlers, with brackets
                                // stripped from every text column and the mapped status as the
                                // switch field.
                                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds)) {
                                    databaseHelper.cumulusAIAppsListRowUpdateData(
                                        activities.replace("[", "").replace("]", ""),
                                        activityName.replace("[", "").replace("]", ""),
                                        activityDescription.replace("[", "").replace("]", ""),
                                        activityId.replace("[", "").replace("]", ""),
                                        activityTime!!, appInfo.userActivityIds,
                                        activityTimeId!!,
                                        activityStatus, activitySync, 0,
                                        timeStamp, systemPref
                                    )
                                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                                        appInfo.userActivityIds
                                    )
                                ) {
                                    databaseHelper.cumulusAICustomAppsListRowUpdateData(
                                        activities.replace("[", "").replace("]", ""),
                                        activityName.replace("[", "").replace("]", ""),
                                        activityDescription.replace("[", "").replace("]", ""),
                                        activityId.replace("[", "").replace("]", ""), activityTime!!,
                                        appInfo.userActivityIds,
                                        activityTimeId!!, activityStatus, activitySync, 0,
                                        timeStamp, systemPref
                                    )

                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }

                    // On failure the local row keeps whatever the caller wrote.
                    override fun onFailure(call: Call<SwitchUpdateResponse?>, t: Throwable) {
                        Utility.dismissProgressDialog(context)
                        Toast.makeText(
                            context,
                            "Something went wrong...please try again later.", Toast.LENGTH_LONG
                        ).show()
                    }
                })
            } else {
                // No network: nothing is sent and nothing is written in this method.
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.noNetwork),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // Logged out: no request is made, and the state is written locally straight away.
            if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds) || databaseHelper.isRecordExistscumulusAICustomAppsList(
                    appInfo.userActivityIds
                )
            ) {
                val activityName = appInfo.activityNames
                val activityDescription = appInfo.activityDesc
                val activityId = appInfo.activityId
                val activityTime = appInfo.activityTime
                val activityTimeId = appInfo.activityTimeId
                val activities = appInfo.packageNamesList
                val activitySync = appInfo.activitySync
                val timeStamp = appInfo.activityTimeStamp
                val systemPref = appInfo.systemPref
                var activityStatus = 1
                if (switchStatus.equals("false")) {
                    activityStatus = 0
                }
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds)) {
                    databaseHelper.cumulusAIAppsListRowUpdateData(
                        activities.replace("[", "").replace("]", ""),
                        activityName.replace("[", "").replace("]", ""),
                        activityDescription.replace("[", "").replace("]", ""),
                        activityId.replace("[", "").replace("]", ""),
                        activityTime!!, appInfo.userActivityIds, activityTimeId!!,
                        activityStatus, activitySync, 0,
                        timeStamp, systemPref
                    )

                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(appInfo.userActivityIds)) {
                    databaseHelper.cumulusAICustomAppsListRowUpdateData(
                        activities.replace("[", "").replace("]", ""),
                        activityName.replace("[", "").replace("]", ""),
                        activityDescription.replace("[", "").replace("]", ""),
                        activityId.replace("[", "").replace("]", ""), activityTime!!, appInfo.userActivityIds,
                        activityTimeId!!, activityStatus, activitySync, 0,
                        timeStamp, systemPref
                    )

                }
            }
        }
    }

    /**
     * Shows the row's three-item popup menu below the menu icon. Edit matches the edit icon, and
     * Delete opens the same confirmation dialog. The third item toggles the group like the switch
     * does, but picks its direction from appInfo.activitySwitch, the value captured at bind time.
     */
    private fun showMenuInflaterMenu(
        menuIcon: View,
        appInfo: AppsModel,
        holder: CumulusAIAppsAdapterNew.MyViewHolder
    ) {
        // The popup is focusable (last constructor argument true), so with the background set
        // below, a touch outside dismisses it.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.optionsmenu_group, null)
        val popupWindow = PopupWindow(
            popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
        )
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val animation = AnimationUtils.loadAnimation(context, R.anim.dropenter)
        popupView.startAnimation(animation)
        // The popup is shifted left of the icon's left edge by the _15sdp dimension.
        val horizontalOffset =
            context.resources.getDimensionPixelSize(com.intuit.sdp.R.dimen._15sdp)
        popupWindow.setWindowLayoutMode(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        popupWindow.showAsDropDown(menuIcon, -horizontalOffset, 0)
        val editMenuTxt = popupView.findViewById<TextView>(R.id.editMenuTxt)
        val deleteMenuTxt = popupView.findViewById<TextView>(R.id.deleteMenuTxt)
        val disableMenuTxt = popupView.findViewById<TextView>(R.id.disableMenuTxt)
        // The label names the action a tap will take: "Disable" for an enabled group, "Enable"
        // otherwise.
        if (appInfo.activitySwitch == 1) {
            disableMenuTxt.setText("Disable")
        } else {
            disableMenuTxt.setText("Enable")
        }

        editMenuTxt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(context, context.getString(R.string.home_screen), context.getString(R.string.home_screen_item_menu__edit_cliked))
            popupWindow.dismiss()
            if (appInfo.systemPref == "true") {
                editor.putBoolean("isSystemPre", true)
                editor.apply()
            } else {
                editor.putBoolean("isSystemPre", false)
                editor.apply()
            }
            val intent = Intent(context, ConfigureAppsActivity::class.java)
            intent.putExtra("isFromGroup", true)
            val appsList = databaseHelper.getAppInfoList()
            intent.putParcelableArrayListExtra(
                "appInfoList",
                ArrayList(appsList)
            )
            intent.putExtra(
                "userActivitiesIdsFromDB",
                appInfo.userActivityIds
            )
            context.startActivity(intent)
        }

        deleteMenuTxt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(context, context.getString(R.string.home_screen), context.getString(R.string.home_screen_item_menu__delete_cliked))
            popupWindow.dismiss()
            showDeleteGroupPopup(appInfo.userActivityIds, appInfo.activityNames)
        }

        disableMenuTxt.setOnClickListener {
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(context, context.getString(R.string.home_screen), context.getString(R.string.home_screen_item_menu__disableenable_cliked))
            val packageNamesText = appInfo.packageNamesList
            val packageNames = TextUtils.split(packageNamesText, ",")
            val packageNamesArray = ArrayList(listOf(*packageNames))
            // The direction comes from the bound model, not the database: 0 enables with "true",
            // and any other value disables with "false". The row's switch widget is not changed
            // here; it shows the new state once the row is bound again.
            if (appInfo.activitySwitch == 0) {
                callSwitchUpdateApi(appInfo, "true")
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds) || databaseHelper.isRecordExistscumulusAICustomAppsList(
                        appInfo.userActivityIds
                    )
                ) {
                    val activityName = appInfo.activityNames
                    val activityDescription = appInfo.activityDesc
                    val activityId = appInfo.activityId
                    val activityTime = appInfo.activityTime
                    val activityTimeId = appInfo.activityTimeId
                    val activities = appInfo.packageNamesList
                    val activitySync = appInfo.activitySync
                    val timeStamp = appInfo.activityTimeStamp
                    val systemPref = appInfo.systemPref
                    if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds)) {
                        databaseHelper.cumulusAIAppsListRowUpdateData(
                            activities.replace("[", "").replace("]", ""),
                            activityName.replace("[", "").replace("]", ""),
                            activityDescription.replace("[", "").replace("]", ""),
                            activityId.replace("[", "").replace("]", ""),
                            activityTime!!, appInfo.userActivityIds, activityTimeId!!,
                            1,
                            activitySync, 0,
                            timeStamp, systemPref
                        )
                    } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                            appInfo.userActivityIds
                        )
                    ) {
                        databaseHelper.cumulusAICustomAppsListRowUpdateData(
                            activities.replace("[", "").replace("]", ""),
                            activityName.replace("[", "").replace("]", ""),
                            activityDescription.replace("[", "").replace("]", ""),
                            activityId.replace("[", "").replace("]", ""), activityTime!!, appInfo.userActivityIds,
                            activityTimeId!!, 1,
                            activitySync, 0, timeStamp, systemPref
                        )

                    }
                }
                // Repaints the row in the enabled look, matching the switch handler.
                Toast.makeText(context, "This group has been enabled.", Toast.LENGTH_SHORT).show()
                holder.timeIcon.setImageResource(R.drawable.timer_icon)
                holder.activitiesValueTxt.setTextColor(context.getResources().getColor(R.color.color_blue))
                holder.setTimeValueTxt.setTextColor(context.getResources().getColor(R.color.black))

                val activitySync = appInfo.activitySync
                if (activitySync == 1) {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_green)
                } else {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_grey)
                }
                val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 4)
                holder.appsRecyclerView.setLayoutManager(layoutManager)
                val adapter = RecyclerGridViewAppsAdapter(packageNamesArray, context, false, appInfo)
                holder.appsRecyclerView.setAdapter(adapter)
                switchUpdateAppsRefreshListener.switchUpdateAppsRefresh()
            } else {
                callSwitchUpdateApi(appInfo, "false")
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds) || databaseHelper.isRecordExistscumulusAICustomAppsList(
                        appInfo.userActivityIds
                    )
                ) {
                    val activityName = appInfo.activityNames
                    val activityDescription = appInfo.activityDesc
                    val activityId = appInfo.activityId
                    val activityTime = appInfo.activityTime
                    val activityTimeId = appInfo.activityTimeId
                    val activities = appInfo.packageNamesList
                    val activitySync = appInfo.activitySync
                    val timeStamp = appInfo.activityTimeStamp
                    val systemPref = appInfo.systemPref
                    if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds)) {
                        databaseHelper.cumulusAIAppsListRowUpdateData(
                            activities.replace("[", "").replace("]", ""),
                            activityName.replace("[", "").replace("]", ""),
                            activityDescription.replace("[", "").replace("]", ""),
                            activityId.replace("[", "").replace("]", ""),
                            activityTime!!, appInfo.userActivityIds, activityTimeId!!,
                            0,
                            activitySync, 0,
                            timeStamp, systemPref
                        )
                    } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(
                            appInfo.userActivityIds
                        )
                    ) {
                        databaseHelper.cumulusAICustomAppsListRowUpdateData(
                            activities.replace("[", "").replace("]", ""),
                            activityName.replace("[", "").replace("]", ""),
                            activityDescription.replace("[", "").replace("]", ""),
                            activityId.replace("[", "").replace("]", ""), activityTime!!, appInfo.userActivityIds,
                            activityTimeId!!, 0,
                            activitySync, 0, timeStamp, systemPref
                        )

                    }
                }
                // Repaints the row in the disabled look, matching the switch handler.
                Toast.makeText(context, "This group has been disabled.", Toast.LENGTH_SHORT).show()
                holder.activitiesValueTxt.setTextColor(context.getResources().getColor(R.color.grey_700))
                holder.setTimeValueTxt.setTextColor(context.getResources().getColor(R.color.grey_700))

                val activitySync = appInfo.activitySync
                if (activitySync == 1) {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_icon_grey)
                } else {
                    holder.cloudIcon.setImageResource(R.drawable.cloud_inactive_grey)
                }
                holder.timeIcon.setImageResource(R.drawable.time_icon_grey)
                val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 4)
                holder.appsRecyclerView.setLayoutManager(layoutManager)

                val adapter = RecyclerGridViewAppsAdapter(packageNamesArray, context, true, appInfo)
                holder.appsRecyclerView.setAdapter(adapter)
                // The host is told after the local write, so any reload it does reads the new
                // state.
                switchUpdateAppsRefreshListener.switchUpdateAppsRefresh()
            }
        }
    }
}
