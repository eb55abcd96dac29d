/*
 * Shows a list of apps as selectable rows and stores the choice in the "pref" preferences as two
 * string sets, "selectedApps" and "unselectedApps". Binding paints each row from AppInfo.selected
 * and attaches a click handler. A row click or a selectAllApps call reads both sets fresh, changes
 * the AppInfo flags and the sets, writes them back and then calls the SelectAllRefreshListener.
 * Before an app is selected, the package lists of the groups in DatabaseHelper are checked, and an
 * app listed in some group but not in the group with id dbData is refused.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.listeners.SelectAllRefreshListener

class ConfigureAppsAdapterNew(
    private var appsList: List<AppInfo>,
    private val context: Context,
    private val selectAllRefreshListener: SelectAllRefreshListener,
    private val dbData:Int
) : RecyclerView.Adapter<ConfigureAppsAdapterNew.MyViewHolder>() {
    /**
     * Source of the group package lists, created in init with the adapter's context.
     */
    private lateinit var databaseHelper: DatabaseHelper

    lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor is shared by every write in this adapter; each batch of puts ends with apply,
     * which updates memory at once and writes to disk in the background.
     */
    lateinit var editor: SharedPreferences.Editor
    private var holderDuplicate: MyViewHolder? = null
    /**
     * Reassigned on every bind, so it holds the icon of the row bound last.
     */
    private var icon: Drawable? = null

    init {
        sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        databaseHelper = DatabaseHelper(context)
    }

    /**
     * Looks up the row's views once, when the row layout is inflated.
     */
    class MyViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        var appIcon: ImageView = view.findViewById(R.id.appIcon)
        var checkmark_image: ImageView = view.findViewById(R.id.checkmark_image)
        var appNameTxt: TextView = view.findViewById(R.id.appNameTxt)
        var appcheckBox: CheckBox = view.findViewById(R.id.appcheckBox)
        var appsMainLayout: ConstraintLayout = view.findViewById(R.id.apps_main_layout)
    }

    /**
     * Drops the row's listeners so a pooled holder cannot act on the row it showed before;
     * configureApps sets the click listener again only when the icon lookup succeeds.
     */
    override fun onViewRecycled(holder: MyViewHolder) {
        holder.appcheckBox.setOnCheckedChangeListener(null)
        holder.appsMainLayout.setOnClickListener(null)
        super.onViewRecycled(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.configure_apps_list_row, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * Swaps the list reference and redraws every row, since no per-item diff is computed.
     */
    fun updateApps(newApps: List<AppInfo>) {
        appsList = newApps
        notifyDataSetChanged() // Refresh the RecyclerView
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holderDuplicate = holder
        this.configureApps(holder, position)
    }

    override fun getItemCount(): Int {
        return appsList.size
    }

    /**
     * A null list does nothing: no preferences are written and the listener is not called.
     * Selecting adds each allowed package to selectedApps and removes it from unselectedApps;
     * deselecting does the reverse for every app, with no group check.
     */
    fun selectAllApps(selected: Boolean, appsList: List<AppInfo>?) {
        if (appsList != null) {
            // Both sets are re-read from preferences on each call, so changes from row clicks are
            // included. They are copies: a set changed in place would not be seen as changed.
            val selectedApps 	= 	HashSet(sharedPreferences.getStringSet("selectedApps", HashSet())!!) as MutableSet<String?>;
            val unSelectedApps 	=	HashSet(sharedPreferences.getStringSet("unselectedApps", HashSet())!!) as MutableSet<String?>;

            if (selected) {
                var skippedAppSeen = false;
                for (appInfo in appsList) {
                    val groupList = databaseHelper.getCumulusAiAppsDataList(context) + databaseHelper.getCumulusAiCustomAppsDataList(context)
                    // Entries are split on commas and trimmed, e.g. "com.a, com.b" gives com.a and
                    // com.b.
                    val packageNamesList = groupList.flatMap { it.packageNamesList.split(",") }.toSet()
                    val packageNamesTrimmed = packageNamesList.map { it.trim() }.toSet()

                    val singleGroupList = databaseHelper.getSingleCumulusAIAppsListRow(dbData) + databaseHelper.getSingleCumulusAICustomAppsListRow(dbData);
                    val singleGroupPackageNamesList = singleGroupList.flatMap { it.packageNamesList.split(",") }.toSet()
                    val singleGroupPackageNamesTrimmed = singleGroupPackageNamesList.map { it.trim() }.toSet()

                    // Apps configured in another group are skipped; the toast is shown only once
                    if (packageNamesTrimmed.contains(appInfo.packageName) && !singleGroupPackageNamesTrimmed.contains(appInfo.packageName)) {
                        // Only the first skipped app decides the toast: it appears if that app is
                        // not already in selectedApps, and later skipped apps never show it.
                        if(!skippedAppSeen) {
                            if (!selectedApps.contains(appInfo.packageName)) {
                                Toast.makeText(context, "Unselected apps already configured in other group(s).", Toast.LENGTH_SHORT).show();
                            }
                            skippedAppSeen = true;
                        }
                    } else {
                        appInfo.selected = true;
                        unSelectedApps.remove(appInfo.packageName);
                        selectedApps.add(appInfo.packageName);
                    }
                }
            } else {
                for (appInfo in appsList) {
                    appInfo.selected    =   false;
                    selectedApps.remove(appInfo.packageName);
                    unSelectedApps.add(appInfo.packageName);
                }
            }

            // Both sets are written even when nothing changed; notifyDataSetChanged then repaints
            // rows from the updated selected flags, and the listener runs last.
            editor.putStringSet("selectedApps", selectedApps);
            editor.putStringSet("unselectedApps", unSelectedApps);
            editor.apply();
            notifyDataSetChanged()
            selectAllRefreshListener.refreshSelectAllrefreshlistener();
        }
    }

    /**
     * Row colour and checkmark come only from AppInfo.selected, not from the stored sets.
     */
    private fun configureApps(holder: MyViewHolder, position: Int) {
        val appsModel   =   appsList[position]
        sharedPreferences.getBoolean("isFromGroupChecking",false)
        if (appsModel.selected) {
            holder.checkmark_image.visibility = View.VISIBLE;
            holder.appsMainLayout.setBackgroundResource(R.drawable.select_app_bg_blues);
        } else {
            holder.checkmark_image.visibility = View.GONE;
            holder.appsMainLayout.setBackgroundResource(R.drawable.apps_bg_grey);
        }

        // A row with an empty package name keeps its colours but gets no name, icon or click
        // handler.
        if ((appsModel.packageName != "")) {
            try {
                holder.appNameTxt.setText(appsModel.appName);
                // Spaces are stripped before the lookup; if the package is not installed, the
                // catch logs it and the checkbox and click handler below are not set, though the
                // name already is.
                icon = context.getPackageManager().getApplicationIcon(appsModel.packageName!!.replace(" ", ""))
                Glide.with(holder.itemView.context)
                    .load(icon)
                    .apply(RequestOptions().transform(RoundedCorners(62)))
                    .into(holder.appIcon)
                holder.appcheckBox.setChecked(appsModel.selected);
                // The position is fixed at bind time, while appsList is read at click time;
                // updateApps and selectAllApps redraw all rows, which binds fresh positions.
                holder.appsMainLayout.setOnClickListener { appsSelection(holder,appsList,position) };
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The row is shown as selected first and reverted if a group check fails, so the visuals
     * change before the database is read.
     */
    private fun appsSelection(holder: MyViewHolder,appsList: List<AppInfo>,position: Int) {
        val appsModel               =       appsList[position];
        val selectedApps 	        = 		HashSet(sharedPreferences.getStringSet("selectedApps", HashSet())!!) as MutableSet<String?>;
        val unSelectedApps          =       HashSet(sharedPreferences.getStringSet("unselectedApps", HashSet())!!) as MutableSet<String?>;
        if (!appsModel.selected) {
            holder.checkmark_image.visibility = View.VISIBLE;
            holder.appsMainLayout.setBackgroundResource(R.drawable.select_app_bg_blues);
            appsModel.selected = true;
            var configuredElsewhere = false;
            val groupList = databaseHelper.getCumulusAiAppsDataList(context) + databaseHelper.getCumulusAiCustomAppsDataList(context);
            if (groupList.isNotEmpty()) {
                // The current group's own list does not depend on matchedItem, so the first group
                // naming the app either breaks out, when the app is also in this group, or starts
                // a run of reverts with one toast per matching group, e.g. an app in two other
                // groups gives two toasts.
                for (matchedItem in groupList) {
                    val packageNamesSet  = matchedItem.packageNamesList.split(",").toSet()
                    // Unlike the trim used elsewhere, this removes every space, including ones
                    // inside an entry.
                    val packageNamesTrimmedSet = packageNamesSet.map { it.replace(" ", "") }.toSet()
                    val singleGroupList                     =   databaseHelper.getSingleCumulusAIAppsListRow(dbData) + databaseHelper.getSingleCumulusAICustomAppsListRow(dbData);
                    val singleGroupPackageNamesList = singleGroupList.flatMap { it.packageNamesList.split(",") }.toSet()
                    val singleGroupPackageNamesTrimmed = singleGroupPackageNamesList.map { it.trim() }.toSet()

                    // An app that belongs to another group cannot be selected here
                    if (packageNamesTrimmedSet.contains(appsModel.packageName)) {
                        if (!singleGroupPackageNamesTrimmed.contains(appsModel.packageName)){
                            holder.appcheckBox.setChecked(false);
                            holder.checkmark_image.visibility = View.GONE;
                            holder.appsMainLayout.setBackgroundResource(R.drawable.apps_bg_grey);
                            appsModel.selected = false;
                            Toast.makeText(context, "App already configured.", Toast.LENGTH_SHORT).show();
                           configuredElsewhere =  true;
                        } else {
                            break;
                        }
                    }
                }
            }
            if (!configuredElsewhere) {
                // True unless the app is already in selectedApps and absent from unselectedApps,
                // so a repeat click writes nothing.
                if (unSelectedApps.contains(appsModel.packageName) || !selectedApps.contains(appsModel.packageName)) {
                    unSelectedApps.remove(appsModel.packageName);
                    selectedApps.add(appsModel.packageName);
                    editor.putStringSet("selectedApps", selectedApps);
                    editor.putStringSet("unselectedApps", unSelectedApps);
                    editor.apply();
                }
            }
        } else {
            // Deselecting writes only if the app was in selectedApps; otherwise the unselected set
            // is left as it was.
            holder.checkmark_image.visibility = View.GONE;
            holder.appsMainLayout.setBackgroundResource(R.drawable.apps_bg_grey);
            appsModel.selected = false;
            if (selectedApps.contains(appsModel.packageName)) {
                selectedApps.remove(appsModel.packageName);
                unSelectedApps.add(appsModel.packageName);
                editor.putStringSet("selectedApps", selectedApps);
                editor.putStringSet("unselectedApps", unSelectedApps);
				editor.apply();
            }
        }
        // Stores the size of the local copy, after this click's change, under "test".
        editor.putInt("test",selectedApps.size)
        editor.apply()
        selectAllRefreshListener.refreshSelectAllrefreshlistener()
    }

    /**
     * Each position gets its own view type, so a pooled holder is only reused for the position it
     * was made for; onCreateViewHolder ignores the type and inflates the same row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Ids equal positions, e.g. row 3 has id 3.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
