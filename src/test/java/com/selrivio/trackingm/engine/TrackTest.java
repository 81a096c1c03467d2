package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.activity.TrackActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

/**
 * Tracks: a unit's messages of the period are drawn as a line on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest extends AppHost {

    private static int trackPoints(MapActivity map) {
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            if (overlay instanceof Polyline) return ((Polyline) overlay).getActualPoints().size();
        return 0;
    }

    @Test
    public void aUnitsTrackOfThePeriodIsDrawnOnTheMap() {
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_tracks);

        TrackActivity track = next(menu, TrackActivity.class);
        Spinner units = track.findViewById(R.id.spinner_units);
        await(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        units.setSelection(1);
        assertTrue(track.getUnitId().equals("101"));
        // the map draws the stored track before its session answer, as over a phone's network
        gateway.latencyMillis = 300;
        track.findViewById(R.id.submit).performClick();

        MapActivity map = next(track, MapActivity.class);
        await(() -> trackPoints(map) > 1);
    }
}
