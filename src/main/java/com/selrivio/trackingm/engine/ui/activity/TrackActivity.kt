/*
 * Loads the units once the session exists. On submit it asks the presenter for the unit's messages
 * and opens the map with the period. The progress dialog shown in submit is hidden only when
 * showTrackData is called.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import com.lorvizo.trackingm.core.mvp.model.data.Message
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.TrackPresenter
import com.lorvizo.trackingm.core.mvp.presenter.TrackPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.TrackView
import com.selrivio.trackingm.engine.R
import io.realm.RealmResults

/**
 * Builds a unit's track for a period and shows it on the map.
 */
class TrackActivity : PeriodActivity<TrackPresenter>(), TrackView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.tracks)
        presenter = TrackPresenterImpl(this, this)
    }

    override fun onSessionCreated() {
        presenter?.onGetUnits()
    }

    override fun submit() {
        showProgressDialog()
        presenter?.onGetMessages()
    }

    override fun showData(units: RealmResults<Unit>) = showUnits(units)

    override fun showTrackData(messages: List<Message>) {
        hideProgressDialog()
        // The map gets the session, the unit and the period, not the messages. first throws if no
        // unit in units has the selected id.
        startActivity(Intent(this, MapActivity::class.java)
                .putExtra("session", intent.getParcelableExtra<Session>("session"))
                .putExtra("parentActivity", "track")
                .putExtra("unit", units.first { it.id == getUnitId() })
                .putExtra("timeFrom", getTimeFrom())
                .putExtra("timeTo", getTimeTo()))
    }
}
