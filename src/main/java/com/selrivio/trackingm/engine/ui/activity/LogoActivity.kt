/*
 * Plays a splash sequence in which four ellipse images fade with their own animations while the
 * fifth ellipse's animation sets the timing. When that fifth animation ends, all five ellipses are
 * hidden and the logo is animated in. When the logo animation ends, LoginActivity is opened and
 * the splash finishes, so Back does not return to it.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.selrivio.trackingm.engine.R

class LogoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo)

        findViewById<ImageView>(R.id.elipce0).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha0))

        findViewById<ImageView>(R.id.elipce1).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha1))
        findViewById<ImageView>(R.id.elipce2).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha2))
        findViewById<ImageView>(R.id.elipce3).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha3))

        // Only this animation has a listener, so its end alone starts the logo phase; any ellipse
        // still animating is cut off when it is hidden.
        val animation4 = AnimationUtils.loadAnimation(this, R.anim.alpha4)
        animation4.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<ImageView>(R.id.elipce0).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce1).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce2).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce3).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce4).visibility = View.GONE
                val animationLogo = AnimationUtils.loadAnimation(this@LogoActivity, R.anim.alpha)
                animationLogo.setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationRepeat(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        val intent = Intent(this@LogoActivity, LoginActivity::class.java)
                        startActivity(intent)
                        // Finishing removes the splash from the back stack.
                        finish()
                    }

                    // The logo is made visible only as its animation starts, so it does not show
                    // before fading in.
                    override fun onAnimationStart(animation: Animation) {
                        findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
                    }

                })
                findViewById<ImageView>(R.id.logo).startAnimation(animationLogo)
            }

            override fun onAnimationStart(animation: Animation) {

            }

        })

        findViewById<ImageView>(R.id.elipce4).startAnimation(animation4)
    }
}
