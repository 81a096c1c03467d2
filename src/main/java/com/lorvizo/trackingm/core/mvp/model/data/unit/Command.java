package com.lorvizo.trackingm.core.mvp.model.data.unit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A command that a unit can run: its name, its link type and its parameters.
 */
public class Command {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("params")
    @Expose
    private String params;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getParams() {
        return params;
    }

    @Override
    public String toString() {
        return name;
    }
}
