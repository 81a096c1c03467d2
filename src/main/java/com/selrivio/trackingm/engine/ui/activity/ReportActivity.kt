package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.lorvizo.trackingm.core.mvp.model.data.Report
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.ReportPresenter
import com.lorvizo.trackingm.core.mvp.presenter.ReportPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.ReportView
import com.selrivio.trackingm.engine.R
import io.realm.RealmResults

/**
 * Runs a report on a unit for a period: the app's DownloadService fetches the file.
 */
class ReportActivity : PeriodActivity<ReportPresenter>(), ReportView {

    private var reports: List<Report> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.reports)
        findViewById<Spinner>(R.id.spinner_reports).visibility = View.VISIBLE
        presenter = ReportPresenterImpl(this, this)
    }

    override fun onSessionCreated() {
        presenter?.onLoadData()
    }

    override fun showReportData(units: RealmResults<Unit>, reports: RealmResults<Report>) {
        showUnits(units)
        this.reports = reports
        findViewById<Spinner>(R.id.spinner_reports).adapter =
                ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, reports.map { it.name })
    }

    /** Not called: this screen runs unit reports (getReportType 0). */
    override fun showReportGroupData(groups: RealmResults<Group>, reportGroups: RealmResults<ReportGroup>) {
    }

    override fun submit() {
        val report = getReport() ?: return
        presenter?.onExecReport()
        startService(Intent().setClassName(this, "com.selrivio.tracklink.DownloadService")
                .putExtra("id", getUnitId())
                .putExtra("name", report.name)
                .putExtra("format", getReportFormat())
                .putExtra("isUnit", true)
                .putExtra("from", getTimeFrom())
                .putExtra("to", getTimeTo())
                .putExtra("t_id", report.id)
                .putExtra("res_id", report.resourceId))
    }

    override fun getReportType(): Int = 0

    override fun getReport(): Report? = reports.getOrNull(findViewById<Spinner>(R.id.spinner_reports).selectedItemPosition)

    override fun getReportFormat(): String = "csv"

    override fun getGroupId(): String = ""

    override fun getReportGroup(): ReportGroup? = null

    override fun showReport(report: String) {
        makeToast(report)
    }
}
