/*
 * Shows Notification entries in a RecyclerView, each row with a name, a count and a checkbox
 * switch, and forwards taps to the hosting context. The listener is taken from the RecyclerView's
 * context when the adapter is attached and cleared on detach, so the click handlers set in bind
 * check it for null before calling. onCreateViewHolder inflates view_notification rows, and
 * onBindViewHolder hands the item at each position to MyViewHolder.bind. getItemCount reads the
 * same list, which the adapter keeps by reference from its constructor.
 */
package com.selrivio.trackingm.engine.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvizo.trackingm.core.mvp.model.data.Notification;
import com.selrivio.trackingm.engine.R;

import java.util.List;

public class NotificationRVA extends RecyclerView.Adapter<NotificationRVA.MyViewHolder> {

    /**
     * Holds the caller's list itself, so later changes to that list are seen on the next count or
     * bind.
     */
    private List<Notification> mDataset;
    private OnNotificationClickListener mListener;

    public interface OnNotificationClickListener {
        void onNotificationClick(View view, Notification notification);
        void onSwitchNotificationClick(View view, Boolean newStatus, Notification notification);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView count;
        CheckBox status;
        /**
         * The Notification last bound to this row; the click handlers report this item.
         */
        Notification data;

        MyViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.tv_name);
            count = v.findViewById(R.id.tv_count);
            status = v.findViewById(R.id.cb_switch);
        }

        void bind(Notification data) {
            this.data = data;
            name.setText(data.getName());
            count.setText(String.valueOf(data.getCount()));
            // The switch shows getStatus but can only be toggled when isEditable is true.
            status.setChecked(data.getStatus());
            status.setEnabled(data.isEditable());
            // Listeners are set again on every bind, so a recycled holder reports its current item
            // and not the one it showed before.
            status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time onClick runs, the CheckBox has already toggled, so isChecked
                    // passes the new state as newStatus.
                    if (mListener != null)
                        mListener.onSwitchNotificationClick(view, status.isChecked(), data);
                }
            });
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null)
                        mListener.onNotificationClick(view, data);
                }
            });
        }
    }

    public NotificationRVA(List<Notification> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        try {
            // The RecyclerView's context must implement OnNotificationClickListener; otherwise
            // attaching rethrows ClassCastException naming that context.
            mListener = (OnNotificationClickListener)recyclerView.getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(recyclerView.getContext().toString()
                    + " must implement NotificationRVA.OnNotificationClickListener");
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // After detach the listener is null, so any later taps on rows are dropped instead of
        // reaching the old host.
        mListener = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NotificationRVA.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_notification, parent, false);

        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.bind(mDataset.get(position));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
