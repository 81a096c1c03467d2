/*
 * Changes the menu screen's background and banner image to this module's menu drawables.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import com.selrivio.trackingm.engine.R

class MainActivity : MenuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<LinearLayout>(R.id.layout).setBackgroundResource(R.drawable.bg_menu)
    }

    override fun initBanner(banner: ImageView) {
        banner.setImageResource(R.drawable.logo_menu)
    }
}
