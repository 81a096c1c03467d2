/*
 * Lets the user choose which units to show, keeping the chosen unit ids in MainPrefs.showUnits,
 * and then opens MapActivity. onResume asks the presenter to create a session; showCreateSession
 * or showRestoreSession saves it to MainPrefs and to this activity's intent, then requests units,
 * which arrive in showData. Typing in the filter field requests units again, and getFilter
 * supplies the typed text. The show button forwards the session parcel stored on the intent.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.SelectUnitsPresenter
import com.lorvizo.trackingm.core.mvp.presenter.SelectUnitsPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.SelectUnitsView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.SelectUnitsAdapter
import io.realm.RealmResults
import org.slf4j.LoggerFactory

class SelectUnitsActivity
    : BaseActivity<SelectUnitsPresenter>(),
        SelectUnitsView {

    private val logger = LoggerFactory.getLogger(SelectUnitsActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_units)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        presenter = SelectUnitsPresenterImpl(this, this)

        // Every edit, including each typed character, triggers a new units request.
        findViewById<EditText>(R.id.input_units).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                presenter?.onGetUnits()
            }
        })

        findViewById<ListView>(R.id.lv_objects).setOnItemClickListener { adapterView, _, position, _ ->
            val unit = adapterView.getItemAtPosition(position) as Unit
            // Clicking toggles the id: a unit whose id is in the set is removed, and clicking it
            // again adds it back.
            if (MainPrefs.showUnits.contains(unit.id)) {
                MainPrefs.showUnits.remove(unit.id)
            } else {
                MainPrefs.showUnits.add(unit.id)
            }
            // Redraws the visible rows after the set changes.
            findViewById<ListView>(R.id.lv_objects).invalidateViews()
        }
        findViewById<Button>(R.id.select_all).setOnClickListener {
            // The set is cleared first, so afterwards only the units currently listed (those
            // matching the filter text) stay selected. Choices hidden by the filter are dropped.
            MainPrefs.showUnits.clear()
            // Relies on showData having already set a SelectUnitsAdapter on the list.
            val adapter = (findViewById<ListView>(R.id.lv_objects).adapter as SelectUnitsAdapter)
            for (i in 0 until adapter.count) {
                val unit = adapter.getItem(i)!!
                MainPrefs.showUnits.add(unit.id!!)
            }
            findViewById<ListView>(R.id.lv_objects).invalidateViews()
        }
        findViewById<Button>(R.id.unselect_all).setOnClickListener {
            // Clears every selected id, including units the current filter hides.
            MainPrefs.showUnits.clear()
            findViewById<ListView>(R.id.lv_objects).invalidateViews()
        }
        findViewById<Button>(R.id.show).setOnClickListener {
            val intent = Intent(this, MapActivity::class.java)
            logger.debug("SESSION: " + getIntent().getParcelableExtra<Parcelable>("session"))
            // Forwards the session that showCreateSession or showRestoreSession put on this
            // activity's intent.
            intent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
            intent.putExtra("parentActivity", "selectUnits")
            startActivity(intent)
        }
        logger.debug("SESSION 2: " + getIntent().getParcelableExtra<Parcelable>("session"))
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen resumes, so a new session is requested on every return to the
        // foreground, not only on first launch.
        presenter?.onCreateSession()
    }

    override fun getServerDns() = MainPrefs.serverDns

    override fun getServerType() = MainPrefs.serverType

    override fun getLogin() = MainPrefs.login

    override fun getPassword() = MainPrefs.password

    override fun getFilter() = findViewById<EditText>(R.id.input_units).text.toString()

    override fun showData(units: RealmResults<Unit>) {
        // A new adapter wraps each result set, replacing the previous one.
        findViewById<ListView>(R.id.lv_objects).adapter = SelectUnitsAdapter(this, units)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showInvalidSession() {
        // An invalid session is restored, not recreated. showRestoreSession then reloads the
        // units.
        presenter?.onRestoreSession()
    }

    override fun showCreateSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        // Stored on the intent so the show button can pass it on to MapActivity.
        intent.putExtra("session", session)
        presenter?.onGetUnits()
    }

    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        // Differs from showCreateSession only by this toast telling the user the session was
        // restored.
        makeToast(getString(R.string.session_restore))
        presenter?.onGetUnits()
    }
}
