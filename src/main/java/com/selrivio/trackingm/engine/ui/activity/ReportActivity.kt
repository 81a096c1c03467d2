/*
 * Lets the user pick a unit or a group, one of its reports and a period, then starts a download
 * service by explicit intent. The presenter is created in onCreate and asked for data once the
 * session exists. Data arrives through showReportData or showReportGroupData, which fill the
 * spinners and keep the lists that the getters index by spinner position. The type spinner's
 * position, 0 for units and any other for groups, decides which list submit reads.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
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
 * Runs a report on a unit or a group for a period: the app's DownloadService fetches the file.
 * Unit reports come first; opened from a unit's info, the screen stays on that unit.
 */
class ReportActivity : PeriodActivity<ReportPresenter>(), ReportView {

    private var reports: List<Report> = emptyList()
    /**
     * Position in the type spinner. It stays 0 when the type spinner is not shown.
     */
    private var reportType = 0
    private var groups: List<Group> = emptyList()
    private var reportGroups: List<ReportGroup> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.reports)
        findViewById<Spinner>(R.id.spinner_reports).visibility = View.VISIBLE
        val type = findViewById<Spinner>(R.id.spinner_report_type)
        // With a unit extra, the type spinner is never made visible, so reportType keeps 0.
        if (!intent.hasExtra("unit")) type.visibility = View.VISIBLE
        type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports its first selection. A position equal to the current
                // type, such as that first 0, causes no reload.
                if (position == reportType) return
                reportType = position
                presenter?.onLoadData()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        presenter = ReportPresenterImpl(this, this)
    }

    override fun onSessionCreated() {
        presenter?.onLoadData()
    }

    override fun showReportData(units: RealmResults<Unit>, reports: RealmResults<Report>) {
        showUnits(units)
        this.reports = reports
        showNames(R.id.spinner_reports, reports.map { it.name })
    }

    override fun showReportGroupData(groups: RealmResults<Group>, reportGroups: RealmResults<ReportGroup>) {
        this.groups = groups
        this.reportGroups = reportGroups
        // Group names replace unit names in the unit spinner, so getGroupId reads that spinner's
        // position.
        showNames(R.id.spinner_units, groups.map { it.name })
        showNames(R.id.spinner_reports, reportGroups.map { it.name })
    }

    override fun submit() {
        val isUnit = reportType == 0
        // the chosen report of the unit or of the group: name, id, resource id
        val (name, templateId, resourceId) = (if (isUnit) getReport()?.let { Triple(it.name, it.id, it.resourceId) }
                else getReportGroup()?.let { Triple(it.name, it.id, it.resourceId) }) ?: return
        // Reached only when a report was found. An empty spinner gives position -1, getOrNull
        // returns null and the elvis returns from submit.
        presenter?.onExecReport()
        // For group reports, id is the group id, or an empty string when no group is selected.
        startService(Intent().setClassName(this, "com.selrivio.tracklink.DownloadService")
                .putExtra("id", if (isUnit) getUnitId() else getGroupId())
                .putExtra("name", name)
                .putExtra("format", getReportFormat())
                .putExtra("isUnit", isUnit)
                .putExtra("from", getTimeFrom())
                .putExtra("to", getTimeTo())
                .putExtra("t_id", templateId)
                .putExtra("res_id", resourceId))
    }

    override fun getReportType(): Int = reportType

    override fun getReport(): Report? = reports.getOrNull(findViewById<Spinner>(R.id.spinner_reports).selectedItemPosition)

    override fun getReportFormat(): String = "csv"

    override fun getGroupId(): String = groups.getOrNull(findViewById<Spinner>(R.id.spinner_units).selectedItemPosition)?.id ?: ""

    override fun getReportGroup(): ReportGroup? = reportGroups.getOrNull(findViewById<Spinner>(R.id.spinner_reports).selectedItemPosition)

    override fun showReport(report: String) {
        makeToast(report)
    }
}
