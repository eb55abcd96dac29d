/*
 * Runs MonitorService end to end on Robolectric's clock. Usage events go into the shadow
 * UsageStatsManager, the main looper is advanced with idleFor, and overlays are read back as the
 * views added to the shadow WindowManager. The @Before method stores six built-in activities and
 * allows overlays; `group` stores a group with a one-minute interval. The tests cover when an
 * overlay appears, which time counts toward the interval, what each overlay button opens and
 * records, and quote sharing. One test also checks the recent list on the home screen.
 */
package com.evmero.cumulusai

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.service.MonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ReminderTest : GroupTestBase() {
    private val usage get() = shadowOf(context.getSystemService(UsageStatsManager::class.java))
    private val overlays: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
    /**
     * The newest stored click as a (button label, activity name) pair.
     */
    private val lastClick get() = db.getActivitiesClickInfoDataList().last().let { it.buttonActivityName to it.activityName }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The built-in activities as the app stores them (their text holds <x> for the time used); overlays allowed. */
    @Before
    fun activities() {
        for ((id, name) in listOf("Go for Walk", "Play Time", "Read Blogs", "Yoga Time", "Explore News", "Quotes").withIndex()) {
            // The second value is id + 5, so it runs from 5 for "Go for Walk" to 10 for "Quotes".
            // The service replaces <x> with the time used, for example "01 Minute".
            db.insertUserActivitiesData(name, "${id + 5}", "You have been on your phone for <x>.", "")
        }
        // Without this permission the service could not add overlay windows.
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** A group with a one-minute interval. */
    private fun group(id: Int, apps: String, activity: String, switch: Int = 1) =
        db.insertCumulusAiAppsData(apps, activity, "", "5", "00:01", id, 0, switch, 0, 1, "01-01-2025", "false")

    /**
     * create() and then onStartCommand with flags 0 and startId 1, so the service starts
     * monitoring as it would when started normally.
     */
    private fun startService() = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1).get()

    /**
     * Advances the paused main looper's clock and runs every task that falls due within that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    /** The app comes to the front (the service looks back a few seconds of real time), then the clock moves on. */
    private fun use(app: String, seconds: Long) {
        // Stamped with the current time before the clock moves, so the event falls inside the
        // service's short look-back.
        usage.addEvent(app, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        idle(seconds)
    }

    @Test
    fun aGroupAppUsedForItsIntervalBringsUpItsActivity() {
        installApps(MAIL, CHAT, GAMES)
        group(1, "$MAIL, $CHAT", "Go for Walk")
        group(2, GAMES, "Quotes", switch = 0)
        val service = startService()
        assertEquals("monitor_service", shadowOf(service).lastForegroundNotification.channelId)
        // 30 s is under the one-minute interval; 31 s more makes 61 s, which passes it.
        use(CHAT, 30)
        assertTrue(overlays.isEmpty())
        idle(31)
        val overlay = overlays.single()
        assertEquals("Go for Walk", overlay.text(R.id.textTitle))
        // With one minute used, <x> becomes "01 Minute".
        assertEquals("You have been on your phone for 01 Minute.", overlay.text(R.id.textDesc))
        overlay.findViewById<View>(R.id.dismissButton).performClick()
        assertTrue(overlays.isEmpty())
        // Dismiss is recorded under the label "Skip".
        assertEquals("Skip" to "Go for Walk", lastClick)
        // A switched-off group's app and an app of no group.
        use(GAMES, 61)
        use("com.example.other", 61)
        assertTrue(overlays.isEmpty())

        // Today with hour and minute set to zero, used as the start of the daily stats window.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }.timeInMillis
        // 5 * 60000 ms is five minutes in the foreground, which the row shows as "05 mins".
        usage.addUsageStats(
            UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(CHAT)
                .setFirstTimeStamp(today).setLastTimeStamp(System.currentTimeMillis()).setTotalTimeInForeground(5 * 60000).build()
        )
        // A styled label with a space is shown as it is.
        styleLabel(CHAT, "Chat Room")
        val home = home()
        // Tapping settings_menuitem brings up recentactivityfragment; settle() lets it load before
        // its list is read.
        home.findViewById<View>(R.id.settings_menuitem).performClick()
        settle()
        val recent = home.recentactivityfragment!!.requireView().findViewById<RecyclerView>(R.id.recyclerViewOverView)
        assertEquals(1, recent.childCount)
        assertEquals(listOf("Chat Room", "05 mins", "Go for Walk"),
            listOf(R.id.appNameTxt, R.id.setTimeValueTxt, R.id.activitiesValueTxt).map { recent.getChildAt(0).text(it) })
    }

    @Test
    fun onlyTimeInFrontCounts() {
        installApps(MAIL)
        group(1, MAIL, "Go for Walk")
        startService()
        // Unlike `use`, this builds full events carrying an activity class and an event type.
        fun happens(type: Int, activity: String? = null, app: String = MAIL) = usage.addEvent(
            EventBuilder.buildEvent().setPackage(app).setClass(activity).setTimeStamp(System.currentTimeMillis()).setEventType(type).build()
        )
        happens(UsageEvents.Event.ACTIVITY_RESUMED, "Inbox")
        idle(30)
        // A move to another of its own screens keeps the count.
        happens(UsageEvents.Event.ACTIVITY_PAUSED, "Inbox")
        happens(UsageEvents.Event.ACTIVITY_RESUMED, "Message")
        happens(UsageEvents.Event.ACTIVITY_STOPPED, "Inbox")
        idle(31)
        overlays.single().findViewById<View>(R.id.dismissButton).performClick()
        // Skipped at once, used for 30 s more, then the screen goes off for longer than the interval.
        idle(30)
        happens(UsageEvents.Event.ACTIVITY_PAUSED, "Message")
        happens(UsageEvents.Event.ACTIVITY_STOPPED, "Message")
        happens(UsageEvents.Event.SCREEN_NON_INTERACTIVE, app = "android")
        idle(120)
        assertTrue(overlays.isEmpty())
        // Back in front, it counts from zero.
        happens(UsageEvents.Event.ACTIVITY_RESUMED, "Message")
        idle(45)
        assertTrue(overlays.isEmpty())
        idle(16)
        assertEquals(1, overlays.size)
    }

    @Test
    fun eachSuggestionOpensWhatItNamesAndIsRecorded() {
        val link = context.getString(R.string.cumulusai_link)
        // activity, its button, what it opens ("" for nothing: the overlay only closes)
        val cases = listOf(
            Triple("Read Blogs", R.id.exploreButton, "WebViewActivity $link"),
            Triple("Explore News", R.id.exploreButton, "NewsActivity"),
            Triple("Play Time", R.id.quizButton, "QuizActivity"),
            Triple("Go for Walk", R.id.exploreButton, ""),
            Triple("Yoga Time", R.id.exploreButton, ""),
            Triple("Run", R.id.exploreButton, ""),
        )
        startService()
        // Each case gets its own app and group id i, so exactly one overlay is up at a time.
        for ((i, case) in cases.withIndex()) {
            val (activity, buttonId, opens) = case
            val app = "com.example.app$i"
            installApps(app)
            if (activity == "Run") { // a custom activity: its own group table and description
                // A custom group carries its own description, "Run after <x>.", which must still
                // end in " 01 Minute.".
                db.insertCumulusAiCustomAppsData(app, activity, "Run after <x>.", "", "00:01", i, 0, 1, 0, 1, "01-01-2025", "false")
            } else {
                group(i, app, activity)
            }
            use(app, 61)
            val overlay = overlays.single()
            assertEquals(activity, overlay.text(R.id.textTitle))
            assertTrue(overlay.text(R.id.textDesc).endsWith(" 01 Minute."))
            val button = overlay.findViewById<Button>(buttonId)
            assertEquals(View.VISIBLE, button.visibility)
            button.performClick()
            assertTrue(overlays.isEmpty())
            // The recorded click uses the button's visible label.
            assertEquals(button.text.toString() to activity, lastClick)
            val opened = shadowOf(context as Application).nextStartedActivity
            // The started screen becomes its simple class name plus any weburl extra, trimmed, or
            // "" if nothing started; the activity name serves as the assertion message.
            assertEquals(activity, opens, opened?.run { "${component!!.className.substringAfterLast('.')} ${getStringExtra("weburl") ?: ""}".trim() } ?: "")
        }
        // The preference counts every overlay button click, one per case, so six.
        assertEquals(cases.size, prefs.getInt("buttonclickcount", 0))
    }

    @Test
    fun quotesShowAQuoteThatShareHandsOn() {
        val share = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.share"; name = "Share" } }
        // Registers an app that handles text/plain ACTION_SEND, so the share Intent resolves.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), share)
        installApps(MAIL)
        group(1, MAIL, "Quotes")
        startService()
        use(MAIL, 61)
        overlays.single().findViewById<View>(R.id.quotesButton).performClick()
        // Tapping quotes swaps the reminder overlay for the quote popup, so a single overlay is
        // still up.
        val popup = overlays.single()
        val (quote, author) = popup.text(R.id.textDesc) to popup.text(R.id.authorTxt)
        val quotes = context.resources.getStringArray(context.resources.getIdentifier("quotes", "array", context.packageName))
        // The array stores each entry as "quote|author"; the popup shows the two parts in separate
        // fields.
        assertTrue(quotes.contains("$quote|$author"))
        popup.findViewById<View>(R.id.shareButton).performClick()
        assertTrue(overlays.isEmpty())
        // The started activity wraps the send Intent in EXTRA_INTENT, as a chooser does; this
        // getParcelableExtra overload needs API 33.
        val send = shadowOf(context as Application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is the quote in double quotes, " - " and the author, a blank line, then
        // the app link.
        assertEquals("\"$quote\" - $author\n\n${context.getString(R.string.cumulusai_link)}", send.getStringExtra(Intent.EXTRA_TEXT))
        // The next reminder's quote is closed without sharing.
        idle(61)
        overlays.single().findViewById<View>(R.id.quotesButton).performClick()
        overlays.single().findViewById<View>(R.id.closeIcon1).performClick()
        assertTrue(overlays.isEmpty())
    }
}
