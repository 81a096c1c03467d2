/*
 * An osmdroid icon overlay that draws each item's marker and then writes the item's title centred
 * just below the marker point. Text colour and size come from the two fields below. Both stay 0
 * until their setters are called.
 */
package com.selrivio.trackingm.engine.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MarkerOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

    private int textColor;
    private float textSize;

    public MarkerOverlay(Context pContext, List<Item> pList, ItemizedIconOverlay.OnItemGestureListener<Item> pOnItemGestureListener) {
        super(pContext, pList, pOnItemGestureListener);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    protected boolean onDrawItem(Canvas canvas, Item item, Point curScreenCoords, Projection projection) {
        boolean superDraw = super.onDrawItem(canvas, item, curScreenCoords, projection);
        if (!superDraw) {
            return false;
        }
        int state = 0;
        if (mDrawFocusedItem && (getFocus() == item)) {
            state = OverlayItem.ITEM_STATE_FOCUSED_MASK;
        }
        Drawable drawable = item.getMarker(state);
        if (drawable == null) {
            drawable = getDefaultMarker(state);
        }
        Bitmap markerBitmap = ((BitmapDrawable) drawable).getBitmap();

        // A new Paint is built for every item on every draw, so setter changes show from the next
        // frame.
        Paint textPaint = new Paint();
        textPaint.setColor(getTextColor());
        textPaint.setTextSize(getTextSize());
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits half the bitmap height below the screen point; a 48-pixel icon puts it
        // 24 pixels lower.
        canvas.drawText(item.getTitle(), curScreenCoords.x, curScreenCoords.y + (markerBitmap.getHeight() / 2), textPaint);

        return true;
    }
}
