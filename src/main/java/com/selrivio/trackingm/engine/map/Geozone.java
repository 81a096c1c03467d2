/*
 * Draws a titled polygon on an osmdroid map. The base Polygon renders the shape, and then the
 * title is painted at the centre of the points' bounding box. The paint for the title is set up in
 * the constructor and changed only through setTextColor and setTextSize.
 */
package com.selrivio.trackingm.engine.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

public class Geozone extends Polygon {

    /**
     * Defaults to red, bold, anti-aliased, size 10 and left-aligned, so the title starts at the
     * centre point rather than being centred on it.
     */
    protected Paint mTextPaint;

    public Geozone(MapView mapView) {
        super(mapView);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.RED);
        mTextPaint.setTextSize(10);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas, Projection pj) {
        super.draw(canvas, pj);
        if (getTitle() != null && getTitle().length() > 0) {
            // Bounds start at opposite extremes so the first point replaces them; with no points
            // each pair cancels (-MAX + MAX = 0) and the title lands at latitude 0, longitude 0.
            double maxLatitude = -Double.MAX_VALUE;
            double minLatitude = Double.MAX_VALUE;
            double maxLongitude = -Double.MAX_VALUE;
            double minLongitude = Double.MAX_VALUE;

            for (GeoPoint point : getPoints()) {
                double latitude = point.getLatitude();
                double longitude = point.getLongitude();
                maxLatitude = Math.max(latitude, maxLatitude);
                minLatitude = Math.min(latitude, minLatitude);
                maxLongitude = Math.max(longitude, maxLongitude);
                minLongitude = Math.min(longitude, minLongitude);
            }

            Point center = pj.toPixels(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2), null);

            canvas.drawText(getTitle(), center.x, center.y, mTextPaint);
        }
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
    }

    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
    }

}
