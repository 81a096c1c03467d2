/*
 * Stores a unit in Realm and passes it between screens as a Parcelable. Gson fills the fields from
 * the JSON keys named in the SerializedName marks, and Realm keys the stored rows by id.
 * writeToParcel and the Parcel constructor copy every field in one fixed order and keep nulls, so
 * a unit survives an Intent exactly as it was. Each of the twenty fields has a plain getter and
 * setter, and toString prints all twenty.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A tracked unit, as the groups reply lists it and unit_info completes it. Every field is boxed,
 * so a value the server left out stays null. time is in unix seconds, speed in km/h, course in
 * degrees; cmd holds the unit's commands as a JSON array of Command.
 */
public class Unit extends RealmObject implements Parcelable {
    /**
     * The Realm primary key: units with the same id map to one row. copyToRealm fails on a
     * duplicate while copyToRealmOrUpdate overwrites the stored row, and Realm does not allow the
     * id of a managed unit to be changed.
     */
    @PrimaryKey
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Unix seconds; multiply by 1000 for Java's millisecond APIs, so 1700000000 becomes
     * 1700000000000.
     */
    @Expose
    @SerializedName("time")
    private Long time;
    @Expose
    @SerializedName("lat")
    private Double lat;
    @Expose
    @SerializedName("lon")
    private Double lon;
    /**
     * An Integer, so a fractional speed in the JSON, such as 12.5, makes Gson fail the whole parse
     * instead of rounding.
     */
    @Expose
    @SerializedName("speed")
    private Integer speed;
    @Expose
    @SerializedName("course")
    private Float course;
    @Expose
    @SerializedName("sats")
    private Integer sats;
    @Expose
    @SerializedName("address")
    private String address;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("phone_hide")
    private String phoneHide;
    @Expose
    @SerializedName("icon")
    private String icon;
    @Expose
    @SerializedName("driver_name")
    private String driverName;
    @Expose
    @SerializedName("driver_phone")
    private String driverPhone;
    @Expose
    @SerializedName("move")
    private Integer move;
    @Expose
    @SerializedName("ign")
    private Integer ign;
    @Expose
    @SerializedName("params")
    private String params;
    @Expose
    @SerializedName("sensors")
    private String sensors;
    @Expose
    @SerializedName("custom")
    private String custom;
    @Expose
    @SerializedName("cmd")
    private String cmd;

    /**
     * Realm needs a public constructor without arguments to build its proxy objects, and Gson can
     * use it too; it leaves every field null.
     */
    public Unit() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public Float getCourse() {
        return course;
    }

    public void setCourse(Float course) {
        this.course = course;
    }

    public Integer getSats() {
        return sats;
    }

    public void setSats(Integer sats) {
        this.sats = sats;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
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

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside the quotes, so an unset name shows as
        // name='null'.
        return "Unit{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", time=" + time +
                ", lat=" + lat +
                ", lon=" + lon +
                ", speed=" + speed +
                ", course=" + course +
                ", sats=" + sats +
                ", address='" + address + '\'' +
                ", phone='" + phone + '\'' +
                ", phoneHide='" + phoneHide + '\'' +
                ", icon='" + icon + '\'' +
                ", driverName='" + driverName + '\'' +
                ", driverPhone='" + driverPhone + '\'' +
                ", move=" + move +
                ", ign=" + ign +
                ", params='" + params + '\'' +
                ", sensors='" + sensors + '\'' +
                ", custom='" + custom + '\'' +
                ", cmd='" + cmd + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Each field goes through writeValue, which keeps nulls; the Parcel constructor reads them
     * back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format. A field added to Unit must be written here and read
        // at the same position in the Parcel constructor, or every later field is read into the
        // wrong slot.
        dest.writeValue(this.id);
        dest.writeValue(this.name);
        dest.writeValue(this.time);
        dest.writeValue(this.lat);
        dest.writeValue(this.lon);
        dest.writeValue(this.speed);
        dest.writeValue(this.course);
        dest.writeValue(this.sats);
        dest.writeValue(this.address);
        dest.writeValue(this.phone);
        dest.writeValue(this.phoneHide);
        dest.writeValue(this.icon);
        dest.writeValue(this.driverName);
        dest.writeValue(this.driverPhone);
        dest.writeValue(this.move);
        dest.writeValue(this.ign);
        dest.writeValue(this.params);
        dest.writeValue(this.sensors);
        dest.writeValue(this.custom);
        dest.writeValue(this.cmd);
    }

    /**
     * Builds a new unmanaged Unit, detached from any Realm, so edits to it are not saved until it
     * is copied back into one.
     */
    protected Unit(Parcel in) {
        // readValue returns what writeValue wrote, a boxed value or null, so each cast matches the
        // type written at that position.
        this.id = (String) in.readValue(String.class.getClassLoader());
        this.name = (String) in.readValue(String.class.getClassLoader());
        this.time = (Long) in.readValue(Long.class.getClassLoader());
        this.lat = (Double) in.readValue(Double.class.getClassLoader());
        this.lon = (Double) in.readValue(Double.class.getClassLoader());
        this.speed = (Integer) in.readValue(Integer.class.getClassLoader());
        this.course = (Float) in.readValue(Float.class.getClassLoader());
        this.sats = (Integer) in.readValue(Integer.class.getClassLoader());
        this.address = (String) in.readValue(String.class.getClassLoader());
        this.phone = (String) in.readValue(String.class.getClassLoader());
        this.phoneHide = (String) in.readValue(String.class.getClassLoader());
        this.icon = (String) in.readValue(String.class.getClassLoader());
        this.driverName = (String) in.readValue(String.class.getClassLoader());
        this.driverPhone = (String) in.readValue(String.class.getClassLoader());
        this.move = (Integer) in.readValue(Integer.class.getClassLoader());
        this.ign = (Integer) in.readValue(Integer.class.getClassLoader());
        this.params = (String) in.readValue(String.class.getClassLoader());
        this.sensors = (String) in.readValue(String.class.getClassLoader());
        this.custom = (String) in.readValue(String.class.getClassLoader());
        this.cmd = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Rebuilds units from Intent extras and Bundles, for example for PeriodActivity's
     * getParcelableExtra on the "unit" extra; newArray serves typed array reads.
     */
    public static final Parcelable.Creator<Unit> CREATOR = new Parcelable.Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel source) {
            return new Unit(source);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };
}
