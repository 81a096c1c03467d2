package com.selrivio.trackingm.engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import com.selrivio.trackingm.engine.map.Geozone;
import com.selrivio.trackingm.engine.map.UnitMarkersClusterer;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.widget.SwitchButton;
import com.selrivio.traklink.AppHost;

import gateway.GatewayServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map: the units chosen in the list are drawn as markers, the zones once each; the phone's
 * place and the nearest unit centre it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppHost {

    private static int unitMarkers(MapActivity map) {
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            if (overlay instanceof UnitMarkersClusterer) return ((UnitMarkersClusterer) overlay).getItems().size();
        return -1;
    }

    private static MapActivity mapOfAllUnits() {
        MapActivity map = mapOfAllUnits(loggedInMenu());
        await(() -> unitMarkers(map) == 3);
        return map;
    }

    private static int zones(MapActivity map) {
        int zones = 0;
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            if (overlay instanceof Geozone) zones++;
        return zones;
    }

    @Test
    public void theChosenUnitsAndTheZonesAreDrawnOnTheMapOnce() {
        MapActivity map = mapOfAllUnits();
        assertEquals(3, MainPrefs.INSTANCE.getShowUnits().size());
        // the units' refresh answers and is stored: the zones stay drawn once each
        long refreshed = System.currentTimeMillis() + 2 * GatewayServer.PHONE_LATENCY_MILLIS;
        await(() -> System.currentTimeMillis() > refreshed);
        assertEquals(3, unitMarkers(map));
        assertEquals(2, zones(map));
    }

    /** Taps the control and gives the phone's GPS fix that the map asks for; waits for the map's centre. */
    private static void tapWithFix(MapActivity map, int control, double lat, double lon, GeoPoint centre) {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.findViewById(control).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(here);
        awaitCentre(map.findViewById(R.id.mapView), centre);
    }

    @Test
    public void myLocationAndNearestUnitCentreTheMap() {
        MapActivity map = mapOfAllUnits();
        // the map fits the units first
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the phone without Play services: the map asks LocationManager for one fix
        tapWithFix(map, R.id.my_location, 38.70, -9.13, new GeoPoint(38.70, -9.13));
        // Van 102 stands at 55.685, 37.53: the nearest of the three to the phone
        tapWithFix(map, R.id.nearest_unit, 55.70, 37.52, new GeoPoint(55.685, 37.53));
    }

    @Test
    public void theStoredTrafficSwitchShowsTrafficAndASwitchWithoutListenerStays() {
        MainPrefs.INSTANCE.setTrafficSwitch(true);
        MapActivity map = mapOfAllUnits();
        int tiles = 0;
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            if (overlay instanceof TilesOverlay) tiles++;
        // the hybrid labels (off) and the traffic
        assertEquals(2, tiles);

        SwitchButton traffic = map.findViewById(R.id.traffic);
        traffic.setOnClickListener(null);
        traffic.getChildAt(0).performClick();
        assertTrue(traffic.getStatus());
    }

    @Test
    public void aUnitWithoutCoordinatesFromItsInfoOpensTheMapWithoutItsMarker() {
        Unit trailer = new Unit();
        trailer.setId("104");
        trailer.setName("Trailer 104");
        MapActivity map = start(Robolectric.buildActivity(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("parentActivity", "unitInfo").putExtra("unit", (Parcelable) trailer)));
        // the unit's refresh has it still without coordinates: no marker, and no fit around it
        map.showUnits(List.of(trailer));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, unitMarkers(map));
    }
}
