/*
 * Opens the settings screen from the menu after a login through the form and changes preferences
 * through the androidx preference objects themselves. It then checks the effect where the app
 * reads it: MainPrefs for the map type and the parameter switch, the overlays of the map of all
 * units, and the .log file in the app's external files folder.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.activity.SettingsActivity;
import com.selrivio.traklink.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings: what the user chooses reaches the app's preferences, the map and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHost {

    private static PreferenceFragmentCompat settingsOf(MainActivity menu) {
        tap(menu, R.drawable.ic_settings);
        SettingsActivity settings = next(menu, SettingsActivity.class);
        // SettingsActivity hosts its preference fragment in the content view, so the fragment is
        // looked up by that container id.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theChosenMapAndSwitchesReachTheAppsPreferences() {
        PreferenceFragmentCompat screen = settingsOf(menuOf("demo", "demo"));

        ListPreference map = screen.findPreference("map_type");
        // The summary shows the entry label of the current value, not the value itself: here the
        // label of the default before any change, then the label of the new value.
        assertEquals("OpenStreetMap", map.getSummary().toString());
        map.setValue("google_sat");
        ((CheckBoxPreference) screen.findPreference("show_params")).setChecked(true);

        assertEquals("google_sat", MainPrefs.INSTANCE.getMapType());
        assertEquals("Google satellite", map.getSummary().toString());
        assertEquals(true, MainPrefs.INSTANCE.getShowParams());
    }

    @Test
    public void showMyPositionOffLeavesThePhoneOffTheMap() {
        MainActivity menu = menuOf("demo", "demo");
        ((CheckBoxPreference) settingsOf(menu).findPreference("show_my_pos")).setChecked(false);

        MapActivity map = mapOfAllUnits(menu);

        // Any position overlay in the map's list fails the test, whatever its place in the list.
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            assertFalse(overlay instanceof MyLocationNewOverlay);
    }

    @Test
    public void logLevelErrorsKeepsDebugLinesOutOfTheAppsLog() throws Exception {
        ((ListPreference) settingsOf(menuOf("demo", "demo")).findPreference("log_level")).setValue("error");

        Logger logger = LoggerFactory.getLogger(SettingsTest.class);
        logger.debug("a debug line");
        logger.error("an error line");
        // The log is read right after the two calls with no wait, so the error line must already
        // be in the file when logger.error returns; the first .log file found is the one read.
        File[] logs = RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("an error line"));
        assertFalse(log.contains("a debug line"));
    }
}
