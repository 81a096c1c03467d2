/*
 * Builds the JSON request body for registering a push token. Gson writes the fixed os and mode
 * values with the token, login and password under the short keys given by @SerializedName.
 * toString returns that JSON through the Gson instance shared by PushApiModule.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api.util;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryAddPushParams {
    @SerializedName("os")
    private String os = "android";
    @SerializedName("mode")
    private String mode = "add_push";
    @SerializedName("token")
    private String token;
    @SerializedName("login")
    private String login;
    @SerializedName("pass")
    private String password;

    public QueryAddPushParams(String token, String login, String password) {
        this.token = token;
        this.login = login;
        this.password = password;
    }

    @Override
    public String toString() {
        return PushApiModule.getInstance().getGson().toJson(this, QueryAddPushParams.class);
    }
}
