/*
 * Holds one unit's detail record as read from JSON by Gson. Each @SerializedName gives the JSON
 * key that the field is read from and written to, and plain getters and setters pass the values
 * through unchanged.
 */
package com.lorvizo.trackingm.core.mvp.model.data.unit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * No constructor is declared, so Gson fills the fields reflectively. Any key missing from the JSON
 * leaves its field null, and that includes the numeric fields.
 */
public class Info {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("phone_hide")
    @Expose
    private String phoneHide;
    /**
     * getCmd and setCmd pass the same array reference in and out, so changes to its elements are
     * seen by every holder of that reference.
     */
    @SerializedName("cmd")
    @Expose
    private Command[] cmd;
    @SerializedName("pos")
    @Expose
    private Pos pos;
    @SerializedName("params")
    @Expose
    private String params;
    @SerializedName("sensors")
    @Expose
    private String sensors;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("speed")
    @Expose
    private String speed;
    @SerializedName("custom")
    @Expose
    private String custom;
    @SerializedName("driver")
    @Expose
    private Driver driver;
    /**
     * Boxed Integer rather than int, so a missing "move" key stays null instead of reading as 0.
     * Callers must null-check before unboxing.
     */
    @SerializedName("move")
    @Expose
    private Integer move;
    /**
     * Like move, this is null when "ign" is absent, so unboxing it without a check throws
     * NullPointerException.
     */
    @SerializedName("ign")
    @Expose
    private Integer ign;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneHide() {
        return phoneHide;
    }

    public void setPhoneHide(String phoneHide) {
        this.phoneHide = phoneHide;
    }

    public Command[] getCmd() {
        return cmd;
    }

    public void setCmd(Command[] cmd) {
        this.cmd = cmd;
    }

    public Pos getPos() {
        return pos;
    }

    public void setPos(Pos pos) {
        this.pos = pos;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getSensors() {
        return sensors;
    }

    public void setSensors(String sensors) {
        this.sensors = sensors;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public Integer getMove() {
        return move;
    }

    public void setMove(Integer move) {
        this.move = move;
    }

    public Integer getIgn() {
        return ign;
    }

    public void setIgn(Integer ign) {
        this.ign = ign;
    }

    /**
     * String values are wrapped in quotes and nested objects use their own toString. A null field
     * prints as the word null, so a missing name appears as name='null'.
     */
    @Override
    public String toString() {
        return "Info{" +
                "name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", phoneHide='" + phoneHide + '\'' +
                ", cmd=" + cmd +
                ", pos=" + pos +
                ", params='" + params + '\'' +
                ", sensors='" + sensors + '\'' +
                ", address='" + address + '\'' +
                ", speed='" + speed + '\'' +
                ", custom='" + custom + '\'' +
                ", driver=" + driver +
                ", move=" + move +
                ", ign=" + ign +
                '}';
    }
}
