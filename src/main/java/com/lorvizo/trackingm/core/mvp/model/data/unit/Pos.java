package com.lorvizo.trackingm.core.mvp.model.data.unit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Last position of a unit: t time (unix seconds), x longitude, y latitude, s speed (km/h),
 * c course (degrees), sc satellites. Each is null when the server leaves it out.
 */
public class Pos {

    @SerializedName("t")
    @Expose
    private Long t;
    @SerializedName("x")
    @Expose
    private Double x;
    @SerializedName("y")
    @Expose
    private Double y;
    @SerializedName("s")
    @Expose
    private Integer s;
    @SerializedName("c")
    @Expose
    private Float c;
    @SerializedName("sc")
    @Expose
    private Integer sc;

    public Long getT() {
        return t;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Integer getS() {
        return s;
    }

    public Float getC() {
        return c;
    }

    public Integer getSc() {
        return sc;
    }
}
