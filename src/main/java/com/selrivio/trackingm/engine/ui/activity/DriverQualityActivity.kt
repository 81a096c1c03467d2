/*
 * Plugs driver quality into PeriodActivity's form. Once a session exists it asks the presenter for
 * units. submit shows a progress dialog and starts the rating, and the result is passed on under
 * the driverQuality extra.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult
import com.lorvizo.trackingm.core.mvp.presenter.DriverQualityPresenter
import com.lorvizo.trackingm.core.mvp.presenter.DriverQualityPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.DriverQualityView
import com.selrivio.trackingm.engine.R
import io.realm.RealmResults

/**
 * Rates a unit's driving over a period and opens the result in DriverQualityViewActivity.
 */
class DriverQualityActivity : PeriodActivity<DriverQualityPresenter>(), DriverQualityView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.driver_quality)
        // Set after super.onCreate but before onResume, where PeriodActivity first calls
        // presenter?.onCreateSession; a presenter set any later would miss that first call.
        presenter = DriverQualityPresenterImpl(this, this)
    }

    override fun onSessionCreated() {
        presenter?.onGetUnits()
    }

    override fun submit() {
        showProgressDialog()
        presenter?.onExecDriverQuality()
    }

    override fun showData(units: RealmResults<Unit>) = showUnits(units)

    override fun showDriverQualityData(result: DriverQualityResult) {
        // Closes the dialog that submit opened; PeriodActivity.showError also closes it.
        hideProgressDialog()
        startActivity(Intent(this, DriverQualityViewActivity::class.java).putExtra("driverQuality", result))
    }
}
