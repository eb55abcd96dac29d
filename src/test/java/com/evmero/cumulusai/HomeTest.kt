/*
 * Exercises Home's group list and its controls: ordering by switch state, switching, confirmed
 * deletion, opening details, editing, the plus button's permission steps, the overflow menu,
 * logout and back. Helpers find rows by the text of their activities and read the bound rows in
 * order, so list checks compare activity names. startedClass both reads and removes the next
 * started intent, which lets several taps in one test be checked one at a time.
 */
package com.evmero.cumulusai

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.views.AboutUsActivity
import com.evmero.cumulusai.views.ConfigureAppsActivity
import com.evmero.cumulusai.views.DetailsScreenActivity
import com.evmero.cumulusai.views.DeviceSettingsPermissionsActivity1
import com.evmero.cumulusai.views.EmailSetupActivity
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.NotificationActivity
import com.evmero.cumulusai.views.RuntimePermissionsActivity2
import com.evmero.cumulusai.views.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeTest : GroupTestBase() {
    /**
     * The list of group rows; its children are the bound rows in display order.
     */
    private val HomeActivity.groups get() = findViewById<RecyclerView>(R.id.recyclerViewOverView)

    /**
     * Activity names of the bound rows, from top to bottom.
     */
    private fun HomeActivity.shownActivities() = (0 until groups.childCount).map {
        groups.getChildAt(it).findViewById<TextView>(R.id.activitiesValueTxt).text.toString()
    }

    /**
     * Clicks a control inside the row found by its activity name.
     */
    private fun HomeActivity.tap(group: String, id: Int) = groups.row(group).findViewById<View>(id).performClick()

    private fun HomeActivity.startedClass() = shadowOf(this).nextStartedActivity.component!!.className

    /** Two groups switched on, one off. */
    private fun storeThreeGroups() {
        installApps(MAIL, CHAT, GAMES)
        storeGroup(1, MAIL, "Go for Walk", "5")
        storeGroup(2, CHAT, "Yoga Time", "8", switch = 0)
        storeGroup(3, GAMES, "Quotes", "10")
    }

    @Test
    fun homeListsTheGroupsEnabledFirst() {
        storeThreeGroups()
        // Enabled groups come first, with id 3 ahead of id 1, and the disabled Yoga Time comes
        // last.
        assertEquals(listOf("Quotes", "Go for Walk", "Yoga Time"), home().shownActivities())
    }

    @Test
    fun aGroupIsSwitchedOffAndOn() {
        installApps(MAIL, CHAT)
        storeGroup(1, MAIL, "Go for Walk", "5")
        storeGroup(2, CHAT, "Quotes", "10")
        val home = home()
        home.tap("Quotes", R.id.appmonitorswitch)
        assertEquals(0, db.getSwitchStatusRow(2))
        assertEquals("This group has been disabled.", ShadowToast.getTextOfLatestToast())
        // The reorder is read only after pending work settles.
        settle()
        // With Quotes now off, the enabled Go for Walk moves above it.
        assertEquals(listOf("Go for Walk", "Quotes"), home.shownActivities())
        home.tap("Quotes", R.id.appmonitorswitch)
        assertEquals(1, db.getSwitchStatusRow(2))
    }

    @Test
    fun aGroupIsDeletedOnlyOnceConfirmed() {
        installApps(MAIL)
        storeGroup(1, MAIL, "Go for Walk", "5")
        val home = home()
        home.tap("Go for Walk", R.id.deleteIcon)
        // Declining leaves the row in place; only yes removes it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.noBtn).performClick()
        assertTrue(db.isRecordExistscumulusAIAppsList(1))
        home.tap("Go for Walk", R.id.deleteIcon)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertFalse(db.isRecordExistscumulusAIAppsList(1))
        // With the last group gone, the empty-list message shows.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.noAppsTxt).visibility)
    }

    @Test
    fun aTouchOnAGroupsActivitiesOrAppsOpensItsDetails() {
        installApps(MAIL, CHAT)
        storeGroup(1, "$MAIL, $CHAT", "Go for Walk", "5")
        val home = home()
        val row = home.groups.row("Go for Walk")
        // Both the activities text and an app cell open details; each check consumes its start, so
        // the second one proves its own touch.
        row.findViewById<View>(R.id.activitiesValueTxt).touch()
        assertEquals(DetailsScreenActivity::class.java.name, home.startedClass())
        row.findViewById<RecyclerView>(R.id.appsRecyclerView).getChildAt(1).touch()
        assertEquals(DetailsScreenActivity::class.java.name, home.startedClass())
    }

    @Test
    fun deletingOneGroupLeavesTheOthersSwitchesAsTheyWere() {
        storeThreeGroups()
        val home = home()
        // Deleting the enabled Quotes must not change the on and off switches of ids 1 and 2.
        home.tap("Quotes", R.id.deleteIcon)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        settle()
        assertEquals(listOf("Go for Walk", "Yoga Time"), home.shownActivities())
        assertEquals(1, db.getSwitchStatusRow(1))
        assertEquals(0, db.getSwitchStatusRow(2))
    }

    @Test
    fun aGroupIsEditedThroughTheSameThreeScreens() {
        installApps(MAIL, CHAT)
        grantPermissions()
        loadApps()
        // Stored with switch 0, so the saved row's switch of 1 shows that it was written anew.
        storeGroup(1, MAIL, "Go for Walk", "5", switch = 0)
        val home = home()
        home.tap("Go for Walk", R.id.edit_icon)
        val configure = next(home, ConfigureAppsActivity::class.java)
        assertEquals(setOf(MAIL), prefs.getStringSet("selectedApps", null))
        // Adds Chat to the preselected Mail, giving two packages.
        configure.tap("Chat")
        saveEdit(configure)
        val group = db.getCumulusAiAppsDataList(context).single()
        // Packages are stored joined by a comma and a space, and the set ignores their order.
        assertEquals(setOf(MAIL, CHAT), group.packageNamesList.split(", ").toSet())
        assertEquals("Go for Walk", group.activityNames)
        assertEquals("01:30", group.activityTime)
        // Saved as a new selection is: the old row gone, the new one switched on.
        assertEquals(1, group.activitySwitch)
    }

    @Test
    fun plusAsksForWhatIsMissingBeforeTheAppList() {
        val home = home()
        val plus = home.findViewById<View>(R.id.addGroupIcon)
        plus.performClick()
        // With nothing granted yet, plus opens the first device settings step.
        assertEquals(DeviceSettingsPermissionsActivity1::class.java.name, home.startedClass())
        grantPermissions()
        // With everything granted except fine location, the runtime permission step opens instead.
        shadowOf(home.application).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        plus.performClick()
        assertEquals(RuntimePermissionsActivity2::class.java.name, home.startedClass())
        grantPermissions()
        plus.performClick()
        // Once permissions are granted again, plus reaches the app list.
        assertEquals(ConfigureAppsActivity::class.java.name, home.startedClass())
    }

    @Test
    fun theOverflowMenuOpensEachItem() {
        val home = home()
        // Reopens the menu for each item, taps it and takes the started intent.
        fun pick(id: Int): Intent {
            home.findViewById<View>(R.id.ivmenuinflater).performClick()
            shadowOf(home.application).latestPopupWindow.contentView.findViewById<View>(id).performClick()
            return shadowOf(home).nextStartedActivity
        }
        assertEquals(SettingsActivity::class.java.name, pick(R.id.createGroup).component!!.className)
        assertEquals(AboutUsActivity::class.java.name, pick(R.id.aboutUs).component!!.className)
        // Recommend starts a chooser rather than a screen, so its action is compared instead of a
        // class.
        assertEquals(Intent.ACTION_CHOOSER, pick(R.id.recommendUs).action)
        assertEquals(NotificationActivity::class.java.name, pick(R.id.menuNotification).component!!.className)
        assertEquals(EmailSetupActivity::class.java.name, pick(R.id.loginUser).component!!.className)
        assertTrue(prefs.getBoolean("isfromLoginOption", false))
    }

    @Test
    fun logoutAsksThenSignsOut() {
        prefs.edit().putBoolean("islogin", true).putString("userid", "7").commit()
        val home = home()
        home.findViewById<View>(R.id.ivmenuinflater).performClick()
        val menu = shadowOf(home.application).latestPopupWindow.contentView
        // A logged-in user sees no login entry.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.loginLyt).visibility)
        menu.findViewById<View>(R.id.logoutUser).performClick()
        // Home asks first; the sign-out happens only on yes.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertFalse(prefs.getBoolean("islogin", true))
        assertEquals("", prefs.getString("userid", null))
        assertEquals(HomeActivity::class.java.name, home.startedClass())
    }

    @Test
    fun backLeavesTheApp() {
        val home = home()
        home.onBackPressed()
        // Back starts the launcher's home intent and finishes Home.
        assertTrue(shadowOf(home).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(home.isFinishing)
    }
}
