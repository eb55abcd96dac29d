/*
 * Runs as a foreground service that reads usage events once a second on the main thread, tracking
 * which app is in front and since when. checkForegroundApp keeps that state; when the top app
 * belongs to a group whose switch is on and has stayed in front for the group's interval,
 * showOverlay adds a full-screen window naming a random activity of that group. A button tap goes
 * through onActivityButtonClicked and recordClick, which log the click and close the overlay,
 * restarting the count, before any screen or the quotes popup opens. onDestroy stops polling and
 * removes any window still shown.
 */
package com.evmero.cumulusai.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RemoteViews
import android.widget.TextView

import androidx.core.app.NotificationCompat

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.utility.Utility
import com.evmero.cumulusai.views.NewsActivity
import com.evmero.cumulusai.views.QuizActivity
import com.evmero.cumulusai.views.WebViewActivity

/**
 * Polls the foreground app every second and, once an app of an enabled group has been in front for
 * the group's interval, shows that group's activity as an overlay.
 */
class MonitorService : Service() {
    /**
     * Package of the app counted as in front; it is empty until the first resumed event arrives.
     */
    var topPackageName = ""
    /**
     * The top package before the latest switch or restarted count.
     */
    var previousPackageName = ""
    /**
     * Package whose overlay has already shown during its current count; it blocks a repeat until a
     * new count or closeOverlay clears it.
     */
    var viewShowedApp = ""
    /**
     * elapsedRealtime when the top app's current count began; because now comes from the same
     * clock, changes to wall-clock time do not skew the used time.
     */
    private var startTime = 0L
    /**
     * Timestamp of the newest usage event handled. Each 5-second query overlaps several earlier
     * 1-second polls, so without this an event would be handled again on each of them.
     */
    private var lastEventTime = 0L
    /**
     * Class of the activity that last resumed in the top app; only a pause or stop of that class
     * marks the app as leaving.
     */
    private var topClassName: String? = null
    /** When a poll saw the top app's activity paused or stopped, or the screen off; null while it is in front. */
    private var leftFrontAt: Long? = null
    /**
     * Non-null exactly while the activity overlay is attached, and checked before another is
     * shown.
     */
    private var overlayView: View? = null
    /**
     * The quotes popup window, tracked apart from the overlay so closing one never removes the
     * other.
     */
    private var quotesView: View? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var windowManager: WindowManager
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * The handler uses the main looper, so polls and every window addition and removal run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val monitorRunnable = object : Runnable {
        override fun run() {
            // Any exception in a poll, such as one from an activityTime with no colon, is printed,
            // and the run still reposts itself 1000 ms later until onDestroy removes it.
            try {
                checkForegroundApp()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        databaseHelper = DatabaseHelper(this)
        // The loop starts here rather than in onStartCommand, which runs on every start, so
        // repeated starts do not add more loops.
        handler.post(monitorRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists leaves that channel in place, so this can run
        // on every start; START_STICKY asks the system to recreate the service after it is killed.
        notificationManager.createNotificationChannel(
            NotificationChannel("monitor_service", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val remoteViews = RemoteViews(packageName, R.layout.custom_notify)
        remoteViews.setTextViewText(R.id.textTitle, getString(R.string.app_name))
        remoteViews.setTextViewText(R.id.textDesc, getString(R.string.tutorials_oveylay_desc))
        val notification = NotificationCompat.Builder(this, "monitor_service")
            .setSmallIcon(R.drawable.app_icon)
            .setCustomContentView(remoteViews)
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removing the callbacks first keeps a later poll from adding a window after the windows
        // are removed.
        handler.removeCallbacks(monitorRunnable)
        closeOverlay()
        closeQuotesPopup()
        super.onDestroy()
    }

    /**
     * The latest foreground event of the last few seconds names the top app; its time in front
     * counts from the poll that first sees it, and stops when its activity is paused or stopped or
     * the screen goes off. Back in front, it counts from zero again; a pause that the same app's
     * next activity follows by the next poll is a move inside the app and keeps the count. Events
     * already seen by an earlier poll are skipped.
     */
    private fun checkForegroundApp() {
        val now = SystemClock.elapsedRealtime()
        val usageStatsManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        val queryTime = System.currentTimeMillis()
        // The end is exclusive, so +1 takes in an event of this very millisecond.
        val usageEvents = usageStatsManager.queryEvents(queryTime - 5000, queryTime + 1)
        val event = UsageEvents.Event()
        // The snapshot is taken before the loop, so several events in this batch that share one
        // timestamp are all handled even after lastEventTime moves up to it.
        val handledUntil = lastEventTime
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.timeStamp <= handledUntil) continue
            lastEventTime = event.timeStamp
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    val left = leftFrontAt
                    // Example: a pause seen at now 10,000 followed by a resume of the same app
                    // seen at 11,000 gives 1,000 < 2,000, so the count keeps running; seen at
                    // 12,500 it restarts from zero. A different package always restarts it.
                    if (event.packageName != topPackageName || (left != null && now - left >= 2000)) {
                        previousPackageName = topPackageName
                        topPackageName = event.packageName
                        startTime = now
                        viewShowedApp = ""
                    }
                    topClassName = event.className
                    // Every resume, including one that keeps the count, puts the app back in
                    // front.
                    leftFrontAt = null
                }
                UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED ->
                    if (event.packageName == topPackageName && event.className == topClassName && leftFrontAt == null) {
                        leftFrontAt = now
                    }
                // With the screen off, a resume of the same app at least 2 seconds of polls later
                // restarts its count.
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> if (leftFrontAt == null) leftFrontAt = now
            }
        }
        // While the top app is out of front, nothing is recorded and no overlay is shown.
        if (leftFrontAt != null) return

        val groups = Utility.getRecentAppsListFromDB(this, topPackageName)
        // An app that is in no group is neither recorded nor checked against an interval.
        if (groups.isEmpty()) return
        // The set from getStringSet is copied before adding, because SharedPreferences does not
        // allow changing the instance it returns; it is written back only when the package is new.
        val recentApps = HashSet(sharedPreferences.getStringSet("recentlyOpenApps", HashSet())!!)
        if (recentApps.add(topPackageName)) {
            sharedPreferences.edit().putStringSet("recentlyOpenApps", recentApps).apply()
        }

        // Only the first group with its switch on counts, even when the app is in other groups.
        val group = groups.firstOrNull { it.activitySwitch == 1 } ?: return
        val time = group.activityTime.split(":")
        // The first part counts 60 minutes per unit and the second one minute: "1:30" gives (1*60
        // + 30)*60000 = 5,400,000 ms.
        val interval = (time[0].toLong() * 60 + time[1].toLong()) * 60000
        val used = now - startTime
        // An interval of 0, as from "0:00", never shows an overlay; without overlay permission
        // viewShowedApp stays unset, so every poll tries again.
        if (interval > 0 && used >= interval && viewShowedApp != topPackageName && overlayView == null
            && Settings.canDrawOverlays(this)
        ) {
            viewShowedApp = topPackageName
            showOverlay(group, used)
        }
    }

    private fun showOverlay(group: AppsModel, used: Long) {
        // Picks one name at random from the group's comma-separated list, trimming spaces around
        // each name.
        val activityName = group.activityNames.split(",").map { it.trim() }.random()
        // Built-in activities take their text from the activities table; a custom one keeps its
        // own description in the group, between the empty entries of the built-in ones.
        val description = databaseHelper.getUserActivitiesDataList()
            .firstOrNull { it.activityName == activityName }?.activityDesc ?: group.activityDesc.trim(',')

        val view = LayoutInflater.from(this).inflate(R.layout.windowmanager_view_new, null)
        view.findViewById<TextView>(R.id.textTitle).text = activityName
        view.findViewById<TextView>(R.id.textDesc).text =
            description.replace("<x>", Utility.convertSecondsToHM((used / 1000).toInt()))
        // Only one action button stays visible: Quotes and Play Time have their own, and every
        // other name uses exploreButton.
        val buttonId = when (activityName) {
            "Quotes" -> R.id.quotesButton
            "Play Time" -> R.id.quizButton
            else -> R.id.exploreButton
        }
        for (id in listOf(R.id.exploreButton, R.id.quotesButton, R.id.quizButton)) {
            val button = view.findViewById<Button>(id)
            button.visibility = if (id == buttonId) View.VISIBLE else View.GONE
            // Each listener passes its button's current label, so the recorded name matches what
            // the user saw.
            button.setOnClickListener { onActivityButtonClicked(activityName, button.text.toString()) }
        }
        // For names that open no screen here, such as a custom activity, the explore button shows
        // the ok string; a tap only records the click and closes the overlay.
        if (activityName != "Read Blogs" && activityName != "Explore News") {
            view.findViewById<Button>(R.id.exploreButton).setText(R.string.ok)
        }
        val dismissButton = view.findViewById<Button>(R.id.dismissButton)
        dismissButton.setOnClickListener {
            recordClick(dismissButton.text.toString(), activityName, R.string.monitor_service_skip_clicked)
            closeOverlay()
        }

        overlayView = view
        // MATCH_PARENT height makes the overlay cover the whole screen.
        windowManager.addView(view, overlayParams(WindowManager.LayoutParams.MATCH_PARENT))
    }

    private fun onActivityButtonClicked(activityName: String, buttonName: String) {
        recordClick(
            buttonName, activityName, when (activityName) {
                "Go for Walk" -> R.string.monitor_service_go_for_walk_clicked
                "Play Time" -> R.string.monitor_service_play_time_clicked
                "Read Blogs" -> R.string.monitor_service_read_blogs_clicked
                "Yoga Time" -> R.string.monitor_service_yoga_time_clicked
                "Explore News" -> R.string.monitor_service_explorenews_clicked
                "Quotes" -> R.string.monitor_service_quotes_clicked
                else -> R.string.monitor_service_custom_activity_clicked
            }
        )
        // Closing first restarts the top app's count; the quotes popup is a separate window that
        // appears after the overlay is gone.
        closeOverlay()
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; names with no
        // branch here open nothing.
        when (activityName) {
            "Read Blogs" -> startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("weburl", getString(R.string.cumulusai_link))
                    .putExtra("title", activityName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            "Explore News" -> startActivity(Intent(this, NewsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "Play Time" -> startActivity(Intent(this, QuizActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "Quotes" -> showQuotesPopup()
        }
    }

    private fun recordClick(buttonName: String, activityName: String, eventId: Int) {
        // buttonclickcount is a running total over every overlay click and is stored with each
        // click row: starting from 0, the first click stores 1.
        val count = sharedPreferences.getInt("buttonclickcount", 0) + 1
        sharedPreferences.edit().putInt("buttonclickcount", count).apply()
        databaseHelper.insertActivitiesClickInfoData(buttonName, activityName, count)
        FirebaseAnalyticsInstance.sendEvent(this, getString(R.string.monitor_service), getString(eventId))
    }

    /**
     * Each entry of the quotes array is "quote|author".
     */
    private fun showQuotesPopup() {
        // The array is looked up by name at run time, and a random entry is split at "|".
        val quote = resources.getStringArray(resources.getIdentifier("quotes", "array", packageName))
            .random().split("|")
        val view = LayoutInflater.from(this).inflate(R.layout.quotes_popup, null)
        view.findViewById<TextView>(R.id.textDesc).text = quote[0]
        view.findViewById<TextView>(R.id.authorTxt).text = quote[1]
        view.findViewById<View>(R.id.shareButton).setOnClickListener {
            // The popup closes before sharing starts; the shared text is the quote in double
            // quotes, a dash and the author, with the app link passed alongside.
            closeQuotesPopup()
            Utility.shareContent(this, "\"${quote[0]}\" - ${quote[1]}", getString(R.string.cumulusai_link))
        }
        view.findViewById<View>(R.id.closeIcon1).setOnClickListener { closeQuotesPopup() }

        quotesView = view
        windowManager.addView(view, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Both windows span the full width. FLAG_NOT_FOCUSABLE leaves key input such as Back with the
     * app behind and lets touches outside the window reach it, which matters for the wrap-content
     * quotes popup. TYPE_APPLICATION_OVERLAY needs the overlay permission.
     */
    private fun overlayParams(height: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    )

    /**
     * Closing the overlay starts the count for the app in front again.
     */
    private fun closeOverlay() {
        if (overlayView != null) {
            // Clearing viewShowedApp lets the same app get another overlay after a full interval:
            // with 30 minutes and a close at 10 minutes of elapsed time, the next one can come at
            // 40.
            windowManager.removeView(overlayView)
            overlayView = null
            startTime = SystemClock.elapsedRealtime()
            viewShowedApp = ""
        }
    }

    private fun closeQuotesPopup() {
        // The null check makes a repeated call, such as onDestroy after a close, do nothing.
        if (quotesView != null) {
            windowManager.removeView(quotesView)
            quotesView = null
        }
    }

    companion object {
        fun getApplicationName(context: Context, packageName: String): String {
            // Forwards to Utility, so callers can reach the name lookup through the service.
            return Utility.getApplicationName(context, packageName)
        }
    }
}
