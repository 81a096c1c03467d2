/*
 * Switches the phone's tracker on from its preference screen, starts the MainService that it asks
 * for, and feeds the service GPS fixes through Robolectric's location shadow, while a
 * TrackerServer on its fixed ports records logins and fixes. The tests cover fixes made while no
 * server runs and sent later, removal of old fixes from the Realm store once sent, a second start
 * command, a server restart, and the dialog shown after the notification permission is denied.
 * Each test destroys the service before stopping its server.
 */
package com.selrivio.trackingm.engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.lorvizo.trackingm.tracker.core.MainService;
import com.lorvizo.trackingm.tracker.core.model.Position;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.TrackingActivity;
import com.selrivio.traklink.AppHost;

import io.realm.Realm;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import trackerserver.TrackerServer;

/**
 * The on-phone tracker: switched on, it sends the phone's fixes to the tracking server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends AppHost {

    /** A GPS fix, this many seconds from now (the tracker asks for one every 5 s). */
    private static Location fix(double lat, double lon, float speed, int seconds) {
        // The fix comes from the GPS provider, the one that switchTrackerOn enables.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        // Only the wall-clock time moves: 10 gives now plus 10000 ms, and -2 * 86400 gives a fix
        // two days back.
        location.setTime(System.currentTimeMillis() + seconds * 1000L);
        // The elapsed time is the shadow clock's current one, whatever the seconds offset.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Switches the tracker on in its screen; the phone starts the service that it asks for. A test
     * destroys it while its server still runs, as the phone ends it with the app's process, so that
     * no connection or receiver of it outlives the test.
     */
    private static ServiceController<MainService> switchTrackerOn() {
        // The provider is enabled and a first fix is in place before the screen opens.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps()).simulateLocation(fix(55.75, 37.61, 10f, 0));
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_tracker);
        TrackingActivity tracking = next(menu, TrackingActivity.class);
        // The tracking screen uses the platform preference classes, so its fragment comes from
        // getFragmentManager, not the support manager.
        PreferenceFragment screen = (PreferenceFragment) tracking.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) screen.findPreference("tracker_uid")).setText("358240051111110");
        ((SwitchPreference) screen.findPreference("tracker_switch_service")).setChecked(true);

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        // Flipping the switch only records the start; the service is built from that intent,
        // created and given start command id 1.
        return Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void fixesMadeWithoutTheServerAreSentFromTheBlackBoxOnceItAnswers() throws Exception {
        // No server runs yet, so the fixes that follow cannot be sent when they are made.
        ServiceController<MainService> service = switchTrackerOn();
        // the phone's clock runs on between the fixes, as the tracker asks for one every 5 s
        shadowOf(gps()).simulateLocation(fix(55.77, 37.63, 20f, 10));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(gps()).simulateLocation(fix(55.78, 37.64, 30f, 20));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));

        TrackerServer server = TrackerServer.start(TrackerServer.PORTS);
        try {
            await(() -> !server.logins.isEmpty());
            // the black box is sent every minute
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
            // Speeds come back in km/h: 20 m/s times 3.6 gives 72 and 30 m/s gives 108, which ties
            // each sent fix to the one made while offline.
            await(() -> server.fixes.stream().anyMatch(f -> Math.abs(f.lat - 55.77) < 1e-4 && f.speed == 72)
                    && server.fixes.stream().anyMatch(f -> Math.abs(f.lat - 55.78) < 1e-4 && f.speed == 108));
        } finally {
            service.destroy();
            server.stop();
        }
    }

    @Test
    public void theSwitchedOnTrackerSendsThePhonesFixesToTheServer() throws Exception {
        // Here the server is up first, so the tracker can log in right after the switch.
        TrackerServer server = TrackerServer.start(TrackerServer.PORTS);
        ServiceController<MainService> service = null;
        try {
            service = switchTrackerOn();
            await(() -> !server.logins.isEmpty());
            shadowOf(gps()).simulateLocation(fix(55.76, 37.62, 10f, 10));

            await(() -> server.fixes.stream().anyMatch(f -> Math.abs(f.lat - 55.76) < 1e-4 && Math.abs(f.lon - 37.62) < 1e-4));
            // The first fix that the server has carries the uid entered in the settings screen.
            assertEquals("358240051111110", server.fixes.get(0).uid);

            // a fix older than a day is sent, then leaves the tracker's store once the server has it
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
            shadowOf(gps()).simulateLocation(fix(55.70, 37.50, 15f, -2 * 86400));
            await(() -> server.fixes.stream().anyMatch(f -> Math.abs(f.lat - 55.70) < 1e-4));
            await(() -> {
                Realm store = Realm.getDefaultInstance();
                // A Position counts as old when its time is more than 86400 * 1000 ms before now;
                // the wait ends only when no such row is left.
                long old = store.where(Position.class).lessThan("time", System.currentTimeMillis() - 86400 * 1000L).count();
                store.close();
                return old == 0;
            });
        } finally {
            if (service != null) service.destroy();
            server.stop();
        }
    }

    @Test
    public void aDeniedNotificationPermissionIsExplainedOnTheTrackingScreen() {
        MainActivity menu = menuOf("demo", "demo");
        // AppHost grants this permission before each test; the denial here replaces that grant for
        // this test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tap(menu, R.drawable.ic_tracker);
        TrackingActivity tracking = next(menu, TrackingActivity.class);

        // the phone's permission screen answers that the user denied it
        Intent ask = shadowOf(tracking).getNextStartedActivityForResult().intent;
        // The result intent carries the permission names and their results in matching arrays,
        // here a single denied entry, as the system's request screen returns them.
        shadowOf(tracking).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.POST_NOTIFICATIONS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(tracking.getString(R.string.notification_permission_title), dialog.getTitle().toString());
    }

    @Test
    public void aTrackerStartedAgainKeepsOneLinkAndFindsItsServerAfterARestart() throws Exception {
        TrackerServer server = TrackerServer.start(TrackerServer.PORTS);
        ServiceController<MainService> service = null;
        try {
            service = switchTrackerOn();
            await(() -> !server.logins.isEmpty());
            // a second start command replaces the location updates and the link of the first
            int requests = shadowOf(gps()).getLocationRequests(LocationManager.GPS_PROVIDER).size();
            service.startCommand(0, 2);
            assertEquals(requests, shadowOf(gps()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
            // The second start opens a new link, so the server sees a second login.
            await(() -> server.logins.size() == 2);

            // the server restarts, closing the tracker's connection: the tracker connects again
            server.stop();
            server.logins.clear();
            TrackerServer restarted = TrackerServer.start(TrackerServer.PORTS);
            try {
                await(() -> !restarted.logins.isEmpty());
                // Lets more than the tracker's 5 s between fixes pass before the next one.
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
                shadowOf(gps()).simulateLocation(fix(55.74, 37.60, 10f, 10));
                await(() -> restarted.fixes.stream().anyMatch(f -> Math.abs(f.lat - 55.74) < 1e-4));
                // One login on the restarted server: the tracker holds a single link after
                // reconnecting.
                assertEquals(1, restarted.logins.size());
            } finally {
                service.destroy();
                // Set to null so the outer finally does not destroy the service a second time.
                service = null;
                restarted.stop();
            }
        } finally {
            if (service != null) service.destroy();
            server.stop();
        }
    }
}
