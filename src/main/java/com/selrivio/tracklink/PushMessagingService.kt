/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are written to MainPrefs, and data
 * messages become a system notification plus an in-app local broadcast. Message handling is gated
 * by MainPrefs.showPushNotify. sendNotification then builds a four-screen back stack ending at
 * NotificationsStatsActivity and posts the notification under an id from createID. That id is also
 * the PendingIntent request code, so each notification stays paired with its own tap target.
 */
package com.selrivio.tracklink

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.ui.activity.MainActivity
import com.selrivio.trackingm.engine.ui.activity.NotificationsActivity
import com.selrivio.trackingm.engine.ui.activity.NotificationsStatsActivity
import com.selrivio.tracklink.ui.activity.LoginActivity
import com.selrivio.traklink.MainApp
import com.selrivio.traklink.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PushMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "PushMessagingService"
    }

    override fun onNewToken(token:String) {
        super.onNewToken(token)

        // Overwrites any stored token, so later reads of MainPrefs.firebaseToken see the newest
        // value.
        MainPrefs.firebaseToken = token;
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "From: " + message.from)

        // When push display is turned off, the message is dropped entirely: no notification and no
        // local broadcast.
        if (!MainPrefs.showPushNotify) return

        // Check if message contains a data payload.
        if (!message.data.isEmpty()) {
            Log.d(TAG, "Message data payload: " + message.data)
            // Reads the data keys "not" (passed on as the notification name), "message" (the body
            // text) and "sound"; a missing key gives null, which sendNotification accepts for all
            // three.
            sendNotification(message.data["not"], message.data["message"], message.data["sound"])
            // Receivers registered with LocalBroadcastManager for the action "<packageName>.Event"
            // get the body text in the "message" extra; this happens after the notification is
            // posted.
            val notifyIntent = Intent("$packageName.Event")
            notifyIntent.putExtra("message", message.data["message"])
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent)
        }

        // Check if message contains a notification payload.
        if (message.notification != null) {
            // A notification-only payload is just logged and never reaches sendNotification.
            Log.d(TAG, "Message Notification Body: " + message.notification?.body)
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private fun sendNotification(notifyName: String?, messageBody: String?, sound: String?) {
        // Tapping the notification recreates the stack Login, Main, Notifications with
        // NotificationsStats on top, so Back walks down through those screens.
        val stackBuilder = TaskStackBuilder.create(this)
        val intent = Intent(this, LoginActivity::class.java)

        stackBuilder.addParentStack(LoginActivity::class.java)
        stackBuilder.addNextIntent(intent)
        stackBuilder.addNextIntent(Intent(this, MainActivity::class.java))
        stackBuilder.addNextIntent(Intent(this, NotificationsActivity::class.java))
        val intentNotif = Intent(this, NotificationsStatsActivity::class.java)
        // The stats screen receives the message's "not" value under this key, possibly null.
        intentNotif.putExtra("notificationName", notifyName)
        stackBuilder.addNextIntent(intentNotif)
        // The notification's id is its PendingIntent's request code, so each notification keeps
        // its own extras.
        val id = createID()
        val pendingIntent: PendingIntent?
        pendingIntent = if (Build.VERSION.SDK_INT >= 31)
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there; FLAG_UPDATE_CURRENT replaces the extras when a PendingIntent with the same
            // request code already exists.
            stackBuilder.getPendingIntent(id, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else
            stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, MainApp.KEY_NOTIFICATION_CHANNEL_ID_PUSH)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the exact string "alarm" selects the custom sound; null or any other value takes
        // the default branch.
        if (sound == "alarm") {
            // Custom alarm sound from the app's raw resources
            val resId = resources.getIdentifier("alarm", "raw", packageName)
            // Leaves DEFAULT_SOUND out, unlike the other branch, and pairs vibration with the raw
            // "alarm" resource URI set below.
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            notificationBuilder.setSound(Uri.parse("android.resource://" + packageName + "/" + resId))
        } else {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }

        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(id, notificationBuilder.build())
    }

    // Notification id built from the current day and time
    fun createID(): Int {
        // Formats the time as ddHHmmss and parses it as a number. For example, day 7 at 14:05:09
        // gives "07140509", which becomes 7140509, and the largest possible value, 31235959, fits
        // in an Int. Two messages within the same second get the same id, so the later replaces
        // the earlier.
        val now = Date()
        val id = SimpleDateFormat("ddHHmmss", Locale.US).format(now)

        return Integer.parseInt(id)
    }
}
