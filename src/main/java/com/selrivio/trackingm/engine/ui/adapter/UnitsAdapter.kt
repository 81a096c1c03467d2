/*
 * Binds Realm-backed Unit records to list rows, filling in name, address, speed, elapsed time and
 * driver, and loading each unit's icon through Picasso. getView inflates a row only once and keeps
 * its views in a ViewHolder stored as the row's tag, so recycled rows skip the view lookups. The
 * icon load goes to an UploadBitmapListener kept in that holder. On success it layers the icon
 * with ignition and motion status images into a CarDrawable.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.widget.CarDrawable
import com.selrivio.trackingm.engine.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.realm.RealmBaseAdapter
import io.realm.RealmResults

class UnitsAdapter(context: Context, realmResults: RealmResults<Unit>) : RealmBaseAdapter<Unit>(realmResults), ListAdapter {

    /**
     * Built once from the constructor context and reused for every new row.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context = parent.context
        val viewHolder: ViewHolder
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // looked up; otherwise the holder saved in the tag is reused.
        val view = if (convertView == null) {
            val v = this.inflater.inflate(R.layout.list_view_item_unit_info, parent, false)
            viewHolder = ViewHolder()
            viewHolder.icon = v.findViewById(R.id.icon)
            viewHolder.name = v.findViewById(R.id.name)
            viewHolder.address = v.findViewById(R.id.address)
            viewHolder.speed = v.findViewById(R.id.speed)
            viewHolder.time = v.findViewById(R.id.time)
            viewHolder.driver = v.findViewById(R.id.driver)
            v.tag = viewHolder
            v
        } else {
            viewHolder = convertView.tag as ViewHolder
            convertView
        }

        // Icon, speed and time are set only when the unit is non-null; name, address and driver
        // are assigned either way.
        val unit = getItem(position)
        viewHolder.name?.text = unit?.name
        viewHolder.address?.text = unit?.address

        if (unit != null) {
            // Spaces in the corrected icon URL become %20 before loading, and default_car shows
            // until the bitmap arrives.
            Picasso.get().load(Utils.fixIconUrl(unit.icon).replace(" ", "%20"))
                .placeholder(R.drawable.default_car)
                .resizeDimen(R.dimen.icon_width, R.dimen.icon_height)
                .centerCrop()
                .into(
                    // the row holds its target (Picasso holds it weakly); reusing it cancels the row's last load
                    (viewHolder.target ?: UnitsAdapter.UploadBitmapListener(
                        viewHolder.icon, unit
                    ).also { viewHolder.target = it }).also { it.unit = unit }
                )
            // The number comes first, then the kph string; a speed of 60 gives "60 " followed by
            // that string.
            viewHolder.speed?.text = String.format("%d %s", unit.speed, context.getString(R.string.kph))
            // unit.time holds seconds, so it is scaled to milliseconds for the time-ago text.
            viewHolder.time?.text = formatTimeInfo(context, unit.time * 1000)
        }

        viewHolder.driver?.setText(unit?.driverName)
        return view
    }

    private fun formatTimeInfo(context: Context, timeMillis: Long): String =
        String.format("%s", Utils.timeAgoFormat(context, timeMillis))

    private class ViewHolder {
        internal var icon: ImageView? = null
        internal var name: TextView? = null
        internal var address: TextView? = null
        internal var speed: TextView? = null
        internal var time: TextView? = null
        internal var driver: TextView? = null
        internal var target: UploadBitmapListener? = null
    }

    /**
     * Picasso target for one row that draws the loaded bitmap onto the row's icon view. unit is
     * reassigned on reuse, so the status images follow the row's current unit.
     */
    class UploadBitmapListener(internal var imageView: ImageView?, internal var unit: Unit) : Target {
        override fun onBitmapLoaded(image: Bitmap, from: Picasso.LoadedFrom) {
            Log.d("Picasso", "Loaded: $image")
            imageView?.let {
                // car_bg is decoded on every load and placed under the icon by CarDrawable.
                val background = BitmapFactory.decodeResource(it.context.resources, R.drawable.car_bg)
                it.setImageDrawable(CarDrawable(background, image, getTopImage(unit), getBottomImage(unit)))
            }
        }


        /**
         * A key image is chosen from ignition only when ign is set and the last report is at most
         * 3600 seconds old: ign 0 gives key_3, 1 gives key_2, and every other case gives key_1. A
         * report 1800 s old with ign 1 yields key_2; at 4000 s old it yields key_1.
         */
        private fun getTopImage(unit: Unit): Bitmap {
            val context = imageView!!.context
            Log.d("UnitsAdapter", "IGN: ${unit.ign}")
            Log.d("UnitsAdapter", "MOVE: ${unit.move}")
            Log.d("UnitsAdapter", "Offset: ${((System.currentTimeMillis() / 1000) - unit.time)}")

            return if ( unit.ign != null && ((System.currentTimeMillis() / 1000) - unit.time) <= 3600) {
                if (unit.ign == 0)
                    BitmapFactory.decodeResource(context.resources, R.drawable.key_3)
                else if (unit.ign == 1)
                    BitmapFactory.decodeResource(context.resources, R.drawable.key_2)
                else
                    BitmapFactory.decodeResource(context.resources, R.drawable.key_1)
            } else BitmapFactory.decodeResource(context.resources, R.drawable.key_1)
        }

        /**
         * move 0 shows the parking image; any other value shows motion.
         */
        private fun getBottomImage(unit: Unit): Bitmap {
            val context = imageView!!.context
            return if (unit.move == 0) BitmapFactory.decodeResource(context.resources, R.drawable.parking)
            else BitmapFactory.decodeResource(context.resources, R.drawable.motion)
        }

        /**
         * The placeholder shows while the icon loads, and stays if the load fails.
         */
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

        /**
         * Puts the placeholder, default_car, on the icon view before the request starts.
         */
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            imageView?.setImageDrawable(placeHolderDrawable)
        }
    }
}
