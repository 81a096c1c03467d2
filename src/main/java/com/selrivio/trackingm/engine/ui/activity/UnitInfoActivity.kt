/*
 * Shows one tracked unit's details and lets the user dial its phones, plan a route to it, open the
 * map, track, report and driver-quality screens, and send it commands. The activity's own intent
 * is the shared state: the "unit", "session" and "location" extras are written by onCreate,
 * showData and showCreateSession and read by the getters, the child screens and the command flow.
 * On each resume the presenter is asked for a session; showCreateSession then saves it and
 * requests unit info, which comes back through showData. Menu buttons set submitMenu and call the
 * presenter, and the matching show* callback opens a screen only while that flag is set. Commands
 * need the stored password first, then run online through the presenter or go out as an SMS.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult
import com.lorvizo.trackingm.core.mvp.model.data.unit.Command
import com.lorvizo.trackingm.core.mvp.presenter.UnitPresenter
import com.lorvizo.trackingm.core.mvp.presenter.UnitPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.UnitView
import com.lorvizo.trackingm.tracker.core.location_provider.ReactiveLocationProvider
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.CommandsAdapter
import com.selrivio.trackingm.engine.ui.fragment.CheckPasswordDialogFragment
import com.selrivio.trackingm.engine.utils.Utils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.jakewharton.rxbinding.view.RxView
import com.tbruyelle.rxpermissions.RxPermissions


import org.slf4j.LoggerFactory

import rx.Observable
import rx.subscriptions.Subscriptions

// the views of this screen's layout, looked up by id
private val UnitInfoActivity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
/**
 * Each read runs findViewById again, so nothing is cached and every use in showData does its own
 * lookup.
 */
private val UnitInfoActivity.name: android.widget.TextView get() = findViewById(R.id.name)
private val UnitInfoActivity.speed: android.widget.TextView get() = findViewById(R.id.speed)
private val UnitInfoActivity.time: android.widget.TextView get() = findViewById(R.id.time)
private val UnitInfoActivity.location: android.widget.TextView get() = findViewById(R.id.location)
private val UnitInfoActivity.phone: android.widget.TextView get() = findViewById(R.id.phone)
private val UnitInfoActivity.driver_name: android.widget.TextView get() = findViewById(R.id.driver_name)
private val UnitInfoActivity.driver_phone: android.widget.TextView get() = findViewById(R.id.driver_phone)
private val UnitInfoActivity.sensors_table: android.widget.TextView get() = findViewById(R.id.sensors_table)
private val UnitInfoActivity.params_table: android.widget.TextView get() = findViewById(R.id.params_table)
private val UnitInfoActivity.command_spinner: android.widget.Spinner get() = findViewById(R.id.command_spinner)
private val UnitInfoActivity.show_on_map: android.view.View get() = findViewById(R.id.show_on_map)
private val UnitInfoActivity.create_track: android.view.View get() = findViewById(R.id.create_track)
private val UnitInfoActivity.create_report: android.view.View get() = findViewById(R.id.create_report)
private val UnitInfoActivity.driver_quality: android.view.View get() = findViewById(R.id.driver_quality)
private val UnitInfoActivity.create_route: android.view.View get() = findViewById(R.id.create_route)
private val UnitInfoActivity.layout_params: android.view.View get() = findViewById(R.id.layout_params)

/**
 * Serves as the UnitView the presenter drives, answering its getters from MainPrefs and the
 * intent, and as the listener that receives the password dialog's result.
 */
class UnitInfoActivity : BaseActivity<UnitPresenter>(), CheckPasswordDialogFragment.CheckPasswordListener, UnitView {

    private val logger = LoggerFactory.getLogger(UnitInfoActivity::class.java)

    // Starts as an empty subscription so it is never null; onCreate replaces it and onStop
    // releases it.
    private var locationSubscription = Subscriptions.empty()
    // Stays null until the first command list arrives; showData treats a non-null adapter as a
    // sign that there is a spinner selection to keep.
    private var adapter: CommandsAdapter? = null

    // Set by the four menu buttons and cleared by the matching show* callback, so those callbacks
    // open a screen only after a user tap.
    private var submitMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit_info)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            logger.warn("TOOLBAR setNavigationOnClickListener")
            onBackPressed()
        }

        // Stores the last known location in this activity's intent under "location". Only this
        // subscription is kept in locationSubscription and released in onStop.
        locationSubscription = ReactiveLocationProvider(this)
                .lastKnownLocation
                .subscribe { location ->
                    intent.putExtra("location", location)
                }

        // The activity is passed twice; the listeners below and onResume reach the presenter
        // through safe calls, so they do nothing while it is null.
        presenter = UnitPresenterImpl(this, this)

        // The password dialog's answer comes back in onCheckPassword, which does the actual
        // command work.
        RxView.clicks(findViewById<TextView>(R.id.command_execute)).subscribe(
                {
                    CheckPasswordDialogFragment.newInstance().show(supportFragmentManager, "check_password_dialog")
                },
                { error -> error.printStackTrace() }
        )

        // ACTION_DIAL only fills in the dialer, so no call is placed without the user; an empty
        // number is ignored, and "123" becomes "tel:123".
        RxView.clicks(findViewById<TextView>(R.id.phone)).subscribe {
            if (phone.text.toString().isNotEmpty()) {
                val phoneIntent = Intent(Intent.ACTION_DIAL)
                phoneIntent.data = Uri.parse("tel:${phone.text}")
                startActivity(Intent.createChooser(phoneIntent, "Select an app"))
            }
        }

        RxView.clicks(findViewById<TextView>(R.id.driver_phone)).subscribe {
            if (driver_phone.text.toString().isNotEmpty()) {
                val phoneIntent = Intent(Intent.ACTION_DIAL)
                phoneIntent.data = Uri.parse("tel:${driver_phone.text}")
                startActivity(Intent.createChooser(phoneIntent, "Select an app"))
            }
        }

        // The four menu buttons follow one pattern: flag the tap, show progress, and let the
        // presenter answer through showMap, showTracks, showReports or showDriverQuality, which
        // hide the progress again.
        show_on_map.setOnClickListener {
            submitMenu = true
            showProgressDialog()
            presenter?.onMapButtonClick()
        }

        create_track.setOnClickListener {
            submitMenu = true
            showProgressDialog()
            presenter?.onTrackButtonClick()
        }

        create_report.setOnClickListener {
            submitMenu = true
            showProgressDialog()
            presenter?.onReportsButtonClick()
        }

        driver_quality.setOnClickListener {
            submitMenu = true
            showProgressDialog()
            presenter?.onDriverQualityButtonClick()
        }

        // RxPermissions asks for fine location and emits whether it was granted; flatMap turns
        // each tap into one location, or into null once a toast has explained why.
        RxView.clicks(create_route)
                .compose(RxPermissions(this).ensure(android.Manifest.permission.ACCESS_FINE_LOCATION))
                .flatMap { granted ->
                    if (granted) {
                        // With Play services the fused provider is used, and if it emits nothing a
                        // null is emitted after the GPS-disabled toast.
                        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
                        logger.debug("GoogleApiAvailability: " + availability)
                        if (availability == ConnectionResult.SUCCESS) {
                            val provider = ReactiveLocationProvider(applicationContext)
                            return@flatMap provider.lastKnownLocation.switchIfEmpty(Observable.just(null).doOnNext {
                                Toast.makeText(applicationContext, R.string.gps_disable_message, Toast.LENGTH_LONG).show()
                            })
                        } else {
                            // Without Play services the framework LocationManager is used: a
                            // disabled GPS provider gives the toast and null, otherwise its last
                            // GPS fix, which can itself be null.
                            val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                return@flatMap Observable.just(null).doOnNext {
                                    Toast.makeText(applicationContext, R.string.gps_disable_message, Toast.LENGTH_LONG).show()
                                }
                            else
                                return@flatMap Observable.just(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                        }
                    } else {
                        // A denied permission also ends in null, so the subscriber below does
                        // nothing.
                        Toast.makeText(applicationContext, R.string.gps_disable_permission, Toast.LENGTH_LONG).show()
                        return@flatMap Observable.just(null)
                    }
                }
                .subscribe { location ->
                    if (location != null) {
                        try {
                            // Builds a Maps directions link from the device to the unit; a device
                            // at 50.1,14.4 and a unit at 48.2,16.3 give
                            // "saddr=50.1,14.4&daddr=48.2,16.3". With no unit the address is null,
                            // Uri.parse throws NullPointerException and the catch drops it.
                            val unit: Unit? = intent.getParcelableExtra("unit")

                            val address = unit?.let {
                                "http://maps.google.com/maps?" +
                                        "saddr=" + location.latitude + "," + location.longitude +
                                        "&daddr=" + unit.lat + "," + unit.lon
                            }

                            logger.debug("URI: " + address)
                            val mapIntent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(address))
                            // Aims the view intent at the Maps app's activity directly instead of
                            // letting the system pick a handler.
                            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                            startActivity(mapIntent)
                        } catch (e: NullPointerException) {

                        }
                    }
                }

        // The parameters block is shown only when the showParams preference is on.
        layout_params.visibility = if (MainPrefs.showParams) View.VISIBLE else View.GONE

        (intent.getParcelableExtra("unit") as Unit?)?.let { data ->
            showData(data)
        }
    }

    // Asking for a session on every resume means the unit data is fetched again each time the
    // screen returns.
    override fun onResume() {
        super.onResume()
        presenter?.onCreateSession()
    }

    // Only the last-known-location subscription is released; since it is made in onCreate alone, a
    // stop and restart does not refresh the "location" extra.
    override fun onStop() {
        if (!locationSubscription.isUnsubscribed)
            locationSubscription.unsubscribe()

        super.onStop()
    }

    // These getters hand the presenter its server, credentials and session id straight from
    // MainPrefs on each call.
    override fun getServerDns(): String {
        return MainPrefs.serverDns
    }

    override fun getServerType(): String {
        return MainPrefs.serverType
    }

    override fun getLogin(): String {
        return MainPrefs.login
    }

    override fun getPassword(): String {
        return MainPrefs.password
    }

    override fun getSessionId(): String {
        return MainPrefs.sessionId
    }


    // An empty string stands for "no unit" when the intent carries none.
    override fun getUnitId(): String {
        val unit: Unit? = intent.getParcelableExtra("unit")

        return unit?.id ?: ""
    }

    // Expects the spinner to hold a selection; with no adapter selectedItem is null and the
    // non-null cast throws.
    override fun getCommand(): String {
        return (command_spinner.selectedItem as Command).name
    }

    override fun getCommandData(): String {
        return ""
    }

    // Auto-refresh and its interval also come from the preferences.
    override fun isAutoRefresh(): Boolean {
        return MainPrefs.automaticUpdate
    }

    override fun getTimeOut(): Int {
        return MainPrefs.refreshInterval
    }

    override fun showData(unit: Unit?) {
        // Runs on the UI thread so the views can be changed whatever thread the presenter calls
        // from.
        runOnUiThread {

            Log.d("UNIT", unit.toString())
            try {
                // Writes the latest unit back into the intent. getUnitId, showMap and the child
                // screens read it from there; a null unit keeps the last one.
                if (unit != null) intent.putExtra("unit", unit)

                // A null unit throws here; the catch below logs it and the screen keeps what it
                // showed before.
                name.text = unit!!.name
                location.text = unit.address

                speed.text = Utils.speedFormat(this, unit.speed)

                // The time is taken as seconds and turned into milliseconds, so 1000 becomes
                // 1000000; zero or less shows "-".
                if (unit.time > 0) {
                    val lastMessage = Utils.dateFormat(unit.time * 1000)
                    val ago = Utils.timeAgoFormat(this, unit.time * 1000)
                    time.text = String.format("%s %s", lastMessage, ago)
                } else
                    time.text = "-"

                phone.text = unit.phone
                driver_name.text = unit.driverName
                driver_phone.text = unit.driverPhone

                // Semicolon lists become one entry per line, so "fuel:50;temp:20" shows as two
                // lines; null shows nothing.
                sensors_table.text = unit.sensors?.replace(";", "\n")
                params_table.text = unit.params?.replace(";", "\n")

                logger.debug("CMD => " + unit.cmd)
                unit.cmd?.let {
                    // On refreshes the current position is kept so a new list does not reset the
                    // user's choice; the first list starts at 0.
                    val selectedPosition = if (adapter != null)
                        command_spinner.selectedItemPosition
                    else
                        0
                    // The cmd field is a JSON array parsed with Gson into Command objects, and the
                    // adapter is rebuilt on each refresh.
                    val commands = ApiModule.getInstance().gson.fromJson(unit.cmd, Array<Command>::class.java)
                    logger.debug("CMDS => " + commands)
                    // Adapter
                    adapter = CommandsAdapter(this, commands.toList())
                    command_spinner.adapter = adapter
                    command_spinner.setSelection(selectedPosition)
                }
            } catch (e: NullPointerException) {
                logger.error(android.util.Log.getStackTraceString(e))

            }
        }
    }

    // The presenter's execution result is shown only as a toast.
    override fun showExecCommand(result: CommandResult) {
        makeToast(result.execCmd)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    // An expired session is replaced through the presenter, which answers in showRestoreSession.
    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    // The new id is saved before onGetUnitInfo so getSessionId already returns it; the session
    // also goes into the intent for the child screens.
    override fun showCreateSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)

        presenter?.onGetUnitInfo()
    }

    // Unlike showCreateSession, a restored session only saves and announces itself and does not
    // request unit info.
    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)

        makeToast(getString(R.string.session_restore))
    }

    // Progress is always hidden, but the track screen opens only after a tap, and it gets the
    // session and unit from this intent.
    override fun showTracks() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val intent = Intent(this, TrackActivity::class.java)
            intent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
            intent.putExtra("unit", getIntent().getParcelableExtra<Parcelable>("unit"))
            startActivity(intent)
        }
    }

    override fun showDriverQuality() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val intent = Intent(this, DriverQualityActivity::class.java)
            intent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
            intent.putExtra("unit", getIntent().getParcelableExtra<Parcelable>("unit"))
            startActivity(intent)
        }
    }

    override fun showReports() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val intent = Intent(this, ReportActivity::class.java)
            intent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
            intent.putExtra("unit", getIntent().getParcelableExtra<Parcelable>("unit"))
            startActivity(intent)
        }
    }

    // The unit id is added to showUnits once, and a unit without lat or lon stops here with an
    // error; a missing unit still opens the map.
    override fun showMap() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val unit = intent.getParcelableExtra<Unit?>("unit")
            if (unit != null && !MainPrefs.showUnits.contains(unit.id)) {
                MainPrefs.showUnits.add(unit.id)
            }
            if (unit != null && (unit.lat == null || unit.lon == null)) {
                makeToast(getString(R.string.error_unit_location))
                return
            }
            // This local intent shadows the activity's, so the extras are read through
            // getIntent().
            val intent = Intent(this, MapActivity::class.java)
            intent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
            // Tells the map screen it was opened from here.
            intent.putExtra("parentActivity", "unitInfo")
            intent.putExtra("unit", getIntent().getParcelableExtra<Parcelable>("unit"))
            startActivity(intent)
        }
    }

    // True only when an active network exists and is connected or connecting; no active network
    // gives false.
    fun isOnline(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    // The session lookup only decides whether to log; it does not gate the command.
    override fun onCheckPassword(password: String?) {
        val session = getIntent().getParcelableExtra<Session?>("session")
        session?.let {
            Log.d("Command", "checking password")
        }

        // Check password
        if (password.isNullOrEmpty() || password != getPassword()) {
            showError(getString(R.string.wrong_password))
            return
        }

        // The nullable cast turns an empty spinner into the empty-command error instead of a
        // crash.
        val selectedCmd = command_spinner.selectedItem as Command?
        if (selectedCmd == null) {
            showError(getString(R.string.empty_command))
            return
        }

        val unit: Unit? = intent.getParcelableExtra("unit")

        Log.d("Command", selectedCmd.toString())


        var onlineExec = false

        // Empty or network command types run online when connected, all others go by SMS
        selectedCmd.type.let {
            if (it.isEmpty())
                onlineExec = isOnline()
            else if (it.contains("auto") || it.contains("tcp") || it.contains("udp")) {
                if (isOnline())
                    onlineExec = true
                else
                    onlineExec = false
            } else
                onlineExec = false
        }

        if (onlineExec)
            presenter?.onExecCommand()
        else {
            // Offline commands need a unit for its phone number; without one nothing is sent.
            unit?.let {
                sendSms(unit, selectedCmd)
            }
        }
    }

    // Uses the unit's phone when it is set and non-empty, else phoneHide; the smsto intent only
    // opens a messaging app with the command's params as the body, so the user still sends it.
    fun sendSms(unit: Unit, command: Command) {
        var phoneNumber = unit.phone?.let {
            if (it.isNullOrEmpty()) {
                unit.phoneHide
            } else
                unit.phone
        } ?: unit.phoneHide

        Log.d("UnitInfo", "sendSms => phoneNumber: " + phoneNumber)
        val smsUri = Uri.parse("smsto:" + phoneNumber)
        val intent = Intent(Intent.ACTION_SENDTO, smsUri).putExtra("sms_body", command.params)
        startActivity(intent)
    }
}
