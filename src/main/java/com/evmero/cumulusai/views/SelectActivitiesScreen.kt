/*
 * Lets the user pick which reminder activities belong to the current group, then saves that choice
 * to the database and opens HomeActivity. onCreate seeds the activity lookup table from a built-in
 * JSON response when the table is empty and shows the activities in a three-column grid through
 * SelectActivitiesAdapter. Selection state is shared through the "pref" SharedPreferences keys
 * selectedActivitiesIDs and selectedActivitiesNAMES, and the adapter reports "Others" taps back
 * through SelectOthersListener so the custom title and description form can be shown or hidden.
 * Two check boxes act as an exclusive pair that writes the SYSTEM_PREFERENCES flag and recolours
 * the adapter. The Done button validates the selection and calls cumulusAIListInsertion, which
 * rewrites the group's row in one of two tables.
 */
package com.evmero.cumulusai.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.SelectActivitiesAdapter
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.database.UserActivitysDataModel
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.listeners.OnItemColorChangeListener
import com.evmero.cumulusai.listeners.SelectOthersListener
import com.evmero.cumulusai.retrofit.model.activities.ActivitiesResponse
import com.evmero.cumulusai.utility.AppConstants
import com.evmero.cumulusai.utility.Utility
import java.util.Locale

class SelectActivitiesScreen : AppCompatActivity(), View.OnClickListener, OnItemColorChangeListener {

    /**
     * Built in onCreate before any list or Done handling runs; every table read and write on this
     * screen goes through it.
     */
    private lateinit var databaseHelper: DatabaseHelper

    /**
     * Holds the dialog from noInternetPopup so its buttons can dismiss it.
     */
    private var noInterNetDialog: Dialog? = null

    /**
     * One editor, created in onCreate, is reused by the check-box listeners, the Done handler and
     * onPause, so writes from all of them share its pending changes.
     */
    var editor: SharedPreferences.Editor? = null
    lateinit var sharedPreferences: SharedPreferences

    lateinit var activitiesRecyclerView: RecyclerView

    private var customactivityTitleTextInput: TextInputLayout? = null

    private lateinit var done_btn: Button

    private lateinit var previousBtn: Button
    lateinit var closeIcon: ImageView
    lateinit var checkBox1: CheckBox
    lateinit var checkBox2: CheckBox

    private lateinit var customactivityTitle: TextInputEditText
    private lateinit var customactivityDesc: TextInputEditText
    private lateinit var progressBarLyt: ConstraintLayout

    /**
     * Handed to the adapter, which calls it back when an activity tile is tapped.
     */
    lateinit var selectOthersListener: SelectOthersListener
    /**
     * Must be assigned before onColorChange runs; onCreate builds it in both branches before the
     * check-box state is restored at the end of the method, which calls onColorChange.
     */
    private lateinit var adapter: SelectActivitiesAdapter

    /**
     * Its visibility decides which branch of the Done handler runs, so whether the custom title
     * and description are required depends on it.
     */
    private var inputeditTextLyt: ConstraintLayout? = null
    private var descriptionText: TextView? = null
    private var spinnerOptions: Spinner? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_activities_button)

        done_btn = findViewById(R.id.btn_done)
        previousBtn = findViewById(R.id.previousBtn)
        closeIcon = findViewById(R.id.closeIcon)
        checkBox1 = findViewById(R.id.checkBox1)
        checkBox2 = findViewById(R.id.checkBox2)
        customactivityTitle = findViewById(R.id.customactivityTitle)
        customactivityDesc = findViewById(R.id.customactivityDesc)
        // Every key this screen reads or writes lives in this private preferences file.
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()

        // Written as "true" first; the check-box restore at the end of onCreate overwrites it with
        // the value that matches the stored isSystemPre flag.
        editor!!.putString(AppConstants.SYSTEM_PREFERENCES, "true")
        editor!!.commit()

        // Title gets each word capitalised, description only its first letter; both watchers
        // rewrite the text as the user types.
        val capitalizeWatcher = CapitalizeTextWatcher()
        val firstLetterCapitalizeWatcher = FirstLetterCapitalizeTextWatcher()
        customactivityTitle.addTextChangedListener(capitalizeWatcher)
        customactivityDesc.addTextChangedListener(firstLetterCapitalizeWatcher)


        customactivityTitleTextInput = findViewById(R.id.customactivityTitleTextInput)
        inputeditTextLyt = findViewById(R.id.inputeditTextLyt)
        progressBarLyt = findViewById(R.id.progressBarLyt)
        spinnerOptions = findViewById(R.id.spinner_options)

        databaseHelper = DatabaseHelper(this@SelectActivitiesScreen)
        // When "Others" is already among the stored names, the form is reopened and refilled from
        // editText1 and editText2, the values onPause saved.
        val selectedActivitiesNames =
            sharedPreferences.getStringSet("selectedActivitiesNAMES", mutableSetOf())
        val context = this@SelectActivitiesScreen
        if (selectedActivitiesNames!!.contains("Others")) {
            // Posted runnables run in queue order, so a later GONE post, such as the one queued by
            // the check-box restore at the end of onCreate, leaves the form hidden even though
            // this post shows it.
            inputeditTextLyt?.post {
                inputeditTextLyt!!.visibility = View.VISIBLE
                val editTextValue1 = sharedPreferences.getString("editText1", "")
                val editTextValue2 = sharedPreferences.getString("editText2", "")
                customactivityTitle.setText(editTextValue1)
                customactivityDesc.setText(editTextValue2)
            }


        } else {
            inputeditTextLyt?.post {
                inputeditTextLyt!!.visibility = View.GONE
            }
        }

        // Each call posts two visibility changes in turn and the second one wins. For example,
        // activityName "Others" with isFromCustom true and isSelected false fills the fields but
        // ends GONE; only isSelected true on "Others" leaves the form visible.
        selectOthersListener = object : SelectOthersListener {

            override fun onClick(
                activityName: String?,
                isSelected: Boolean,
                isFromCustom: Boolean,
                selectedActivity: String?,
                selectedActivityDesc: String?
            ) {

                runOnUiThread {
                    if (activityName == "Others" && isFromCustom) {
                        inputeditTextLyt?.post {
                            inputeditTextLyt!!.visibility = View.VISIBLE
                            customactivityTitle.setText(selectedActivity)
                            // Stored descriptions are comma-joined with empty entries for built-in
                            // activities, so a saved value like ",Stretch" is shown here as
                            // "Stretch".
                            customactivityDesc.setText(selectedActivityDesc!!.trimStart(','))
                        }
                    } else {
                        inputeditTextLyt?.post {
                            inputeditTextLyt!!.visibility = View.GONE
                        }
                    }
                    // A newly selected "Others" also records a placeholder entry in both stored
                    // sets, so the Done handler sees a non-empty selection.
                    if (activityName == "Others" && isSelected) {
                        inputeditTextLyt?.post {
                            inputeditTextLyt!!.visibility = View.VISIBLE
                            customactivityTitle.requestFocus()
                            val imm =
                                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showSoftInput(customactivityTitle, InputMethodManager.SHOW_IMPLICIT)

                            // The set returned by getStringSet must not be changed in place, so
                            // each set is copied into a new mutable set before adding to it.
                            val selectedActivitiIDsSet =
                                sharedPreferences.getStringSet("selectedActivitiesIDs", mutableSetOf())
                                    ?.toMutableSet() ?: mutableSetOf<String>()
                            val selectedActivitiesSet =
                                sharedPreferences.getStringSet("selectedActivitiesNAMES", mutableSetOf())
                                    ?.toMutableSet() ?: mutableSetOf<String>()
                            // An empty ID and the title text as it is at the moment the post runs
                            // are added; if the title is still empty this adds an empty name,
                            // which cumulusAIListInsertion drops with its isNotBlank filter.
                            selectedActivitiIDsSet.add("")
                            selectedActivitiesSet.add("${customactivityTitle.text}")

                            // Written with commit so the sets are stored before the Done handler
                            // reads them back.
                            val editor1 = sharedPreferences.edit()
                            editor1.putStringSet("selectedActivitiesIDs", selectedActivitiIDsSet)
                            editor1.putStringSet("selectedActivitiesNAMES", selectedActivitiesSet)
                            editor1.commit()
                        }
                    } else {
                        inputeditTextLyt?.post {
                            inputeditTextLyt!!.visibility = View.GONE
                        }
                    }

                }
            }
        }

        // Logs the tap, then goes back through onBackPressed, which plays the reverse slide
        // animation.
        previousBtn.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(this, getString(R.string.set_activity_screen), getString(R.string.set_activity_previous_clicked))
            onBackPressed()
        }

        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(context, R.color.black)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            true
        Utility.statusBarColor(context)

        activitiesRecyclerView = findViewById(R.id.activitiesRecyclerView)

        sharedPreferences.getString("appTimer", "")

        val appsList =
            databaseHelper.getUserActivitiesDataList()
        val appsNamesList: ArrayList<String?> =
            ArrayList()
        for (model in appsList) {
            appsNamesList.add(model.activityName)
        }

        // This snapshot is what every check-box call passes to onColorChange; onColorChange
        // forwards only the flag to the adapter, so the list being stale after seeding does not
        // matter.
        val userActivities = databaseHelper.getUserActivitiesDataList()
        // Empty table: the built-in JSON below is parsed with Gson into ActivitiesResponse and
        // copied into the table, all synchronously on the main thread between showing and
        // dismissing the progress dialog.
        if (userActivities.isEmpty()) {
            Utility.showProgressDialog(context, "Please wait...")

            val gson = Gson()
            val responseBodyString =
                "{\"statusCode\":200,\"status\":true,\"message\":\"All Activities.\",\"data\":[{\"activitiesLkpId\":5,\"activityName\":\"Go for Walk\",\"description\":\"Hey, just a head up! You have been on your phone for the last  <x>.Time to stretch your legs & explore the outdoors!!\"},{\"activitiesLkpId\":6,\"activityName\":\"Play Time\",\"description\":\"Hey, just wanted to mention that you have been on your phone for the last  <x>.Time to unwind & let the fun begin. It\u2019s playtime!!\"},{\"activitiesLkpId\":7,\"activityName\":\"Read Blogs\",\"description\":\"Hey, noticed that you have been on your phone for the last  <x>.Get ready to explore insights & new perspectives!!\"},{\"activitiesLkpId\":8,\"activityName\":\"Yoga Time\",\"description\":\"Hey! You have been on your phone for the last  <x>.Time to reconnect body, mind and soul. Let us find peace through yoga!!\"},{\"activitiesLkpId\":9,\"activityName\":\"Explore News\",\"description\":\"Hey, you have been on your phone for the last <x>.How about we catch up on the latest news together? Let's stay informed & empowered!\"},{\"activitiesLkpId\":10,\"activityName\":\"Quotes\",\"description\":\"Hey, noticed that you have been on your phone for the last <x> Boost your mind with positivity & inspiration!!\"},{\"activitiesLkpId\":12,\"activityName\":\"Others\",\"description\":null}]}"

            val fromJson =
                gson.fromJson(responseBodyString, ActivitiesResponse::class.java)

            val usersList = fromJson.data

            // The table is rebuilt when it is empty or its row count differs from the parsed list,
            // which holds seven entries; clearing first means a partial table is replaced rather
            // than appended to.
            if (databaseHelper.getUserActivitiesDataList().isEmpty() || databaseHelper.getUserActivitiesDataList().size != usersList!!.size) {

                // Clear the table if necessary
                databaseHelper.clearUserActivitiesListTable()
                if (usersList != null && usersList.isNotEmpty()) {
                    // Insert new data into the database
                    for (userData in usersList) {
                        // Each field is passed through a string template, so a null description,
                        // as the "Others" entry has, is stored as the text "null".
                        databaseHelper.insertUserActivitiesData(
                            "${userData.activityName}",
                            "${userData.activitiesLkpId}",
                            "${userData.description}",
                            ""
                        )
                    }
                }
            }
            // After the inserts the list is read back from the database, so the adapter shows
            // exactly what was stored.
            Utility.dismissProgressDialog(context)
            // Get the result list and set it to the adapter
            val activitiesDataList = databaseHelper.getUserActivitiesDataList()
            // Set the RecyclerView layout manager and adapter
            activitiesRecyclerView.layoutManager =
                GridLayoutManager(context, 3)
            // Three-column grid; the adapter gets this listener so "Others" taps reach the form
            // logic above.
            adapter = SelectActivitiesAdapter(
                activitiesDataList,
                context,
                selectOthersListener
            )

            activitiesRecyclerView.adapter = adapter

        } else {
            // Table already filled: the stored rows are shown directly with the same grid and
            // listener.
            activitiesRecyclerView.layoutManager =
                GridLayoutManager(context, 3)
            adapter = SelectActivitiesAdapter(
                userActivities,
                context,
                selectOthersListener
            )

            activitiesRecyclerView.adapter = adapter
        }

        // The two boxes form an exclusive pair. Checking box 1 sets box 2 to false, whose listener
        // sets box 1 to true; box 1 is already true, so no further callback fires and the chain
        // stops. The outcome is SYSTEM_PREFERENCES "true", isfromGroupOrNot false and the form
        // hidden.
        checkBox1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                inputeditTextLyt?.post {
                    inputeditTextLyt!!.visibility = View.GONE
                }
                checkBox2.isChecked = false
                onColorChange(false, userActivities)
                editor!!.putString(AppConstants.SYSTEM_PREFERENCES, "true")
                editor!!.putBoolean("isfromGroupOrNot", false)
                editor!!.commit()

            } else {
                // System switch was turned off
                checkBox2.isChecked = true
                // Unchecking box 1 forces box 2 on, so the pair can never be off at the same time.
                onColorChange(true, userActivities)

                editor!!.putString(AppConstants.SYSTEM_PREFERENCES, "false")
                editor!!.commit()
            }
        }

        // Mirror of box 1: checked means SYSTEM_PREFERENCES "false" and the adapter told to change
        // colour; unchecked hands control back to box 1.
        checkBox2.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkBox1.isChecked = false
                onColorChange(true, userActivities)

                editor!!.putString(AppConstants.SYSTEM_PREFERENCES, "false")
                editor!!.commit()
            } else {
                // User switch was turned off
                inputeditTextLyt?.post {
                    inputeditTextLyt!!.visibility = View.GONE
                }
                checkBox1.isChecked = true
                onColorChange(false, userActivities)

                editor!!.putString(AppConstants.SYSTEM_PREFERENCES, "true")
                editor!!.commit()
            }
        }

        Log.e("isSystemPre", "::" + sharedPreferences.getBoolean("isSystemPre", true))
        // Restores the pair from isSystemPre, which defaults to true when absent. Setting
        // isChecked here fires the listeners above, so the same preference writes and
        // onColorChange calls happen as for a user tap.
        if (sharedPreferences.getBoolean("isSystemPre", true)) {
            inputeditTextLyt?.post {
                inputeditTextLyt!!.visibility = View.GONE
            }
            checkBox2.isChecked = false
            checkBox1.isChecked = true
            onColorChange(false, userActivities)

            editor!!.putString(AppConstants.SYSTEM_PREFERENCES, "true")
            editor!!.putBoolean("isfromGroupOrNot", false)
            editor!!.commit()
        } else {
            checkBox1.isChecked = false
            checkBox2.isChecked = true
            onColorChange(true, userActivities)

            editor!!.putString(AppConstants.SYSTEM_PREFERENCES, "false")
            editor!!.commit()
        }

        // Tapping this layout shows the discard-changes popup.
        progressBarLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(this, getString(R.string.monitor_service), getString(R.string.set_activity_discard_changes_clicked))
            Utility.showDiscardPopup(this@SelectActivitiesScreen, this@SelectActivitiesScreen)
        }

        // Every step runs inside try, and an exception is only printed, so a failing step ends the
        // tap with no message shown.
        done_btn.setOnClickListener {

            try {

                FirebaseAnalyticsInstance.sendEvent(this@SelectActivitiesScreen, getString(R.string.set_activity_screen), getString(R.string.set_activity_next_clicked))
                // An empty activity table clears both stored selection sets with apply and shows a
                // message instead of saving.
                if (databaseHelper.getUserActivitiesDataList().isEmpty()) {
                    editor!!.putStringSet("selectedActivitiesIDs", mutableSetOf())
                    editor!!.putStringSet("selectedActivitiesNAMES", mutableSetOf())
                    editor!!.apply()
                    Toast.makeText(
                        this@SelectActivitiesScreen,
                        "User activities are not available at this moment. Please check after some time.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {

                    var selectedActivitiIDsSet =
                        sharedPreferences.getStringSet(
                            "selectedActivitiesIDs",
                            mutableSetOf()
                        )
                    val selectedActivitiesNamesSet =
                        sharedPreferences.getStringSet(
                            "selectedActivitiesNAMES",
                            mutableSetOf()
                        )
                    // othersID starts at 1 when absent and is incremented and committed on each
                    // Done tap that passes the check below. For example, a stored 1 becomes 2, and
                    // "2" is added to the ID set.
                    var othersID = sharedPreferences.getInt(
                        "othersID",
                        1
                    ) // Default value if not found
                    // containsActivity matches substrings, so an empty title is contained in every
                    // name and returns true; then only an "Others" selection triggers the
                    // increment.
                    if (selectedActivitiesNamesSet!!.contains("Others") || !containsActivity(databaseHelper.getUserActivitiesDataList(), customactivityTitle.text!!.toString())) {

                        // Increment and save the value
                        othersID++
                        editor!!.putInt("othersID", othersID)
                        editor!!.commit()
                        selectedActivitiIDsSet?.add("${sharedPreferences.getInt("othersID", 1)}")

                    }

                    // With the form visible, the title and then the description must be non-empty,
                    // checked in that order, before anything is saved.
                    if (inputeditTextLyt?.visibility == View.VISIBLE) {

                        if (customactivityTitle.text?.isEmpty() == true) {
                            Toast.makeText(
                                this@SelectActivitiesScreen,
                                getString(R.string.title_empty),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if (customactivityDesc.text?.isEmpty() == true) {
                            Toast.makeText(
                                this@SelectActivitiesScreen,
                                getString(R.string.desc_empty),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {

                            // The ID set is read again from preferences, and that stored set must
                            // have at least one entry before cumulusAIListInsertion runs.
                            if (!selectedActivitiIDsSet.isNullOrEmpty()) {

                                selectedActivitiIDsSet = sharedPreferences.getStringSet(
                                    "selectedActivitiesIDs",
                                    mutableSetOf()
                                )

                                if (selectedActivitiIDsSet!!.size > 0) {

                                    cumulusAIListInsertion()

                                } else {
                                    Toast.makeText(
                                        this@SelectActivitiesScreen,
                                        "Please Select Activities to create group.",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                Toast.makeText(
                                    this@SelectActivitiesScreen,
                                    "Please Select Activities to create group.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        }
                    } else {
                        // Form hidden: only a non-empty stored ID set is required; the message
                        // differs from the custom branch.
                        if (!selectedActivitiIDsSet.isNullOrEmpty()) {

                            selectedActivitiIDsSet = sharedPreferences.getStringSet(
                                "selectedActivitiesIDs",
                                mutableSetOf()
                            )

                            if (selectedActivitiIDsSet!!.size > 0) {

                                cumulusAIListInsertion()

                            } else {
                                Toast.makeText(
                                    this@SelectActivitiesScreen,
                                    "Please select any of the activities to configure the application.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            Toast.makeText(
                                this@SelectActivitiesScreen,
                                "Please select any of the activities to configure the application.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }


                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onClick(v: View) {
        TODO("Not yet implemented")
    }


    // Custom TextWatcher to capitalize the first letter of each word
    class CapitalizeTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Splits on single spaces and title-cases the first character of each word, e.g. "go for
         * walk" becomes "Go For Walk". Replacing the text calls this method again; the equality
         * check makes that second pass a no-op, which stops endless recursion.
         */
        override fun afterTextChanged(s: Editable?) {
            if (s != null) {
                val capitalizedString = s.toString().split(" ").joinToString(" ") {
                    it.replaceFirstChar { char ->
                        if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString()
                    }
                }
                if (capitalizedString != s.toString()) {
                    s.replace(0, s.length, capitalizedString)
                }
            }
        }
    }

    // Custom TextWatcher to capitalize only the first letter for the second field
    class FirstLetterCapitalizeTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Upper-cases only the first character, e.g. "stretch legs" becomes "Stretch legs".
         * Kotlin's uppercase() without arguments is locale-independent, unlike the
         * titlecase(Locale.getDefault()) used by the title watcher. The equality check stops the
         * recursive call from replace.
         */
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.isNotEmpty()) {
                val firstChar = s.toString().substring(0, 1).uppercase()
                val restOfString = s.toString().substring(1)
                val capitalizedString = firstChar + restOfString

                if (capitalizedString != s.toString()) {
                    s.replace(0, s.length, capitalizedString)
                }
            }
        }
    }

    /**
     * Returns true on the first name that contains searchString as a substring; an empty list
     * gives false, and an empty searchString matches any name.
     */
    fun containsActivity(objList: List<UserActivitysDataModel>, searchString: String): Boolean {
        for (obj in objList) {
            if (obj.activityName.contains(searchString)) {
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()


    }

    /**
     * Runs once Done's checks have passed. Any existing row for this group is deleted from both
     * tables, so the new selection is inserted as a new row. Finally it opens HomeActivity.
     */
    fun cumulusAIListInsertion() {

        // An absent key gives group 0.
        val groupId = sharedPreferences.getInt("userActivitiesIds", 0)

        // Any row for this group is removed from both the standard and the custom table before the
        // new selection is written.
        if (databaseHelper.isRecordExistscumulusAIAppsList(groupId)) {
            databaseHelper.cumulusAIappsdeleteRowData(groupId)
        }
        if (databaseHelper.isRecordExistscumulusAICustomAppsList(groupId)) {
            databaseHelper.cumulusAICustomappsdeleteRowData(groupId)
        }

        // Copies the current SYSTEM_PREFERENCES value, "true" or anything else treated as "false",
        // onto the group's row.
        val systemPrefStatus = sharedPreferences.getString(AppConstants.SYSTEM_PREFERENCES, "")

        if (systemPrefStatus.equals("true")) {
            databaseHelper.updateSystemPrefStatusRow(groupId, "true")
        } else {
            databaseHelper.updateSystemPrefStatusRow(groupId, "false")
        }

        val systemPref = sharedPreferences.getString(AppConstants.SYSTEM_PREFERENCES, "")

        Log.e("sfdsadfad", "sfdsadfad${systemPref!!}")
        // Insert path when neither table holds a row for the group; otherwise the else branch
        // updates the row that remains.
        if (!databaseHelper.isRecordExistscumulusAIAppsList(groupId) && !databaseHelper.isRecordExistscumulusAICustomAppsList(
                groupId
            )
        ) {

            val selectedActivitiesNamesSet =
                sharedPreferences.getStringSet("selectedActivitiesNAMES", mutableSetOf())

            // Blank names, such as the empty title added by the "Others" listener, are dropped
            // here.
            val updatedSetactivities = selectedActivitiesNamesSet?.filter { it.isNotBlank() }

            Log.e("cumulusAIListInsertion", ":activities ${updatedSetactivities}")

            val selectedAppsNamesSet = sharedPreferences.getStringSet("selectedApps", mutableSetOf())
            val selectedActivitiIDsSet = sharedPreferences.getStringSet("selectedActivitiesIDs", mutableSetOf())!!

            val selectedTimeLimit =
                sharedPreferences.getString("appTimer", "")

            val selectedTimeLimitId =
                sharedPreferences.getInt("appTimeLimitId", 0)

            // A selection that is only "Others" goes to the custom table, with the typed title and
            // description as the activity and othersID as the row id.
            if (updatedSetactivities!!.contains("Others") && updatedSetactivities.size == 1) {

                // A set prints as "[A, B]"; stripping the brackets leaves "A, B", the
                // comma-and-space format every column here is stored in.
                val getSelectedApps =
                    "$selectedAppsNamesSet".replace("[", "").replace("]", "")
                val getSelectedActivities = customactivityTitle.text!!.toString()
                val activityDescription = customactivityDesc.text!!.toString()
                val getSelectedActivitiIDs =
                    "$selectedActivitiIDsSet".replace("[", "").replace("]", "")
                val getSelectedTimeLimit = selectedTimeLimit!!
                val activitysetupStatusId = 1
                val activitystatusLkpId = 0
                val userActivitiesStatusId = 1
                val othersID = sharedPreferences.getInt(
                    "othersID",
                    1
                ) // Default value if not found
                val getCurrentDateTime = Utility.getDate()
                val getSystemPref =
                    sharedPreferences.getString(AppConstants.SYSTEM_PREFERENCES, "")!!

                // Insert activity data into the cumulusAICustomAppsList table
                databaseHelper.insertCumulusAiCustomAppsData(
                    getSelectedApps,
                    getSelectedActivities,
                    activityDescription,
                    getSelectedActivitiIDs,
                    getSelectedTimeLimit,
                    othersID,
                    selectedTimeLimitId,
                    activitysetupStatusId,
                    activitystatusLkpId,
                    userActivitiesStatusId,
                    getCurrentDateTime,
                    getSystemPref
                )

            } else {

                // The six names from the seeded JSON other than "Others"; any other name is
                // treated as the custom activity.
                val builtInActivityNames = listOf(
                    "Go for Walk",
                    "Read Blogs",
                    "Play Time",
                    "Yoga Time",
                    "Explore News",
                    "Quotes"
                )

                // Names not in builtInActivityNames are replaced by the current title, and are kept only while the
                // title is visible and not blank. For example, {"Quotes", "Others"} with title
                // "Run" gives [Quotes, Run].
                val updatedActivities = updatedSetactivities.mapNotNull { item ->
                    val isValid = builtInActivityNames.contains(item) || (customactivityTitle.visibility == View.VISIBLE && !customactivityTitle.text.isNullOrBlank())
                    if (isValid) {
                        if (builtInActivityNames.contains(item)) item else customactivityTitle.text.toString()
                    } else {
                        null
                    }
                }
                // Splits the list's printed form, so the ends keep their brackets, e.g. "[Quotes",
                // "Run]"; it feeds only the log line below.
                val activitiesList = updatedActivities.toString().split(",").map { it.trim() }


                // Built-in names give an empty description, a custom name gives the visible
                // non-blank description, otherwise the entry is dropped. For example, {"Quotes",
                // "Run"} with description "Jog" gives ["", "Jog"], joined below as ",Jog"; the
                // listener trims that leading comma when the form is refilled.
                val activityDescriptions = updatedSetactivities.mapNotNull { item ->
                    val value = if (builtInActivityNames.contains(item)) {
                        ""
                    } else if (customactivityDesc.visibility == View.VISIBLE && !customactivityDesc.text.isNullOrBlank()) {
                        customactivityDesc.text.toString()
                    } else {
                        null
                    }
                    value
                }
                Log.e("cumulusAIListInsertion", ": updatedActivities${updatedActivities}")
                Log.e("cumulusAIListInsertion", ": selectedActivitiIDsSet${selectedActivitiIDsSet}")
                Log.e("cumulusAIListInsertion", ": activitiesList${activitiesList}")
                Log.e(
                    "cumulusAIListInsertion",
                    ": activityDescriptions${activityDescriptions}"
                )
                val finalDesc = activityDescriptions.joinToString(",")
                Log.e("cumulusAIListInsertion", ": finalDescriptions${finalDesc}")

                val getSelectedApps =
                    "$selectedAppsNamesSet".replace("[", "").replace("]", "")
                val getselectedActivities = updatedActivities.toString().replace("[", "").replace("]", "")
                val getActivityDescription = finalDesc.replace("[", "").replace("]", "")
                val setSelctedActivitiIds =
                    selectedActivitiIDsSet.toString().replace("[", "").replace("]", "")
                // Generate a random number between 1 and 5000
                val min = 1 // Minimum value of the range
                val max = 5000 // Maximum value of the range
                // getRandomNumber(1, 5000) returns a value from 1 to 5000 inclusive, used as the
                // new row's id in the standard table.
                val randomNumber = getRandomNumber(min, max)
                val getActivetiyCreatedDate = Utility.getDate()
                val getSystemPref = sharedPreferences.getString(AppConstants.SYSTEM_PREFERENCES, "")!!

                databaseHelper.insertCumulusAiAppsData(
                    getSelectedApps,
                    getselectedActivities,
                    getActivityDescription,
                    setSelctedActivitiIds,
                    selectedTimeLimit!!,
                    randomNumber,
                    selectedTimeLimitId,
                    1,
                    0,
                    1,
                    getActivetiyCreatedDate,
                    getSystemPref
                )

            }

            Toast.makeText(
                this,
                "Activitiy(s) has been configured successfully.",
                Toast.LENGTH_SHORT
            ).show()

        } else {
            // Update path: the source of the names and descriptions depends on whether the
            // remaining row is in the custom table.
            var getSelectedApps: MutableSet<String>

            val insertedID = groupId

            // Update the activity data in the cumulusAIAppList table
            if (databaseHelper.isRecordExistscumulusAICustomAppsList(insertedID)) {
                getSelectedApps = mutableSetOf("${customactivityTitle.text}")
            } else {
                getSelectedApps = sharedPreferences.getStringSet("selectedActivitiesNAMES", mutableSetOf())!!
            }

            var activityDescription: MutableSet<String>
            if (databaseHelper.isRecordExistscumulusAICustomAppsList(insertedID)) {
                activityDescription = mutableSetOf("${customactivityDesc.text}")
            } else {
                activityDescription = sharedPreferences.getStringSet("selectedActivitiesDesc", mutableSetOf())!!
            }

            // The switch and sync status are read from the existing row and written back
            // unchanged, so updating the selection keeps them.
            val switchStatus =
                if (databaseHelper.isRecordExistscumulusAICustomAppsList(insertedID)) {
                    databaseHelper.getSwitchStatusCustomTableRow(insertedID)!!
                } else {
                    databaseHelper.getSwitchStatusRow(insertedID)!!
                }

            val syncStatus = if (databaseHelper.isRecordExistscumulusAICustomAppsList(insertedID)) {
                databaseHelper.getSyncStatusCustomRow(insertedID)!!
            } else {
                databaseHelper.getSyncStatusRow(insertedID)!!
            }

            val selectedAppsNamesSet = sharedPreferences.getStringSet("selectedApps", mutableSetOf())
            val selectedActivitiIDsSet =
                sharedPreferences.getStringSet("selectedActivitiesIDs", mutableSetOf())!!
            val selectedTimeLimit =
                sharedPreferences.getString("appTimer", "")

            val selectedTimeLimitId =
                sharedPreferences.getInt("appTimeLimitId", 0)

            // A standard-table row is updated with "Others" replaced by the typed title and, for
            // descriptions, an empty entry for every other name.
            if (databaseHelper.isRecordExistscumulusAIAppsList(insertedID)) {

                val updatedSet =
                    getSelectedApps.map { if (it == "Others") customactivityTitle.text!!.toString() else it }
                val updatedActivities = updatedSet.toString()
                val updatedActivities1 = updatedActivities.split(",").map { it.trim() }

                // Matching is case-insensitive here, unlike the exact "Others" match used for the
                // names above.
                val activityDescriptions = getSelectedApps.map { item ->
                    if (item.equals("Others", ignoreCase = true)) "${customactivityDesc.text}" else ""
                }
                val descriptions = activityDescriptions.joinToString(",")
                Log.e("cumulusAIListInsertion", ": finalDescriptions${descriptions}")
                val getSelectedAppNames = "$selectedAppsNamesSet".replace("[", "").replace("]", "")
                val getSelectedActivityNames =
                    updatedActivities.replace("[", "").replace("]", "")
                val getSelectedActivityDesc =
                    descriptions.replace("[", "").replace("]", "")
                val getSelectedActivityNamesID =
                    selectedActivitiIDsSet.toString().replace("[", "").replace("]", "")

                val getselectedActivityTimelimit = "$selectedTimeLimit"
                val getLastCountSyncTime =
                    databaseHelper.getTimeStampUserActivityRow(insertedID)!!
                val systemPrefStatusRow = databaseHelper.getsystemPrefStatusRow(insertedID)!!

                databaseHelper.cumulusAIAppsListRowUpdateData(
                    getSelectedAppNames,
                    getSelectedActivityNames,
                    getSelectedActivityDesc,
                    getSelectedActivityNamesID,
                    getselectedActivityTimelimit,
                    insertedID,
                    selectedTimeLimitId,
                    switchStatus,
                    syncStatus,
                    0,
                    getLastCountSyncTime,
                    systemPrefStatusRow
                )
            } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(insertedID)) {
                // A custom-table row gets the typed title and description, and its system
                // preference column is written as "false".
                val getSelectedAppNames = "$selectedAppsNamesSet".replace("[", "").replace("]", "")
                val getSelectedActivityNames =
                    getSelectedApps.toString().replace("[", "").replace("]", "")
                val getSelectedActivityDesc =
                    activityDescription.toString().replace("[", "").replace("]", "")
                val getSelectedActivityNamesID =
                    selectedActivitiIDsSet.toString().replace("[", "").replace("]", "")
                val getselectedActivityTimelimit = "$selectedTimeLimit"
                val getLastCountSyncTime =
                    databaseHelper.getTimeStampCustomActivityRow(insertedID)!!



                val systemPrefStatusRow = "false"
                databaseHelper.cumulusAICustomAppsListRowUpdateData(
                    getSelectedAppNames,
                    getSelectedActivityNames,
                    getSelectedActivityDesc,
                    getSelectedActivityNamesID,
                    getselectedActivityTimelimit,
                    insertedID,
                    selectedTimeLimitId,
                    switchStatus,
                    syncStatus,
                    0,
                    getLastCountSyncTime,
                    systemPrefStatusRow
                )
            }

            Toast.makeText(
                this,
                "This Activity has been updated successfully.",
                Toast.LENGTH_SHORT
            ).show()
        }

        // finishAffinity closes this screen and the activities below it in the task, so Back from
        // HomeActivity does not return here.
        intent = Intent(this@SelectActivitiesScreen, HomeActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finishAffinity()

    }

    // Function to generate a random number within a given range

    fun getRandomNumber(min: Int, max: Int): Int {
        // Math.random() is in [0, 1); times (max - min + 1) and floored gives 0 to max - min, plus
        // min gives min to max. For 1 and 5000: 0 to 4999, then 1 to 5000.
        return Math.floor(Math.random() * (max - min + 1)).toInt() + min
    }

    /**
     * Indexes the set by its iteration order; positions below zero or at or past the size give
     * null.
     */
    fun <T> getElementByPosition(set: Set<T>?, position: Int): T? {
        val list = set?.toList()
        return if (position >= 0 && position < list!!.size) {
            list[position]
        } else {
            null
        }
    }


    // Data class for actvity Activities details
    data class SaveUserActivitysListModel(
        val activityName: String,
        val activityDescription: String,
        val activityId: String,
        val activityCreatedDate: String,
        val activitySystemPref: String,
    )


    // Data class for app package and name details
    data class SaveUserActivityAppsListModel(
        val packageName: String, val appName: String
    )

    /**
     * Looks the package up with all spaces removed, then returns the label the package manager
     * reports.
     */
    fun getApplicationName(packageName: String?): String {
        var applicationInfo: ApplicationInfo? = null
        var packageManager: PackageManager? = null

        try {
            packageManager = applicationContext.packageManager
            applicationInfo = packageManager.getApplicationInfo(packageName!!.replace(" ", ""), 0)
        } catch (e: PackageManager.NameNotFoundException) {
            applicationInfo = null
        }

        return packageManager?.getApplicationLabel(applicationInfo!!) as String
    }


    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Plays the reverse of the slide animation used when HomeActivity is opened.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Reuses the delete popup layout, swapping in the no-network image and text and hiding the
     * second line and the No button. Both Yes and the close icon only dismiss it; touches outside
     * are ignored, but Back cancels it.
     */
    private fun noInternetPopup() {
        noInterNetDialog = Dialog(this@SelectActivitiesScreen)
        noInterNetDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        noInterNetDialog!!.setContentView(R.layout.user_delete_popup_new)
        noInterNetDialog!!.setCanceledOnTouchOutside(false)
        noInterNetDialog!!.setCancelable(true)
        noInterNetDialog!!.show()
        val activityName =
            noInterNetDialog!!.findViewById<TextView>(R.id.appNameTv)
        val subDescription =
            noInterNetDialog!!.findViewById<TextView>(R.id.activityName)
        val appLogo =
            noInterNetDialog!!.findViewById<ImageView>(R.id.popupImage)
        val noBtn =
            noInterNetDialog!!.findViewById<Button>(R.id.noBtn)
        appLogo.setImageResource(R.drawable.no_internet_connection)
        activityName.text = resources.getString(R.string.noNetwork)
        subDescription.isVisible = false
        noBtn.isVisible = false
        noInterNetDialog!!.findViewById<View>(R.id.yesBtn).setOnClickListener {
            if (noInterNetDialog != null) {
                if (noInterNetDialog!!.isShowing) {
                    noInterNetDialog!!.dismiss()
                }
            }
        }
        noInterNetDialog!!.findViewById<View>(R.id.closeImage).setOnClickListener {
            if (noInterNetDialog != null) {
                if (noInterNetDialog!!.isShowing) {
                    noInterNetDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Saves the typed title and description so onCreate can refill the form next time "Others" is
     * among the stored names; apply writes them without blocking.
     */
    override fun onPause() {
        super.onPause()

        editor!!.putString("editText1", "${customactivityTitle.text}")
        editor!!.putString("editText2", "${customactivityDesc.text}")
        editor!!.apply()
    }

    /**
     * Runs cumulusAIListInsertion only when the stored ID set has at least one entry, otherwise
     * shows a message.
     */
    fun serverDownorNoLogin() {
        val selectedActivitiIDsSet =
            sharedPreferences.getStringSet("selectedActivitiesIDs", mutableSetOf())

        if (selectedActivitiIDsSet!!.size > 0) {

            cumulusAIListInsertion()

        } else {
            Toast.makeText(
                this,
                "Please Select Activities to create group.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Implement the onColorChange method from OnItemColorChangeListener to forward it to the adapter
    override fun onColorChange(
        shouldChangeColor: Boolean,
        activitiesList: List<UserActivitysDataModel>
    ) {
        // Update the adapter with the new color change state
        adapter.setItemColorChange(shouldChangeColor)
    }
}
