/*
 * A two-state image toggle: XML attributes supply an on and an off drawable, the inflated layout's
 * first child shows whichever matches status, and clicks on that child flip status before calling
 * the client's listener.
 */
package com.selrivio.trackingm.engine.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.selrivio.trackingm.engine.R

class SwitchButton(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val drawableOn: Drawable
    private val drawableOff: Drawable
    private val mImageButton: ImageView

    var status: Boolean = false
        set(value) {
            field = value
            mImageButton.setImageDrawable(if (status) drawableOn else drawableOff)
        }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SwitchButtonOption)
        // Both srcOn and srcOff must be set in XML; a missing one reads as null and the !! throws
        // while the view is being built.
        drawableOn = array.getDrawable(R.styleable.SwitchButtonOption_srcOn)!!
        drawableOff = array.getDrawable(R.styleable.SwitchButtonOption_srcOff)!!
        array.recycle()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.button_switch, this, true)
        // Assumes the button_switch layout's first child is an ImageView; the cast throws
        // otherwise.
        mImageButton = getChildAt(0) as ImageView
        mImageButton.setImageDrawable(if (status) drawableOn else drawableOff)
    }

    /**
     * Clicks are bound to the inner image. Status flips before the listener runs, so it sees the
     * new value. A null listener clears the click, as on any view.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        mImageButton.setOnClickListener(if (l == null) null else View.OnClickListener {
            status = !status
            mImageButton.setImageDrawable(if (status) drawableOn else drawableOff)
            l.onClick(it)
        })
    }
}
