/*
 * Starts the monitoring service whenever a broadcast arrives, unless ActivityManager already lists
 * it as running. On Android 8 and later it is started in the foreground with the action "Start";
 * earlier versions get a plain start without that action.
 */
package com.evmero.cumulusai.receivers

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.evmero.cumulusai.service.MonitorService

class BootCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        runServiceMethod(context)
    }


    private fun runServiceMethod(context: Context) {
        try {
            if (!isMyServiceRunning(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val serviceIntent = Intent(context, MonitorService::class.java)
                    serviceIntent.action = "Start"
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(Intent(context, MonitorService::class.java))
                }
            }
        } catch (e: Exception) {
            // Any exception while checking or starting is only printed, and no retry follows.
            e.printStackTrace()
        }
    }


    private fun isMyServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // From Android 8, getRunningServices reports only the caller's own services, which still
        // covers MonitorService here.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (MonitorService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }


}
