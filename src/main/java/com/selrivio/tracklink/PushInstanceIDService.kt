package com.selrivio.tracklink

import android.util.Log
import com.selrivio.trackingm.engine.MainPrefs
import com.google.firebase.messaging.FirebaseMessagingService

class PushInstanceIDService : FirebaseMessagingService() {

    companion object {
        private val TAG = "PushInstanceIDService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d(TAG, "Refreshed token: $token")

        // The token is only stored in preferences here; each new value replaces the earlier one.
        sendRegistrationToServer(token)
    }

    /**
     * Saves the new FCM token in the preferences.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        MainPrefs.firebaseToken = token
    }
}
