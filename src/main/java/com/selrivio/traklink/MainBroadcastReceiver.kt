/*
 * Brings the tracking service into line with the saved switch once the device finishes booting:
 * the service is started with the stored host, port, uid, black-box flag, interval and position
 * provider as extras, or stopped when tracking is switched off.
 */
package com.selrivio.traklink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorvizo.trackingm.tracker.core.MainService
import com.selrivio.trackingm.engine.MainPrefs

class MainBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        if (intent.action == "android.intent.action.BOOT_COMPLETED") {

            // MainPrefs is usable here because MainApp.onCreate, which runs before any receiver,
            // initializes Kotpref.
            val intent = Intent(context, MainService::class.java)
                    .putExtra("host", MainPrefs.trackerIp)
                    .putExtra("port", MainPrefs.trackerPort)
                    .putExtra("uid", MainPrefs.trackerUid)
                    .putExtra("bbox", MainPrefs.trackerSwitchBlackBox)
                    .putExtra("interval", MainPrefs.trackerInterval)
                    .putExtra("provider", MainPrefs.trackerPositionProvider)
            if (MainPrefs.trackerSwitchService) {
                context.startService(intent)
            } else {
                context.stopService(intent)
            }
        }
    }
}
