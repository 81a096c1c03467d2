/*
 * Hosts the settings fragment as the whole content of the screen.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selrivio.trackingm.engine.ui.fragment.SettingsFragment

/**
 * The app's settings (SettingsFragment).
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }
}
