/*
 * Draws a map marker for a unit: the unit icon, a course icon turned to the bearing while the unit
 * is moving, and a title below it. It also acts as a Picasso target, so a loaded, placeholder or
 * error image becomes the icon and the map is redrawn. showInfoWindow reopens the bubble shifted
 * to line up with the icon. createIcon builds a bitmap of the unit image with a turned arrow on
 * top.
 */
package com.selrivio.trackingm.engine.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.selrivio.trackingm.engine.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

class UnitMarker(private val mMapView: MapView) : Marker(mMapView), Target {
    /**
     * Paint for the title: anti-aliased, filled, left-aligned, 40 px by default (see init).
     */
    private val mTextPaint: Paint

    var mTitleSize: Int = 0
    var titleBackground: Drawable? = null
    var courseIcon: Drawable? = null
    var isMoving: Boolean = false
    var data: Any? = null

    override fun getInfoWindow(): InfoWindow {
        return mInfoWindow
    }


    /**
     * No redraw is requested here. The new title appears the next time the map draws.
     */
    override fun setTitle(title: String) {
        if (mTitle == null || mTitle != title) {
            mTitle = title
        }
    }

    /**
     * Changes the title and its colour together when either one differs.
     */
    fun setTitle(title: String, titleColor: Int) {
        if (mTitle == null || mTitle != title || mTextPaint.color != titleColor) {
            mTitle = title
            mTextPaint.color = titleColor

        }
    }

    fun setTextSize(titleTextSize: Float) {
        if (mTextPaint.textSize != titleTextSize)
            mTextPaint.textSize = titleTextSize
    }

    /**
     * The offset runs from the marker's anchor to the bubble anchor, in icon pixels. For a 40×40
     * icon with bubble anchor (0.5, 0) and marker anchor (0.5, 1), the offset is (0, −40), so the
     * bubble opens at the top of the icon.
     */
    override fun showInfoWindow() {
        super.showInfoWindow()
        if (mInfoWindow == null)
            return

        val markerWidth = mIcon.intrinsicWidth
        val markerHeight = mIcon.intrinsicHeight

        //offset to the marker hotSpot:
        val offsetX = (mIWAnchorU * markerWidth).toInt() - (mAnchorU * markerWidth).toInt()
        val offsetY = (mIWAnchorV * markerHeight).toInt() - (mAnchorV * markerHeight).toInt()
        mInfoWindow.open(this, mPosition, offsetX, offsetY)
    }

    init {

        mTextPaint = Paint()
        mTextPaint.isAntiAlias = true
        mTextPaint.style = Paint.Style.FILL
        mTextPaint.textAlign = Paint.Align.LEFT

        mTextPaint.textSize = 40f
    }

    protected override fun drawAt(canvas: Canvas?, pX: Int, pY: Int, pOrientation: Float) {
        // Passing 360 draws the base icon without rotation, whatever the marker rotation is.
        super.drawAt(canvas, pX, pY, 360f)
        val courseIcon = courseIcon

        if (courseIcon != null && isMoving) {

            // The course icon is scaled by 1.7. A 20×20 icon becomes 34×34, and its bounds are
            // offset by (−17, −13), so it sits centred across and 40% above the draw point.
            val width = (courseIcon.intrinsicWidth * 1.7).toInt()
            val height = (courseIcon.intrinsicHeight * 1.7).toInt()

            val icRect = Rect(0, 0, width, height)
            icRect.offset(-(width * 0.5).toInt(), -(height * 0.4).toInt())
            courseIcon.bounds = icRect
            // mAlpha runs from 0 to 1 and is mapped to the drawable's 0–255 range.
            courseIcon.alpha = (mAlpha * 255).toInt()
            // Flat markers turn against the map bearing. Other markers use the orientation passed
            // in.
            val orientation = if (mFlat) -mBearing else pOrientation

            drawAt(canvas, courseIcon, mPositionPixels.x - 5, mPositionPixels.y - 30, false, orientation)
        }
        // The title is centred across, 40 px below the marker point. For text 100 px wide at size
        // 40, the baseline is drawn at (x−50, y+20).
        if (mTitle != null) {
            val bounds = Rect()
            mTextPaint.getTextBounds(title, 0, mTitle.length, bounds)
            val textWidth = bounds.width()
            val textHeight = mTextPaint.textSize.toInt()
            val x = mPositionPixels.x
            val y = mPositionPixels.y + 40
            if (titleBackground != null) {
                // The background is 1.2 times the text size. For the same text it is 120×48,
                // offset by (−60, −32), and drawn turned by 180°.
                val titleWidth = 1.2 * textWidth
                val titleHeight = 1.2 * textHeight
                val titleRect = Rect(0, 0, titleWidth.toInt(),
                        titleHeight.toInt())
                titleRect.offset(-(textWidth * 0.6).toInt(), -(textHeight * 0.8).toInt())
                titleBackground!!.bounds = titleRect
                drawAt(canvas, titleBackground, x, y, false, 180f)
            }
            canvas?.drawText(mTitle, (x - textWidth / 2).toFloat(),
                    (y + textHeight / 2).toFloat(),
                    mTextPaint)
        }
    }

    /**
     * Each Picasso callback swaps the icon and invalidates the map so the change shows. The
     * failure and placeholder callbacks do nothing when they get no drawable.
     */
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        val resources = mMapView.context.resources
        mIcon = BitmapDrawable(resources, bitmap)
        mMapView.invalidate()
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        if (errorDrawable != null) {
            mIcon = errorDrawable
            mMapView.invalidate()
        }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        if (placeHolderDrawable != null) {
            mIcon = placeHolderDrawable
            mMapView.invalidate()
        }
    }

    fun createIcon(context: Context, bitmap: Bitmap, size: Int, course: Float, speed: Float): Bitmap {

        // Example: with size 32 the arrow is 64, the canvas is 72×72, and the unit image is placed
        // at (72−32)/2 = 20 on each axis.
        val arrowSize = size * 2

        val borderOffset = 4
        val width = arrowSize + borderOffset * 2
        val resampledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)


        val finalImage = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)

        var canvas = Canvas(finalImage)
        val paint = Paint()

        val position = ((width - size) / 2).toFloat()
        canvas.drawBitmap(resampledBitmap, position, position, paint)
        // The arrow is added only when speed is above zero. A unit at rest gets just the centred
        // image.
        if (speed > 0) {
            val arrowResized = BitmapFactory.decodeResource(context.resources, R.drawable.ic_cursor_small)

            val arrowResampled = Bitmap.createScaledBitmap(arrowResized, arrowSize, arrowSize, true)

            var rotateArrow = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
            canvas = Canvas(rotateArrow)
            val matrix = Matrix()

            // The arrow turns by course degrees about its own centre on a separate bitmap. Rotating
            // it there keeps it clear of the unit image.
            matrix.postRotate(course, (arrowSize / 2).toFloat(), (arrowSize / 2).toFloat())

            canvas.drawBitmap(arrowResampled, matrix, paint)

            // The 72×72 arrow layer is placed at (72−64)/2 = 4 on each axis, which keeps the arrow
            // centred over the unit image.
            val arrPosition = (width - arrowSize).toFloat() / 2
            canvas = Canvas(finalImage)
            canvas.drawBitmap(rotateArrow, arrPosition, arrPosition, paint)


        }

        return finalImage
    }

}
