/*
 * Composes four bitmaps into one image sized to the drawable's bounds: a background, a main
 * picture and two icons, drawn in that order so that later layers cover earlier ones. Each draw
 * pass recomputes sizes from getBounds() as integer percentages and makes scaled copies with
 * Bitmap.createScaledBitmap, so the output follows any change of bounds. One shared Paint applies
 * alpha and colour filter to all four layers.
 */
package com.selrivio.trackingm.engine.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;

public class CarDrawable extends Drawable {

    private Paint paint = new Paint();
    Bitmap background;
    Bitmap image;
    Bitmap icon0;
    Bitmap icon1;

    public CarDrawable(Bitmap background, Bitmap image, Bitmap icon0, Bitmap icon1) {
        paint.setAntiAlias(true);

        this.background = background;
        this.image = image;
        this.icon0 = icon0;
        this.icon1 = icon1;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Log.d("CarDrawable", "Height: " + getBounds().height() + " width: " + getBounds().width());
        drawBackground(canvas);
        drawImage(canvas);
        drawTopIcon(canvas);
        drawBottomIcon(canvas);
    }

    private void drawBackground(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();

        // The background is shrunk by 10% in each direction and centred by splitting the padding
        // evenly; for bounds of 200x100 it is 180x90 drawn at (10, 5).
        int topPadding = height * 10 / 100;
        int leftPadding = width * 10 / 100;
        int backgroundHeight = height - topPadding;
        int backgroundWidth = width - leftPadding;

        Bitmap backgroundImage = Bitmap.createScaledBitmap(background, backgroundWidth, backgroundHeight, false);
        canvas.drawBitmap(backgroundImage, leftPadding/2, topPadding/2, paint);
    }

    private void drawImage(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        int vertCenter =  height / 2;
        int horizCenter = width / 2;

        // The picture is 85% of the bounds and centred; for 200x100 it is 170x85, with left
        // 100-85=15 and top 50-42=8.
        int pictureHeight =  height * 85 / 100;
        int pictureWidth = width * 85 / 100;
        int top = vertCenter - (pictureHeight / 2);
        int left = horizCenter - (pictureWidth / 2);

        Bitmap scaledImage = Bitmap.createScaledBitmap(image, pictureWidth, pictureHeight, false);
        canvas.drawBitmap(scaledImage, left, top, paint);
    }

    private void drawTopIcon(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        // The top icon is 23% high and 36% wide, placed 5% in from the left and half its own
        // height below a 5% top margin; for 200x100 it is 72x23 drawn at (10, 16).
        int iconHeight = height * 23 / 100;
        int iconWidth = width * 36 / 100;
        int top = height*1/10/2 + iconHeight/2;
        int left = width*1/10/2;
        Bitmap imageIcon1 = Bitmap.createScaledBitmap(icon0, iconWidth, iconHeight, false);
        canvas.drawBitmap(imageIcon1, left, top, paint);
    }

    private void drawBottomIcon(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();

        // The bottom icon is 33% of each dimension and anchored to the bottom-right corner; for
        // 200x100 it is 66x33 drawn at (134, 67).
        int iconHeight = height * 33 / 100;
        int iconWidth = width * 33 / 100;
        int top = height - iconHeight;
        int left = width - iconWidth;

        Bitmap imageIcon2 = Bitmap.createScaledBitmap(icon1, iconWidth, iconHeight, false);
        canvas.drawBitmap(imageIcon2, left, top, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes on the shared Paint, so it fades all four layers together.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the bitmaps and the alpha setting can leave pixels
        // partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
