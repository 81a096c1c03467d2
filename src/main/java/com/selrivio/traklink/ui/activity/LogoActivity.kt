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
        (findViewById<View>(R.id.elipce0) as ImageView).startAnimation(anim0)

        val anim1 = AnimationUtils.loadAnimation(this, R.anim.alpha1)
        (findViewById<View>(R.id.elipce1) as ImageView).startAnimation(anim1)

        val anim2 = AnimationUtils.loadAnimation(this, R.anim.alpha2)
        (findViewById<View>(R.id.elipce2) as ImageView).startAnimation(anim2)

        val anim3 = AnimationUtils.loadAnimation(this, R.anim.alpha3)
        (findViewById<View>(R.id.elipce3) as ImageView).startAnimation(anim3)

        val anim4 = AnimationUtils.loadAnimation(this, R.anim.alpha4)
        anim4.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                (findViewById<View>(R.id.elipce0) as ImageView).visibility = View.GONE
                (findViewById<View>(R.id.elipce1) as ImageView).visibility = View.GONE
                (findViewById<View>(R.id.elipce2) as ImageView).visibility = View.GONE
                (findViewById<View>(R.id.elipce3) as ImageView).visibility = View.GONE
                (findViewById<View>(R.id.elipce4) as ImageView).visibility = View.GONE

                val animLogo = AnimationUtils.loadAnimation(this@LogoActivity, R.anim.alpha)
                animLogo.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        (findViewById<View>(R.id.logo) as ImageView).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        val intent = Intent(this@LogoActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })

                (findViewById<View>(R.id.logo) as ImageView).startAnimation(animLogo)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        (findViewById<View>(R.id.elipce4) as ImageView).startAnimation(anim4)
    }

}
