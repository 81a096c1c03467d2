// Stand-in for osmdroid bonuspack's StaticCluster (org.osmdroid.bonuspack, not served;
// stubs/bonuspack, see README): markers grouped around the first one's position.
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class StaticCluster {

    private final List<Marker> items = new ArrayList<>();
    private final GeoPoint center;

    public StaticCluster(GeoPoint center) {
        this.center = center;
    }

    public void add(Marker marker) {
        items.add(marker);
    }

    public int getSize() {
        return items.size();
    }

    public Marker getItem(int index) {
        return items.get(index);
    }

    public GeoPoint getPosition() {
        return center;
    }
}
