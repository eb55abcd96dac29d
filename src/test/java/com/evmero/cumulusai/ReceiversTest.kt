/*
 * Checks how the app handles system broadcasts. BOOT_COMPLETED goes to the receivers the manifest
 * declares for it and must start MonitorService with action "Start". Package removed and added
 * broadcasts go to the receiver registered when the home screen opens. A removal that is an update
 * must change nothing. A real removal must drop the app from both group tables and the stored app
 * list without starting the service. An added app must start the service.
 */
package com.evmero.cumulusai

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import com.evmero.cumulusai.adapter.AppInfo
import com.evmero.cumulusai.service.MonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReceiversTest : GroupTestBase() {
    /**
     * Each read pops one queued service Intent; it returns null when none is queued, which
     * assertNull relies on.
     */
    private val started get() = shadowOf(context as Application).nextStartedService

    /** Android hands a broadcast to the receivers that the manifest declares for it (this host registers none). */
    private fun deliverToManifestReceivers(intent: Intent) {
        // queryBroadcastReceivers resolves receivers from the manifest. Each one is built by
        // reflection through its no-argument constructor, so a receiver without one would throw
        // here.
        for (info in context.packageManager.queryBroadcastReceivers(intent, 0)) {
            (Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
        }
    }

    @Test
    fun bootStartsTheReminder() {
        deliverToManifestReceivers(Intent(Intent.ACTION_BOOT_COMPLETED))
        val intent = started
        assertEquals(MonitorService::class.java.name, intent.component!!.className)
        assertEquals("Start", intent.action)
    }

    @Test
    fun aRemovedAppLeavesItsGroupsAndAnAddedAppStartsTheReminder() {
        installApps(MAIL, CHAT)
        // Seeds one group in each table, listing MAIL and CHAT in opposite orders, so removal is
        // checked at both the end and the start of the list.
        db.addAppInfoList(listOf(MAIL, CHAT).map { AppInfo().apply { packageName = it } })
        db.insertCumulusAiAppsData("$MAIL, $CHAT", "Go for Walk", "", "5", "00:01", 1, 0, 1, 0, 1, "01-01-2025", "false")
        db.insertCumulusAiCustomAppsData("$CHAT, $MAIL", "Run", "Run", "", "00:01", 2, 0, 1, 0, 1, "01-01-2025", "false")
        home() // registers the receiver
        // Clears the services started while opening home, so `started` later sees only what the
        // broadcasts start.
        shadowOf(context as Application).clearStartedServices()

        // An update of an installed app removes it with EXTRA_REPLACING first: its groups keep it.
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$CHAT")).putExtra(Intent.EXTRA_REPLACING, true))
        settle()
        assertEquals("$MAIL, $CHAT", db.getSingleCumulusAIAppsListRow(1).single().packageNamesList)
        assertEquals(listOf(MAIL, CHAT), db.getAppInfoList().map { it.packageName })

        // A real removal: the package leaves the package manager first, and the broadcast carries
        // no EXTRA_REPLACING.
        shadowOf(context.packageManager).removePackage(CHAT)
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$CHAT")))
        settle()
        // Trimmed because dropping CHAT from "MAIL, CHAT" can leave whitespace from the ", "
        // separator.
        assertEquals(MAIL, db.getSingleCumulusAIAppsListRow(1).single().packageNamesList.trim())
        assertEquals(MAIL, db.getSingleCumulusAICustomAppsListRow(2).single().packageNamesList.trim())
        assertEquals(listOf(MAIL), db.getAppInfoList().map { it.packageName })
        // A removal alone starts no service.
        assertNull(started)

        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$GAMES")))
        settle()
        assertEquals(MonitorService::class.java.name, started.component!!.className)
    }
}
