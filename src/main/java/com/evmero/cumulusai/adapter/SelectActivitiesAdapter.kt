/*
 * Binds a list of activities to checkable rows and keeps the user's choice in the "pref"
 * SharedPreferences as three string sets: IDs, names and descriptions. Each bind reads those sets
 * and the notification flags. It then either adds the row's own activity to the sets and leaves
 * the row inert, or styles the row and sets its checkbox from the stored names. setItemColorChange
 * picks between those two paths and rebinds every row. Checkbox changes go through
 * updateSelection, which rewrites the ID and name sets; the "Others" row also reports to
 * SelectOthersListener.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.database.UserActivitysDataModel
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.listeners.SelectOthersListener

class SelectActivitiesAdapter(
    private val activitiesList: List<UserActivitysDataModel>,
    private val context: Context,
    private val selectOthersListener: SelectOthersListener
) :
    RecyclerView.Adapter<SelectActivitiesAdapter.MyViewHolder>() {
    var sharedPreferences: SharedPreferences =
        context.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * One editor serves the adapter's whole lifetime. Each batch of writes ends in apply(), which
     * updates the in-memory values at once, so the next getStringSet in this class already sees
     * them.
     */
    var editor: SharedPreferences.Editor = sharedPreferences.edit()
    /**
     * False selects the fill path in onBindViewHolder and true selects the interactive path; only
     * setItemColorChange changes it.
     */
    private var shouldChangeItemColor: Boolean = false
    /**
     * One-shot flag, set together with shouldChangeItemColor and reset by the first bind that sees
     * it, so the stored sets are emptied once per call.
     */
    private var clearSelection: Boolean = false
    /**
     * Collects the stored names each time "Others" is checked and is emptied by the one-shot wipe.
     */
    private var previousSelectedActivities: MutableSet<String?> = HashSet()
    private lateinit var databaseHelper: DatabaseHelper


    init {
        databaseHelper = DatabaseHelper(context).getInstance(context)
    }


    class MyViewHolder(view: View) : ViewHolder(view) {
        var activityNameTxt: TextView = view.findViewById(R.id.activityNameTxt)
        var activitieCheckBox: CheckBox = view.findViewById(R.id.activitieCheckBox)
        var activityLyt: ConstraintLayout = view.findViewById(R.id.activityLyt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.select_activities_list_row_button, parent, false)

        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return activitiesList.size
    }

    /**
     * Compares against toString(), not activityName, so the result depends on how
     * UserActivitysDataModel renders itself. A null argument returns false, since toString() never
     * returns null.
     */
    fun containsString(searchString: String?): Boolean {
        for (dataModel in activitiesList) {
            // Check if the data model's toString() equals the given string
            if (dataModel.toString() == searchString) {
                return true
            }
        }
        return false
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        Log.e("onBindViewHolder::", "Called")

        val model = activitiesList[position]
        holder.activityNameTxt.text = model.activityName

        // Copies: a stored set changed in place and put back is not seen as changed, so not saved.
        var selectedActivitiesIds: MutableSet<String?> =
            HashSet(sharedPreferences.getStringSet("selectedActivitiesIDs", HashSet<String>())!!) as MutableSet<String?>
        var selectedActivitiesNames: MutableSet<String?> = HashSet(sharedPreferences.getStringSet(
            "selectedActivitiesNAMES",
            HashSet<String>()
        )!!) as MutableSet<String?>
        var selectedActivitiesDesc: MutableSet<String?> =
            HashSet(sharedPreferences.getStringSet("selectedActivitiesDesc", HashSet<String>())!!) as MutableSet<String?>
        var isFromGroupNotification: Boolean =
            sharedPreferences.getBoolean("isfromGroupOrNot", false)
        var isFromCustomNotification: Boolean =
            sharedPreferences.getBoolean("isfromCustom", false)
        var isSystemAppsFromGroupNotification: Boolean =
            sharedPreferences.getBoolean("isSystemPref", false)
        // Change item color if triggered
        if (!isFromGroupNotification) {
            // Fill path: the row is grey and unclickable, and this row's values are added only if
            // the database returns a non-null, non-empty list of user activities.
            if (!shouldChangeItemColor) {
                holder.activityLyt.isClickable = false
                holder.activityLyt.setBackgroundResource(R.drawable.progressbar_bg_grey)
                holder.activityNameTxt.setTextColor(context.resources.getColor(R.color.white))
                val userList = databaseHelper.getUserActivitiesDataList()
                if (userList != null) {
                    if (userList.isNotEmpty()) {
                        // Every pass adds this row's values, not the list entry's, so the sets end
                        // with one copy of them however many entries the list has.
                        for (userActivity in userList) {
                            // A row whose name contains "Others" anywhere is never added here.
                            if (!model.activityName.contains("Others")) {
                                // IDs are stored with all spaces removed, e.g. " 12 " becomes
                                // "12", the same form updateSelection adds and removes.
                                selectedActivitiesIds.add(model.activityId.replace(" ", ""))
                                selectedActivitiesNames.add(model.activityName)
                                selectedActivitiesDesc.add(model.activityDesc)
                                editor.putStringSet(
                                    "selectedActivitiesIDs",
                                    selectedActivitiesIds
                                )
                                editor.putStringSet(
                                    "selectedActivitiesDesc",
                                    selectedActivitiesDesc
                                )
                                editor.putStringSet(
                                    "selectedActivitiesNAMES",
                                    selectedActivitiesNames
                                )
                                editor.apply()

                            }
                        }
                    }
                }
                // Returning here skips the checkbox state and both listeners, so rows on the fill
                // path can't be toggled.
                return
            } else {
                // The first row bound after colour change is turned on wipes all three stored
                // sets; later binds keep what the user has checked since.
                if (clearSelection) {
                    clearSelection = false
                    previousSelectedActivities.clear()
                    // Only the local names copy is cleared here; the local IDs are replaced by the
                    // reload below, which then returns the empty set just written.
                    selectedActivitiesNames.clear()

                    // Clear SharedPreferences
                    editor.putStringSet("selectedActivitiesIDs", setOf())
                    editor.putStringSet("selectedActivitiesNAMES", setOf())
                    editor.putStringSet("selectedActivitiesDesc", setOf())
                    editor.apply()
                }

                // Grey is only the starting look; the checkbox logic below restyles the row when
                // it runs.
                holder.activityLyt.isClickable = true
                holder.activityLyt.setBackgroundResource(R.drawable.progressbar_bg_grey)
                holder.activityNameTxt.setTextColor(context.resources.getColor(R.color.white))

            }
        }
        // Read back without a copy, which is fine because this set is only iterated below and
        // never changed.
        selectedActivitiesIds =
            sharedPreferences.getStringSet("selectedActivitiesIDs", HashSet<String>()) as MutableSet<String?>
        // isChecked is set inside a loop over every stored name and ID pair, so an empty set on
        // either side skips all of it and the checkbox keeps its current state. HashSet order is
        // unspecified and each pass overwrites isChecked, so for the "Others" row the last pair
        // decides.
        if (isFromGroupNotification && isFromCustomNotification) {
            for (selectedName in selectedActivitiesNames) {
                for (selectedId in selectedActivitiesIds) {

                    // A stored name that matches no listed item is treated as a custom entry under
                    // "Others". The ID must be non-empty and must parse as an Int, or toInt()
                    // throws NumberFormatException.
                    if (model.activityName == "Others" && !containsString(selectedName) && selectedId.toString().isNotEmpty()) {
                        val inCustomAppsList =
                            databaseHelper.isRecordExistscumulusAICustomAppsList(selectedId.toString().toInt())
                        if (inCustomAppsList) {
                            // Detaching the listener first stops this programmatic check from
                            // firing the previous listener, which would write to
                            // SharedPreferences.
                            holder.activitieCheckBox.setOnCheckedChangeListener(null)
                            holder.activitieCheckBox.isChecked = true
                            updateBackgroundAndTextColor(holder, holder.activitieCheckBox.isChecked)
                            // Descriptions go out as the whole set's toString() with the brackets
                            // stripped, e.g. {"a", "b"} gives "a, b" in unspecified order.
                            selectOthersListener.onClick(
                                model.activityName,
                                isSelected = true, isFromCustom = true,
                                selectedName.toString(),
                                selectedActivitiesDesc.toString().replace("[", "")
                                    .replace("]", "")
                            )
                        } else {
                            holder.activitieCheckBox.setOnCheckedChangeListener(null)
                            holder.activitieCheckBox.isChecked =
                                selectedActivitiesNames.contains(model.activityName)
                            updateBackgroundAndTextColor(holder, holder.activitieCheckBox.isChecked)

                        }

                    } else {
                        holder.activitieCheckBox.setOnCheckedChangeListener(null)
                        holder.activitieCheckBox.isChecked =
                            selectedActivitiesNames.contains(model.activityName)
                        updateBackgroundAndTextColor(holder, holder.activitieCheckBox.isChecked)
                    }

                }
            }
        } else {
            for (selectedName in selectedActivitiesNames) {
                for (selectedId in selectedActivitiesIds) {

                    // Same test without the custom-apps lookup, so any unmatched name checks the
                    // "Others" row.
                    if (model.activityName == "Others" && !containsString(selectedName) && selectedId.toString().isNotEmpty()) {

                        holder.activitieCheckBox.setOnCheckedChangeListener(null)
                        holder.activitieCheckBox.isChecked = true

                        // Only custom names (none of the predefined activities) are reported
                        if (listOf(
                                "Go for Walk",
                                "Read Blogs",
                                "Play Time",
                                "Yoga Time",
                                "Explore News",
                                "Quotes"
                            ).none { selectedName!!.contains(it, ignoreCase = true) }
                        ) {
                            // The test is a case-insensitive substring match, so "My yoga time"
                            // counts as predefined and is not reported; a null name throws on the
                            // !! above.
                            selectOthersListener.onClick(
                                model.activityName,
                                isSelected = true, isFromCustom = true,
                                selectedName.toString(),
                                selectedActivitiesDesc.toString().replace("[", "").replace("]", "")
                            )

                        }
                        updateBackgroundAndTextColor(holder, holder.activitieCheckBox.isChecked)
                    } else {
                        holder.activitieCheckBox.setOnCheckedChangeListener(null)
                        Log.e("Test", "" + selectedActivitiesNames)
                        holder.activitieCheckBox.isChecked =
                            selectedActivitiesNames.contains(model.activityName)
                        updateBackgroundAndTextColor(holder, holder.activitieCheckBox.isChecked)

                    }
                }
            }
        }
        // Tapping the row flips the checkbox, which runs the listener set just below.
        holder.activityLyt.setOnClickListener {
            holder.activitieCheckBox.isChecked = !holder.activitieCheckBox.isChecked
        }
        // The flags are re-read at click time because they may have changed since this row was
        // bound.
        holder.activitieCheckBox.setOnCheckedChangeListener { _, isChecked ->
            var isFromGroupNotification: Boolean =
                sharedPreferences.getBoolean("isfromGroupOrNot", false)
            var isFromCustomNotification: Boolean =
                sharedPreferences.getBoolean("isfromCustom", false)
            // So are the stored names: an earlier check may have replaced them.
            val selectedActivitiesNames: MutableSet<String?> =
                HashSet(sharedPreferences.getStringSet("selectedActivitiesNAMES", HashSet<String>())!!)

            if (isFromGroupNotification) {
                if (model.activityName != "Others") {
                    updateSelection(holder, model, isChecked)
                } else {
                    // The names are first saved with "Others" added, then updateSelection re-reads
                    // them. Checking keeps "Others", while unchecking removes it again.
                    previousSelectedActivities.addAll(selectedActivitiesNames)
                    selectedActivitiesNames.add("Others")
                    editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesNames)
                    editor.apply()
                    updateSelection(holder, model, isChecked)
                    // On the group path both checking and unchecking "Others" are reported, and
                    // isFromCustom is always true.
                    selectOthersListener.onClick(model.activityName, isChecked, true, "", "")
                }
            } else {
                if (model.activityName == "Others" && isChecked) {
                    previousSelectedActivities.addAll(selectedActivitiesNames)
                    selectedActivitiesNames.add("Others")
                    editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesNames)
                    editor.apply()
                    updateSelection(holder, model, isChecked)
                    selectOthersListener.onClick(model.activityName, true, true, "", "")
                } else if (model.activityName == "Others" && !isChecked) {
                    selectedActivitiesNames.remove("Others")
                    editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesNames)
                    editor.apply()
                    updateSelection(holder, model, isChecked)
                    selectOthersListener.onClick(model.activityName, false, false, "", "")
                } else if (model.activityName != "Others" && isChecked) {
                    // Writes back the names exactly as read; updateSelection then adds this row's
                    // ID and name.
                    editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesNames)
                    editor.apply()
                    updateSelection(holder, model, isChecked)
                } else {
                    updateSelection(holder, model, isChecked)
                }
            }
        }
    }

    /**
     * Works on fresh copies of the ID and name sets, adds or removes this row's space-stripped ID
     * and its name, saves both and restyles the row. Descriptions are left untouched.
     */
    private fun updateSelection(
        holder: MyViewHolder,
        userActivitysDataModel: UserActivitysDataModel,
        isChecked: Boolean
    ) {
        var selectedActivitiesIds = HashSet(sharedPreferences.getStringSet(
            "selectedActivitiesIDs",
            HashSet<String>()
        )!!) as MutableSet<String?>
        var selectedActivitiesNames = HashSet(sharedPreferences.getStringSet(
            "selectedActivitiesNAMES",
            HashSet<String>()
        )!!) as MutableSet<String?>

        if (isChecked) {
            selectedActivitiesIds.add(userActivitysDataModel.activityId.replace(" ", ""))
            selectedActivitiesNames.add(userActivitysDataModel.activityName)
            editor.putStringSet("selectedActivitiesIDs", selectedActivitiesIds)
            editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesNames)
            editor.apply()
        } else {
            selectedActivitiesIds.remove(userActivitysDataModel.activityId.replace(" ", ""))
            selectedActivitiesNames.remove(userActivitysDataModel.activityName)
            editor.putStringSet("selectedActivitiesIDs", selectedActivitiesIds)
            editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesNames)
            editor.apply()
        }
        updateBackgroundAndTextColor(holder, isChecked)
    }

    /**
     * Each time a row is shown selected, on bind or on a check, one analytics event is sent.
     */
    private fun updateBackgroundAndTextColor(holder: MyViewHolder, isSelected: Boolean) {
        if (isSelected) {
            FirebaseAnalyticsInstance.sendEvent(
                context,
                context.getString(R.string.monitor_service),
                context.getString(R.string.set_activity__activities_selected)
            )

            holder.activityLyt.setBackgroundResource(R.drawable.select_activity_bg)
            holder.activityNameTxt.setTextColor(context.resources.getColor(R.color.white))
        } else {
            holder.activityLyt.setBackgroundResource(R.drawable.unselect_activity_bg)
            holder.activityNameTxt.setTextColor(context.resources.getColor(R.color.light_red))
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so a holder is never reused for another row and keeps
     * the checkbox state and listener last set for its position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Rebinding all rows makes onBindViewHolder run the fill path for every row, or the clear path
     * once.
     */
    fun setItemColorChange(shouldChangeColor: Boolean) {
        Log.e("setItemColorChange::", "Called")
        Log.e("setItemColorChange::", "Called::" + shouldChangeColor)
        shouldChangeItemColor = shouldChangeColor
        // Both flags move together: true wipes the stored sets on the next bind, and false returns
        // every row to the fill path.
        clearSelection = shouldChangeColor
        notifyDataSetChanged()  // Notify the adapter that the data has changed
    }


}
