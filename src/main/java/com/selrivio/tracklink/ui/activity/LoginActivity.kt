/*
 * Login screen that shows an auth fragment chosen by the stored server type and, through
 * LogInPresenterImpl, turns a user name and password into a session. Credentials reach the
 * presenter through this activity's own intent extras, which getLogin and getPassword read back.
 * submitLogin first obtains runtime permissions and asks the presenter to log in only once all are
 * granted. The presenter answers through showSession or showError, both of which close the
 * progress dialog. A successful session is saved to MainPrefs with the credentials and opens
 * MainActivity.
 */
package com.selrivio.tracklink.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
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
import com.selrivio.traklink.ui.activity.ServersActivity
import com.tbruyelle.rxpermissions.RxPermissions
import org.slf4j.LoggerFactory

class LoginActivity : BaseActivity<LogInPresenter>(), WialonOAuthFragment.OnLoginListener,
        BaseAuthFragment.OnLoginListener, LogInView
{
    companion object {
        private val logger = LoggerFactory.getLogger(LoginActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Created before the auto-login below, whose permission callback calls the presenter.
        presenter = LogInPresenterImpl(this, this)
        supportFragmentManager.beginTransaction().replace(
                R.id.content,
                authFragment,
                "oauth").commit()
        // Stored credentials log in without the form; the "demo" account is excluded and always
        // goes through the fragment.
        if (MainPrefs.login.isNotEmpty() && MainPrefs.password.isNotEmpty() && MainPrefs.login != "demo")
            this.submitLogin(MainPrefs.login, MainPrefs.password)
    }

    override fun submitLogin(userName: String, password: String) {
        logger.debug("SAVE userName: $userName")
        // These extras carry the credentials to the presenter: getLogin and getPassword return
        // them, and showSession later saves them to MainPrefs.
        intent.putExtra("login", userName)
        intent.putExtra("password", password)
        val list = mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)

        // Storage permissions are requested only below API 30, and notification permission only
        // from API 33, where it is a runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val rxPermissions = RxPermissions(this)
        // RxPermissions emits true only if every requested permission is granted, so a single
        // denial takes the else branch.
        rxPermissions.request(*list.toTypedArray<String>())
                .subscribe { granted ->
                    if (granted) {
                        // The dialog stays up until showSession or showError hides it.
                        showProgressDialog()
                        presenter?.onLogInButtonClick()
                    } else {
                        // The dialog cannot be dismissed; OK calls submitLogin again with the same
                        // credentials, so the request repeats until everything is granted.
                        AlertDialog.Builder(this)
                                .setTitle(R.string.permission_denied)
                                .setMessage(R.string.permission_required)
                                .setPositiveButton(R.string.ok) { _, _ ->
                                    this@LoginActivity.submitLogin(
                                            userName,
                                            password
                                    )
                                }
                                .setCancelable(false)
                                .create()
                                .show()
                    }
                }
    }

    override fun getServerDns(): String {
        return MainPrefs.serverDns
    }

    override fun getServerType(): String {
        return MainPrefs.serverType
    }

    override fun getLogin(): String {
        // Empty until submitLogin has stored a value in this intent.
        return intent.getStringExtra("login") ?: ""
    }

    override fun getPassword(): String {
        return intent.getStringExtra("password") ?: ""
    }

    override fun showSession(session: Session) {
        logger.debug("Session: $session")
        // Stores the session id and access, and copies the credentials from the intent extras so a
        // later launch can log in automatically.
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        MainPrefs.login = getLogin()
        MainPrefs.password = getPassword()

        val intent = Intent(this, MainActivity::class.java)

        intent.putExtra("session", session)

        // MainActivity is started without finishing this activity, which stays beneath it.
        startActivity(intent)

        hideProgressDialog()
    }

    override fun showError(error: String) {
        // Display an error message
        makeToast(error)
        // Hiding the dialog lets the user try again.
        hideProgressDialog()
    }

    override fun showServers(servers: List<Server>) {
        // This method does nothing in the LoginActivity
    }

    override fun showInvalidSession() {
        // This method does nothing in the LoginActivity
    }

    override fun showSessionValid() {
        // This method does nothing in the LoginActivity
    }

    override fun showCreateSession(session: Session?) {
        // This method does nothing in the LoginActivity
    }

    // Unlike showSession, this only updates the stored session and the intent; it neither
    // navigates nor hides the progress dialog.
    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)

        makeToast(getString(R.string.session_restore))
    }

    // Builds a new fragment instance on each read; onCreate reads it once.
    private val authFragment: Fragment
        get(){
            // "lorvizo_hosting" gets the login/password form; every other server type gets the
            // Wialon OAuth fragment.
            return if(MainPrefs.serverType == "lorvizo_hosting") {
                BaseAuthFragment.newInstance()
            } else{
                WialonOAuthFragment.newInstance()
            }
        }

    override fun onBackPressed() {
        // ServersActivity is opened with FLAG_ACTIVITY_NO_HISTORY, so it is not kept in the back
        // stack once left; super then finishes this activity.
        startActivity(Intent(this, ServersActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY))
        super.onBackPressed()
    }

    // Read from MainPrefs, where showSession and showRestoreSession write it.
    override fun getSessionId(): String = MainPrefs.sessionId
}
