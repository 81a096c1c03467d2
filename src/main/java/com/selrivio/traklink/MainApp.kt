/*
 * Sets up process-wide services once when the app process starts: a permissive main-thread policy,
 * the osmdroid map configuration, the preference store, logback logging to a daily file and to
 * logcat, a random tracker id on first run, the Realm database, the two API modules and, on
 * Android 8.0 and later, two notification channels. Order matters: Kotpref must be initialized
 * before any MainPrefs read, and the logger context is reset before the two appenders are
 * attached, so those two appenders are all the root logger uses.
 */
package com.selrivio.traklink

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.StrictMode
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.util.Log
import androidx.multidex.MultiDexApplication
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.FileAppender
import com.chibatching.kotpref.Kotpref
import com.lorvizo.trackingm.core.mvp.model.api.ApiModule
import com.lorvizo.trackingm.core.mvp.model.data.BaseCoreModule
import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule
import com.lorvizo.trackingm.push.core.mvp.model.data.PushBaseModule
import com.lorvizo.trackingm.tracker.core.model.TrackerModule
import com.selrivio.trackingm.engine.MainPrefs
import io.realm.Realm
import io.realm.RealmConfiguration
import org.osmdroid.config.Configuration
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Date
import java.util.Random

class MainApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        // allow stuff on main thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // configure osmdroid
        Configuration.getInstance().load(applicationContext, PreferenceManager.getDefaultSharedPreferences(applicationContext))
        // osmdroid sends this value as the User-Agent header when it downloads map tiles.
        Configuration.getInstance().userAgentValue = "com.selrivio.traklink"

        // Must run before any MainPrefs property is read or written, including the log level and
        // the trackerUid check below.
        Kotpref.init(baseContext)

        // logger system
        val root = LoggerFactory.getILoggerFactory() as LoggerContext
        // Clearing the default logback configuration here leaves only the file and logcat
        // appenders built below attached to the root logger.
        root.reset()

        // Each encoder and appender needs its context set and must be started before it can handle
        // events.
        val layoutEncoder = PatternLayoutEncoder()
        layoutEncoder.context = root
        layoutEncoder.pattern = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
        layoutEncoder.start()

        val fileAppender = FileAppender<ILoggingEvent>()
        fileAppender.context = root
        try {
            val date = Date()
            // One file per day, named like yyyy-MM-dd.log in the app's external files directory;
            // the name is chosen only at startup, so a process still running past midnight keeps
            // writing to the previous day's file.
            val fileName = File(getExternalFilesDir(null), DateFormat.format("yyyy-MM-dd", date.time).toString() + ".log").path
            fileAppender.file = fileName
        } catch (e: Exception) {
            Log.e("ExternalStorage", "Error writing ", e)
        }
        fileAppender.encoder = layoutEncoder
        fileAppender.start()

        // logcat appender
        val layoutEncoderCat = PatternLayoutEncoder()
        layoutEncoderCat.context = root
        // Logcat already records time and level for each line, so this pattern keeps only the
        // thread and message.
        layoutEncoderCat.pattern = "[%thread] %msg%n"
        layoutEncoderCat.start()
        val logcatAppender = LogcatAppender()
        logcatAppender.context = root
        logcatAppender.encoder = layoutEncoderCat
        logcatAppender.start()

        // add the appenders to the root logger
        val logger = LoggerFactory.getLogger("ROOT") as ch.qos.logback.classic.Logger
        // The stored level (all, debug, error or off) decides which events reach both the file and
        // the logcat appenders.
        logger.level = Level.toLevel(MainPrefs.logLevel)
        // Attaching to the root logger means every named logger in the app writes through both
        // appenders.
        logger.addAppender(fileAppender)
        logger.addAppender(logcatAppender)

        // The id is made only while the stored value is empty and then persists. The bound is 256
        // * 256 * 256 * 4 - 1 = 67,108,863, so the id is a decimal string from 0 to 67,108,862.
        if (MainPrefs.trackerUid == "") {
            MainPrefs.trackerUid = Random().nextInt(256 * 256 * 256 * 4 - 1).toString()
        }

        // init Realm
        Realm.init(baseContext)
        // The schema holds only the classes of these three modules; when it no longer matches the
        // stored file, the local database is deleted instead of migrated.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .modules(BaseCoreModule(), PushBaseModule(), TrackerModule())
                .build())

        // init Api
        ApiModule.getInstance().init(baseContext)
        PushApiModule.getInstance().init(baseContext)

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not reset the user's settings for it, so doing this on every start is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            val notificationManager = applicationContext
                .getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            initChannelPushes(applicationContext, notificationManager)
            initChannelReports(applicationContext, notificationManager)
        }
    }

    private fun initChannelPushes(context: Context, notificationManager: NotificationManager) {
        val channelName = context.getString(R.string.notification_channel_push_name)
        val channelDescription = context.getString(R.string.def_notification_channel_push_description)
        val notificationChannel = NotificationChannel(KEY_NOTIFICATION_CHANNEL_ID_PUSH, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.description = channelDescription
        notificationChannel.enableVibration(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun initChannelReports(context: Context, notificationManager: NotificationManager) {
        val channelName = context.getString(R.string.notification_channel_report_name)
        val channelDescription = context.getString(R.string.notification_channel_report_description)

        val notificationChannel = NotificationChannel(KEY_NOTIFICATION_CHANNEL_ID_REPORT, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.description = channelDescription
        notificationChannel.enableVibration(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    companion object {
        /**
         * Changing an id creates a new channel and leaves the old one, with its user settings, in
         * place.
         */
        val KEY_NOTIFICATION_CHANNEL_ID_PUSH = "pushes"
        val KEY_NOTIFICATION_CHANNEL_ID_REPORT = "reports"
    }
}
