/*
 * Shows the settings screen built from an XML resource and keeps the three list settings'
 * summaries showing the readable label that matches the stored value. Each label array and value
 * array is matched by position, so the index of a value picks its label. After the screen is
 * built, the fragment listens to the default SharedPreferences and copies each changed setting it
 * knows into MainPrefs. A log level change also resets the logback root logger's level. The
 * listener is added in onCreatePreferences and removed in onDestroy.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

import ch.qos.logback.classic.Level
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SettingsFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreatePreferences; each stays null if the resource has no such key or the
     * preference is not a ListPreference, and the later safe calls then skip it.
     */
    private var refreshInterval: ListPreference? = null
    private var mapType: ListPreference? = null
    private var logLevel: ListPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)
        // Initialize the used ListPreference objects
        refreshInterval = findPreference<Preference>(getString(R.string.refresh_interval)) as? ListPreference
        mapType = findPreference<Preference>(getString(R.string.map_type)) as? ListPreference
        logLevel = findPreference<Preference>(getString(R.string.log_level)) as? ListPreference

        // keys holds the shown labels and values the stored strings; if values[2] equals the
        // current value, keys[2] becomes the summary.
        var keys = resources.getStringArray(R.array.refresh_interval_keys)
        var values = resources.getStringArray(R.array.refresh_interval_values)

        // Summary and SelectedPosition for refreshIntervalPref
        refreshInterval?.run {
            summary = keys[values.indexOfFirst { it == refreshInterval?.value }]
        }

        refreshInterval?.run {
            // Writes back values[index], the entry already stored, so the list's checked item
            // matches the summary.
            setValueIndex(values.indexOfFirst { it == refreshInterval?.value })
        }

        // Summary and SelectedPosition for mapType
        keys = resources.getStringArray(R.array.osm_map_type_keys)
        values = resources.getStringArray(R.array.osm_map_type_values)

        // The map type's starting selection comes from MainPrefs.mapType, not from the
        // preference's own stored value, so the list shows whatever MainPrefs holds.
        val tileIndex = values.indexOfFirst { it == MainPrefs.mapType }

        mapType?.run {
            summary = keys[tileIndex]
        }

        mapType?.run {
            setValueIndex(tileIndex)
        }

        // Summary and selectedPosition for logLevelPref
        keys = resources.getStringArray(R.array.log_level_keys)
        values = resources.getStringArray(R.array.log_level_values)

        logLevel?.run {
            summary = keys[values.indexOfFirst { it == logLevel?.value }]
        }

        logLevel?.run {
            setValueIndex(values.indexOfFirst { it == logLevel?.value })
        }

        // Set the preference changeListener
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Registered only after the three fields are set, because the callback reads them.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Unregistered before super.onDestroy so no change reaches this fragment after it is
        // destroyed.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {

        var keys: Array<String>
        var values: Array<String>

        // These literal keys must equal the strings used with findPreference above; changes to any
        // other key are ignored.
        when (key) {

            "refresh_interval" -> {

                keys = resources.getStringArray(R.array.refresh_interval_keys)
                values = resources.getStringArray(R.array.refresh_interval_values)

                refreshInterval?.run {
                    summary = keys[values.indexOfFirst { it == refreshInterval?.value }]
                }

                refreshInterval?.run {
                    setValueIndex(values.indexOfFirst { it == refreshInterval?.value })
                }

                // The interval is stored as a string, so it is parsed to Int here; a value such as
                // "30" becomes 30.
                MainPrefs.refreshInterval = refreshInterval?.value!!.toInt()
            }

            "show_push_notify" -> {
                key.run {
                    // A missing key reads as false.
                    MainPrefs.showPushNotify = sharedPreferences.getBoolean(this, false)
                }
            }

            "automatic_update" -> {
                key.run {
                    MainPrefs.automaticUpdate = sharedPreferences.getBoolean(this, false)
                }
            }

            "show_params" -> {
                key.run {
                    MainPrefs.showParams = sharedPreferences.getBoolean(this, false)
                }
            }

            "show_my_pos" -> {
                key.run {
                    MainPrefs.showMyPosition = sharedPreferences.getBoolean(this, false)
                }
            }


            "map_type" -> {

                keys = resources.getStringArray(R.array.osm_map_type_keys)
                values = resources.getStringArray(R.array.osm_map_type_values)

                // Prints the new value to standard output.
                println("Map Type: ${mapType?.value}")

                // For values ["a", "b"] and a chosen value "b", mapTypeIndex is 1, so keys[1] becomes
                // the summary.
                var mapTypeIndex = values.indexOfFirst { it == mapType?.value }

                mapType?.run {
                    summary = keys[mapTypeIndex]
                }

                mapType?.run {
                    setValueIndex(mapTypeIndex)
                }

                // Copies the new map type into MainPrefs, the source used when the screen is next
                // built.
                MainPrefs.mapType = mapType!!.value
            }

            "log_level" -> {

                keys = resources.getStringArray(R.array.log_level_keys)
                values = resources.getStringArray(R.array.log_level_values)

                logLevel?.run {
                    summary = keys[values.indexOfFirst { it == logLevel?.value }]
                }

                logLevel?.run {
                    setValueIndex(values.indexOfFirst { it == logLevel?.value })
                }

                // Level.toLevel turns the stored name into a logback level and falls back to DEBUG
                // for a name it does not recognize.
                MainPrefs.logLevel = logLevel!!.value
                (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger).level = Level.toLevel(MainPrefs.logLevel)
            }
        }
    }
}
