/*
 * A driver's name and phone as Gson reads them; with no setters, each stays null when the reply
 * omits it.
 */
package com.lorvizo.trackingm.core.mvp.model.data.unit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Driver {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
