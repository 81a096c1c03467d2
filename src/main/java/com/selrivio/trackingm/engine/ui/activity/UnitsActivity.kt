/*
 * Shows one group's units, read from the local Realm database, in a list that is narrowed by the
 * text typed into a filter field. Tapping a unit opens UnitInfoActivity with that unit and the
 * current session. onCreate sets up the toolbar and presenter and subscribes to the database.
 * After that, every edit of the filter subscribes again. onResume asks for a new session each time
 * the screen becomes visible. showCreateSession stores that session and requests the groups, and
 * an invalid session is restored instead. The presenter gets its inputs through the getters:
 * MainPrefs values, the filter text and the group from the launch intent.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher

import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.UnitsGroupPresenter
import com.lorvizo.trackingm.core.mvp.presenter.UnitsGroupPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.UnitsGroupView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.UnitsAdapter

import io.realm.RealmResults

// the views of this screen's layout, looked up by id
private val UnitsActivity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
private val UnitsActivity.input_units: android.widget.EditText get() = findViewById(R.id.input_units)
private val UnitsActivity.lv_objects: android.widget.ListView get() = findViewById(R.id.lv_objects)


class UnitsActivity : BaseActivity<UnitsGroupPresenter>(), UnitsGroupView {

    // Жизненный цикл активити

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_units)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow acts like the back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        presenter = UnitsGroupPresenterImpl(this, this)

        input_units.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Every edit subscribes again, and the presenter picks up the new text through
                // getFilter.
                presenter?.subscribeFromDB()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        lv_objects.setOnItemClickListener { parent, _, position, _ ->
            val infoIntent = Intent(this, UnitInfoActivity::class.java)
            // This passes on whichever session was last stored into this intent by
            // showCreateSession or showRestoreSession.
            infoIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            infoIntent.putExtra("unit", parent.getItemAtPosition(position) as Unit)
            startActivity(infoIntent)
        }

        // The first subscription runs before onResume has requested a session.
        presenter?.subscribeFromDB()
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, returning from a unit's details screen creates a
        // fresh session and then requests the groups again.
        presenter?.onCreateSession()
    }

    // Реализация методов UnitsGroupView

    override fun showRestoreSession(session: Session) {
        // Сохраняем идентификатор и уровень доступа в настройки приложения
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    override fun showCreateSession(session: Session) {
        // Сохраняем идентификатор и уровень доступа в настройки приложения
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)

        presenter?.onGetGroups()
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showData(units: RealmResults<Unit>) {
        // Each showData call replaces the whole adapter with a new one built on the given results.
        lv_objects.adapter = UnitsAdapter(this, units)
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

    override fun getUnitsIds(): Set<String> {
        // The presenter receives the unit ids saved in preferences as a set.
        return MainPrefs.showUnits
    }

    override fun getFilter(): String {
        return input_units.text.toString()
    }

    override fun isAutoRefresh(): Boolean {
        return MainPrefs.automaticUpdate
    }

    override fun getTimeOut(): Int {
        return MainPrefs.refreshInterval
    }

    override fun getGroup(): Group {
        // The !! throws if the activity was started without a "group" extra.
        return intent.getParcelableExtra<Group>("group")!!
    }


}
