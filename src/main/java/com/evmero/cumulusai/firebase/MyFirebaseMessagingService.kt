/*
 * Receives Firebase Cloud Messaging data messages and token updates for the app. A data message
 * that has non-empty "title" and "desc" entries is shown as a system notification that opens
 * NotificationActivity and is then saved through DatabaseHelper with the package name and current
 * date-time. New tokens are written to the "pref" shared preferences under "fcm_token", and the
 * companion getToken reads that same key back. The database helper, preferences and editor fields
 * are set at the start of onMessageReceived, so the helper methods that dereference them with !!
 * depend on that having run first.
 */
package com.evmero.cumulusai.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import android.text.Html
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.Utility
import com.evmero.cumulusai.views.NotificationActivity

import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private var mNotificationManager: NotificationManager? = null
    /**
     * Random per-message id that sendNotification passes to notify, so notifications posted there
     * don't replace one another.
     */
    private var pushNotificationId = 0
    /**
     * title and desc keep the last received message; sendNotification reads the title field rather
     * than a parameter.
     */
    private var title: String? = null
    private var desc: String? = null
    private var db: DatabaseHelper? = null
    private var sharedPreferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "From: ${remoteMessage.from}")
        // Rebuilt on each message, so the database and preferences are ready before any helper
        // below uses them.
        db = DatabaseHelper(this)
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences!!.edit()

        Log.e("FCM", "onMessageReceived: " + remoteMessage)
        Log.e("FCM", "onMessageReceived: " + remoteMessage.ttl)

        pushNotificationId = Random().nextInt()

        title = remoteMessage.data["title"]
        desc = remoteMessage.data["desc"]

        // Both checks are needed: a missing key gives null, and an empty string would give a blank
        // notification and row.
        if (desc != null && title != null && desc.toString().isNotEmpty() && title.toString()
                .isNotEmpty()
        ) {

            // The notification is posted before the row is inserted, so a database failure would
            // not prevent it from being shown.
            sendNotificationNew(title, desc)

            db!!.insertNotificationsData(
                title.toString(),
                desc.toString(),
                packageName,
                Utility.getDateTime()
            )

            Log.e("FCM2", "onMessageReceived: " + remoteMessage.data)
        }
    }

    private fun sendNotificationNew(messageTitle: String?, messageBody: String?) {
        val intent = Intent(this, NotificationActivity::class.java)
        // CLEAR_TOP reuses an existing NotificationActivity in the task instead of stacking a
        // second copy on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder =
            NotificationCompat.Builder(this, "fcm_default_channel")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification Channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id is allowed, so repeating
            // this on every message is harmless.
            val channel = NotificationChannel(
                "fcm_default_channel",
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed id 0 means each new message replaces the previous notification from this
        // method instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    /**
     * While the app is in the foreground, broadcasts the message locally and
     * increments the stored notification count.
     */
    private fun handleNotification(message: String) {
        if (!Utility.isAppIsInBackground(applicationContext)) {
            // app is in foreground, broadcast the push message
            val pushNotification = Intent("pushNotification")
            pushNotification.putExtra("message", message)
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)
            // Whether the stored count is 0 or not, it ends at the old value plus one, for example
            // 3 becomes 4 and 0 becomes 1.
            val oldCount = sharedPreferences!!.getInt("notificationCount", 0)

            if (oldCount != 0) {
                editor!!.putInt("notificationCount", oldCount + 1)
                editor!!.apply()
            }

            // Check if oldCount is zero, set to 1
            if (oldCount == 0) {
                editor!!.putInt("notificationCount", 1)
                editor!!.apply()
            }
        }
    }

    private fun sendNotification(
        msg: String,
        remoteMessage: RemoteMessage,
        type: String,
        notifyid: Int,
        username: String
    ) {
        if (mNotificationManager == null) {
            mNotificationManager =
                this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        }

        val notification: Notification
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once; later calls find it by id and reuse it with its
            // high importance.
            if (mNotificationManager!!.getNotificationChannel("my_package_channel_1") == null) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel = NotificationChannel(
                    "my_package_channel_1",
                    "my_package_channel",
                    importance
                )
                notificationChannel.description = "my_package_first_channel"
                mNotificationManager!!.createNotificationChannel(notificationChannel)
            }

            builder = NotificationCompat.Builder(this, "my_package_channel_1")

            var pendingIntent: PendingIntent

            try {
                var notificationIntent: Intent? = null


                pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                builder.setSmallIcon(R.drawable.app_icon)
                // Html.fromHtml renders any markup in msg, and the big-text style lets long bodies
                // expand past one line.
                builder.setContentTitle(title)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(Html.fromHtml(msg)))
                    .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                    .setContentText(Html.fromHtml(msg))
                    .setAutoCancel(true)


                builder.setContentIntent(pendingIntent)
            } catch (e: Exception) {
            }
        } else {
            var pendingIntent: PendingIntent
            // Below Oreo the builder has no channel, and this branch uses a different small icon
            // from the one used on newer versions.
            builder = NotificationCompat.Builder(this)
            var notificationIntent: Intent? = null


            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setSmallIcon(R.drawable.back_icon)
            builder.setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle().bigText(Html.fromHtml(msg)))
                .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                .setContentText(Html.fromHtml(msg))
                .setAutoCancel(true)

            builder.setContentIntent(pendingIntent)
        }

        notification = builder.build()

        // Using the random id posts a separate notification for each call instead of overwriting
        // the last one.
        mNotificationManager!!.notify(pushNotificationId, notification)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Called when Firebase issues or rotates the token; apply() writes it asynchronously, so a
        // read straight afterwards may still see the old value.
        Log.e("FCM", "onNewToken:===> $token")

        val pref = getSharedPreferences("pref", MODE_PRIVATE)
        pref.edit().putString("fcm_token", token).apply()
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
        /**
         * Returns the literal "empty" rather than null when no token has been stored yet.
         */
        fun getToken(context: Context): String? {
            val pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
            return pref.getString("fcm_token", "empty")
        }
    }
}
