/*
 * A RecyclerView adapter shows up to three installed apps from a list of package names, each as a
 * label and a rounded icon, and adds a "more" cell when the list is longer. getItemCount and
 * getItemViewType decide the layout together: positions below three that fall inside the list get
 * app cells, and the one extra position gets the more cell. App cells look up their label and icon
 * through PackageManager and grey themselves out when switchDisabled is set. Tapping the more cell
 * writes the activity's package set, timer and names to the "pref" preferences, then starts
 * DetailsScreenActivity with extras taken from the AppsModel and from database rows.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.AppConstants
import com.evmero.cumulusai.views.DetailsScreenActivity

import java.io.Serializable

class RecyclerGridViewAppsAdapter(
    private val appsList: List<String>, private val context: Context, private val switchDisabled: Boolean,
    private val appInfo: AppsModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The "pref" file is read for activityNumber when the more cell is bound, and written through
     * the editor below when it is clicked.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)

    /**
     * One editor is created per adapter and reused by every click on the more cell.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()
    /**
     * Used only by the more-cell click handler, to look up switch, sync and timestamp rows for
     * appInfo.userActivityIds.
     */
    private val databaseHelper = DatabaseHelper(context).getInstance(context)

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_MORE = 1
        // With five packages, getItemCount gives 4: positions 0 to 2 are app cells and position 3
        // is the more cell.
        private const val MAX_ITEMS_DISPLAYED = 3
    }

    /**
     * Both checks are needed. With two packages, positions 0 and 1 are app cells. With five
     * packages, position 3 fails 3 < 3 and becomes the more cell, so no position past the cap is
     * bound as an app.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position < MAX_ITEMS_DISPLAYED && position < appsList.size -> VIEW_TYPE_ITEM
            else -> VIEW_TYPE_MORE
        }
    }

    /**
     * Any view type other than VIEW_TYPE_ITEM gets the more layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.apps_list_item_new_red, parent, false)
                MyViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.more_item_view, parent, false)
                MoreViewHolder(view)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is MyViewHolder) {
            try {
                // Spaces are removed before the entry is used as a package name, so " com.a.b"
                // becomes "com.a.b". An empty result means the package is missing or the lookup
                // failed, and the cell's views are hidden.
                val appName = getApplicationName(context, appsList[position].replace(" ", ""))
                if (appName.isNotEmpty()) {
                    holder.appNameTxt.visibility = View.VISIBLE
                    holder.appIcon.visibility = View.VISIBLE
                    holder.appNameTxt.setTextColor(
                        if (switchDisabled) {
                            context.getResources().getColor(R.color.grey_700)

                        } else context.getResources().getColor(
                            R.color.app_name_text_color

                        )
                    )
                    holder.appNameTxt.text = appName
                    Log.e("appNamssde", "appName" + appName)

                    // getApplicationIcon throws NameNotFoundException for a missing package. The
                    // catch below only prints it, so the cell keeps the views it already had.
                    val icon = context.packageManager.getApplicationIcon(appsList[position].replace(" ", ""))
                    Glide.with(holder.itemView.context).load(icon)
                        .apply(RequestOptions().transform(RoundedCorners(62)))
                        .into(holder.appIcon)

                    // A saturation of 0 maps every pixel to grey. The filter is set on the
                    // ImageView, not in the Glide request, so it applies to whatever Glide draws
                    // there.
                    if (switchDisabled) {
                        Glide.with(holder.itemView.context).load(icon)
                            .apply(RequestOptions().transform(RoundedCorners(62)))
                            .into(holder.appIcon)

                        // Grey out the icon while the switch is disabled
                        val greyScaleMatrix = ColorMatrix()
                        greyScaleMatrix.setSaturation(0f)
                        val filter = ColorMatrixColorFilter(greyScaleMatrix)
                        holder.appIcon.setColorFilter(filter)

                    } else {
                        Glide.with(holder.itemView.context).load(icon)
                            .apply(RequestOptions().transform(RoundedCorners(62)))
                            .into(holder.appIcon)

                        holder.appIcon.getColorFilter()
                    }
                } else {
                    holder.appNameTxt.visibility = View.GONE
                    holder.appIcon.visibility = View.GONE
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }


        } else if (holder is MoreViewHolder) {
            // Read when the cell is bound, not when it is clicked; an empty string is used if the
            // key is absent. The value is sent as the activityNumber extra.
            val activityNumber = sharedPreferences.getString("activityNumber", "")

            // Uses the same colour rule as the app name in app cells: grey while the switch is
            // disabled.
            holder.moreText.setTextColor(
                if (switchDisabled) {
                    context.getResources().getColor(R.color.grey_700)

                } else {
                    context.getResources().getColor(
                        R.color.app_name_text_color
                    )
                }
            )

            // The handler uses appInfo, one model for the whole adapter, so the details screen
            // describes that activity rather than any one of its apps.
            holder.itemView.setOnClickListener {

                val detailsScreenIntent = Intent(context, DetailsScreenActivity::class.java)
                // Splitting on commas and storing the result as a set drops duplicate entries and
                // does not keep their order. Brackets are stripped first, as for the extra below.
                val packageNames = ArrayList(TextUtils.split(appInfo.packageNamesList.replace("[", "").replace("]", ""), ",").toList())
                editor.putStringSet("detailsscreenappsset", packageNames.toSet())
                // commit writes synchronously, so the set, timer and names are stored before
                // startActivity runs below.
                editor.putString("timer", appInfo.activityTime)
                editor.putString("activitiesdetails", appInfo.activityNames)
                editor.commit()


                detailsScreenIntent.putExtra("appInfo", appInfo.userActivityIds)
                detailsScreenIntent.putExtra("appInfoActivityName", appInfo.activityNames)
                // Only the exact string "true" gives "true"; any other value, such as "TRUE",
                // gives "false".
                if (appInfo.systemPref == "true") {
                    detailsScreenIntent.putExtra(AppConstants.SYSTEM_PREFERENCES, "true")
                } else {
                    detailsScreenIntent.putExtra(AppConstants.SYSTEM_PREFERENCES, "false")

                }
                // The apps-list table is checked before the custom-apps table. If the id is in
                // neither, no appInfoSwitch extra is added.
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds)) {
                    detailsScreenIntent.putExtra(
                        "appInfoSwitch",
                        databaseHelper.getSwitchStatusRow(appInfo.userActivityIds) as Serializable
                    )
                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(appInfo.userActivityIds)) {
                    detailsScreenIntent.putExtra(
                        "appInfoSwitch",
                        databaseHelper.getCustomAppSwitchStatusRow(appInfo.userActivityIds) as Serializable
                    )
                }

                detailsScreenIntent.putExtra("detailsActivityDescription", appInfo.activityDesc)
                detailsScreenIntent.putExtra("detailsActivityId", appInfo.activityId)
                detailsScreenIntent.putExtra("detailsActivityTime", appInfo.activityTime)
                detailsScreenIntent.putExtra("detailsActivityTimeId", appInfo.activityTimeId)
                // Only the brackets are stripped, so "[a, b]" is sent as "a, b" with its spaces
                // kept.
                detailsScreenIntent.putExtra(
                    "detailsPackageNameList", appInfo.packageNamesList
                        .replace("[", "")
                        .replace("]", "")
                )

                // Same precedence as the switch lookup: the apps-list row wins, then the custom
                // row, otherwise no appInfoSync extra.
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds)) {
                    detailsScreenIntent.putExtra(
                        "appInfoSync",
                        databaseHelper.getSyncStatusRow(appInfo.userActivityIds) as Serializable
                    )
                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(appInfo.userActivityIds)) {
                    detailsScreenIntent.putExtra(
                        "appInfoSync",
                        databaseHelper.getSyncStatusCustomRow(appInfo.userActivityIds) as Serializable
                    )

                }

                // The timestamp follows the same table order; if the id is in neither table,
                // activityTimeStamp is not set.
                if (databaseHelper.isRecordExistscumulusAIAppsList(appInfo.userActivityIds)) {
                    detailsScreenIntent.putExtra(
                        "activityTimeStamp",
                        databaseHelper.getTimeStampUserActivityRow(appInfo.userActivityIds)
                    )
                } else if (databaseHelper.isRecordExistscumulusAICustomAppsList(appInfo.userActivityIds)) {
                    detailsScreenIntent.putExtra(
                        "activityTimeStamp",
                        databaseHelper.getTimeStampCustomActivityRow(appInfo.userActivityIds)
                    )

                }
                detailsScreenIntent.putExtra("detailsActivityDescription", appInfo.activityDesc)
                detailsScreenIntent.putExtra("detailsActivityId", appInfo.activityId)
                detailsScreenIntent.putExtra("detailsActivityTime", appInfo.activityTime)
                detailsScreenIntent.putExtra("detailsActivityTimeId", appInfo.activityTimeId)
                detailsScreenIntent.putExtra(
                    "detailsPackageNameList", appInfo.packageNamesList
                        .replace("[", "")
                        .replace("]", "")
                )
                // Carries the value read at bind time, so a later change to the preference is not
                // seen until the cell is bound again.
                detailsScreenIntent.putExtra("activityNumber", activityNumber)
                context.startActivity(detailsScreenIntent)

            }

        }


    }

    // At most three app items, followed by a single "more" item
    override fun getItemCount(): Int {
        // Three packages give 3 app cells and no more cell. Four packages give 4: three apps and
        // the more cell, with the fourth app not shown. An empty list gives 0.
        return if (appsList.size > MAX_ITEMS_DISPLAYED) {
            MAX_ITEMS_DISPLAYED + 1
        } else {
            appsList.size
        }
    }



    /**
     * Finds the label and icon views once, when the holder is created, for reuse on every bind.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appNameTxt: TextView = view.findViewById(R.id.appNameTxt)
        val appIcon: ImageView = view.findViewById(R.id.appIcon)

    }

    class MoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val moreText: TextView = view.findViewById(R.id.moreText)
    }


    /**
     * Returns an empty string when the package is not installed or any lookup fails.
     */
    private fun getApplicationName(context: Context, packageName: String): String {
        var appName = ""

        try {
            val packageManager = context.applicationContext.packageManager
            // Checking installation first returns "" for absent packages. Any other exception is
            // caught and discarded below, also leaving "".
            if (isPackageInstalled(packageName, packageManager)) {
                val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(packageName, 0)
                appName = packageManager.getApplicationLabel(applicationInfo).toString()
            }
        } catch (e: Exception) {
        }

        return appName
    }

    /**
     * Only whether getPackageInfo throws NameNotFoundException matters; the returned info is
     * ignored.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


}
