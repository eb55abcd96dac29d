/*
 * Shows today's foreground time for apps recorded in the "recentlyOpenApps" preference set,
 * listing only those used for at least a minute. Views, preferences and DatabaseHelper are bound
 * in onCreateView, and onResume then rebuilds the list each time the fragment becomes visible. For
 * every stored package name it queries today's usage stats, and for a match with a non-empty
 * formatted time it pulls that package's rows from the database through Utility. The list either
 * fills the RecyclerView through a new RecentAppsAdapterNew or, when empty, is replaced by the
 * no-apps message.
 */
package com.evmero.cumulusai.fragments

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.RecentAppsAdapterNew
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.Utility

import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashSet

class RecentActivityFragmentNew : Fragment() {
    private lateinit var recyclerViewOverView: RecyclerView
    private var noAppsTxt: TextView? = null
    private var titleTxt: TextView? = null

    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    private var databaseHelper: DatabaseHelper? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_recent_activity, container, false)
        recyclerViewOverView = view.findViewById(R.id.recyclerViewOverView)
        noAppsTxt = view.findViewById(R.id.noAppsTxt)
        titleTxt = view.findViewById(R.id.titleTxt)

        sharedPreferences = requireContext().getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        databaseHelper = DatabaseHelper(requireContext())
        return view
    }

    /**
     * Example: 3725 seconds gives 1 hour and (3725 % 3600) / 60 = 2 minutes, so "01 hr 02 mins";
     * anything under 60 seconds returns "".
     */
    fun convertSecondsToHoursAndMinutes(totalSeconds: Int): String {
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val formattedTime: String
        if (hours > 0) {
            formattedTime = if (hours == 1) {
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
        } else if (minutes > 0) {
            formattedTime = if (minutes == 1) {
                String.format("%02d min", minutes)
            } else {
                String.format("%02d mins", minutes)
            }
        } else {
            formattedTime = ""
        }
        return formattedTime
    }

    /**
     * The range runs from local midnight today up to the current moment, so results cover only the
     * part of today that has passed.
     */
    fun getTodayUsageStats(context: Context): List<UsageStats> {
        val calendar = Calendar.getInstance()
        val now: Long = calendar.timeInMillis
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val todayStartTime: Long = calendar.timeInMillis

        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        return usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, todayStartTime, now)
    }

    override fun onResume() {
        super.onResume()
        val list = ArrayList<AppsModel>()
        // The set is read fresh on each resume, so apps added elsewhere appear the next time this
        // fragment is shown.
        val appsList = sharedPreferences.getStringSet("recentlyOpenApps", LinkedHashSet()) as Set<String>
        for (packageName in appsList) {
            try {
                // The stats are queried again for every package, and an exception skips only the
                // package that raised it.
                val usageStatsList = getTodayUsageStats(requireContext())
                for (usageStats in usageStatsList) {
                    if (usageStats.packageName == packageName) {
                        // totalTimeInForeground is in milliseconds and is truncated to whole
                        // seconds before formatting.
                        val usageTime = (usageStats.totalTimeInForeground / 1000).toInt()
                        val time = convertSecondsToHoursAndMinutes(usageTime)
                        // An empty string means under one minute, so such apps are left out of the
                        // list.
                        if (time.isNotEmpty()) {
                            val result = Utility.getRecentAppsListFromDB(requireContext(), packageName)
                            // Add the package's entries only once
                            if (list.none { it.packageNamesList == packageName }) {
                                list.addAll(result)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Each resume swaps between showing the list with its title and showing the no-apps text.
        if (list.size > 0) {
            recyclerViewOverView.visibility = View.VISIBLE
            noAppsTxt?.visibility = View.GONE
            titleTxt?.visibility = View.VISIBLE
        } else {
            recyclerViewOverView.visibility = View.GONE
            noAppsTxt?.visibility = View.VISIBLE
            titleTxt?.visibility = View.GONE
        }

        recyclerViewOverView.layoutManager = LinearLayoutManager(requireContext())
        // A new adapter is attached every time, replacing whatever the previous resume displayed.
        recyclerViewOverView.adapter = RecentAppsAdapterNew(list, requireContext())
    }
}
