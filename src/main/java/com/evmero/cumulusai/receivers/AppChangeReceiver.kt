/*
 * Reacts to package install and removal broadcasts. On an install, it starts the monitoring
 * service if Utility reports that the service is not running, and uses a foreground start on
 * Android 8 and later. On a real uninstall, DatabaseHelper deletes the package from the app-info
 * table, and from each of the two app tables that still list it. Every broadcast that carries a
 * package name then ends with a local APP_UPDATE_ACTION broadcast naming that package.
 */
package com.evmero.cumulusai.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evmero.cumulusai.adapter.AppInfo
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.service.MonitorService
import com.evmero.cumulusai.utility.Utility

import java.util.ArrayList

class AppChangeReceiver() : BroadcastReceiver() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var databaseHelper: DatabaseHelper

    override fun onReceive(context: Context, intent: Intent) {
        // The package name is the scheme-specific part of the package: URI; without data, the
        // receiver returns before doing any work or sending any broadcast.
        val packageName = intent.data?.encodedSchemeSpecificPart ?: return
        // Set before the when block, because handleAppUninstallation reads this field.
        databaseHelper = DatabaseHelper(context)
        when (intent.action) {
            Intent.ACTION_PACKAGE_ADDED -> if (!Utility.isServiceRunning(context)) {
                val monitorServiceIntent = Intent(context, MonitorService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 a background start must use startForegroundService, and the
                    // service then has to call startForeground promptly.
                    context.startForegroundService(monitorServiceIntent)
                } else {
                    context.startService(monitorServiceIntent)
                }
            }
            // An update removes the package with EXTRA_REPLACING before adding it again: it stays installed.
            Intent.ACTION_PACKAGE_REMOVED -> if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) handleAppUninstallation(
                context,
                packageName
            )
        }
        val updateIntent = Intent("APP_UPDATE_ACTION")
        updateIntent.putExtra("packageName", packageName)
        // Sent for every action, including removals that are part of an update and actions other
        // than add or remove.
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent)
    }

    private fun handleAppUninstallation(context: Context, packageName: String) {
        // Remove from the AppInfo table
        databaseHelper.removeAppInfoByPackageName(context, packageName)

        // Remove from other tables if it exists
        if (databaseHelper.doesPackageExistInCumulusAiAppsTable(context, packageName)) {
            databaseHelper.handlePackageRemoval(context, packageName)
        }

        if (databaseHelper.doesPackageExistInCumulusAiCustomAppsTable(context, packageName)) {
            databaseHelper.handleCustomPackageRemoval(context, packageName)
        }
    }

    private fun getAppDetails(context: Context, packageName: String): List<AppInfo> {
        val appInfoList: MutableList<AppInfo> = ArrayList()
        val appInfo = AppInfo()
        appInfo.packageName = packageName
        appInfo.isSelected = false
        appInfo.appName = Utility.getApplicationName(context, packageName)
        appInfo.icon = Utility.getApplicationIconResource(context, packageName)
        appInfoList.add(appInfo)
        return appInfoList
    }


}
