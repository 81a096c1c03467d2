/*
 * Builds the JSON request body for removing a push token. toString writes the fixed mode value and
 * the token with the Gson instance held by PushApiModule.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api.util;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryDelPushParams {
    @SerializedName("mode")
    private String mode = "del_push";
    @SerializedName("token")
    private String token;

    public QueryDelPushParams(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return PushApiModule.getInstance().getGson().toJson(this, QueryDelPushParams.class);
    }
}
