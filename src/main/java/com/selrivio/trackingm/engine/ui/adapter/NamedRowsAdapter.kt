/*
 * Adapts live Realm results to list views, one text row per item. The base class supplies the
 * items, and each subclass only writes an item into its row. The row layout's root is cast to
 * TextView, so any layout passed in must be one, as simple_list_item_1 and
 * simple_list_item_multiple_choice are.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ListAdapter
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem
import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.selrivio.trackingm.engine.MainPrefs
import io.realm.RealmBaseAdapter
import io.realm.RealmResults

/**
 * A live list shown one name a row, in the platform's row layout.
 */
abstract class NamedRowsAdapter<T>(context: Context, rows: RealmResults<T>, private val rowLayout: Int) :
        RealmBaseAdapter<T>(rows), ListAdapter {

    private val inflater = LayoutInflater.from(context)

    protected abstract fun bind(row: TextView, item: T)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused as it is, so bind must overwrite every property it sets
        // on a row.
        val view = (convertView ?: inflater.inflate(rowLayout, parent, false)) as TextView
        bind(view, getItem(position))
        return view
    }
}

class GroupsAdapter(context: Context, groups: RealmResults<Group>) :
        NamedRowsAdapter<Group>(context, groups, android.R.layout.simple_list_item_1) {
    override fun bind(row: TextView, item: Group) {
        row.text = item.name
    }
}

class GeoItemsAdapter(context: Context, geoItems: RealmResults<GeoItem>) :
        NamedRowsAdapter<GeoItem>(context, geoItems, android.R.layout.simple_list_item_1) {
    override fun bind(row: TextView, item: GeoItem) {
        row.text = item.name
    }
}

/**
 * Units with a check mark on those that the map shows (MainPrefs.showUnits).
 */
class SelectUnitsAdapter(context: Context, units: RealmResults<Unit>) :
        NamedRowsAdapter<Unit>(context, units, android.R.layout.simple_list_item_multiple_choice) {
    /**
     * The check is set both ways on every bind, since a recycled row keeps the mark of the unit it
     * showed before. The cast holds because this layout's root is a CheckedTextView.
     */
    override fun bind(row: TextView, item: Unit) {
        row.text = item.name
        (row as CheckedTextView).isChecked = MainPrefs.showUnits.contains(item.id)
    }
}
