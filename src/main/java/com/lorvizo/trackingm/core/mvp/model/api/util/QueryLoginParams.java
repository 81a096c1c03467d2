/*
 * Packs the login, pass and tz_offset values that ApiInterface.login sends; toString() turns them
 * into the JSON params query value using ApiModule's shared Gson.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryLoginParams {
    @SerializedName("login")
    private String login;
    /**
     * The Java field password is sent under the key pass.
     */
    @SerializedName("pass")
    private String password;
    @SerializedName("tz_offset")
    private long tzOffset;


    public QueryLoginParams(String login, String password, long tzOffset) {
        this.login = login;
        this.password = password;
        this.tzOffset = tzOffset;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this,QueryLoginParams.class);
    }
}
