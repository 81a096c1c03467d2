/*
 * Runs the main menu screen as the view for two presenters: MainPresenterImpl handles sessions and
 * menu actions, and PushManagerPresenterImpl handles the push token. The grid is built from the
 * session access bits stored in MainPrefs. A tap either opens a screen directly, or shows a
 * progress dialog and asks the presenter; the presenter's show* callback then opens the matching
 * activity with the Session kept in this activity's own intent. A session is requested on every
 * resume and written to MainPrefs and to that intent. Logout runs as a chain of callbacks: clear
 * the credentials, remove the push token, broadcast, then finish.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import com.lorvizo.trackingm.core.mvp.model.data.Notification
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.MainPresenter
import com.lorvizo.trackingm.core.mvp.presenter.MainPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.MainView
import com.lorvizo.trackingm.push.core.mvp.presenter.PushManagerPresenter
import com.lorvizo.trackingm.push.core.mvp.presenter.PushManagerPresenterImpl
import com.lorvizo.trackingm.push.core.mvp.view.PushManagerView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter
import com.tbruyelle.rxpermissions.RxPermissions
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class MenuActivity : BaseMenuActivity<MainPresenter, PushManagerPresenter>(),
        MainView,
        PushManagerView {

    private val logger: Logger = LoggerFactory.getLogger(MainActivity::class.java)
    private var backPressed: Long = 0
    /**
     * Set when a tap sends a request to the presenter. The show* callbacks open a screen only
     * while it is true, and they clear it, so a callback that arrives with no pending tap just
     * hides the progress dialog.
     */
    private var submitMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The toolbar navigation button starts logout: it shows a progress dialog, which stays
        // until showRemoveToken or showError hides it, and then asks the presenter to log out.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            logger.error("Send request DelPushRequest")
            showProgressDialog()
            presenter?.onLogOutButtonClick()
        }

        // Presenters are created after super.onCreate and after the listener is attached. The
        // listener reaches the presenter through a null-safe call.
        presenter = MainPresenterImpl(this, this)
        pushPresenter = PushManagerPresenterImpl(this, this)
        // The push presenter is asked to add the push token right after it is created.
        pushPresenter?.onAddPushToken()
    }

    override fun onResume() {
        super.onResume()
        // A session is requested on every resume, not only once; the result arrives in
        // showCreateSession, which refreshes MainPrefs and the intent's session extra.
        presenter?.onCreateSession()
    }

    override fun onBackPressed() {
        // Sends the whole task to the background instead of finishing, so pressing back on the
        // menu leaves this activity alive.
        moveTaskToBack(true)
    }

    override fun getServerDns(): String {
        return MainPrefs.serverDns
    }

    override fun getServerType(): String {
        return MainPrefs.serverType
    }

    override fun getSessionId(): String {
        return MainPrefs.sessionId
    }

    override fun getToken(): String {
        return MainPrefs.firebaseToken
    }

    override fun getLogin(): String {
        return MainPrefs.login
    }

    override fun getPassword(): String {
        return MainPrefs.password
    }

    /**
     * Start of a seven-day window in Unix seconds: 3600 * 24 * 7 = 604800, so with now at
     * 1,000,000 s it returns 395,200.
     */
    override fun getTimeFrom(): Long {
        return System.currentTimeMillis() / 1000 - 3600 * 24 * 7
    }

    /**
     * End of the window: the current time in whole seconds, the same unit as getTimeFrom.
     */
    override fun getTimeTo(): Long {
        return System.currentTimeMillis() / 1000
    }

    override fun isShowPushNotify(): Boolean {
        return MainPrefs.showPushNotify
    }

    /**
     * Dispatch is by the item's icon resource, not by position, because the grid holds only the
     * items the access bits allow, so positions shift; position is only logged.
     */
    override fun onClickMenu(gridMenu: GridViewCustomAdapter.GridMenu, position: Int) {
        logger.debug("GRID MENU INDEX: $position")

        // Set before the branch. Each branch that does not wait for a presenter callback clears it
        // again, so a later unrelated callback cannot launch a screen.
        submitMenu = true

        when (gridMenu.imageResId) {
            R.drawable.ic_object_list -> {
                showProgressDialog()
                presenter?.onGroupsButtonClick()
            }
            R.drawable.ic_tracks -> {
                showProgressDialog()
                presenter?.onTrackButtonClick()
            }
            R.drawable.ic_map -> {
                showProgressDialog()
                presenter?.onMapButtonClick()
            }
            R.drawable.ic_tracker -> {
                submitMenu = false
                // Fine location is a runtime permission: RxPermissions prompts if needed and emits
                // whether it was granted, and the tracking screen opens only on true.
                RxPermissions(this)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe { granted ->
                            if (granted) {
                                startActivity(Intent(this, TrackingActivity::class.java))
                            } else {
                                makeToast("Fine location permission denide")
                            }
                        }
            }
            R.drawable.ic_geozones -> {
                showProgressDialog()
                presenter?.onGeoItemsButtonClick()
            }
            R.drawable.ic_notifications -> {
                showProgressDialog()
                presenter?.onNotificationsButtonClick()
            }
            R.drawable.ic_driver_quality -> {
                showProgressDialog()
                presenter?.onDriverQualityButtonClick()
            }
            R.drawable.ic_reports -> {
                showProgressDialog()
                presenter?.onReportsButtonClick()
            }
            R.drawable.ic_settings -> {
                submitMenu = false
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.drawable.ic_feedback -> {
                submitMenu = false
                // Opens a chooser for the message/rfc822 type, with the feedback address and
                // subject taken from resources and an empty body.
                ShareCompat.IntentBuilder.from(this)
                    .setType("message/rfc822")
                    .addEmailTo(getString(R.string.feedback_email))
                    .setSubject(getString(R.string.feedback_subject))
                    .setText("")
                    .setChooserTitle(getString((R.string.send_email)))
                    .startChooser()
            }
            else -> {
                submitMenu = false
            }
        }
    }

    /**
     * The no-argument variant does nothing; the notifications screen is opened from the overload
     * that receives a list.
     */
    override fun showNotifications() {
    }

    /**
     * Each show* callback below follows one pattern: hide the progress dialog, and only if a menu
     * tap is pending, clear the flag and open the screen with the Session stored in this
     * activity's intent. If no session has been stored yet, the extra passed on is null.
     */
    override fun showGroups() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            startActivity(Intent(this, GroupsActivity::class.java).apply {
                putExtra(
                    "session",
                    intent.getParcelableExtra<Session>("session")
                )
            })
        }
    }

    override fun showTracks() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            startActivity(Intent(this, TrackActivity::class.java).apply {
                putExtra("session", intent.getParcelableExtra<Session>("session"))
            })
        }
    }

    override fun showDriverQuality() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            startActivity(Intent(this, DriverQualityActivity::class.java).apply {
                putExtra("session", intent.getParcelableExtra<Session>("session"))
            })
        }
    }

    override fun showGeoItems() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            startActivity(Intent(this, GeoItemsActivity::class.java).apply {
                putExtra("session", intent.getParcelableExtra<Session>("session"))
            })
        }
    }

    /**
     * The received list is not passed on; NotificationsActivity loads its own list through its
     * presenter.
     */
    override fun showNotifications(notifications: MutableList<Notification>?) {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            startActivity(Intent(this, NotificationsActivity::class.java).apply {
                putExtra("session", intent.getParcelableExtra<Session>("session"))
            })
        }
    }

    override fun showReports() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            startActivity(Intent(this, ReportActivity::class.java).apply {
                putExtra("session", intent.getParcelableExtra<Session>("session"))
            })
        }
    }

    override fun showMap() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            startActivity(Intent(this, SelectUnitsActivity::class.java).apply {
                putExtra("session", intent.getParcelableExtra<Session>("session"))
            })
        }
    }

    /**
     * Runs when the presenter calls back for logout. The stored credentials are blanked, then push
     * token removal is requested, whose callback is showRemoveToken.
     */
    override fun showLogout() {
        // Удаляем пользовательские данные из настроек
        MainPrefs.login = ""
        MainPrefs.password = ""

        pushPresenter?.onRemovePushToken()
    }

    override fun showRemoveToken() {
        // Last step of logout: the broadcast is sent and the dialog hidden before finish, while
        // the activity is still running.
        sendBroadcast(Intent("delete_token"))
        hideProgressDialog()
        finish()
    }

    override fun showError(error: String) {
        // A failed request ends the progress dialog here and shows the message as a toast.
        hideProgressDialog()
        makeToast(error)
    }

    override fun showInvalidSession() {
        // An invalid session is not shown to the user; the presenter is asked to restore it, and
        // the result arrives in showRestoreSession.
        presenter?.onRestoreSession()
    }

    /**
     * Stores the session id and access bits for later requests and for setupGridMenu. It also puts
     * the Session into this activity's own intent so the show* callbacks can forward it to the
     * next screen.
     */
    override fun showCreateSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
    }

    /**
     * Same storage as showCreateSession, plus a toast telling the user the session was restored.
     */
    override fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        MainPrefs.sessionAccess = session.access
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    /**
     * Builds the grid from the access bitmask in MainPrefs, so it reflects whatever
     * showCreateSession or showRestoreSession stored last. Items keep this fixed order, and a mask
     * of zero yields an empty list.
     */
    override fun setupGridMenu(): List<GridViewCustomAdapter.GridMenu> {
        val items = ArrayList<GridViewCustomAdapter.GridMenu>()

        Log.w("MenuActivity","ACCESS: " + MainPrefs.sessionAccess)

        // Example: if access has exactly the ACCESS_MAP and ACCESS_SETTINGS bits, only those two
        // tests pass and the list is [map, settings]. A constant with several bits set needs all
        // of them present.
        val access = MainPrefs.sessionAccess

            // Infix `and` binds tighter than `==`, so each test reads as (access and bit) == bit.
            if (access and Session.ACCESS_OBJECTS_LIST == Session.ACCESS_OBJECTS_LIST) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.objects_list),
                R.drawable.ic_object_list
            ))
            if (access and Session.ACCESS_TRACKS == Session.ACCESS_TRACKS) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.tracks),
                R.drawable.ic_tracks
            ))
            if (access and Session.ACCESS_MAP == Session.ACCESS_MAP) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.map),
                R.drawable.ic_map
            ))
            if (access and Session.ACCESS_TRACKING == Session.ACCESS_TRACKING) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.tracking),
                R.drawable.ic_tracker
            ))
            if (access and Session.ACCESS_GEOZONES == Session.ACCESS_GEOZONES) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.geozones),
                R.drawable.ic_geozones
            ))
            if (access and Session.ACCESS_NOTIFICATIONS == Session.ACCESS_NOTIFICATIONS) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.notifications),
                R.drawable.ic_notifications
            ))
            if (access and Session.ACCESS_DRIVER_QUALITY == Session.ACCESS_DRIVER_QUALITY) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.driver_quality),
                R.drawable.ic_driver_quality
            ))
            if (access and Session.ACCESS_REPORTS == Session.ACCESS_REPORTS) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.reports),
                R.drawable.ic_reports
            ))
            // Settings and feedback are added last, so they sit at the end of the grid regardless
            // of their bit order.
            if (access and Session.ACCESS_SETTINGS == Session.ACCESS_SETTINGS) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.settings),
                R.drawable.ic_settings
            ))
            if (access and Session.ACCESS_FEEDBACK == Session.ACCESS_FEEDBACK) items.add(
                GridViewCustomAdapter.GridMenu(
                getString(R.string.feedback),
                R.drawable.ic_feedback
            ))

        return items
    }
}
