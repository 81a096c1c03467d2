/*
 * Plays an intro animation and then hands off to LoginActivity. Four ellipse images fade with
 * their own animations, and the fifth ellipse's animation drives the sequence. When it ends, all
 * five ellipses are hidden and the logo fades in. When the logo's fade ends, LoginActivity starts
 * and this activity finishes.
 */
package com.selrivio.tracklink.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.selrivio.traklink.R

class LogoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_logo)

        // These four animations start together and have no listeners, so they play no part in when
        // the sequence moves on.
        this.findViewById<ImageView>(R.id.elipce0).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha0))
        this.findViewById<ImageView>(R.id.elipce1).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha1))
        this.findViewById<ImageView>(R.id.elipce2).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha2))
        this.findViewById<ImageView>(R.id.elipce3).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha3))

        val alpha4 = AnimationUtils.loadAnimation(this, R.anim.alpha4)

        // Attached before alpha4 is started at the end of onCreate, so the end callback is in
        // place when it fires.
        alpha4.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { }
            override fun onAnimationRepeat(animation: Animation) { }
            override fun onAnimationEnd(animation: Animation) {
                // Hides all five ellipses the moment alpha4 ends, whether or not the other four
                // animations have finished.
                this@LogoActivity.findViewById<ImageView>(R.id.elipce0).visibility = View.GONE
                this@LogoActivity.findViewById<ImageView>(R.id.elipce1).visibility = View.GONE
                this@LogoActivity.findViewById<ImageView>(R.id.elipce2).visibility = View.GONE
                this@LogoActivity.findViewById<ImageView>(R.id.elipce3).visibility = View.GONE
                this@LogoActivity.findViewById<ImageView>(R.id.elipce4).visibility = View.GONE

                val alpha = AnimationUtils.loadAnimation(this@LogoActivity, R.anim.alpha)
                // Show the logo, then open the login screen when it has faded in
                alpha.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        // The logo is made visible only as its animation begins, so it appears
                        // through the fade rather than before it.
                        this@LogoActivity.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        val intent = Intent(this@LogoActivity, LoginActivity::class.java)

                        this@LogoActivity.startActivity(intent)
                        // Finishing removes the intro from the back stack.
                        this@LogoActivity.finish()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                this@LogoActivity.findViewById<ImageView>(R.id.logo).startAnimation(alpha)
            }
        })

        // Started last, after its listener is set; its end triggers the rest of the sequence.
        this.findViewById<ImageView>(R.id.elipce4).startAnimation(alpha4)

    }
}
