/*
 * Lets the user pick a server from a spinner, edit its DNS, and hand the choice back to the
 * launching screen as a result. onCreate sets the layout, creates a LogoPresenterImpl and asks it
 * to load servers. The presenter answers through showServers, which fills the spinner and
 * preselects the server named in the incoming extras. Choosing an item rewrites the DNS field, and
 * the save button returns name, type and typed DNS with RESULT_OK. The remaining LogoView methods
 * read credentials from MainPrefs or store a restored session there.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.LogoPresenter
import com.lorvizo.trackingm.core.mvp.presenter.LogoPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.LogoView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.ServerSpinnerAdapter


import org.slf4j.Logger
import org.slf4j.LoggerFactory

// the views of this screen's layout, looked up by id
private val ServerSettingsActivity.sp_server: android.widget.Spinner get() = findViewById(R.id.sp_server)
/**
 * Each access repeats findViewById, so these getters only work after setContentView has run in
 * onCreate.
 */
private val ServerSettingsActivity.input_dns: android.widget.EditText get() = findViewById(R.id.input_dns)
private val ServerSettingsActivity.btn_save: android.view.View get() = findViewById(R.id.btn_save)

class ServerSettingsActivity : BaseActivity<LogoPresenter>(), LogoView {

    private val logger: Logger = LoggerFactory.getLogger(ServerSettingsActivity::class.java)

    // Жизненный цикл активити

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_server_settings)

        // The presenter is set before any call through it, because the calls use ?. and would be
        // silently skipped while it is null.
        presenter = LogoPresenterImpl(this, this)

        presenter?.onLoadServers()

        sp_server.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Picking a server replaces the DNS field with that server's own DNS, the caller's
                // server with the caller's DNS; a null item leaves the field unchanged.
                if (parent.getItemAtPosition(position) == null) return
                val server = parent.getItemAtPosition(position) as Server
                // Example: with the extras serverName "A" and serverDns "x", choosing A shows "x",
                // or A's own dns if no serverDns extra was passed, while choosing B shows B's dns.
                input_dns.setText(if (server.name == intent.getStringExtra("serverName")) intent.getStringExtra("serverDns") ?: server.dns else server.dns)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        btn_save.setOnClickListener {
            // With nothing selected, such as an empty server list, saving does nothing and the
            // screen stays open.
            if (sp_server.selectedItem == null) return@setOnClickListener
            val server = sp_server.selectedItem as Server
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("serverName", server.name)
            intent.putExtra("serverType", server.type)

            // The DNS is taken from the text field rather than from the Server, so the user's
            // edits are what gets returned.
            intent.putExtra("serverDns", input_dns.text.toString())
            logger.debug("SAVE serverName: ${server.name}  serverType: ${server.type} serverDns: ${input_dns.text}")
            // The result is set before finish() so the caller receives RESULT_OK together with
            // these extras.
            setResult(Activity.RESULT_OK, intent)

            finish()
        }
    }

    // Реализация методов интерфейса LogoView

    override fun getServerDns(): String {
        // These getters let the presenter reach the stored settings, which come from MainPrefs and
        // not from the spinner.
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

    override fun showServers(servers: List<Server>) {
        val adapter = ServerSpinnerAdapter(
                this,
                android.R.layout.simple_spinner_item,
                android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1,
                servers.toList()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_server.adapter = adapter

        // The server named by the serverName extra is selected, the last among duplicates; with
        // none of that name the selection stays.
        servers.filter { it.name == intent.getStringExtra("serverName") }
                .lastOrNull()?.let { sp_server.setSelection(servers.indexOf(it)) }


        // The field starts from the serverDns extra rather than from the preselected server's dns.
        input_dns.setText(intent.getStringExtra("serverDns"))
    }

    override fun showRestoreSession(session: Session) {
        // Сохраняем идентификатор и уровень доступа в настройки приложения
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        // The session goes into this activity's own intent, but save builds a new intent, so the
        // session is not part of the returned result.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    override fun showCreateSession(session: Session) {
        // Не используется в этой активити

    }

    override fun showInvalidSession() {
        // An invalid session starts a restore, whose success comes back through
        // showRestoreSession.
        presenter?.onRestoreSession()
    }

    override fun showError(error: String) {
        makeToast(error)
    }
}
