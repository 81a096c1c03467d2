package com.selrivio.trackingm.engine.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.selrivio.trackingm.engine.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists notification events, each as a formatted time and its message.
 */
public class NotificationStatsRVA extends RecyclerView.Adapter<NotificationStatsRVA.MyViewHolder> {

    private List<Notification> mDataset;

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView text;
        Notification data;

        MyViewHolder(View v) {
            super(v);
            time = v.findViewById(R.id.time);
            text = v.findViewById(R.id.text);
        }

        void bind(Notification data) {
            this.data = data;
            // getTime is in seconds and Date takes milliseconds; the long 1000L keeps the product
            // in long range, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms. The format follows
            // the device's default locale and time zone.
            time.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(data.getTime() * 1000L)));
            text.setText(data.getMsg());
        }
    }

    public NotificationStatsRVA(List<Notification> myDataset) {
        // The list is kept by reference, not copied.
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NotificationStatsRVA.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_notification_stat, parent, false);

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
