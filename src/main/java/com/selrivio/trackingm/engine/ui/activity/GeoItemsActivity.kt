/*
 * Lists geo items supplied by a presenter and lets the user open one on a map or start creating a
 * new one at the device's last known position. On each resume the activity asks the presenter for
 * a session. showCreateSession saves that session to MainPrefs and to this activity's own intent,
 * then requests the list, and showData wraps the list in an adapter. Each edit of the filter box
 * requests the list again, and the presenter reads the text back through getFilter. The session
 * kept in the intent is passed on as the "session" extra to MapActivity and GeoItemActivity.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.GeoItemsPresenter
import com.lorvizo.trackingm.core.mvp.presenter.GeoItemsPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.GeoItemsView
import com.lorvizo.trackingm.tracker.core.location_provider.ReactiveLocationProvider
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GeoItemsAdapter
import com.tbruyelle.rxpermissions.RxPermissions
import io.realm.RealmResults
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.Subscriptions

class GeoItemsActivity : BaseActivity<GeoItemsPresenter>(), GeoItemsView {
    /**
     * Holds the current permission-and-location chain. It starts as an already unsubscribed
     * placeholder, so the checks in onOptionsItemSelected and onDestroy work before any chain has
     * been started.
     */
    var locationSubscription: Subscription = Subscriptions.unsubscribed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geoitems)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        // The presenter is created before the listeners below, because they call it through the
        // nullable presenter property.
        presenter = GeoItemsPresenterImpl(this, this)

        // Every change to the filter text triggers a new list request; the presenter then reads
        // the text through getFilter.
        findViewById<EditText>(R.id.input_filter).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                presenter?.onGetGeoItems()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        findViewById<ListView>(R.id.lv_geoitems).setOnItemClickListener { _, _, position, _ ->
            val geoItem = findViewById<ListView>(R.id.lv_geoitems).adapter.getItem(position) as GeoItem
            // MainPrefs.showGeofencies is set to true before the map opens, together with the
            // "parentActivity" extra value "geoItems".
            MainPrefs.showGeofencies = true
            val intent = Intent(this@GeoItemsActivity, MapActivity::class.java)
            // The session comes from this activity's intent, where showCreateSession or
            // showRestoreSession stored it.
            intent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
            intent.putExtra("parentActivity", "geoItems")
            intent.putExtra("geozoneId", geoItem.id)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // A session is requested every time the activity comes to the foreground, not only on
        // first creation; the list loads only through showCreateSession.
        presenter?.onCreateSession()
    }

    override fun onDestroy() {
        // Cancels a pending location chain so that its subscriber cannot start GeoItemActivity for
        // an activity that is being destroyed.
        locationSubscription.unsubscribe()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.geozones_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_create_geozone) {
            // A repeated tap on the create action cancels the previous chain, so only one runs at
            // a time.
            if (!locationSubscription.isUnsubscribed) {
                locationSubscription.unsubscribe()
            }

            // Requests both location permissions; the Boolean that RxPermissions emits is true
            // only when every requested permission was granted.
            locationSubscription = RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .flatMap {
                        // Each branch yields an Observable. A null location means no position is
                        // available, and the subscriber ignores it, so the user sees only the
                        // toast.
                        var location: Observable<Location?>? = null
                        if (it) {
                            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                            if (!manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                makeToast(getString(R.string.gps_disable_message))
                                location = Observable.just(null)
                            } else {
                                location = ReactiveLocationProvider(this).getLastKnownLocation()
                            }
                        } else {
                            makeToast(getString(R.string.gps_disable_permission))
                            location = Observable.just(null)
                        }

                        location!!
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Only a non-null location opens GeoItemActivity, with its latitude and
                        // longitude as the "lat" and "lon" extras.
                        if (it != null) {
                            val intent = Intent(this@GeoItemsActivity, GeoItemActivity::class.java)
                                    .putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
                                    .putExtra("lat", it.latitude)
                                    .putExtra("lon", it.longitude)
                            startActivity(intent)
                        }
                    }, {
                        // Any error in the chain is shown as a toast; a null message is displayed
                        // as the text "null", because toString on a null String? returns "null".
                        makeToast(it.message.toString())
                    })
            // Returning true marks the create action as handled; every other item falls through to
            // the superclass.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The credential getters read MainPrefs on every call, so the presenter always gets the values
     * currently stored.
     */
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

    override fun getFilter(): String {
        // Returns the raw filter text, which is empty when the box is empty; any matching is done
        // by the presenter.
        return findViewById<EditText>(R.id.input_filter).text.toString()
    }

    override fun showData(geoitems: RealmResults<GeoItem>) {
        // Each result set gets a new adapter, which replaces the previous one.
        findViewById<ListView>(R.id.lv_geoitems).adapter = GeoItemsAdapter(this, geoitems)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showInvalidSession() {
        // An invalid session is not shown to the user; instead the presenter is asked to restore
        // it.
        presenter?.onRestoreSession()
    }

    override fun showCreateSession(session: Session) {
        // Saves the session id and access level, puts the session into this activity's intent for
        // later screens, and then loads the list.
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        presenter?.onGetGeoItems()
    }

    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        // Unlike showCreateSession, this path saves the session and shows a toast but does not
        // request the list.
        makeToast(getString(R.string.session_restore))
    }
}
