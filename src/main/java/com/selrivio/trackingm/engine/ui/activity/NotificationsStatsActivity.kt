/*
 * Shows a read-only list of notifications for a seven-day window that ends when the screen opens.
 * onCreate writes the window bounds into the activity's own intent, shows the progress dialog and
 * starts the session check. showSessionValid then starts the load, and the result arrives in
 * showNotifications or showError, which both hide the dialog. The getters answer the presenters'
 * requests from MainPrefs and the intent, and showRestoreSession saves a renewed session back into
 * MainPrefs.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenter
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.LogInView
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification
import com.lorvizo.trackingm.push.core.mvp.presenter.NotificationsPresenter
import com.lorvizo.trackingm.push.core.mvp.presenter.NotificationsPresenterImpl
import com.lorvizo.trackingm.push.core.mvp.view.NotificationsView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.NotificationStatsRVA
import com.selrivio.trackingm.engine.ui.widget.SpacesItemDecoration
import io.realm.RealmResults
import java.util.Calendar

/**
 * Shows notifications from the last seven days. The login presenter checks the session first,
 * and the push presenter then loads the list.
 */
class NotificationsStatsActivity
    : PairPresenterActivity<LogInPresenter, NotificationsPresenter>(),
        NotificationsView,
        LogInView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // The activity implements both LogInView and NotificationsView, so it is handed to each
        // presenter. Both presenters must exist before the session check below starts.
        presenter = LogInPresenterImpl(this, this)
        pushPresenter = NotificationsPresenterImpl(this, this)
        findViewById<RecyclerView>(R.id.rv_notifications).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_notifications).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_notifications).addItemDecoration(SpacesItemDecoration(10))
        // Both bounds read the same Calendar instance, whose time is fixed when it is created, so
        // the window spans exactly 604800 seconds.
        val cal = Calendar.getInstance()
        // Bounds are in seconds (milliseconds divided by 1000) and overwrite any timeFrom or
        // timeTo the caller passed. For example, at 1,700,000,000 s timeFrom becomes
        // 1,699,395,200.
        intent.putExtra("timeFrom", cal.timeInMillis / 1000 - 7 * 24 * 60 * 60L)
        intent.putExtra("timeTo", cal.timeInMillis / 1000)
        showProgressDialog()
        presenter?.onCheckSession()
    }

    override fun showSessionValid() {
        // Loading starts only from this callback, so no notification request goes out before the
        // session check reports success.
        pushPresenter?.onLoadNotifications()
    }

    override fun getServerDns(): String? {
        return MainPrefs.serverDns
    }

    override fun getServerType(): String? {
        return MainPrefs.serverType
    }

    override fun getSessionId(): String? {
        return MainPrefs.sessionId
    }

    override fun getToken(): String? {
        return MainPrefs.firebaseToken
    }

    override fun getLogin(): String? {
        return MainPrefs.login
    }

    override fun getPassword(): String? {
        return MainPrefs.password
    }

    // Falls back to an empty name when the launching intent carries no notificationName extra.
    override fun getNotificationName(): String {
        return intent.getStringExtra("notificationName") ?: ""
    }

    override fun getTimeFrom(): Long {
        // Reads the value set in onCreate; 0 is returned only if that extra is missing.
        return intent.getLongExtra("timeFrom", 0)
    }

    override fun getTimeTo(): Long {
        return intent.getLongExtra("timeTo", 0)
    }

    override fun getFilter(): String {
        return ""
    }

    override fun showNotifications(notifications: List<Notification>) {
        hideProgressDialog()
        // Each result replaces the adapter rather than updating the old one.
        findViewById<RecyclerView>(R.id.rv_notifications).adapter = NotificationStatsRVA(notifications)
    }

    override fun showError(error: String) {
        hideProgressDialog()
        makeToast(error)
    }

    override fun showSession(session: Session) {

    }

    override fun showRestoreSession(session: Session) {
        // The restored id and access go to MainPrefs so that getSessionId returns the new id on
        // later requests.
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
    }

    override fun showCreateSession(session: Session) {

    }

    override fun showInvalidSession() {

    }

    override fun showData(notifications: RealmResults<Notification>) {

    }

    override fun showServers(servers: List<Server>) {

    }
}
