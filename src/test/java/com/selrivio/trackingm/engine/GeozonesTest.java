/*
 * Drives the geozones screens from the menu. A new zone created at a simulated GPS fix survives an
 * ended session and joins the list. A POI row opens the map centred on it, and a map opened for a
 * zone id not stored stays open. Rows are read by building their views through the list's adapter.
 */
package com.selrivio.trackingm.engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivio.trackingm.engine.ui.activity.GeoItemActivity;
import com.selrivio.trackingm.engine.ui.activity.GeoItemsActivity;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.traklink.AppHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Geozones: the list of zones and points of interest, a point shown on the map, and a new zone
 * around the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class GeozonesTest extends AppHost {

    @Test
    public void aNewZoneAroundThePhoneJoinsTheList() {
        // The fix is simulated before any screen opens, so the new zone form can take its
        // coordinates from it.
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.76);
        here.setLongitude(37.62);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).simulateLocation(here);

        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_geozones);
        GeoItemsActivity zones = next(menu, GeoItemsActivity.class);
        ListView list = zones.findViewById(R.id.lv_geoitems);
        // Three stored items are expected before the zone is added, and row 0 must be Depot.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Depot", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        zones.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_geozone));
        GeoItemActivity zone = next(zones, GeoItemActivity.class);
        // The form's latitude must equal the simulated fix within 1e-9.
        assertEquals(55.76, zone.getLatitude(), 1e-9);
        ((EditText) zone.findViewById(R.id.geozone_name)).setText("Warehouse");
        // the server has ended the session: the error is shown and the session restored
        MainPrefs.INSTANCE.setSessionId("ended");
        zone.findViewById(R.id.submit).performClick();
        // The first submit fails on the ended session. The test waits until the session id is
        // replaced, which shows the session was restored.
        await(() -> !"ended".equals(MainPrefs.INSTANCE.getSessionId()));
        assertTrue(ShadowToast.showedToast("Invalid session"));
        // The second submit runs with the restored session and must close the form.
        zone.findViewById(R.id.submit).performClick();

        await(zone::isFinishing);
        // The list is live, so the stored zone raises the count to 4 without reopening the screen,
        // and it is the last row.
        await(() -> list.getAdapter().getCount() == 4);
        assertTrue(((TextView) list.getAdapter().getView(3, null, list)).getText().toString().equals("Warehouse"));
    }

    @Test
    public void aPoiOfTheListMovesTheMapToIt() {
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_geozones);
        GeoItemsActivity zones = next(menu, GeoItemsActivity.class);
        ListView list = zones.findViewById(R.id.lv_geoitems);
        // Only a lower bound is needed here, since the POI is then found by name.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        int poi = 0;
        while (!((TextView) list.getAdapter().getView(poi, null, list)).getText().toString().equals("Fuel station")) poi++;

        list.performItemClick(null, poi, list.getAdapter().getItemId(poi));
        MapActivity map = next(zones, MapActivity.class);
        awaitCentre(map.findViewById(R.id.mapView), new GeoPoint(55.72, 37.55));
    }

    @Test
    public void aZoneNotStoredYetLeavesTheMapOpen() {
        // The map is started directly with a zone id under the geoItems parent. After a second of
        // idle main looper time it must not be finishing.
        MapActivity map = start(Robolectric.buildActivity(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("parentActivity", "geoItems").putExtra("geozoneId", 1L)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(map.isFinishing());
    }
}
