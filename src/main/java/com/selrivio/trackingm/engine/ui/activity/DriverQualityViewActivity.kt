/*
 * Shows a driver quality report passed in the launching intent as a text rating and a bar chart of
 * five measures. The "driverQuality" parcelable is read once in onCreate. If it is absent, the
 * rating text is left unchanged and the chart receives an empty bar set. Event counts come from
 * list sizes and use the Int overload of createBar, while night and city driving percentages use
 * the Float overload.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.db.chart.model.Bar
import com.db.chart.model.BarSet
import com.db.chart.view.AxisController
import com.db.chart.view.BarChartView
import com.db.chart.view.animation.Animation
import com.db.chart.view.animation.easing.ElasticEase
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult
import com.selrivio.trackingm.engine.R
import org.slf4j.LoggerFactory

class DriverQualityViewActivity : AppCompatActivity() {

    private val logger = LoggerFactory.getLogger(DriverQualityViewActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_quality_view)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener({ onBackPressed() })

        val displayMetrics = resources.displayMetrics

        val driverQuality: DriverQualityResult? = intent.getParcelableExtra("driverQuality")

        if (driverQuality != null) {
            findViewById<TextView>(R.id.general_rate_value).setText(getRate(driverQuality.qualityDrivers))
        }

        val set = BarSet()
        if (driverQuality != null) {
            // A null list counts as zero events, so a missing speed list still yields a bar
            // labelled " 0 ".
            set.addBar(createBar(R.color.speed_over_120_km_per_h, driverQuality.speed?.size ?: 0))
        }
        if (driverQuality != null) {
            set.addBar(createBar(R.color.dangerous_maneuvers, driverQuality.crit?.size ?: 0))
        }
        if (driverQuality != null) {
            set.addBar(createBar(R.color.sharp_accelerations, driverQuality.acc?.size ?: 0))
        }
        if (driverQuality != null) {
            set.addBar(createBar(R.color.night_driving_percent, driverQuality.nightPercent))
        }
        if (driverQuality != null) {
            set.addBar(createBar(R.color.city_driving_percent, driverQuality.citySpeedPercent))
        }

        findViewById<BarChartView>(R.id.graph).addData(set)
        // The value axis is fixed from 0 to 50 in steps of 1 rather than scaled to the data.
        findViewById<BarChartView>(R.id.graph).setAxisBorderValues(0, 50, 1)
        findViewById<BarChartView>(R.id.graph).setXAxis(false)
        findViewById<BarChartView>(R.id.graph).setYAxis(false)
        findViewById<BarChartView>(R.id.graph).setYLabels(AxisController.LabelPosition.NONE)
        findViewById<BarChartView>(R.id.graph).setXLabels(AxisController.LabelPosition.INSIDE)
        // The spacing is 50 density-independent pixels converted to pixels, for example 100 px on
        // a screen with density 2.0.
        findViewById<BarChartView>(R.id.graph).setBarSpacing(50 * displayMetrics.density)


        findViewById<BarChartView>(R.id.graph).show(Animation().setEasing(ElasticEase()))
    }

    /**
     * The label pads the integer with spaces, so a value of 3 becomes " 3 " and is plotted as 3.0.
     */
    private fun createBar(resColorId: Int, value: Int): Bar {
        @SuppressLint("DefaultLocale")
        val barName = String.format(" %d ", value)
        val bar = Bar(barName, value.toFloat())
        bar.color = resources.getColor(resColorId)
        return bar
    }

    /**
     * Two decimal places are kept, so 12.5 is labelled " 12.50 ".
     */
    private fun createBar(resColorId: Int, value: Float): Bar {
        @SuppressLint("DefaultLocale")
        val barName = String.format(" %.2f ", value)
        val bar = Bar(barName, value)
        bar.color = resources.getColor(resColorId)
        return bar
    }

    /**
     * Returns a string resource id, not text. 1 maps to good, 2 to medium, and every other value,
     * including 0 and negatives, maps to bad.
     */
    private fun getRate(driverQuality: Int): Int {
        when (driverQuality) {
            1 -> return R.string.good
            2 -> return R.string.medium
            else -> return R.string.bad
        }
    }
}
