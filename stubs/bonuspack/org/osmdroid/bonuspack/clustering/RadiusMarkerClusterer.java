// Stand-in for osmdroid bonuspack's RadiusMarkerClusterer (org.osmdroid.bonuspack, not served;
// stubs/bonuspack, see README): an overlay that groups its markers lying within a pixel radius of
// each other, up to its max clustering zoom level, and draws one marker per group: the marker
// itself for a group of one, else a cluster marker (the icon with the count on it).
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Overlay directly, unlike bonuspack, whose RadiusMarkerClusterer extends MarkerClusterer;
 * this stub also keeps the grouping radius fixed at 100 pixels with no setter, where bonuspack
 * offers setRadius.
 */
public class RadiusMarkerClusterer extends Overlay {

    private final Context context;
    private final ArrayList<Marker> items = new ArrayList<>();
    private final List<Marker> shown = new ArrayList<>();
    private Bitmap clusterIcon;
    private int maxClusteringZoomLevel = 17;
    private int radiusInPixels = 100;
    private double lastZoom = -1;
    private int lastCount = -1;

    public RadiusMarkerClusterer(Context context) {
        this.context = context;
    }

    public void add(Marker marker) {
        items.add(marker);
    }

    /** The live list: changes to it show at the next draw. */
    public ArrayList<Marker> getItems() {
        return items;
    }

    public void setIcon(Bitmap icon) {
        clusterIcon = icon;
    }

    public void setMaxClusteringZoomLevel(int zoomLevel) {
        maxClusteringZoomLevel = zoomLevel;
    }

    /** Groups the markers again at the next draw. */
    public void invalidate() {
        lastZoom = -1;
    }

    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Bitmap icon = clusterIcon != null
                ? clusterIcon.copy(Bitmap.Config.ARGB_8888, true)
                : Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(icon.getHeight() / 2f);
        text.setTextAlign(Paint.Align.CENTER);
        new Canvas(icon).drawText(String.valueOf(cluster.getSize()), icon.getWidth() / 2f,
                icon.getHeight() / 2f - (text.descent() + text.ascent()) / 2, text);
        marker.setIcon(new BitmapDrawable(context.getResources(), icon));
        return marker;
    }

    private void cluster(MapView mapView) {
        shown.clear();
        Projection projection = mapView.getProjection();
        boolean clustering = mapView.getZoomLevelDouble() <= maxClusteringZoomLevel;
        List<StaticCluster> clusters = new ArrayList<>();
        List<Point> centers = new ArrayList<>();
        for (Marker marker : items) {
            Point p = projection.toPixels(marker.getPosition(), null);
            StaticCluster into = null;
            for (int i = 0; clustering && i < clusters.size() && into == null; i++) {
                Point c = centers.get(i);
                if (Math.hypot(c.x - p.x, c.y - p.y) <= radiusInPixels) into = clusters.get(i);
            }
            if (into == null) {
                into = new StaticCluster(marker.getPosition());
                clusters.add(into);
                centers.add(p);
            }
            into.add(marker);
        }
        for (StaticCluster cluster : clusters)
            shown.add(cluster.getSize() == 1 ? cluster.getItem(0) : buildClusterMarker(cluster, mapView));
        lastZoom = mapView.getZoomLevelDouble();
        lastCount = items.size();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        // Groups again when the zoom or the number of markers changes, unlike bonuspack, which
        // groups again only on a zoom change once the map stops animating, so there an added
        // marker needs invalidate().
        if (lastZoom != mapView.getZoomLevelDouble() || lastCount != items.size()) cluster(mapView);
        for (Marker marker : shown) marker.draw(canvas, mapView, false);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).onSingleTapConfirmed(event, mapView)) return true;
        return false;
    }
}
