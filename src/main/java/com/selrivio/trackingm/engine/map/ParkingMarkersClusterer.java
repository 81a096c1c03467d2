/*
 * Holds a list of markers and acts as one overlay for all of them. The draw method paints each
 * marker in insertion order after the base overlay. Each tap, long-press and touch is offered to
 * the markers in that same order until one reports it handled. With no markers nothing is drawn
 * and every gesture returns false.
 */
package com.selrivio.trackingm.engine.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class ParkingMarkersClusterer extends Overlay {

    protected ArrayList<Marker> mItems = new ArrayList<>();

    public ParkingMarkersClusterer(Context ctx) {
        super(ctx);
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    public Marker getItem(int i) {
        return mItems.get(i);
    }

    /**
     * Returns the live list, so markers added through it are drawn and hit-tested from the next
     * event on.
     */
    public ArrayList<Marker> getItems() {
        return mItems;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        super.draw(canvas, projection);
        for (Marker marker : mItems) {
            marker.draw(canvas, projection);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (Marker marker : mItems) {
            if (marker.onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        for (Marker marker : mItems) {
            if (marker.onLongPress(e, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (Marker marker : mItems) {
            if (marker.onTouchEvent(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
