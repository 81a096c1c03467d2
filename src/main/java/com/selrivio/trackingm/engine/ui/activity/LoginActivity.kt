/*
 * Runs the login screen, which has two sign-in pages in a ViewPager; the page shown is picked from
 * the stored server type. The settings icon asks the presenter for servers, and the presenter's
 * showServers callback opens ServerSettingsActivity for a result, which writes the chosen server
 * into MainPrefs and picks the page again. On submit, credentials are kept in this activity's own
 * intent so the presenter can read them back through getLogin and getPassword. A successful
 * session is saved to MainPrefs and handed to MainActivity.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenter
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.LogInView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.BaseAuthFragment
import com.selrivio.trackingm.engine.ui.fragment.WialonOAuthFragment
import com.tbruyelle.rxpermissions.RxPermissions

import org.slf4j.LoggerFactory

class LoginActivity : BaseActivity<LogInPresenter>(), LogInView, BaseAuthFragment.OnLoginListener, WialonOAuthFragment.OnLoginListener {

    private val logger = LoggerFactory.getLogger(LoginActivity::class.java)
    /**
     * Links the startActivityForResult call in showServers to the check in onActivityResult; both
     * must use this same value.
     */
    private val REQUEST_CODE_SERVER_SETTINGS = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The settings click and the login submit both go through the presenter, so it is created
        // before the listeners are set; the null checks skip those calls if it is absent.
        presenter = LogInPresenterImpl(this, this)

        // Pages keep the order they are added in: 0 is BaseAuthFragment and 1 is
        // WialonOAuthFragment, and the currentItem choices below depend on that order.
        val adapter = MyFragmentPagerAdapter(supportFragmentManager)
        adapter.addPage(BaseAuthFragment.newInstance())
        adapter.addPage(WialonOAuthFragment.newInstance())
        findViewById<ViewPager>(R.id.pager).adapter = adapter

        // Of the logins that share this layout, only this one handles Settings, so only it shows it.
        findViewById<ImageView>(R.id.settings).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.settings).setOnClickListener {
            presenter?.onLoadServers()
        }
        // For example, serverType "wialon_hosting" selects page 1, and any other value, null
        // included, selects page 0.
        if (MainPrefs.serverType == "wialon_hosting") findViewById<ViewPager>(R.id.pager).currentItem = 1
        else findViewById<ViewPager>(R.id.pager).currentItem = 0
    }

    /**
     * If either permission is denied, granted is false and nothing else happens: no progress
     * dialog is shown and the presenter is not called.
     */
    override fun submitLogin(userName: String, password: String) {
        logger.debug("SAVE userName: $userName")
        intent.putExtra("login", userName)
        intent.putExtra("password", password)
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe({ granted ->
                    if(granted) {
                        // The dialog is shown before the presenter call and is hidden again only
                        // in showSession or showError.
                        showProgressDialog()
                        if (presenter != null)
                            presenter!!.onLogInButtonClick()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled settings screen leaves the stored server untouched, because only RESULT_OK
        // under this request code writes to MainPrefs.
        if (requestCode == REQUEST_CODE_SERVER_SETTINGS && resultCode == Activity.RESULT_OK) {
            MainPrefs.serverName = data?.getStringExtra("serverName")!!
            MainPrefs.serverType = data?.getStringExtra("serverType")!!
            MainPrefs.serverDns = data?.getStringExtra("serverDns")!!

            logger.debug("SAVE serverName: ${MainPrefs.serverName}  serverType: ${MainPrefs.serverType} serverDns: ${MainPrefs.serverDns}")

            // This repeats the onCreate page rule, so the visible page matches the newly chosen
            // server type.
            if (MainPrefs.serverType == "wialon_hosting")
                findViewById<ViewPager>(R.id.pager).currentItem = 1
            else findViewById<ViewPager>(R.id.pager).currentItem = 0
        }
    }

    override fun getServerDns(): String? {
        return MainPrefs.serverDns
    }

    override fun getServerType(): String? {
        return MainPrefs.serverType
    }

    /**
     * Returns an empty string until submitLogin has stored a login in the intent.
     */
    override fun getLogin(): String {
        return  intent.getStringExtra("login") ?: ""

    }

    override fun getPassword(): String {
        return  intent.getStringExtra("password") ?: ""
    }

    /**
     * Stores the session id and access so getSessionId can return them later, then passes the
     * session to MainActivity; this activity is not finished, so it stays on the back stack.
     */
    override fun showSession(session: Session) {
        logger.debug("showSession: $session")
        hideProgressDialog()

        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        logger.debug("showSession ACCESS: ${MainPrefs.sessionAccess}")

        val i = Intent(this, MainActivity::class.java)
        i.putExtra("session", session)
        startActivity(i)
    }

    override fun showSessionValid() {

    }

    override fun showCreateSession(session: Session) {

    }

    /**
     * Sends the current server values so the settings screen opens with them; its reply comes back
     * to onActivityResult.
     */
    override fun showServers(servers: MutableList<Server>) {
        logger.debug("INIT serverName: ${MainPrefs.serverName}  serverType: ${MainPrefs.serverType} serverDns: ${MainPrefs.serverDns}")
        val intent = Intent(this, ServerSettingsActivity::class.java)
        intent.putExtra("serverName", MainPrefs.serverName)
        intent.putExtra("serverType", MainPrefs.serverType)
        intent.putExtra("serverDns", MainPrefs.serverDns)
        startActivityForResult(intent, REQUEST_CODE_SERVER_SETTINGS)
    }

    /**
     * Hides the dialog so a failed login does not leave the progress indicator on screen.
     */
    override fun showError(error: String) {
        hideProgressDialog()
        makeToast(error)
    }

    /**
     * An invalid session starts a restore through the presenter, whose result arrives in
     * showRestoreSession.
     */
    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    /**
     * Saves the restored session the same way as showSession, but stays on this screen and only
     * notifies the user with a toast.
     */
    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access

        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    override fun getSessionId(): String? {
        return MainPrefs.sessionId
    }

    /**
     * Returns the stored fragment instances by index, and the count follows the list size; pages
     * are added before the adapter is set on the pager, because addPage does not notify the
     * adapter of changes.
     */
    private class MyFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private var fragments = ArrayList<Fragment>()

        fun addPage(f: Fragment) {
            fragments.add(f)
        }

        override fun getItem(index: Int): Fragment {
            return fragments[index]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
