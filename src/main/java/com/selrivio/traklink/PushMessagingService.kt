/*
 * Turns incoming Firebase data messages into system notifications and in-app events.
 * onMessageReceived first checks the MainPrefs.showPushNotify switch, then reads the "not",
 * "message" and "sound" keys of the data payload. It passes them to sendNotification and also
 * sends the message text over a local broadcast. sendNotification builds a back stack that ends in
 * NotificationsStatsActivity and posts the notification under an id from createID.
 */
package com.selrivio.traklink

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.util.Log

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.ui.activity.MainActivity
import com.selrivio.trackingm.engine.ui.activity.NotificationsActivity
import com.selrivio.trackingm.engine.ui.activity.NotificationsStatsActivity
import com.selrivio.traklink.ui.activity.LoginActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PushMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "PushMessagingService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        // When the user has turned push notifications off, the message is dropped completely: no
        // notification is shown and no local broadcast is sent.
        if (!MainPrefs.showPushNotify) return

        val data: Map<String, String> = remoteMessage.data
        if (!remoteMessage.data.isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            val message = data["message"]
            // Missing keys come through as null; a null "sound" value falls into the default-sound
            // branch of sendNotification.
            sendNotification(data["not"], message, data["sound"])

            // The action is "<packageName>.Event", so only receivers registered with
            // LocalBroadcastManager in this process for that exact action get the message text.
            val intent = Intent("$packageName.Event")
            intent.putExtra("message", message)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        if (remoteMessage.notification != null) {
            // Notification payloads are only logged; only the data payload above produces a
            // visible notification.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification?.body!!)
        }
    }

    /**
     * Tapping the notification opens NotificationsStatsActivity with the "notificationName" extra.
     * Back navigation then goes through NotificationsActivity, MainActivity, LoginActivity and
     * LoginActivity's declared parents, in that order.
     */
    private fun sendNotification(notifyName: String?, messageBody: String?,
                                 sound: String?) {

        val intent = Intent(this, LoginActivity::class.java)
        val formResultIntent = Intent(this, NotificationsStatsActivity::class.java)
        formResultIntent.putExtra("notificationName", notifyName)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(LoginActivity::class.java)
        stackBuilder.addNextIntent(intent)

        val intentActivity = Intent(this, MainActivity::class.java)
        stackBuilder.addNextIntent(intentActivity)
        val intentNotification = Intent(this, NotificationsActivity::class.java)
        stackBuilder.addNextIntent(intentNotification)
        // Intents added last sit on top of the stack, so formResultIntent is the screen shown
        // first.
        stackBuilder.addNextIntent(formResultIntent)

        // The notification's id is its PendingIntent's request code, so each notification keeps
        // its own extras; from API 31 the PendingIntent states its mutability.
        val id = createID()
        val pendingIntent =
                stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, MainApp.KEY_NOTIFICATION_CHANNEL_ID_PUSH)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Only the exact string "alarm" selects the bundled raw sound. That branch keeps default
        // vibration but drops the default sound, and replaces the sound URI set on the builder
        // above.
        if (sound == "alarm") {
            val fileName = "alarm"
            // getIdentifier returns 0 when no raw resource named "alarm" exists, giving a URI that
            // ends in "/0".
            val uriSound = Uri.parse("android.resource://" +
                    packageName + "/" + resources.getIdentifier(fileName, "raw", packageName))
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE)
            notificationBuilder.setSound(uriSound)
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }

        // Posting with an id that is already showing replaces that notification rather than adding
        // a second one.
        notificationManager.notify(id, notificationBuilder.build())
    }

    // Notification id built from the current day of month and time of day
    fun createID(): Int {
        val now = Date()
        return SimpleDateFormat("ddHHmmss", Locale.US).format(now).toInt()
    }
}
