/*
 * Shows the details of one tracked unit in an osmdroid map bubble. The bubble views are looked up
 * once, when the inflated layout is built. onOpen takes the UnitMarker that was tapped and reads
 * the Unit stored as its related object. It fills in the name, speed, relative time, address and
 * driver. A tap on the bubble is passed to the optional listener, and then the bubble closes.
 */
package com.selrivio.trackingm.engine.map

import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.utils.Utils
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.infowindow.InfoWindow

class UnitInfoWindow constructor(
        layoutResId: Int,
        mapView: MapView,
        private val onClickListener: View.OnClickListener?) : InfoWindow(layoutResId, mapView) {

    internal var layout: GridLayout = mView.findViewById(R.id.bubble_layout)
    internal var name: TextView = mView.findViewById(R.id.name)
    internal var speed: TextView = mView.findViewById(R.id.speed)
    internal var time: TextView = mView.findViewById(R.id.time)
    internal var address: TextView = mView.findViewById(R.id.address)
    internal var driver: TextView = mView.findViewById(R.id.driver)

    override fun onOpen(item: Any) {
        // Other bubbles on this map are closed first, so only one stays open at a time.
        InfoWindow.closeAllInfoWindowsOn(mMapView)
        try {
            val marker = item as UnitMarker
            // With no related object the method returns early, and the views keep whatever text
            // they showed before.
            val unit = (marker.relatedObject ?: return) as Unit

            name.text = unit.name
            speed.text = "%d %s".format(unit.speed, mMapView.context.getString(R.string.kph))

            // The unit time is treated as seconds and turned into milliseconds. For example, 90
            // becomes 90000. The Long literal keeps the product in Long range.
            time.text = formatTimeInfo(unit.time * 1000L)

            address.text = unit.address

            driver.text = unit.driverName

            // The listener is set again each time the bubble opens, replacing the previous one.
            layout.setOnClickListener { view ->
                onClickListener?.onClick(view)
                close()
            }
        } catch (e: NullPointerException) {
        }

    }

    private fun formatTimeInfo(timeInMillis: Long): String {
        return "%s"
                .format(Utils.timeAgoFormat(mMapView.context, timeInMillis))
    }


    override fun onClose() {


    }
}
