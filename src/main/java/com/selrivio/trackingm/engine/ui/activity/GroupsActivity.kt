/*
 * Shows groups supplied by a presenter in a filterable list and opens UnitsActivity for the tapped
 * group. On each resume the activity asks the presenter for a session. showCreateSession saves
 * that session to MainPrefs and this activity's intent, then requests the groups, which showData
 * puts into a GroupsAdapter. Filter edits request the list again, and the presenter reads the text
 * through getFilter.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.GroupsPresenter
import com.lorvizo.trackingm.core.mvp.presenter.GroupsPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.GroupsView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GroupsAdapter
import io.realm.RealmResults

class GroupsActivity : BaseActivity<GroupsPresenter>(), GroupsView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_groups)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        // The presenter is created before the listeners that call it through the nullable
        // presenter property.
        presenter = GroupsPresenterImpl(this, this)

        // Every change to the filter box requests the groups again.
        findViewById<EditText>(R.id.input_groups).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                presenter?.onGetGroups()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        findViewById<ListView>(R.id.lv_objects).setOnItemClickListener({ parent, _, position, _ ->
            val intent = Intent(this@GroupsActivity, UnitsActivity::class.java)
            // The session comes from this activity's intent, where showCreateSession or
            // showRestoreSession put it.
            intent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))

            // The tapped item is read through parent, cast to Group and passed whole as the
            // "group" extra.
            val group = parent.getItemAtPosition(position) as Group
            intent.putExtra("group", group)
            startActivity(intent)
        })
    }

    override fun onResume() {
        super.onResume()
        // A session is requested on every resume; the groups load only after showCreateSession.
        presenter?.onCreateSession()
    }

    override fun showCreateSession(session: Session) {
        // Saves the session id and access level, stores the session in the intent for
        // UnitsActivity, and then loads the groups.
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        presenter?.onGetGroups()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Logs the restored bundle at warning level under the tag "STATE"; nothing is read from
        // it.
        Log.w("STATE", "" + savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only delegates to the superclass; no extra state is saved.
        super.onSaveInstanceState(outState)
    }

    override fun getServerDns(): String {
        // The credential getters read MainPrefs on each call.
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
        // Returns the raw filter text, which is empty when the box is empty.
        return findViewById<EditText>(R.id.input_groups).text.toString()
    }

    override fun showData(groups: RealmResults<Group>) {
        // Each result set gets a new adapter, which replaces the previous one.
        findViewById<ListView>(R.id.lv_objects).adapter = GroupsAdapter(this, groups)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showInvalidSession() {
        // An invalid session triggers a restore through the presenter rather than an error
        // message.
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        // Saves the session and shows a toast, but unlike showCreateSession does not reload the
        // groups.
        makeToast(getString(R.string.session_restore))
    }
}
