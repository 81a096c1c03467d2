/*
 * Signs the user in through a LogInPresenter and acts as its LogInView. onCreate shows an auth
 * fragment chosen by MainPrefs.serverType and, when stored credentials exist for a user other than
 * "demo", starts a login straight away. submitLogin puts the credentials into this activity's
 * intent extras, where getLogin and getPassword read them back. It then asks for storage and
 * location permissions before starting the presenter. The presenter reports back through the show*
 * callbacks; showSession saves the session and credentials to MainPrefs and opens MainActivity.
 */
package com.selrivio.traklink.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenter
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.LogInView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.ui.activity.BaseActivity
import com.selrivio.trackingm.engine.ui.activity.MainActivity
import com.selrivio.trackingm.engine.ui.fragment.BaseAuthFragment
import com.selrivio.trackingm.engine.ui.fragment.WialonOAuthFragment
import com.selrivio.traklink.R
import com.tbruyelle.rxpermissions.RxPermissions

import org.slf4j.LoggerFactory

class LoginActivity : BaseActivity<LogInPresenter>(), WialonOAuthFragment.OnLoginListener, BaseAuthFragment.OnLoginListener, LogInView {

    companion object {
        private val logger = LoggerFactory.getLogger(LoginActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // The presenter must exist before the auto-login below, which calls
        // presenter?.onLogInButtonClick once permissions are granted.
        presenter = LogInPresenterImpl(this, this)

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.content, getAuthFragment(), "oauth")
                .commit()

        // The "demo" account is never logged in automatically, even when its credentials are
        // stored.
        if (!MainPrefs.login.isNullOrEmpty() &&
                !MainPrefs.password.isNullOrEmpty() &&
                MainPrefs.login != "demo") {
            submitLogin(MainPrefs.login, MainPrefs.password)
        }
    }

    override fun getServerDns(): String = MainPrefs.serverDns

    override fun getServerType(): String = MainPrefs.serverType

    /**
     * Reads the value stored by submitLogin, so the result is only meaningful after submitLogin
     * has run for this activity instance.
     */
    override fun getLogin(): String = intent.getStringExtra("login")

    override fun getPassword(): String = intent.getStringExtra("password")

    override fun getSessionId(): String = MainPrefs.sessionId

    override fun submitLogin(userName: String, password: String) {
        logger.debug("SAVE userName: " + userName)
        intent.putExtra("login", userName)
        intent.putExtra("password", password)

        // The request callback runs after the user answers the permission dialogs. RxPermissions
        // reports granted only when every requested permission is granted; otherwise the login
        // silently does not start.
        val rxPermission = RxPermissions(this)
        rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe({ granted ->
                    if (granted) {
                        showProgressDialog()
                        presenter?.onLogInButtonClick()
                    }
                })
    }

    override fun showSession(session: Session) {
        logger.debug("Session: " + session)
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        // login and password are the Kotlin property forms of getLogin and getPassword, so the
        // credentials saved are the ones last put into the intent by submitLogin.
        MainPrefs.login = login
        MainPrefs.password = password

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("session", session)
        startActivity(intent)
        // This activity is not finished here, so it stays on the back stack beneath MainActivity.
        hideProgressDialog()
    }

    override fun showServers(servers: List<Server>) {
    }

    override fun showError(error: String) {
        makeToast(error)
        hideProgressDialog()

    }

    override fun showInvalidSession() {

    }

    /**
     * Updates the stored session and keeps it in this activity's intent, but does not navigate or
     * hide the progress dialog.
     */
    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    override fun showCreateSession(session: Session?) {

    }

    override fun showSessionValid() {

    }

    override fun onBackPressed() {
        // FLAG_ACTIVITY_NO_HISTORY keeps ServersActivity off the back stack once the user leaves
        // it; super.onBackPressed then finishes this activity.
        val intent = Intent(this, ServersActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
        super.onBackPressed()
    }

    private fun getAuthFragment(): Fragment {
        // Only the exact value "lorvizo_hosting" selects BaseAuthFragment; any other server type,
        // including an empty one, gets WialonOAuthFragment.
        return when (MainPrefs.serverType) {
            "lorvizo_hosting" -> BaseAuthFragment.newInstance()
            else -> WialonOAuthFragment.newInstance()
        }
    }

}
