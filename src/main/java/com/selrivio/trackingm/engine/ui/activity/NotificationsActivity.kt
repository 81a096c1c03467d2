/*
 * Shows the user's notifications in a swipe-to-refresh RecyclerView, where each entry can be
 * switched on or off or opened for statistics. On every resume the presenter creates a session;
 * showCreateSession stores it and then requests the list, which comes back in showNotifications.
 * The activity's own intent carries data to the presenter: it holds the Session, and before a
 * switch request it holds the resourceId, id and status that the presenter reads back through the
 * getters.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvizo.trackingm.core.mvp.model.data.Notification
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.NotificationsPresenter
import com.lorvizo.trackingm.core.mvp.presenter.NotificationsPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.NotificationsView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.NotificationRVA
import com.selrivio.trackingm.engine.ui.widget.SpacesItemDecoration

class NotificationsActivity : BaseActivity<NotificationsPresenter>(),
        NotificationsView,
        NotificationRVA.OnNotificationClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Up navigation takes the same path as the back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        presenter = NotificationsPresenterImpl(this, this)

        findViewById<RecyclerView>(R.id.rv_notifications).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_notifications).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_notifications).addItemDecoration(SpacesItemDecoration(10))

        // Pull-to-refresh asks for the list again with the current session; the spinner itself is
        // driven by showProgress.
        findViewById<SwipeRefreshLayout>(R.id.rv_swipe_refresh).setOnRefreshListener {
            presenter?.onGetNotifications()
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading starts here, because the session callback calls onGetNotifications, so the list
        // reloads each time this screen resumes.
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

    override fun getResourceId(): String {
        // Read back by the presenter after onSwitchNotificationClick writes it; an absent extra
        // gives an empty string.
        return intent.getStringExtra("resourceId") ?: ""
    }

    override fun getId(): String {
        return intent.getStringExtra("id") ?: ""
    }

    /**
     * Defaults to false when no switch has been made yet.
     */
    override fun getSwitch(): Boolean {
        return intent.getBooleanExtra("status", false)
    }

    override fun onNotificationClick(view: View?, notification: Notification) {
        startActivity(Intent(this, NotificationsStatsActivity::class.java).apply {
            putExtra("session", intent.getParcelableExtra<Session>("session"))
            putExtra("notificationName", notification.name)
        })
    }

    /**
     * The three extras must be written before the presenter is called, because it reads them
     * through getResourceId, getId and getSwitch. Each tap overwrites the previous values.
     */
    override fun onSwitchNotificationClick(view: View, status: Boolean, notification: Notification) {
        intent.apply {
            putExtra("resourceId", notification.resourceId)
            putExtra("id", notification.id)
            putExtra("status", status)
        }

        presenter?.onSwitchNotificationClick()
    }

    override fun showData() {
    }

    override fun showNotifications(notificationList: MutableList<Notification>) {
        // A new adapter is built for each result, so the old list is replaced completely.
        findViewById<RecyclerView>(R.id.rv_notifications).adapter = NotificationRVA(notificationList)
        findViewById<RecyclerView>(R.id.rv_notifications).adapter?.notifyDataSetChanged()
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showProgress(show: Boolean) {
        // Ties the presenter's progress state to the pull-to-refresh spinner, which also stops the
        // spinner after a manual refresh.
        findViewById<SwipeRefreshLayout>(R.id.rv_swipe_refresh).isRefreshing = show
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    /**
     * Besides storing the session as MenuActivity does, this starts the list load.
     */
    override fun showCreateSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        presenter?.onGetNotifications()
    }

    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
        presenter?.onGetNotifications()
    }
}
