/*
 * Plays an intro animation and then hands off to LoginActivity. Five ellipse images start their
 * own alpha animations at the same moment. Only the end of elipce4's animation moves the sequence
 * on: it hides all five ellipses, shows the logo and fades it in with R.anim.alpha. When the logo
 * animation ends, LoginActivity opens and this activity finishes, so Back does not return to the
 * intro.
 */
package com.selrivio.traklink.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.selrivio.traklink.R
import com.selrivio.tracklink.ui.activity.LoginActivity

class LogoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_logo)

        val anim0 = AnimationUtils.loadAnimation(this, R.anim.alpha0)
        findViewById<ImageView>(R.id.elipce0).startAnimation(anim0)

        val anim1 = AnimationUtils.loadAnimation(this, R.anim.alpha1)
        findViewById<ImageView>(R.id.elipce1).startAnimation(anim1)

        val anim2 = AnimationUtils.loadAnimation(this, R.anim.alpha2)
        findViewById<ImageView>(R.id.elipce2).startAnimation(anim2)

        val anim3 = AnimationUtils.loadAnimation(this, R.anim.alpha3)
        findViewById<ImageView>(R.id.elipce3).startAnimation(anim3)

        val anim4 = AnimationUtils.loadAnimation(this, R.anim.alpha4)
        // The listener is attached before startAnimation below, so the end callback is not missed.
        // How long the sequence lasts depends on R.anim.alpha4, not on the other four animations.
        anim4.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<ImageView>(R.id.elipce0).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce1).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce2).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce3).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce4).visibility = View.GONE

                val animLogo = AnimationUtils.loadAnimation(this@LogoActivity, R.anim.alpha)
                animLogo.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        // The logo is made visible when its fade starts, so it does not appear
                        // before the ellipses are hidden.
                        findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        val intent = Intent(this@LogoActivity, LoginActivity::class.java)
                        startActivity(intent)
                        // finish keeps this screen off the back stack, so pressing Back in
                        // LoginActivity cannot replay the intro.
                        finish()
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })

                findViewById<ImageView>(R.id.logo).startAnimation(animLogo)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        findViewById<ImageView>(R.id.elipce4).startAnimation(anim4)
    }

}
