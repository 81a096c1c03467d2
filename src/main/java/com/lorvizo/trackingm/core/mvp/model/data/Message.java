/*
 * Holds one message record as a Realm object keyed by time, with lat, lon, speed, course, alt,
 * sats and address, and copies it through a Parcel field by field.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Message extends RealmObject implements Parcelable {
    /**
     * time is the primary key, so Realm holds at most one Message per time value.
     */
    @PrimaryKey
    private long time;
    private double lat;
    private double lon;
    private int speed;
    private float course;
    private double alt;
    /**
     * sats is a byte, so it holds values from -128 to 127.
     */
    private byte sats;
    private String address;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public float getCourse() {
        return course;
    }

    public void setCourse(float course) {
        this.course = course;
    }

    public double getAlt() {
        return alt;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public byte getSats() {
        return sats;
    }

    public void setSats(byte sats) {
        this.sats = sats;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Message() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all eight fields in a fixed order: long, two doubles, int, float, double, byte,
     * string. The primitives need no null markers, and writeString also accepts a null address.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.time);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeInt(this.speed);
        dest.writeFloat(this.course);
        dest.writeDouble(this.alt);
        dest.writeByte(this.sats);
        dest.writeString(this.address);
    }

    /**
     * Reads the values back in the same order; reordering either side would shift every later
     * field.
     */
    protected Message(Parcel in) {
        this.time = in.readLong();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.speed = in.readInt();
        this.course = in.readFloat();
        this.alt = in.readDouble();
        this.sats = in.readByte();
        this.address = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild Message objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
