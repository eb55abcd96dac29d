/*
 * Robolectric tests of how the user's groups move between the on-device database and the server
 * reached through AppTest. A test logs in by email and OTP, saves a group, and opens Home, whose
 * resume uploads it. It then changes the row, its switch, the token or the network, resumes Home
 * again, and compares the stored row, read by group(), with the server's copy, read by
 * serverGroup(). The db field is shared by these helpers and must be set before group() runs.
 * Prefs such as jwToken and the queue of offline deletes are altered directly to set up each case.
 */
package com.evmero.cumulusai

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.views.DetailsScreenActivity
import com.evmero.cumulusai.views.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class SyncTest : AppTest() {
    /**
     * The package of the one group that saveGroup stores; update() rewrites rows under it.
     */
    private val pkg = "com.example.mail"
    /**
     * Set by saveGroup in each test, or replaced after the fresh install; group() fails if it is
     * read before that.
     */
    private lateinit var db: DatabaseHelper

    /**
     * Logged in by email and OTP, a group saved on the device ([before] then runs), then Home opened: it uploads the group
     * on resume. Back on Home once more, the list shows the group under its server id.
     */
    private fun homeWithSyncedGroup(before: () -> Unit = {}): ActivityController<HomeActivity> {
        // nanoTime gives each login a new address, so no account or OTP from an earlier login is
        // reused.
        val verify = logIn("t3-sync-${System.nanoTime()}@example.com")
        // Login counts as done once islogin is stored and the verify screen has started its next
        // screen; peek leaves that intent in place.
        waitUntil { prefs.getBoolean("islogin", false) && shadowOf(verify).peekNextStartedActivity() != null }
        db = saveGroup(pkg)
        // Runs after the group is saved and before Home opens, so it can change the row or prefs
        // that Home's first resume reads.
        before()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // activitySync turning 1 on the row marks the upload as done.
        waitUntil { group().activitySync == 1 }
        return home.pause().resume()
    }

    /**
     * single() throws unless the device holds exactly one group, so each test here keeps one.
     */
    private fun group() = db.getCumulusAiAppsDataList(context).single()

    /**
     * Likewise throws unless the server holds exactly one group.
     */
    private fun serverGroup() = serverGroups().single().asJsonObject

    /** Logged in by email and OTP with groups kept on the device: Home opens once, and this screen is closed. */
    private fun logInToHome() {
        val verify = logIn("t3-sync-${System.nanoTime()}@example.com")
        // Waits for the verify screen to finish.
        waitUntil { verify.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
        // A second read gives null, so Home was started only once.
        assertEquals(null, shadowOf(verify).nextStartedActivity)
        // The device row now carries the id that the server gave the group.
        assertEquals(group().userActivityIds, serverGroup().get("userActivitiesId").asInt)
    }

    @Test
    fun groupsKeptOnTheDeviceAreUploadedAtLogin() {
        db = saveGroup(pkg)
        // Registers com.example.paint as installed, the package of the custom row inserted below.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.paint"; applicationInfo = ApplicationInfo() })
        db.insertCumulusAiCustomAppsData("com.example.paint", "Paint", "A picture a day", "12", "00:45", 1, 0, 1, 0, 1, "17/12/2026 10:00", "false")
        logInToHome()
        assertEquals("Paint", db.getCumulusAiCustomAppsDataList(context).single().activityNames)
    }

    @Test
    fun aServerAnswerWithoutAnEmptyListStillLogsIn() {
        db = saveGroup(pkg)
        // The server then leaves out an empty userActivitiesList or customActivities key from its
        // getUserActivities answer instead of sending [].
        server.setOmitEmptyLists(true)
        try {
            logInToHome()
        } finally {
            server.setOmitEmptyLists(false)
        }
    }

    /** Rewrites the stored group as the app's screens do. */
    private fun update(switch: Int, edited: Int, time: String = group().activityTime) = group().let { g ->
        db.cumulusAIAppsListRowUpdateData(pkg, g.activityNames, g.activityDesc, g.activityId, time, g.userActivityIds,
            g.activityTimeId, switch, g.activitySync, edited, g.activityTimeStamp, g.systemPref)
    }

    @Test
    fun newAndEditedGroupsAreUploadedOnHomesResume() {
        val home = homeWithSyncedGroup()
        assertEquals(group().userActivityIds, serverGroup().get("userActivitiesId").asInt)
        // The first upload carried the saved time of 00:30.
        assertEquals("00:30", serverGroup().get("timeLimit").asString)
        // A synced row changed on the device is marked as not yet sent.
        val g = group()
        db.cumulusAIAppsListRowUpdateData(pkg, g.activityNames, g.activityDesc, g.activityId, "01:15", g.userActivityIds,
            g.activityTimeId, g.activitySwitch, g.activitySync, 0, g.activityTimeStamp, g.systemPref)
        home.pause().resume()
        // Done once the server holds the new time and the row is marked as sent again, with edited
        // back at 1.
        waitUntil { serverGroup().get("timeLimit").asString == "01:15" && group().activitySyncEdited == 1 }
    }

    @Test
    fun withoutATokenHomeGetsOneBeforeUploading() {
        // With jwToken gone before Home opens, the test passes only if the upload still happens.
        homeWithSyncedGroup { prefs.edit().remove("jwToken").commit() }
        assertEquals(group().userActivityIds, serverGroup().get("userActivitiesId").asInt)
    }

    @Test
    fun aGroupSwitchedOffStaysOffWhenItAndItsEditAreUploaded() {
        // The row is switched off and marked as edited before Home first uploads it.
        val home = homeWithSyncedGroup { update(switch = 0, edited = 1) }
        assertEquals(0, group().activitySwitch)
        // A later time edit left unsent (edited 0), with the switch still 0.
        update(switch = 0, edited = 0, time = "01:15")
        home.pause().resume()
        waitUntil { group().activitySyncEdited == 1 }
        // Uploading the edit leaves the switch off.
        assertEquals(0, group().activitySwitch)
    }

    @Test
    fun anAnswerRefusingAnExpiredTokenLosesNeitherGroupsNorEdits() {
        val home = homeWithSyncedGroup()
        // A time edit left unsent.
        update(switch = 1, edited = 0, time = "01:15")
        // A new day: Home's resume also pulls the user's groups.
        prefs.edit().putString("jwToken", "Bearer expired").putString("activeUserDate", "").commit()
        home.pause().resume()
        answered()
        // The edit is still marked as unsent after the refused call, so a later upload can send
        // it.
        assertEquals(0, group().activitySyncEdited)
    }

    @Test
    fun switchChangesReachTheServer() {
        val home = homeWithSyncedGroup()
        rowView(home.get(), R.id.appmonitorswitch).performClick()
        // The server holds the switch state as the string "false", not as a boolean.
        waitUntil { serverGroup().get("groupSwitchStatus").asString == "false" }
        assertEquals(0, group().activitySwitch)
    }

    @Test
    fun theDetailsSwitchTurnsTheGroupOffAndOnOnTheServer() {
        val home = homeWithSyncedGroup().get()
        rowView(home, R.id.activitiesValueTxt).touch()
        // The details screen is built from the intent that the touch on the row started.
        val details = Robolectric.buildActivity(DetailsScreenActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val switch = details.findViewById<View>(R.id.detailsSwitchIcon)
        switch.touch()
        waitUntil { serverGroup().get("groupSwitchStatus").asString == "false" }
        switch.touch()
        waitUntil { serverGroup().get("groupSwitchStatus").asString == "true" }
        assertEquals(1, group().activitySwitch)
    }

    @Test
    fun aGroupDeletedOfflineIsDeletedOnTheServerOnceBackOnline() {
        val home = homeWithSyncedGroup()
        // Read before deleting, since the row and its id are gone afterwards.
        val id = group().userActivityIds
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // Without an active network the delete below is queued rather than sent, as the checks
        // after it show.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        rowView(home.get(), R.id.deleteIcon).performClick()
        // Confirms the delete in the dialog that the delete icon opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertTrue(db.getCumulusAiAppsDataList(context).isEmpty())
        // The queued id is kept as a string in a pref string set.
        assertEquals(setOf(id.toString()), prefs.getStringSet("offlineDeleteUserActivityId", null))
        assertEquals(1, serverGroups().size())

        // Back online, a delete that the server refuses (an expired token) stays queued.
        val token = prefs.getString("jwToken", "")
        prefs.edit().putString("jwToken", "Bearer expired").commit()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        home.pause().resume()
        answered()
        // The id stays queued after the refused delete.
        assertEquals(setOf(id.toString()), prefs.getStringSet("offlineDeleteUserActivityId", null))

        // Home's next resume sends it again, and once the server deletes it the queue is emptied so that it is sent once.
        prefs.edit().putString("jwToken", token).commit()
        home.pause().resume()
        // Done once the server holds no group and the queue is empty.
        waitUntil { serverGroups().size() == 0 && prefs.getStringSet("offlineDeleteUserActivityId", null)!!.isEmpty() }
    }

    @Test
    fun theUsersGroupsComeBackOnAFreshInstallAfterLogin() {
        homeWithSyncedGroup()
        val email = prefs.getString("adminEmail", "")!!
        val id = group().userActivityIds
        answered() // the old install's calls end before it is gone
        // A fresh install: no database, no prefs.
        context.deleteDatabase("cumulusai.db")
        prefs.edit().clear().commit()
        newProcess()
        db = DatabaseHelper(context)
        // The same address as before, so the server still holds that user's group.
        val verify = logIn(email)
        // Waits until Home is the next screen, without taking its intent off the queue.
        waitUntil { shadowOf(verify).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }
        val g = group()
        // The row came back from the server with the saved group's id, package, time and name.
        assertEquals(id, g.userActivityIds)
        assertEquals(pkg, g.packageNamesList)
        assertEquals("00:30", g.activityTime)
        assertEquals("Go for Walk", g.activityNames)
    }
}
