/*
 * Keeps the chosen period in two Calendars and the loaded units in a list, and exposes them as a
 * unit id and whole seconds. Each resume asks the presenter for a session. showCreateSession,
 * showRestoreSession and showInvalidSession take the outcomes, and only a newly created session
 * leads to the subclass's onSessionCreated. Both date buttons share one picker flow, and onDateSet
 * writes into whichever Calendar was picked last.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.Presenter
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.DatePickerFragment
import com.selrivio.trackingm.engine.utils.Utils
import java.util.Calendar

/**
 * A form of one unit and a period (from yesterday to now until the user picks other days), for
 * the track, report and driver quality screens. The unit passed in the "unit" extra is chosen
 * first. A session is created on each resume; subclasses load their lists in onSessionCreated.
 */
abstract class PeriodActivity<P : Presenter> : BaseActivity<P>(), DatePickerDialog.OnDateSetListener {

    /**
     * Same clock time as now, one day earlier. DAY_OF_MONTH arithmetic rolls over months, so on
     * the 1st it lands on the last day of the previous month.
     */
    private val from: Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
    private val to: Calendar = Calendar.getInstance()
    /**
     * Points at from or to itself, not a copy, so onDateSet changes whichever Calendar pick last
     * stored here.
     */
    private var picking: Calendar = from
    protected var units: List<Unit> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_period)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.date_from).setOnClickListener { pick(from) }
        findViewById<Button>(R.id.date_to).setOnClickListener { pick(to) }
        findViewById<Button>(R.id.submit).setOnClickListener { submit() }
        showPeriod()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onCreateSession()
    }

    private fun pick(day: Calendar) {
        picking = day
        DatePickerFragment.newInstance(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                .show(supportFragmentManager, "date")
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Only the date changes. The hour and minute set when the Calendar was created stay, so a
        // day picked for to keeps the clock time at which the screen was opened.
        picking.set(year, month, dayOfMonth)
        showPeriod()
    }

    private fun showPeriod() {
        findViewById<Button>(R.id.date_from).text = Utils.dateFormat(from.timeInMillis)
        findViewById<Button>(R.id.date_to).text = Utils.dateFormat(to.timeInMillis)
    }

    protected abstract fun submit()

    protected abstract fun onSessionCreated()

    /** Fills the unit spinner, choosing the unit of the "unit" extra. */
    protected fun showUnits(units: List<Unit>) {
        this.units = units
        val spinner = showNames(R.id.spinner_units, units.map { it.name })
        val chosen = intent.getParcelableExtra<Unit>("unit")
        // index is -1 when no unit's id equals the extra's, and then the spinner keeps its first
        // entry.
        val index = units.indexOfFirst { it.id == chosen?.id }
        if (index >= 0) spinner.setSelection(index)
    }

    /** Lists these names in the spinner with this id. */
    protected fun showNames(spinnerId: Int, names: List<String>): Spinner =
            findViewById<Spinner>(spinnerId).apply { adapter = ArrayAdapter(this@PeriodActivity, android.R.layout.simple_spinner_dropdown_item, names) }

    /**
     * With an empty list the position is -1, getOrNull gives null, and the id is the empty string.
     */
    fun getUnitId(): String = units.getOrNull(findViewById<Spinner>(R.id.spinner_units).selectedItemPosition)?.id ?: ""

    /** Unix seconds. */
    fun getTimeFrom(): Long = from.timeInMillis / 1000

    /**
     * Whole seconds, truncated: 1700000000999 ms gives 1700000000.
     */
    fun getTimeTo(): Long = to.timeInMillis / 1000

    fun getSessionId(): String = MainPrefs.sessionId

    fun getServerDns(): String = MainPrefs.serverDns

    fun getServerType(): String = MainPrefs.serverType

    fun getLogin(): String = MainPrefs.login

    fun getPassword(): String = MainPrefs.password

    fun showCreateSession(session: Session) {
        // The sid is stored before onSessionCreated runs, so getSessionId already returns it when
        // the subclass loads its lists.
        MainPrefs.sessionId = session.sid
        intent.putExtra("session", session)
        onSessionCreated()
    }

    /**
     * Stores the restored sid like showCreateSession, but only shows a toast; onSessionCreated is
     * not called, so the lists are not loaded again.
     */
    fun showRestoreSession(session: Session) {
        MainPrefs.sessionId = session.sid
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    fun showError(message: String) {
        hideProgressDialog()
        makeToast(message)
    }
}
