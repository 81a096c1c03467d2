package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selrivio.trackingm.engine.ui.fragment.TrackingFragment

/**
 * The on-phone tracker's settings (TrackingFragment), which also switch its service on and off.
 */
class TrackingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().replace(android.R.id.content, TrackingFragment()).commit()
    }
}
