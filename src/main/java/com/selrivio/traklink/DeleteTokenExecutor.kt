package com.selrivio.traklink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.selrivio.trackingm.engine.MainPrefs
import com.google.firebase.messaging.FirebaseMessaging

class DeleteTokenExecutor : BroadcastReceiver() {

    /**
     * Only the "delete_token" action (sent on logout) is handled; any other intent is ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "delete_token") {
            Thread(Runnable { this.refreshToken() }).start()
        }
    }

    /**
     * Deletes the current messaging token, then requests a new one, and logs and stores it only
     * when both steps succeed.
     */
    private fun refreshToken() {
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
            if (it.isSuccessful) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener {
                    if (it.isSuccessful) {
                        Log.d("token", it.result)
                        // Only the token asked for after the deletion overwrites the stored one.
                        MainPrefs.firebaseToken = it.result
                    }
                }
            }
        }
    }
}
