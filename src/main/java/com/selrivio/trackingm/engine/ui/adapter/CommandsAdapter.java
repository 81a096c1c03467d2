/*
 * Feeds commands to a spinner. ArrayAdapter writes each item's toString text into the platform's
 * plain spinner row, and the open list uses the platform's drop-down row.
 */
package com.selrivio.trackingm.engine.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorvizo.trackingm.core.mvp.model.data.unit.Command;

import java.util.List;

/**
 * Spinner of a unit's commands, each shown by its name.
 */
public class CommandsAdapter extends ArrayAdapter<Command> {

    public CommandsAdapter(Context context, List<Command> commands) {
        super(context, android.R.layout.simple_spinner_item, commands);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
