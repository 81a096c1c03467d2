/*
 * First launch screen. It requests the Firebase messaging token in the background and, after half
 * a second, opens LoginActivity if a server and credentials are stored, or ServersActivity
 * otherwise. It then finishes itself.
 */
package com.selrivio.tracklink.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.traklink.ui.activity.ServersActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Asynchronous; a failed request is ignored and leaves any previously stored token in
        // place.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }

            MainPrefs.firebaseToken = task.result
        })

        // Handler() binds to the main thread's Looper here; the block runs after 500 ms whether or
        // not the token request has finished.
        Handler().postDelayed ({
            // All five values must be non-empty; LoginActivity then auto-submits the stored login
            // unless it is "demo".
            if(!MainPrefs.serverName.isNullOrEmpty() && !MainPrefs.serverDns.isNullOrEmpty() && !MainPrefs.serverType.isNullOrEmpty()
                && !MainPrefs.login.isNullOrEmpty() && !MainPrefs.password.isNullOrEmpty()) {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            else
                startActivity(Intent(this, ServersActivity::class.java))
            // Finishing keeps the splash screen out of the back stack.
            finish()
        }, 500)
    }
}
