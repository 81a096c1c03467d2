/*
 * Stateless helpers for the tracking UI: a blocking spinner dialog, bitmaps rendered from text or
 * from a styled TextView label, a course-rotated icon, and string formatting for speed, dates and
 * elapsed time. No state is kept between calls, and each bitmap helper allocates new bitmaps that
 * the caller owns. The time helpers work in milliseconds and take unit suffixes from string
 * resources, which is why they need a Context.
 */
package com.selrivio.trackingm.engine.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.selrivio.trackingm.engine.R
import java.text.SimpleDateFormat

object Utils {

    /**
     * The dialog is already showing on return and cannot be dismissed by the user, so the caller
     * must dismiss the returned instance.
     */
    fun createProgressDialog(activity: Activity, message: String): ProgressDialog {
        val dialog = ProgressDialog(activity)
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.setMessage(message)
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }

    @JvmOverloads
    fun createDrawableText(context: Context, label: String, color: Int = context.resources.getColor(R.color.colorAccent)): Bitmap {
        val textView = TextView(context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        textView.setPadding(5, 5, 5, 5)
        textView.setBackgroundResource(R.drawable.background_label)

        textView.text = label
        textView.setTextColor(color)

        val layout = FrameLayout(context)
        layout.setPadding(5, 5, 5, 5)
        layout.addView(textView)

        val metrics = context.resources.displayMetrics
        layout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Measure and layout must run before draw; the bitmap below is sized from measuredWidth
        // and measuredHeight, which are the content size plus both paddings.
        layout.measure(metrics.widthPixels, metrics.heightPixels)
        layout.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        layout.buildDrawingCache()

        val bitmap = Bitmap.createBitmap(layout.measuredWidth, layout.measuredHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        layout.draw(canvas)

        return bitmap
    }

    /**
     * For example, 60 gives "60 " followed by the kph string.
     */
    fun speedFormat(context: Context, speed: Int) = String.format("%d %s", speed, context.getString(R.string.kph))

    /**
     * In Android's DateFormat, kk is the hour from 1 to 24, so midnight prints as 24. The time is
     * shown in the device's default zone.
     */
    fun dateFormat(time: Long) = DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString()

    /**
     * Elapsed time from time until now, followed by the ago string.
     */
    fun timeAgoFormat(context: Context, time: Long) = String.format("%s %s", timeDiffFormat(context, time, System.currentTimeMillis()), context.getString(R.string.ago))

    /**
     * Splits time2 - time1 into days, hours, minutes and seconds. Leading zero units are dropped,
     * but once a unit is printed every smaller one follows, even when zero: 3600000 ms gives 1h
     * 0min 0sec, and 90061000 ms gives 1d 1h 1min 1sec, using the d, h, min and sec resource
     * strings. A gap under one second, or any negative gap, yields an empty string.
     */
    fun timeDiffFormat(context: Context, time1: Long, time2: Long): String {
        var diffTime = time2 - time1
        var l1 = diffTime / (24 * 60 * 60 * 1000)
        var text = ""
        if (l1 > 0) {
            text += String.format("%d%s", l1, context.getString(R.string.d))
        }
        // Removing the whole units leaves the remainder for the next smaller unit; truncating
        // division makes every unit zero or negative when the gap is negative.
        diffTime -= l1 * (24 * 60 * 60 * 1000)
        l1 = diffTime / (60 * 60 * 1000)
        if (l1 > 0 || !text.isEmpty()) {
            text += (if (text.isEmpty()) "" else " ") + String.format("%d%s", l1, context.getString(R.string.h))
        }
        diffTime -= l1 * (60 * 60 * 1000)
        l1 = diffTime / (60 * 1000)
        if (l1 > 0 || !text.isEmpty()) {
            text += (if (text.isEmpty()) "" else " ") + String.format("%d%s", l1, context.getString(R.string.min))
        }
        diffTime -= l1 * (60 * 1000)
        l1 = diffTime / (1000)
        if (l1 > 0 || !text.isEmpty()) {
            text += (if (text.isEmpty()) "" else " ") + String.format("%d%s", l1, context.getString(R.string.sec))
        }
        return text
    }

    /**
     * Same breakdown and cascading rule as the two-time overload, applied directly to a duration
     * in milliseconds.
     */
    fun timeDiffFormat(context: Context, diffTime: Long): String {
        var tmp = diffTime
        var l1 = tmp / (24 * 60 * 60 * 1000)
        var text = ""
        if (l1 > 0) {
            text += String.format("%d%s", l1, context.getString(R.string.d))
        }
        tmp -= l1 * (24 * 60 * 60 * 1000)
        l1 = tmp / (60 * 60 * 1000)
        if (l1 > 0 || !text.isEmpty()) {
            text += (if (text.isEmpty()) "" else " ") + String.format("%d%s", l1, context.getString(R.string.h))
        }
        tmp -= l1 * (60 * 60 * 1000)
        l1 = tmp / (60 * 1000)
        if (l1 > 0 || !text.isEmpty()) {
            text += (if (text.isEmpty()) "" else " ") + String.format("%d%s", l1, context.getString(R.string.min))
        }
        tmp -= l1 * (60 * 1000)
        l1 = tmp / (1000)
        if (l1 > 0 || !text.isEmpty()) {
            text += (if (text.isEmpty()) "" else " ") + String.format("%d%s", l1, context.getString(R.string.sec))
        }
        return text
    }

    fun isTablet(context: Context): Boolean {
        return false
    }

    /**
     * Parses "date time" as dd/MM/yyyy HH:mm in the device's default time zone and returns epoch
     * milliseconds; input that does not match makes parse throw ParseException.
     */
    fun convertDateTimeStringToUTC(date: String, time: String): Long {
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm")
        val d = format.parse("$date $time")
        return d.time
    }

    /**
     * Falls back to red when Color.parseColor rejects the string with IllegalArgumentException.
     */
    fun parseColor(color: String): Int {
        var result = Color.RED;
        try {
            result = Color.parseColor(color);
        } catch (ignore: IllegalArgumentException) { }
        return result;
    }

    /**
     * Puts the image, scaled to src×src, at the centre of a square of side 2·src+8. For src 24
     * this gives a 56 px icon with the image at offset 16, because (48-24)/2+4 = 16.
     */
    fun createIcon(context: Context, bitmap: Bitmap, src: Int, course: Float, speed: Float): Bitmap {
        var newSrc = src * 2;
        val bitmap2 = Bitmap.createScaledBitmap(bitmap, src, src, true);
        val iconBitmap: Bitmap = Bitmap.createBitmap(newSrc + 8, newSrc + 8, Bitmap.Config.ARGB_8888);
        val paint = Paint();
        // Create a canvas, that will draw on to the icon bitmap
        val canvas = Canvas(iconBitmap);
        canvas.drawBitmap(bitmap2, ((newSrc - src) / 2 + 4).toFloat(), ((newSrc - src) / 2 + 4).toFloat(), paint);
        // The cursor overlay is drawn only while moving, rotated by course degrees around the
        // centre of the newSrc square.
        if (speed > 0f) {
            val bitmap3 = BitmapFactory.decodeResource(context.resources, R.drawable.ic_cursor_small);
            val bitmap4 = Bitmap.createScaledBitmap(bitmap3, newSrc, newSrc, true);
            val bitmap5: Bitmap = Bitmap.createBitmap(newSrc + 8, newSrc + 8, Bitmap.Config.ARGB_8888);
            val canvas5 = Canvas(bitmap5);
            // Initialize a new Matrix object
            var matrix = Matrix();

            // The cursor is scaled to fill newSrc, so the pivot newSrc/2 is its centre and course
            // turns it in place.
            matrix.postRotate(course, newSrc/2.toFloat(), newSrc/2.toFloat());

            // Draw the bitmap image after matrix
            canvas5.drawBitmap(bitmap4, matrix, paint);
            // The offset is 4, so the cursor's centre, 4 + newSrc/2, matches the icon's centre,
            // (newSrc+8)/2.
            canvas.drawBitmap(bitmap5, ((newSrc - newSrc) / 2 + 4).toFloat(), ((newSrc - newSrc) / 2 + 4).toFloat(), paint);
        }
        return iconBitmap;
    }

    /**
     * The bitmap exactly fits the text's tight bounds. Drawing at -left and -top moves the glyphs
     * so the box starts at 0,0, because top is negative above the baseline. The text needs visible
     * glyphs, since an empty bounds rect would give createBitmap a zero size.
     */
    fun drawText(text: String, textSize: Float, textColor: Int, x: Int, y: Int): Bitmap {
        val paint = Paint();
        paint.color = textColor;
        paint.textSize = textSize;
        paint.isAntiAlias = true;
        paint.isFakeBoldText = true;
        paint.style = Paint.Style.FILL;
        paint.textAlign = Paint.Align.LEFT;
        val rect: Rect = Rect();
        paint.getTextBounds(text, 0, text.length, rect);
        val bitmap: Bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        val canvas = Canvas(bitmap);
        canvas.drawText(text, (-rect.left).toFloat(), (-rect.top).toFloat(), paint);
        return bitmap;
    }

    /**
     * A null or empty url becomes the fixed default icon address; any other value is returned
     * unchanged.
     */
    fun fixIconUrl(url: String?): String {
        return if (url == null || url.isEmpty()) "http://icons.example/storage/munit.png" else url
    }
}
