/*
 * Binds a list of GridMenu entries, each a title plus a drawable resource id, to grid cells
 * inflated from view_menu_cell. getView reuses a recycled cell when one is passed in and reads its
 * cached Holder from the view tag. It inflates a cell and looks up its child views only when no
 * recycled cell is given.
 */
package com.selrivio.trackingm.engine.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selrivio.trackingm.engine.R;

import java.util.List;

public class GridViewCustomAdapter extends ArrayAdapter<GridViewCustomAdapter.GridMenu> {

    /**
     * Caches a cell's title and icon views so a recycled cell skips findViewById.
     */
    public static class Holder {
        TextView menuTitle;
        ImageView menuIcon;
    }

    public static class GridMenu {

        public int imageResId;
        public String title;

        public GridMenu(String itemTitle, int imageId) {
            this.imageResId = imageId;
            this.title = itemTitle;
        }
    }

    public GridViewCustomAdapter(@NonNull Context context, List<GridMenu> items) {
        // Resource 0 is passed because getView below inflates its own layout.
        super(context, 0, items);

        this.context = context;
    }

    Context context;

    public interface OnClickMenuListener {
        void onClickMenu(GridMenu item, Integer position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // The context given to the constructor must be an Activity, or this cast throws
            // ClassCastException when the first cell is created.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.view_menu_cell, parent,
                    false);

            holder = new Holder();
            holder.menuTitle = convertView.findViewById(R.id.textView);
            holder.menuIcon = convertView.findViewById(R.id.imageView);
            // The holder is stored on the view so that the else branch can fetch it when the cell
            // comes back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final GridMenu item = getItem(position);
        holder.menuTitle.setText(item.title);
        holder.menuIcon.setImageResource(item.imageResId);

        return convertView;
    }
}
