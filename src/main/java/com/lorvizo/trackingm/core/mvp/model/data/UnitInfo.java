/*
 * Holds the unit_info reply as Gson fills it and has no setters. unitId and info stay null when
 * the reply omits them, and toString prints info through Info's own toString.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import com.lorvizo.trackingm.core.mvp.model.data.unit.Info;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The unit_info reply: the unit's id and its details.
 */
public class UnitInfo {

    @Expose
    @SerializedName("unit_id")
    private String unitId;
    @Expose
    @SerializedName("info")
    private Info info;

    public String getUnitId() {
        return unitId;
    }

    public Info getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "UnitInfo{unitId='" + unitId + "', info=" + info + '}';
    }
}
