package com.lorvizo.trackingm.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of list_servers: dns is the host that the app and the tracker talk to, type one of
 * lorvizo_hosting, wialon_hosting or wialon_local.
 */
public class Server {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("dns")
    private String dns;
    @Expose
    @SerializedName("type")
    private String type;

    public String getName() {
        return name;
    }

    public String getDns() {
        return dns;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
