/*
 * Builds the JSON request body for listing pushes. toString writes the fixed mode, token, login,
 * notification name and the from/to range to JSON through the Gson instance held by PushApiModule.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api.util;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryListPushParams {
    @SerializedName("mode")
    private String mode = "list_push";
    @SerializedName("token")
    private String token;
    @SerializedName("login")
    private String login;
    @SerializedName("notif")
    private String notif;
    /**
     * from and to are long fields, so Gson writes them as JSON numbers, not strings.
     */
    @SerializedName("from")
    private long from;
    @SerializedName("to")
    private long to;

    public QueryListPushParams(String token, String login, String notif, long from, long to) {
        this.token = token;
        this.login = login;
        this.notif = notif;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        return PushApiModule.getInstance().getGson().toJson(this, QueryListPushParams.class);
    }
}
