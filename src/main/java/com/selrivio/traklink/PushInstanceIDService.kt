/*
 * When Firebase reports a token refresh, reads the current instance ID token, logs it and stores
 * it in MainPrefs.firebaseToken; despite the method's name, nothing here sends it to a server.
 */
package com.selrivio.traklink

import android.util.Log

import com.selrivio.trackingm.engine.MainPrefs
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class PushInstanceIDService : FirebaseInstanceIdService() {

    companion object {
        private val TAG = "PushInstanceIDService"
    }

    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The !! throws a NullPointerException if no token is available yet, so the stored value
        // is never set to null.
        Log.d(TAG, "Refreshed token: " + refreshedToken!!)
        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(token: String) {
        MainPrefs.firebaseToken = token
    }
}
