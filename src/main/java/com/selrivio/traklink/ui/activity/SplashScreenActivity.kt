/*
 * After a 500 ms delay on the main thread, opens LoginActivity if server name, DNS, type, login
 * and password are all stored in MainPrefs, or ServersActivity otherwise. Either way this activity
 * then finishes.
 */
package com.selrivio.traklink.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.tracklink.ui.activity.LoginActivity

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Handler().postDelayed(object: Runnable {
            override fun run() {
                // All five values must be non-empty; one missing value sends the user to server
                // selection. LoginActivity then logs in automatically unless the stored login is
                // "demo".
                if (!MainPrefs.serverName.isNullOrEmpty() &&
                        !MainPrefs.serverDns.isNullOrEmpty() &&
                        !MainPrefs.serverType.isNullOrEmpty() &&
                        !MainPrefs.login.isNullOrEmpty() &&
                        !MainPrefs.password.isNullOrEmpty()) {
                    val intent = Intent(this@SplashScreenActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this@SplashScreenActivity, ServersActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }, 500L)
    }
}
