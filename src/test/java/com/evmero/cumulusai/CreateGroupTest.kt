/*
 * Drives group creation and editing through the app list, interval and activity screens back to
 * Home, and checks what the database, preferences and toasts hold. GroupTestBase prepares the
 * device: it installs launcher apps, grants permissions, runs the splash screen so the app list is
 * stored, and can store groups directly. Screens are chained with next(), which takes the intent
 * the previous screen started, builds that activity with it and advances the looper a second.
 * Choices carried between screens live in the "pref" preferences (selectedApps, appTimer,
 * selectedActivitiesNAMES), which some tests seed directly or read back from disk.
 */
package com.evmero.cumulusai

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.QueuedWork
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.views.ConfigureAppsActivity
import com.evmero.cumulusai.views.DeviceSettingsPermissionsActivity1
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.SelectActivitiesScreen
import com.evmero.cumulusai.views.SelectTimeActivity
import com.evmero.cumulusai.views.SplashActivity
import com.google.android.material.timepicker.MaterialTimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** Shared by CreateGroupTest, HomeTest and DetailsTest: installed apps, permissions, stored groups, screens. */
@Config(qualifiers = "w411dp-h891dp")
abstract class GroupTestBase : AppTest() {
    /**
     * Package names whose derived labels (Mail, Chat, Games) are what the tests find and tap rows
     * by.
     */
    companion object {
        const val MAIL = "com.example.mail"
        const val CHAT = "com.example.chat"
        const val GAMES = "com.example.games"
    }

    /** Installs launcher apps whose label is the last part of the package name, capitalised ("Mail"). */
    fun installApps(vararg packages: String) {
        val pm = shadowOf(context.packageManager)
        for (p in packages) {
            // For example, "com.example.mail" gives "mail" after the last dot, then "Mail" with
            // its first letter upper-cased.
            val label = p.substringAfterLast('.').replaceFirstChar { it.uppercase() }
            pm.installPackage(PackageInfo().apply {
                packageName = p
                applicationInfo = ApplicationInfo().apply { packageName = p; nonLocalizedLabel = label }
            })
            // Each app gets an icon, as a device's package manager would return one for an
            // installed app.
            pm.setApplicationIcon(p, ColorDrawable(Color.BLUE))
            val main = ComponentName(p, "$p.Main")
            pm.addActivityIfNotPresent(main)
            // A MAIN intent filter with the LAUNCHER category makes the app appear in a query for
            // launcher activities.
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** Gives an installed app a styled (bold) label, as an app's own resources may give it. */
    fun styleLabel(p: String, label: String) {
        // The installed record is changed in place, so later label lookups see the bold span over
        // the whole label.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(p).applicationInfo!!.nonLocalizedLabel =
            SpannableString(label).apply { setSpan(StyleSpan(Typeface.BOLD), 0, label.length, 0) }
    }

    /** Overlay, usage access and the runtime permissions that group creation asks for. */
    fun grantPermissions() {
        // Each permission kind is set through its own shadow: overlays through Settings, usage
        // access through an AppOps mode for this uid and package, and the runtime permissions
        // through the Application.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /** The splash screen stores the installed launcher apps that the group screens list. */
    fun loadApps() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The app list is stored after the splash screen starts, so the test polls the database
        // until it holds entries.
        waitUntil { db.getAppInfoList().isNotEmpty() }
        // Lets the splash screen route on and forgets where it went.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // Drains every intent the splash screen started, so a later next() cannot pick up one of
        // them.
        while (shadowOf(splash).nextStartedActivity != null) continue
    }

    /**
     * Advances the main looper's clock by one second and runs the tasks that come due, including
     * delayed ones posted by clicks.
     */
    fun settle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    /** Starts the activity that [from] started, as Android would, and checks its class. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // The intent is passed to the new activity so its extras, such as the id of the group
        // being edited, reach it.
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle() }
    }

    fun View.withText(text: String): View? = when {
        // The match uses toString(), so styled text matches its plain characters; the search is
        // depth-first and returns the first match or null.
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /** The shown row (list item) that holds [text]. */
    fun RecyclerView.row(text: String): View = (0 until childCount).map { getChildAt(it) }.first { it.withText(text) != null }

    /**
     * Each access builds a new DatabaseHelper over the app's context.
     */
    val db get() = DatabaseHelper(context)

    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }

    /**
     * Clicks the row's apps_main_layout, the view that takes the click, rather than the matched
     * text view.
     */
    fun ConfigureAppsActivity.tap(app: String) =
        findViewById<RecyclerView>(R.id.recyclerView).row(app).findViewById<View>(R.id.apps_main_layout).performClick()

    fun SelectActivitiesScreen.tap(activity: String) =
        findViewById<RecyclerView>(R.id.activitiesRecyclerView).row(activity).findViewById<View>(R.id.activityLyt).performClick()

    /** An edit's way on from the prefilled app list: its interval kept, [change] made to its activities, then Done. */
    fun saveEdit(configure: ConfigureAppsActivity, change: SelectActivitiesScreen.() -> Unit = {}): HomeActivity {
        // No time is picked on the interval screen, so Continue relies on the interval kept from
        // the group being edited.
        configure.findViewById<View>(R.id.done_btn).performClick()
        val time = next(configure, SelectTimeActivity::class.java)
        time.findViewById<View>(R.id.btn_continue).performClick()
        val activities = next(time, SelectActivitiesScreen::class.java)
        activities.change()
        activities.findViewById<View>(R.id.btn_done).performClick()
        return next(activities, HomeActivity::class.java)
    }

    /** A group as the app stores it. */
    fun storeGroup(id: Int, apps: String, names: String, ids: String, switch: Int = 1, systemPref: String = "false") {
        // Only the apps, names, ids, switch and system preference vary; the interval is always
        // "01:30" and the remaining columns are fixed.
        db.insertCumulusAiAppsData(apps, names, "", ids, "01:30", id, 0, switch, 0, 1, "01-01-2025", systemPref)
    }
}

class CreateGroupTest : GroupTestBase() {
    private fun pickTime(screen: SelectTimeActivity, hour: String, minute: String) {
        // The picker opens as a fragment tagged "MainActivity", found after the settle lets its
        // transaction run.
        screen.findViewById<View>(R.id.setTimeLyt).performClick()
        settle()
        val picker = screen.supportFragmentManager.findFragmentByTag("MainActivity") as MaterialTimePicker
        val view = picker.requireView()
        // The mode button switches the picker to keyboard input, so the hour and minute can be
        // typed instead of dialled.
        view.findViewById<View>(com.google.android.material.R.id.material_timepicker_mode_button).performClick()
        settle()
        // Each text input is a layout that wraps its EditText, so edit() searches inside it for
        // the field.
        view.findViewById<ViewGroup>(com.google.android.material.R.id.material_hour_text_input).edit().setText(hour)
        view.findViewById<ViewGroup>(com.google.android.material.R.id.material_minute_text_input).edit().setText(minute)
        view.findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        settle()
    }

    /**
     * Recurses depth-first; runCatching skips a child that is neither an EditText nor a group, or
     * that holds none, and firstNotNullOf throws when no child has one.
     */
    private fun View.edit(): EditText = if (this is EditText) this else (this as ViewGroup).let { g ->
        (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).edit() }.getOrNull() }
    }

    /** Home's "+" with the permissions granted opens the app list. */
    private fun openConfigure(): ConfigureAppsActivity {
        // Permissions come first so Done goes on without the permissions popup, and loadApps comes
        // next because the app list is read from the database.
        grantPermissions()
        loadApps()
        val home = home()
        home.findViewById<View>(R.id.addGroupIcon).performClick()
        return next(home, ConfigureAppsActivity::class.java)
    }

    /** Mail, every 1 h 30 min, with the built-in [builtIn] activities and a custom one, through the three screens. */
    private fun makeGroup(configure: ConfigureAppsActivity, builtIn: List<String>, title: String, description: String): HomeActivity {
        configure.tap("Mail")
        configure.findViewById<View>(R.id.done_btn).performClick()
        val time = next(configure, SelectTimeActivity::class.java)
        pickTime(time, "1", "30")
        time.findViewById<View>(R.id.btn_continue).performClick()
        // The user's own choice of activities.
        val activities = next(time, SelectActivitiesScreen::class.java)
        // The settle after this click lets the activity rows be laid out before they are tapped.
        activities.findViewById<View>(R.id.checkBox2).performClick()
        settle()
        builtIn.forEach { activities.tap(it) }
        // Tapping "Others" brings up the custom title and description fields that are filled next.
        activities.tap("Others")
        settle()
        activities.findViewById<EditText>(R.id.customactivityTitle).setText(title)
        activities.findViewById<EditText>(R.id.customactivityDesc).setText(description)
        activities.findViewById<View>(R.id.btn_done).performClick()
        return next(activities, HomeActivity::class.java)
    }

    @Test
    fun aGroupMadeThroughTheThreeScreensIsSavedAndListedOnHome() {
        installApps(MAIL, CHAT, GAMES)
        val configure = openConfigure()
        // The three installed launcher apps are all listed, so the adapter holds three items.
        assertEquals(3, configure.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        val home = makeGroup(configure, listOf("Go for Walk"), "Stretch", "Stand up and stretch")
        val group = db.getCumulusAiAppsDataList(context).single()
        assertEquals(MAIL, group.packageNamesList)
        assertEquals("01:30", group.activityTime)
        // Activity names are stored joined by ", ", and they are compared as a set so their order
        // does not matter.
        assertEquals(setOf("Go for Walk", "Stretch"), group.activityNames.split(", ").toSet())
        assertTrue(group.activityDesc.contains("Stand up and stretch"))
        val row = home.findViewById<RecyclerView>(R.id.recyclerViewOverView).getChildAt(0)
        // The stored "01:30" is shown on Home's row as 01 hours and 30 minutes.
        assertEquals("Remind me every 01 hr 30 mins", row.findViewById<TextView>(R.id.setTimeValueTxt).text.toString())
    }

    @Test
    fun aGroupWithOnlyACustomActivityKeepsWhatAnEditAdds() {
        installApps(MAIL)
        val home = makeGroup(openConfigure(), listOf(), "Breathe", "Ten slow breaths")
        // A group with only a custom activity is saved in the custom table.
        assertEquals("Breathe", db.getCumulusAiCustomAppsDataList(context).single().activityNames)
        // Looked up by its id, a group kept only in the custom table is found there.
        val custom = db.getCumulusAiCustomAppsDataList(context).single()
        assertEquals(custom.id, db.getSingleCumulusAIAppsListRow(custom.userActivityIds).single().id)

        home.findViewById<RecyclerView>(R.id.recyclerViewOverView).row("Breathe").findViewById<View>(R.id.edit_icon).performClick()
        saveEdit(next(home, ConfigureAppsActivity::class.java)) { tap("Go for Walk") }
        // After the edit, the two tables together must hold exactly one group; single() fails if
        // the group was saved twice or lost.
        val group = (db.getCumulusAiAppsDataList(context) + db.getCumulusAiCustomAppsDataList(context)).single()
        assertEquals(setOf("Breathe", "Go for Walk"), group.activityNames.split(", ").toSet())
        assertTrue(group.activityDesc.contains("Ten slow breaths"))
    }

    @Test
    fun anEditRefusedForHavingNoActivityKeepsTheGroup() {
        installApps(MAIL)
        grantPermissions()
        loadApps()
        storeGroup(1, MAIL, "Go for Walk", "5")
        val home = home()
        home.findViewById<RecyclerView>(R.id.recyclerViewOverView).row("Go for Walk").findViewById<View>(R.id.edit_icon).performClick()
        val configure = next(home, ConfigureAppsActivity::class.java)
        configure.findViewById<View>(R.id.done_btn).performClick()
        val time = next(configure, SelectTimeActivity::class.java)
        time.findViewById<View>(R.id.btn_continue).performClick()
        val activities = next(time, SelectActivitiesScreen::class.java)
        // Go for Walk was the group's only activity, so this tap unchecks it and leaves none
        // checked.
        activities.tap("Go for Walk")
        activities.findViewById<View>(R.id.btn_done).performClick()
        assertEquals("Please select any of the activities to configure the application.", ShadowToast.getTextOfLatestToast())
        // The refused edit leaves the stored group's activities unchanged.
        assertEquals("Go for Walk", db.getCumulusAiAppsDataList(context).single().activityNames)
    }

    @Test
    fun theAppListOfAGroupThatIsGoneCloses() {
        // No group is stored in this test, so the id in the extras matches none.
        val intent = Intent(context, ConfigureAppsActivity::class.java).putExtra("isFromGroup", true).putExtra("userActivitiesIdsFromDB", 7)
        val configure = Robolectric.buildActivity(ConfigureAppsActivity::class.java, intent).setup().get()
        settle()
        // Both the waiting dialog and the screen must end, rather than leave the user on an empty
        // list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(configure.isFinishing)
    }

    @Test
    fun theAppListIsSearchedAndAllAreSelected() {
        installApps(MAIL, CHAT, GAMES)
        val configure = openConfigure()
        val apps = configure.findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        // The upper-case query "MAI" still finds the app labelled Mail.
        configure.searchView.setQuery("MAI", false)
        assertEquals(1, apps.itemCount)
        configure.searchView.setQuery("zzz", false)
        assertEquals(0, apps.itemCount)
        // An empty result shows the no-apps text in place of the list.
        assertEquals(View.VISIBLE, configure.noappsFoundText.visibility)
        configure.searchView.setQuery("", false)
        assertEquals(3, apps.itemCount)
        // The first click selects every listed app and the second clears them all, each written to
        // selectedApps.
        configure.checkBoxSelectUnselect.performClick()
        assertEquals(setOf(MAIL, CHAT, GAMES), prefs.getStringSet("selectedApps", null))
        configure.checkBoxSelectUnselect.performClick()
        assertEquals(emptySet<String>(), prefs.getStringSet("selectedApps", null))
    }

    /** The string set that the preferences file on disk holds, once pending writes are done. */
    private fun savedSet(key: String): String {
        // waitToFinish blocks until queued preference writes reach the file; the set is then cut
        // out of the raw XML, giving an empty string when the key is absent.
        QueuedWork.waitToFinish()
        return File(context.dataDir, "shared_prefs/pref.xml").readText().substringAfter("<set name=\"$key\">", "").substringBefore("</set>")
    }

    @Test
    fun theChosenAppsAndActivitiesAreSavedToDisk() {
        installApps(MAIL, CHAT, GAMES)
        val configure = openConfigure()
        configure.tap("Mail")
        configure.checkBoxSelectUnselect.performClick()
        // Reading the file shows that the selection made by select-all reached disk, not just
        // memory.
        assertTrue(savedSet("selectedApps").contains(GAMES))
        // Built with no intent, so the screen starts from the preferences alone.
        val activities = Robolectric.buildActivity(SelectActivitiesScreen::class.java).setup().get()
        activities.findViewById<View>(R.id.checkBox2).performClick()
        settle()
        activities.tap("Yoga Time")
        assertTrue(savedSet("selectedActivitiesNAMES").contains("Yoga Time"))
    }

    @Test
    fun anAppAlreadyInAGroupIsRefused() {
        installApps(MAIL, CHAT, GAMES)
        storeGroup(1, GAMES, "Quotes", "10")
        val configure = openConfigure()
        configure.tap("Games")
        // Games already belongs to the stored group, so tapping it is refused with a toast.
        assertEquals("App already configured.", ShadowToast.getTextOfLatestToast())
        configure.checkBoxSelectUnselect.performClick()
        assertEquals("Unselected apps already configured in other group(s).", ShadowToast.getTextOfLatestToast())
        // Select-all then adds only the apps in no group, and its toast says which were left out.
        assertEquals(setOf(MAIL, CHAT), prefs.getStringSet("selectedApps", null))
    }

    @Test
    fun nextWithoutThePermissionsShowsThePopup() {
        installApps(MAIL)
        val configure = openConfigure()
        configure.tap("Mail")
        // Overlay permission is revoked after the app list opened, so only the Done check can
        // catch it.
        ShadowSettings.setCanDrawOverlays(false)
        configure.findViewById<View>(R.id.done_btn).performClick()
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        assertEquals("Please allow all permissions to avail these features.",
            popup.findViewById<TextView>(R.id.appNameTv).text.toString())
        // With the popup shown, no screen has been started.
        assertNull(shadowOf(configure).nextStartedActivity)
        popup.findViewById<View>(R.id.yesBtn).performClick()
        assertEquals(DeviceSettingsPermissionsActivity1::class.java.name,
            shadowOf(configure).nextStartedActivity.component!!.className)
    }

    @Test
    fun theIntervalMustBeChosenAndIsKept() {
        val time = Robolectric.buildActivity(SelectTimeActivity::class.java).setup().get()
        time.findViewById<View>(R.id.btn_continue).performClick()
        assertEquals("Please select time to set activities to continue.", ShadowToast.getTextOfLatestToast())
        // Without an interval, Continue only shows the toast and starts nothing.
        assertNull(shadowOf(time).nextStartedActivity)
        pickTime(time, "1", "30")
        // Back on this screen later, the chosen interval is still there and lets the user go on.
        val again = Robolectric.buildActivity(SelectTimeActivity::class.java).setup().get()
        // A new instance shows the interval kept from the earlier pick, written out as "1 Hour 30
        // Mins".
        assertEquals("1 Hour 30 Mins", again.findViewById<TextView>(R.id.hourText).text.toString())
        again.findViewById<View>(R.id.btn_continue).performClick()
        next(again, SelectActivitiesScreen::class.java)
    }

    @Test
    fun theActivityLeftCheckedIsSavedWithTheGroup() {
        installApps(MAIL)
        // Seeding the chosen app and interval stands in for the two earlier screens.
        prefs.edit().putStringSet("selectedApps", setOf(MAIL)).putString("appTimer", "01:30").commit()
        val activities = Robolectric.buildActivity(SelectActivitiesScreen::class.java).setup().get()
        activities.findViewById<View>(R.id.checkBox2).performClick()
        settle()
        activities.tap("Go for Walk")
        activities.tap("Yoga Time")
        // The second tap on Yoga Time unchecks it, so only Go for Walk is saved with the group.
        activities.tap("Yoga Time")
        activities.findViewById<View>(R.id.btn_done).performClick()
        assertEquals("Go for Walk", db.getCumulusAiAppsDataList(context).single().activityNames)
    }
}
