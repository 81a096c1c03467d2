/*
 * Shows the tracker settings screen with each field's text and summary seeded from MainPrefs, and
 * reacts to edits through a default SharedPreferences listener that onCreate registers and
 * onDestroy removes. Flipping the service switch copies the value back into MainPrefs, locks or
 * unlocks the UID field, and starts or stops MainService with the current connection settings as
 * extras. Once the view exists it checks notification permission. On Android 13 and later it asks
 * at runtime and, if refused, shows a rationale or a settings dialog. On older versions it opens
 * this app's system settings page.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.provider.Settings
import android.view.View

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.lorvizo.trackingm.tracker.core.MainService
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

import org.slf4j.LoggerFactory

class TrackingFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    private val logger = LoggerFactory.getLogger(TrackingFragment::class.java)
    private var switchService: SwitchPreference? = null
    private var trackerUid: EditTextPreference? = null
    private var trackerServerType: EditTextPreference? = null
    private var trackerIp: EditTextPreference? = null
    private var trackerPort: EditTextPreference? = null
    /**
     * Tags the runtime permission request so onRequestPermissionsResult can tell its answer apart
     * from other requests.
     */
    private val NOTIFICATION_REQUEST_CODE = 9191
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.tracking)
        // The non-null casts throw if a key is missing from R.xml.tracking or names a preference
        // of another type.
        switchService = findPreference("tracker_switch_service") as SwitchPreference
        trackerUid = findPreference("tracker_uid") as EditTextPreference
        trackerServerType = findPreference("tracker_server_type") as EditTextPreference
        trackerIp = findPreference("tracker_ip") as EditTextPreference
        trackerPort = findPreference("tracker_port") as EditTextPreference

        // The UID is locked while the service switch is on, so it cannot change after being sent
        // to MainService.
        trackerUid?.isEnabled = !MainPrefs.trackerSwitchService
        trackerUid?.summary = MainPrefs.trackerUid
        trackerUid?.text = MainPrefs.trackerUid

        trackerServerType?.summary = MainPrefs.serverName
        trackerServerType?.text = MainPrefs.serverName

        trackerIp?.summary = MainPrefs.serverDns
        trackerIp?.text = MainPrefs.serverDns

        trackerPort?.summary = MainPrefs.trackerPort.toString()
        trackerPort?.text = MainPrefs.trackerPort.toString()

        // Registered for the fragment's whole life, so changes keep arriving until onDestroy
        // removes this listener.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isNotificationsPermissionsGranted()) {
            requestNotificationPermission()
        }
    }

    private fun isNotificationsPermissionsGranted(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; before that the per-app
        // notification setting is the only switch.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(activity).areNotificationsEnabled()
        }
    }

    private fun showNotificationsPermissionsRationale() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_rationale)
            .setPositiveButton(R.string.ok) { dialog, which ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13 and later, OK asks for the permission again, which can bring
                    // this dialog back through onRequestPermissionsResult. Older versions have no
                    // runtime request, so the settings page opens instead.
                    requestNotificationPermission()
                } else {
                    openSystemSettingsForGrantPermissions()
                }
            }
            .setCancelable(false)
            .create()
        // The positive button exists only once the dialog is shown, so its colour is set from the
        // show listener.
        dialog.setOnShowListener {
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.black))
        }
        dialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Nothing happens when the permission was granted or the request code is not this
        // fragment's.
        if (requestCode == NOTIFICATION_REQUEST_CODE && !isNotificationsPermissionsGranted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // shouldShowRequestPermissionRationale is false once the user has declined for
                // good, so only the settings page can grant it then.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationsPermissionsRationale()
                } else {
                    showSettingNotificationsDialog()
                }
            } else {
                showSettingNotificationsDialog()
            }
        }
    }

    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(
                arrayOf<String>(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_REQUEST_CODE
            )
        } else {
            // Below Android 13 the permission cannot be requested, so the user goes straight to
            // the app's settings page.
            openSystemSettingsForGrantPermissions()
        }
    }

    private fun showSettingNotificationsDialog() {
        // The dialog cannot be cancelled, so OK is the only way out and it leads to the system
        // settings.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_rationale_in_settings_message)
            .setPositiveButton(R.string.ok) { dialog, which -> openSystemSettingsForGrantPermissions() }
            .setCancelable(false)
            .create()
        dialog.setOnShowListener {
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.black))
        }
        dialog.show()
    }

    private fun openSystemSettingsForGrantPermissions() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: URI points the details screen at this app.
        intent.data = Uri.parse("package:" + activity.packageName)
        try {
            // A missing settings screen is ignored, which leaves the permission as it was.
            startActivity(intent)
        } catch (ignore: ActivityNotFoundException) {
        }
    }

    override fun onDestroy() {
        // Removing the listener before super stops later preference changes from reaching a
        // fragment whose activity may be gone.
        PreferenceManager.getDefaultSharedPreferences(activity)
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        logger.warn("KEY: $key")
        if (key == "tracker_switch_service") {
            // The switch value goes into MainPrefs first, because the enable state and the
            // start-or-stop choice below both read MainPrefs.
            MainPrefs.trackerSwitchService = sharedPreferences.getBoolean(key, false)
            trackerUid?.isEnabled = !MainPrefs.trackerSwitchService
            // The same intent serves start and stop. stopService matches on the MainService
            // component, so the extras only matter when starting.
            val intent = Intent(activity, MainService::class.java)
                .putExtra("host", MainPrefs.trackerIp)
                .putExtra("port", MainPrefs.trackerPort)
                .putExtra("uid", MainPrefs.trackerUid)
                .putExtra("bbox", MainPrefs.trackerSwitchBlackBox)
                .putExtra("interval", MainPrefs.trackerInterval)
                .putExtra("provider", (MainPrefs.trackerPositionProvider))
            if (MainPrefs.trackerSwitchService) {
                // From Android 8, an app in the background cannot start a plain service, so
                // startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent)
                } else {
                    activity.startService(intent)
                }
            } else {
                activity.stopService(intent)
            }
        } else if (key == "tracker_uid") {
            // An empty string is the default for a missing value, and the summary and text are
            // refreshed so the screen shows the stored UID.
            MainPrefs.trackerUid = sharedPreferences.getString(key, "").toString()
            trackerUid?.summary = MainPrefs.trackerUid
            trackerUid?.text = MainPrefs.trackerUid
        }
    }
}
