package com.selrivio.traklink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.selrivio.trackingm.engine.MainPrefs;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.activity.SelectUnitsActivity;
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter;
import com.selrivio.tracklink.ui.activity.LoginActivity;
import com.selrivio.tracklink.ui.activity.SplashScreenActivity;
import com.selrivio.traklink.ui.activity.ServersActivity;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import gateway.GatewayServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the tests: starts the activities that the app starts and lets its looper
 * run until what a test waits for has happened.
 */
public class AppHost {

    protected static GatewayServer gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = GatewayServer.start(GatewayServer.PORT, new File("stubs/gateway/data.json"));
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    /**
     * The content providers of the manifest, as the phone starts them with the app: Firebase's
     * (the default FirebaseApp) and Picasso's. Robolectric does not start them by itself.
     */
    public static void startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.selrivio.traklink.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.selrivio.traklink.com.squareup.picasso");
    }

    /** The activities that a test started, closed when it ends as the app's process would be. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    protected static <T extends Activity> T start(ActivityController<T> activity) {
        started.add(activity);
        return activity.setup().get();
    }

    @After
    public void closeActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused or finished by the app
                started.get(i).destroy();
            }
        }
        started.clear();
    }

    @Before
    public void newPhone() {
        startProviders();
        gateway.latencyMillis = GatewayServer.PHONE_LATENCY_MILLIS;
        // MainPrefs is one object for every test of this class: forget the last test's settings
        MainPrefs.INSTANCE.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The map of all the units, chosen in the menu's units list. */
    protected static MapActivity mapOfAllUnits(MainActivity menu) {
        tap(menu, R.drawable.ic_map);
        SelectUnitsActivity select = next(menu, SelectUnitsActivity.class);
        ListView units = select.findViewById(R.id.lv_objects);
        await(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        select.findViewById(R.id.select_all).performClick();
        select.findViewById(R.id.show).performClick();
        return next(select, MapActivity.class);
    }

    /** Waits for the map to centre on this point: it moves after a delay or in an animation, as the clock goes on. */
    protected static void awaitCentre(MapView map, GeoPoint centre) {
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return Math.abs(map.getMapCenter().getLatitude() - centre.getLatitude()) < 1e-4
                    && Math.abs(map.getMapCenter().getLongitude() - centre.getLongitude()) < 1e-4;
        });
    }

    /** Waits for the activity that this one starts, checks its class and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(expected, intent));
    }

    protected static Activity launch() {
        Activity splash = start(Robolectric.buildActivity(SplashScreenActivity.class));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        return splash;
    }

    protected static ServersActivity serverList() {
        ServersActivity servers = next(launch(), ServersActivity.class);
        Spinner spinner = servers.findViewById(R.id.input_servers);
        await(() -> spinner.getAdapter() != null);
        return servers;
    }

    protected static LoginActivity loginForm() {
        ServersActivity servers = serverList();
        servers.findViewById(R.id.button_next).performClick();
        return next(servers, LoginActivity.class);
    }

    protected static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.input_login)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** With a saved server and credentials, the launcher logs in by itself. */
    protected static MainActivity loggedInMenu() {
        MainPrefs.INSTANCE.setServerName("Lorvizo Hosting");
        MainPrefs.INSTANCE.setServerDns("127.0.0.1");
        MainPrefs.INSTANCE.setServerType("lorvizo_hosting");
        MainPrefs.INSTANCE.setLogin("viewer");
        MainPrefs.INSTANCE.setPassword("viewer");
        return next(next(launch(), LoginActivity.class), MainActivity.class);
    }


    /** Logs in through the form and returns the main menu. */
    protected static MainActivity menuOf(String user, String password) {
        LoginActivity login = loginForm();
        submit(login, user, password);
        return next(login, MainActivity.class);
    }

    /** Taps the menu's item with this icon. */
    protected static void tap(MainActivity menu, int icon) {
        GridView grid = menu.findViewById(R.id.gv_menu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((GridViewCustomAdapter.GridMenu) grid.getAdapter().getItem(i)).imageResId == icon)
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
    }
}
