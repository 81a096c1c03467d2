/*
 * Carries session state received as JSON, mapped by Gson and passed between Android components as
 * a Parcelable. The access field is a bitmask built from the ACCESS_* constants, one bit per
 * feature area. Nullable Integer fields are parcelled behind a presence byte while strings rely on
 * Parcel's own null handling, and the parcel constructor must read values in the exact order
 * writeToParcel writes them.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Session implements Parcelable {

    /**
     * Each flag occupies one distinct bit, from 1 for ACCESS_OBJECTS_LIST up to 512 for
     * ACCESS_REPORTS, so flags combine with | and are tested with &; for example access 513 grants
     * only the objects list and reports.
     */
    public static final int ACCESS_OBJECTS_LIST = 1;
    public static final int ACCESS_TRACKS = (1 << 1);
    public static final int ACCESS_MAP = (1 << 2);
    public static final int ACCESS_SETTINGS = (1 << 3);
    public static final int ACCESS_FEEDBACK = (1 << 4);
    public static final int ACCESS_TRACKING = (1 << 5);
    public static final int ACCESS_GEOZONES = (1 << 6);
    public static final int ACCESS_NOTIFICATIONS = (1 << 7);
    public static final int ACCESS_DRIVER_QUALITY = (1 << 8);
    public static final int ACCESS_REPORTS = (1 << 9);

    @Expose
    @SerializedName("sid")
    private String sid;
    /**
     * Boxed so an absent value stays null instead of 0; the parcel code writes a marker byte to
     * preserve that null.
     */
    @Expose
    @SerializedName("server_time")
    private Integer serverTime;
    @Expose
    @SerializedName("banner")
    private String banner;
    @Expose
    @SerializedName("lang")
    private String lang;
    @Expose
    @SerializedName("login")
    private String login;
    @Expose
    @SerializedName("tzOffset")
    private Integer tzOffset;
    @Expose
    @SerializedName("gmap_id")
    private String gmapId;
    /**
     * Primitive int, so a JSON response without "access" leaves it 0, meaning no ACCESS_* bit is
     * set.
     */
    @Expose
    @SerializedName("access")
    private int access;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public Integer getServerTime() {
        return serverTime;
    }

    public void setServerTime(Integer serverTime) {
        this.serverTime = serverTime;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Integer getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(Integer tzOffset) {
        this.tzOffset = tzOffset;
    }

    public String getGmapId() {
        return gmapId;
    }

    public void setGmapId(String gmapId) {
        this.gmapId = gmapId;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    @Override
    public String toString() {
        return "Session{" +
                "sid='" + sid + '\'' +
                ", serverTime=" + serverTime +
                ", banner='" + banner + '\'' +
                ", lang='" + lang + '\'' +
                ", login='" + login + '\'' +
                ", tzOffset=" + tzOffset +
                ", gmapId='" + gmapId + '\'' +
                ", access=" + access +
                '}';
    }

    public Session() {
    }

    /**
     * Reads sid, serverTime, banner, lang, login, tzOffset, gmapId and access in that order,
     * matching writeToParcel; for the two Integers, a 0 marker yields null and skips the int read.
     */
    protected Session(Parcel in) {
        this.sid = in.readString();
        this.serverTime = in.readByte() == 0x00 ? null : in.readInt();
        this.banner = in.readString();
        this.lang = in.readString();
        this.login = in.readString();
        this.tzOffset = in.readByte() == 0x00 ? null : in.readInt();
        this.gmapId = in.readString();
        this.access = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * access is written as a plain int with no marker because it cannot be null, whereas
     * serverTime and tzOffset need the null checks since unboxing a null to writeInt would throw.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sid);
        if (this.serverTime == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.serverTime);
        }
        dest.writeString(this.banner);
        dest.writeString(this.lang);
        dest.writeString(this.login);
        if (this.tzOffset == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.tzOffset);
        }
        dest.writeString(this.gmapId);
        dest.writeInt(this.access);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
