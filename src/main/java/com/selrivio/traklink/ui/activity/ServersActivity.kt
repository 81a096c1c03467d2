/*
 * Lets the user choose a server before logging in. The presenter loads the list and answers
 * through showData, which fills the spinner and preselects the server saved earlier by name, or
 * through showError. The Next button copies the chosen server into MainPrefs and opens
 * LoginActivity. The session callbacks of ServersView do nothing here, and the credential getters
 * return empty strings.
 */
package com.selrivio.traklink.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.ServersPresenter
import com.lorvizo.trackingm.core.mvp.presenter.ServersPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.ServersView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.ui.activity.BaseActivity
import com.selrivio.trackingm.engine.ui.adapter.ServerSpinnerAdapter
import com.selrivio.tracklink.ui.activity.LoginActivity
import com.selrivio.traklink.R
import com.jakewharton.rxbinding.view.RxView
import org.slf4j.LoggerFactory

class ServersActivity : BaseActivity<ServersPresenter>(), ServersView {

    companion object {

        private val logger = LoggerFactory.getLogger(ServersActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)

        // The presenter must exist before onGetServers is called; its results come back to this
        // activity through the ServersView methods.
        presenter = ServersPresenterImpl(this, this)

        presenter?.onGetServers()

        RxView.clicks(findViewById<AppCompatButton>(R.id.button_next))
                .subscribe {
                    // The adapter stays null until showData runs, and an empty list gives a count
                    // of zero; in both cases the user gets a toast instead of moving on.
                    if (findViewById<AppCompatSpinner>(R.id.input_servers).adapter != null && findViewById<AppCompatSpinner>(R.id.input_servers).adapter.count > 0) {
                        val server = findViewById<AppCompatSpinner>(R.id.input_servers).selectedItem as Server
                        MainPrefs.serverName = server.name
                        MainPrefs.serverDns = server.dns
                        MainPrefs.serverType = server.type
                        // The chosen server's dns also becomes the tracker host.
                        MainPrefs.trackerIp = server.dns
                        // Only the two known types set the port, for example "wialon_hosting"
                        // gives 20332; any other type keeps whatever port was stored before.
                        when (server.type) {
                            "lorvizo_hosting" -> MainPrefs.trackerPort = 20101
                            "wialon_hosting" -> MainPrefs.trackerPort = 20332
                            else -> {}
                        }
                        // With no-history, LoginActivity leaves the back stack as soon as the user
                        // navigates away from it.
                        startActivity(Intent(this@ServersActivity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY))
                    } else {
                        Toast.makeText(this@ServersActivity, R.string.choose_server_message, Toast.LENGTH_SHORT).show()
                    }
                }
    }

    override
    fun showError(error: String) {
        makeToast(error)
        hideProgressDialog()
    }

    override
    fun showData(servers: List<Server>) {
        logger.debug(servers.toString())
        val adapter = ServerSpinnerAdapter(this, R.layout.spinner_item, R.layout.spinner_dropdown_item, android.R.id.text1, servers.toList())
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        findViewById<AppCompatSpinner>(R.id.input_servers).adapter = adapter
        // The match is by name; when nothing matches, the spinner keeps its default first entry.
        val selectedServer = servers.firstOrNull { it.name == MainPrefs.serverName }
        selectedServer?.let {
            val position = servers.indexOf(it)
            if (position >= 0 && position < servers.size) {
                findViewById<AppCompatSpinner>(R.id.input_servers).setSelection(position)
            }
        }
    }

    /**
     * The session callbacks are empty, so any session result the presenter reports to this view
     * has no effect.
     */
    override fun showCreateSession(session: Session?) {
    }

    override fun showInvalidSession() {
    }

    override fun showRestoreSession(session: Session) {
    }

    /**
     * This screen has no login, password or server fields, so these getters answer with empty
     * strings to satisfy ServersView.
     */
    override
    fun getLogin(): String? {
        return ""
    }

    override
    fun getPassword(): String? {
        return ""
    }

    override
    fun getServerDns(): String? {
        return ""
    }

    override
    fun getServerType(): String? {
        return ""
    }
}
