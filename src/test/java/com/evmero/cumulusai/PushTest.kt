/*
 * Pushes data messages straight into MyFirebaseMessagingService.onMessageReceived, as Firebase
 * delivery would. It then checks both the system notification posted through NotificationManager
 * and the rows NotificationActivity shows later. Seeing the rows on a newly built screen shows
 * that messages are stored, not only displayed. One test covers messages missing a title or
 * description, one covers ordering and clear-all, and the last captures System.err around
 * analytics calls.
 */
package com.evmero.cumulusai

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.firebase.MyFirebaseMessagingService
import com.evmero.cumulusai.views.NotificationActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class PushTest : AppTest() {
    /**
     * Re-read on every access, so it lists every notification posted since the test began.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** Hands the message to the app as Firebase would. */
    private fun push(data: Map<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("x@gcm").setData(data).build())

    private fun titles(activity: NotificationActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewNotification)
        // childCount counts laid-out rows, not adapter items, which is enough for lists short
        // enough to fit on screen.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.notificationTitle).text.toString() }
    }

    @Test
    fun pushMessageShowsANotificationAndARow() {
        push(mapOf("title" to "Walk time", "desc" to "Stretch your legs"))
        // single() fails if no notification or more than one was posted.
        assertEquals("Walk time", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stretch your legs", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Walk time"), titles(Robolectric.buildActivity(NotificationActivity::class.java).setup().get()))
    }

    @Test
    fun messageWithoutTitleOrDescIsNeitherShownNorStored() {
        // Each of these three is missing a title or a description, or has an empty title.
        push(mapOf("title" to "Only a title"))
        push(mapOf("desc" to "Only a desc"))
        push(mapOf("title" to "", "desc" to "Empty title"))
        assertEquals(0, notifications.size)
        val screen = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // A visible validation text together with a hidden clear-all button is how the screen
        // shows an empty list.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.validationTextView).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.clearAllBtn).visibility)
    }

    @Test
    fun notificationsListNewestFirstAndClearAllEmptiesIt() {
        push(mapOf("title" to "First", "desc" to "one"))
        push(mapOf("title" to "Second", "desc" to "two"))
        val screen = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // "Second" was pushed last and is listed first.
        assertEquals(listOf("Second", "First"), titles(screen))
        screen.findViewById<View>(R.id.clearAllBtn).performClick()
        // Clear-all asks for confirmation first; yes is tapped on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.validationTextView).visibility)
        // Cleared for good: the screen opened again has none.
        val again = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.recyclerViewNotification).visibility)
    }

    @Test
    fun analyticsEventRaisesNothing() {
        // Analytics calls may log an exception instead of throwing, so System.err is redirected
        // into a buffer with autoflush on.
        val err = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(err, true))
        try {
            FirebaseAnalyticsInstance.sendEvent(context, context.getString(R.string.settings_screen), context.getString(R.string.settings_screen_rate_us_clicked))
            FirebaseAnalyticsInstance.sendCustomEvent(context, "push_test_event", "item", "value")
        } finally {
            // Restored in finally, so a throwing call cannot leave stderr redirected for later
            // tests.
            System.setErr(stderr)
        }
        // The captured text is also the failure message, so a failure shows what was logged.
        assertFalse(err.toString(), err.toString().contains("Exception"))
    }
}
