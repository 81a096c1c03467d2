package com.selrivio.trackingm.engine.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorvizo.trackingm.core.mvp.model.data.Server;

import java.util.List;

/**
 * Spinner of servers, each shown by its name, with its own layout for the open drop-down.
 */
public class ServerSpinnerAdapter extends ArrayAdapter<Server> {

    public ServerSpinnerAdapter(Context context, int resource, int dropDownResource, int textViewResourceId, List<Server> servers) {
        super(context, resource, textViewResourceId, servers);
        setDropDownViewResource(dropDownResource);
    }
}
