package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.SwitchPreference;

import com.lorvizo.trackingm.tracker.core.MainService;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.TrackingActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackerserver.TrackerServer;

/**
 * The on-phone tracker: switched on, it sends the phone's fixes to the tracking server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends AppHost {

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theSwitchedOnTrackerSendsThePhonesFixesToTheServer() throws Exception {
        TrackerServer server = TrackerServer.start(TrackerServer.PORTS);
        try {
            LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(gps).simulateLocation(fix(55.75, 37.61));

            MainActivity menu = menuOf("demo", "demo");
            tap(menu, R.drawable.ic_tracker);
            TrackingActivity tracking = next(menu, TrackingActivity.class);
            ((SwitchPreference) ((android.preference.PreferenceFragment) tracking.getFragmentManager()
                    .findFragmentById(android.R.id.content)).findPreference("tracker_switch_service")).setChecked(true);

            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(MainService.class.getName(), start.getComponent().getClassName());
            Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
            await(() -> !server.logins.isEmpty());
            shadowOf(gps).simulateLocation(fix(55.76, 37.62));

            await(() -> server.fixes.stream().anyMatch(f -> Math.abs(f.lat - 55.76) < 1e-4 && Math.abs(f.lon - 37.62) < 1e-4));
            assertEquals(MainPrefs.INSTANCE.getTrackerUid(), server.fixes.get(0).uid);
        } finally {
            server.stop();
        }
    }
}
