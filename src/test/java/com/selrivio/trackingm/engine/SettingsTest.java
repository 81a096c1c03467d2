package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.SettingsActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings: what the user chooses reaches the app's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHost {

    @Test
    public void theChosenMapAndSwitchesReachTheAppsPreferences() {
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_settings);
        SettingsActivity settings = next(menu, SettingsActivity.class);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        ListPreference map = screen.findPreference("map_type");
        assertEquals("OpenStreetMap", map.getSummary().toString());
        map.setValue("google_sat");
        ((CheckBoxPreference) screen.findPreference("show_params")).setChecked(true);

        assertEquals("google_sat", MainPrefs.INSTANCE.getMapType());
        assertEquals("Google satellite", map.getSummary().toString());
        assertEquals(true, MainPrefs.INSTANCE.getShowParams());
    }
}
