/*
 * Lets the user create a geozone at coordinates passed in the intent, giving it a name and a size
 * picked from a spinner. The activity is the view for CreateGeoItemPresenterImpl, and its getters
 * supply server settings, credentials and the session id from MainPrefs along with the form
 * values. A session is requested on every onResume, and an invalid session triggers a restore.
 * Both session outcomes write the new id and access to MainPrefs and store the session in the
 * intent.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.CreateGeoItemPresenter
import com.lorvizo.trackingm.core.mvp.presenter.CreateGeoItemPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.CreateGeoItemView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

class GeoItemActivity : BaseActivity<CreateGeoItemPresenter>(), CreateGeoItemView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_geoitem)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener({ onBackPressed() })

        presenter = CreateGeoItemPresenterImpl(this, this)

        // The progress dialog stays up until the presenter answers with showData or showError, and
        // both of them hide it.
        findViewById<Button>(R.id.submit).setOnClickListener {
            showProgressDialog()
            presenter?.onCreateGeoItem()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter?.onCreateSession()
    }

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

    override fun getGeoZoneName(): String {
        return findViewById<EditText>(R.id.geozone_name).text.toString()
    }

    override fun getDistanceInMeters(): Int {
        val values = resources.getStringArray(R.array.geozone_size_values)

        // The spinner position indexes the geozone_size_values array, so the spinner entries and
        // this array must list sizes in the same order. parseInt throws if the chosen value is not
        // a whole number.
        val value = values[findViewById<Spinner>(R.id.geozone_size).selectedItemPosition]

        return Integer.parseInt(value)
    }

    override fun getLatitude(): Double {
        // A missing extra falls back to 0.0.
        return intent.getDoubleExtra("lat", 0.0)
    }

    override fun getLongitude(): Double {
        return intent.getDoubleExtra("lon", 0.0)
    }

    override fun showData() {
        hideProgressDialog()

        onBackPressed()
    }

    override fun showError(error: String) {
        hideProgressDialog()
        makeToast(error)
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    override fun showCreateSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)
    }

    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)

        makeToast(getString(R.string.session_restore))
    }
}
