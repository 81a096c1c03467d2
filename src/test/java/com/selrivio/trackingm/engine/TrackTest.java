/*
 * Requests Truck 101's track from the tracks form and checks the lines that the map draws.
 * trackOf101 logs in, picks the unit and submits; the map then opens from the intent that the form
 * starts. trackPoints reads the solid lines back off the map's overlays, and messagesOf rebuilds
 * the expected points from the gateway stub's JSON, so the two can be compared point for point.
 * trackLayers counts layers to show that a redraw replaces the track instead of adding to it.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrivio.trackingm.engine.map.ParkingMarkersClusterer;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.activity.TrackActivity;
import com.selrivio.traklink.AppHost;

import gateway.GatewayServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Tracks: a unit's messages of the period are drawn as a line on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest extends AppHost {

    /** The points of the solid lines (the trips; stops are dashed) in order, each repeated point once. */
    private static List<GeoPoint> trackPoints(MapActivity map) {
        // Consecutive equal points are kept once: a trip that ends at A followed by one that
        // starts at A yields a single A.
        List<GeoPoint> points = new ArrayList<>();
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            if (overlay instanceof Polyline && ((Polyline) overlay).getOutlinePaint().getPathEffect() == null)
                for (GeoPoint point : ((Polyline) overlay).getActualPoints())
                    if (points.isEmpty() || !points.get(points.size() - 1).equals(point)) points.add(point);
        return points;
    }

    /** The track's lines and marker layers. */
    private static int trackLayers(MapActivity map) {
        int layers = 0;
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            if (overlay instanceof Polyline || overlay instanceof ParkingMarkersClusterer) layers++;
        return layers;
    }

    /** The unit's messages in the gateway's data, in time order. */
    private static List<GeoPoint> messagesOf(String unitId) throws IOException {
        // Read from the working directory: the same stub file that AppHost hands to the gateway.
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/gateway/data.json"))).getAsJsonObject();
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement unit : data.getAsJsonArray("units"))
            if (unit.getAsJsonObject().get("id").getAsString().equals(unitId))
                for (JsonElement message : unit.getAsJsonObject().getAsJsonArray("messages"))
                    messages.add(message.getAsJsonObject());
        // ago is how far back a message lies, so sorting it in reverse puts the oldest first; ago
        // values 300, 60 and 0 come out in that order.
        messages.sort(Comparator.comparingLong((JsonObject m) -> m.get("ago").getAsLong()).reversed());
        List<GeoPoint> points = new ArrayList<>();
        for (JsonObject m : messages) points.add(new GeoPoint(m.get("lat").getAsDouble(), m.get("lon").getAsDouble()));
        return points;
    }

    /** Asks for Truck 101's track of the period. */
    private static TrackActivity trackOf101() {
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_tracks);

        TrackActivity track = next(menu, TrackActivity.class);
        Spinner units = track.findViewById(R.id.spinner_units);
        await(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        units.setSelection(1);
        // Row 1 of the units spinner is Truck 101; all three rows must be in before the selection.
        assertTrue(track.getUnitId().equals("101"));
        track.findViewById(R.id.submit).performClick();
        return track;
    }

    @Test
    public void aUnitsTrackOfThePeriodIsDrawnOnTheMap() throws IOException {
        MapActivity map = next(trackOf101(), MapActivity.class);
        await(() -> trackPoints(map).size() > 1);
        // every message of the period, the first and the last too
        assertEquals(messagesOf("101"), trackPoints(map));
    }

    @Test
    public void aTrackDrawnAgainOnReturnToTheMapReplacesTheLastOne() {
        TrackActivity track = trackOf101();
        await(() -> shadowOf(track).peekNextStartedActivity() != null);
        // Built by hand instead of through next, so the controller stays at hand to drive the
        // lifecycle below.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, shadowOf(track).getNextStartedActivity());
        MapActivity map = start(controller);
        await(() -> trackPoints(map).size() > 1);
        int layers = trackLayers(map);

        // Leaves the map and comes back to it, which draws the track again.
        controller.pause().stop().restart().start().resume();
        // There is nothing to wait on for a reload, so the test lets four gateway latencies pass
        // while await keeps the looper running.
        long reloaded = System.currentTimeMillis() + 4 * GatewayServer.PHONE_LATENCY_MILLIS;
        await(() -> System.currentTimeMillis() > reloaded);
        assertEquals(layers, trackLayers(map));
    }
}
