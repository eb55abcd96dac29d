/*
 * A RecyclerView adapter that shows one row per AppsModel: the app's icon and label looked up by
 * package name, the model's activity names with brackets removed, and how long the app has been in
 * the foreground since local midnight today. onCreateViewHolder inflates a row and MyViewHolder
 * caches its four views. onBindViewHolder fills them by calling getApplicationName,
 * getTodayUsageStats and convertSecondsToHoursAndMinutes. The usage query goes through
 * UsageStatsManager, which needs usage access granted to the app.
 */
package com.evmero.cumulusai.adapter

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.AppsModel
import java.util.Calendar

class RecentAppsAdapterNew(
    private val appsList: List<AppsModel>,
    private val context: Context
) : RecyclerView.Adapter<RecentAppsAdapterNew.MyViewHolder>() {

    private var icon: Drawable? = null
    var sharedPreferences: SharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var editor: SharedPreferences.Editor = sharedPreferences.edit()

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView only reuses a
     * holder for the same position; onCreateViewHolder ignores viewType and inflates the same
     * layout each time.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.recent_apps_list_row_new, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            val appsModel = appsList[position]
            // Spaces are stripped from the package name before the lookup. A NameNotFoundException
            // here jumps to the outer catch, so the name, activities and time for that row stay
            // unset.
            icon =
                    context.packageManager.getApplicationIcon(
                            appsModel.packageNamesList.replace(" ", "")
                    )
            holder.appIcon.setImageDrawable(icon)
            holder.appNameTxt.text =
                    getApplicationName(context, appsModel.packageNamesList.replace(" ", ""))


            // The stored activity names are shown as a plain comma list, for example "[Main,
            // Settings]" becomes "Main, Settings".
            var activityNames = appsModel.activityNames
            // Remove square brackets
            activityNames = activityNames.replace("[", "").replace("]", "")


            holder.activitiesValueTxt.text = activityNames



            try {
                // Usage stats are queried again for every bound row. The match uses
                // packageNamesList with its spaces kept, and if several daily entries match, the
                // last one written to the view wins.
                for (stats in getTodayUsageStats(context)) {
                    if (stats.packageName == appsModel.packageNamesList) {
                        // Converts milliseconds to whole seconds, for example 5,430,000 ms becomes
                        // 5430 s.
                        val timeInForeGround = stats.totalTimeInForeground / 1000
                        holder.setTimeValueTxt.text =
                                convertSecondsToHoursAndMinutes(timeInForeGround.toInt())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    // Logs the foreground time of each package
    fun printUsageStats(usageStatsList: List<UsageStats>) {
        for (stats in usageStatsList) {
            Log.i(
                    "UsageStats",
                    "Package: ${stats.packageName}, Total Time: ${stats.totalTimeInForeground} ms"
            )
        }
    }

    // Function to get today's usage stats
    fun getTodayUsageStats(context: Context): List<UsageStats> {
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis // Current time in milliseconds
        // Clears the time-of-day fields so the query window runs from local midnight to the moment
        // of the call.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startTime =
                calendar.timeInMillis // Midnight today (00:00) is the start time of current day

        val usageStatsManager =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        return usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                startTime,
                currentTime
        )
    }

    /**
     * For 5430 s, hours = 1 and minutes = 1830 / 60 = 30, which gives "01 hr 30 mins". For 3660 s
     * the result is "01 hr 01 min". Anything under 60 s gives minutes 0 and returns an empty
     * string. Leftover seconds are dropped.
     */
    fun convertSecondsToHoursAndMinutes(totalSeconds: Int): String {
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60

        return when {
            hours > 0 -> {
                if (hours == 1) {
                    if (minutes == 1) {
                        String.format("%02d hr %02d min", hours, minutes)
                    } else {
                        String.format("%02d hr %02d mins", hours, minutes)
                    }
                } else {

                    if (minutes == 1) {
                        String.format("%02d hrs %02d min", hours, minutes)
                    } else {
                        String.format("%02d hrs %02d mins", hours, minutes)
                    }
                }
            }
            minutes > 0 -> {
                if (minutes == 1) {
                    String.format("%02d min", minutes)
                } else {
                    String.format("%02d mins", minutes)
                }
            }
            else -> {
                ""
            }
        }
    }

    override fun getItemCount(): Int {
        return appsList.size
    }

    /**
     * Looks up the four row views once per inflated row so binding can set them directly.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var appIcon: ImageView = view.findViewById(R.id.appIcon)
        var appNameTxt: TextView = view.findViewById(R.id.appNameTxt)
        var setTimeValueTxt: TextView = view.findViewById(R.id.setTimeValueTxt)
        var activitiesValueTxt: TextView = view.findViewById(R.id.activitiesValueTxt)
    }

    /**
     * Resolves the user-visible label through the application context's PackageManager and returns
     * its string form, which is what the row shows as the app name.
     */
    fun getApplicationName(context: Context, packageName: String?): String {
        var packageManager: PackageManager? = null
        var applicationInfo: ApplicationInfo? = null

        try {
            packageManager = context.applicationContext.packageManager
            applicationInfo = packageManager.getApplicationInfo(packageName!!, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            applicationInfo = null
        }

        val systemName =
                if (packageManager != null) packageManager.getApplicationLabel(applicationInfo!!)
                else null

        return systemName.toString()
    }
}
