/*
 * Drives the group details screen end to end: each test stores a group, opens Home, touches that
 * group's row and then works the details screen through its switch, overflow menu, delete, edit or
 * cloud icon. Afterwards it checks the stored row. openDetails installs the apps, stores the group
 * under id 1 and reaches the screen, so every id-based check reads that same row. The menu helper
 * reopens the popup on each call, so a label read after a tap reflects the state that tap
 * produced.
 */
package com.evmero.cumulusai

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evmero.cumulusai.views.ConfigureAppsActivity
import com.evmero.cumulusai.views.DetailsScreenActivity
import com.evmero.cumulusai.views.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DetailsTest : GroupTestBase() {
    /** A touch on the group's row opens the details screen. */
    private fun HomeActivity.details(group: String): DetailsScreenActivity {
        findViewById<RecyclerView>(R.id.recyclerViewOverView).row(group).findViewById<View>(R.id.appDetailsLyt).touch()
        return next(this, DetailsScreenActivity::class.java)
    }

    /**
     * With no arguments the group holds only MAIL; the apps are joined with commas, so seventeen
     * packages become one comma-separated string stored under id 1.
     */
    private fun openDetails(vararg apps: String = arrayOf(MAIL)): DetailsScreenActivity {
        installApps(*apps)
        storeGroup(1, apps.joinToString(","), "Go for Walk", "5")
        return home().details("Go for Walk")
    }

    private fun DetailsScreenActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the options icon and returns the content of the newest popup, so each call reads a
     * freshly opened menu.
     */
    private fun DetailsScreenActivity.menu(): View {
        findViewById<View>(R.id.optionsMenu).performClick()
        return shadowOf(application).latestPopupWindow.contentView
    }

    @Test
    fun showsTheGroupOpenedFromHome() {
        val details = openDetails()
        assertEquals("Activity - 1 Info", details.text(R.id.cumulusAiText))
        assertEquals("Remind me every 01 hr 30 mins", details.text(R.id.hourText))
        assertNotNull(details.findViewById<View>(R.id.activitiesDetailsRecyclerView).withText("Go for Walk"))
        assertNotNull(details.findViewById<View>(R.id.viewPager).withText("Mail"))
        assertTrue(details.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.detailsSwitchIcon).isChecked)
        // A single app fits on one page, so the page dots stay hidden.
        assertEquals(View.GONE, details.findViewById<View>(R.id.dotsIndicator).visibility)
    }

    @Test
    fun moreThanSixteenAppsArePagedWithDots() {
        // Seventeen apps are one more than the sixteen a page holds in this expectation: sixteen
        // fill the first page and one the second, giving two pages and visible dots.
        val details = openDetails(*Array(17) { "com.example.app$it" })
        assertEquals(2, details.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.dotsIndicator).visibility)
    }

    @Test
    fun everyAppOfTheGroupShowsItsName() {
        // The list is stored in brackets, and one app has a styled label.
        val apps = List(5) { "com.example.app$it" }
        installApps(*apps.toTypedArray())
        styleLabel(apps[0], "App0")
        storeGroup(1, apps.joinToString(",", "[", "]"), "Go for Walk", "5")
        val page = home().details("Go for Walk").findViewById<ViewPager2>(R.id.viewPager).findViewById<RecyclerView>(R.id.recyclerView)
        // Reads the name view of each bound row on the first page.
        val names = (0 until page.childCount).map { page.getChildAt(it).findViewById<TextView>(R.id.appName) }
        // Only visible names count and the sets ignore order, so the styled first label must still
        // read App0 alongside App1 to App4.
        assertEquals(List(5) { "App$it" }.toSet(), names.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }.toSet())
    }

    @Test
    fun theSwitchDisablesAndEnablesTheGroup() {
        val switch = openDetails().findViewById<View>(R.id.detailsSwitchIcon)
        // Each click toggles the stored switch of group 1, first to 0 and then back to 1.
        switch.performClick()
        assertEquals(0, db.getSwitchStatusRow(1))
        switch.performClick()
        assertEquals(1, db.getSwitchStatusRow(1))
    }

    @Test
    fun theMenuDisablesAndEnablesTheGroup() {
        val details = openDetails()
        val disable = details.menu().findViewById<TextView>(R.id.disableMenuTxt)
        assertEquals("Disable", disable.text.toString())
        disable.performClick()
        assertEquals(0, db.getSwitchStatusRow(1))
        // The menu is opened again after the tap, so its label now reads Enable for the disabled
        // group.
        val enable = details.menu().findViewById<TextView>(R.id.disableMenuTxt)
        assertEquals("Enable", enable.text.toString())
        enable.performClick()
        assertEquals(1, db.getSwitchStatusRow(1))
        assertEquals("Disable", details.menu().findViewById<TextView>(R.id.disableMenuTxt).text.toString())
    }

    @Test
    fun deleteAsksThenRemovesTheGroupAndGoesHome() {
        val details = openDetails()
        details.findViewById<View>(R.id.detailsDeleteIcon).performClick()
        // The group is removed only through the dialog's yes button; afterwards Home must be the
        // next started screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertFalse(db.isRecordExistscumulusAIAppsList(1))
        next(details, HomeActivity::class.java)
    }

    @Test
    fun anEditFromTheIconStartsWithTheGroupsAppsAndKeepsItsOwnActivities() {
        installApps(MAIL)
        grantPermissions()
        loadApps()
        storeGroup(1, MAIL, "Yoga Time", "8")
        val home = home()
        // Home's "+" stores the system-preferences flag for a new group; the user steps back.
        home.findViewById<View>(R.id.addGroupIcon).performClick()
        // Taking the started intent discards it, so the later next call finds the edit screen
        // rather than this one.
        shadowOf(home).nextStartedActivity
        val details = home.details("Yoga Time")
        details.findViewById<View>(R.id.detailsEditIcon).performClick()
        val configure = next(details, ConfigureAppsActivity::class.java)
        // The edit begins with the group's own app already selected.
        assertEquals(setOf(MAIL), prefs.getStringSet("selectedApps", null))
        saveEdit(configure)
        val group = db.getCumulusAiAppsDataList(context).single()
        assertEquals("Yoga Time", group.activityNames)
        // The flag written by the plus tap must not carry into the edited group, which keeps
        // false.
        assertEquals("false", group.systemPref)
    }

    @Test
    fun theCloudIconWhileLoggedOutStartsGoogleSignIn() {
        val details = openDetails()
        details.findViewById<View>(R.id.cloud_sync).performClick()
        // Started for result (request code 1000) once the Google client has signed out.
        var signIn: Intent? = null
        waitUntil {
            // Pulls queued started-for-result intents until the queue is empty or one with the
            // sign-in request code turns up; waitUntil repeats this until that intent exists.
            signIn = generateSequence { shadowOf(details).nextStartedActivityForResult }.firstOrNull { it.requestCode == 1000 }?.intent
            signIn != null
        }
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn!!.component!!.className)
    }

    @Test
    fun aSystemPreferencesGroupKeepsItsFlagAndActivitiesAfterTheSwitch() {
        installApps(MAIL, CHAT, GAMES, "com.example.news")
        // Four comma-separated apps under one group, with two activities and two matching values,
        // flagged as system preferences.
        storeGroup(1, "$MAIL, $CHAT, $GAMES, com.example.news", "Go for Walk, Quotes", "5, 10", systemPref = "true")
        val home = home()
        // The fourth app of a group shows as "more", which opens the details too.
        val apps = home.findViewById<RecyclerView>(R.id.recyclerViewOverView).getChildAt(0)
            .findViewById<RecyclerView>(R.id.appsRecyclerView)
        // Index 3 is the fourth app cell, the one shown as more.
        apps.getChildAt(3).touch()
        val details = next(home, DetailsScreenActivity::class.java)
        details.findViewById<View>(R.id.detailsSwitchIcon).performClick()
        // Switching must leave the stored flag at true.
        assertEquals("true", db.getsystemPrefStatusRow(1))
        // Its activities, not the "System Preferences" label the screen shows for them.
        assertEquals("Go for Walk, Quotes", db.getCumulusAiAppsDataList(context).single().activityNames)
    }
}
