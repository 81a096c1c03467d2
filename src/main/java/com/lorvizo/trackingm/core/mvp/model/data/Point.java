/*
 * Holds one latitude/longitude pair that Realm can store under a long primary key, Gson can map
 * from the JSON keys "lat" and "lon", and Android can pass through a Parcel. Every public getter
 * and setter goes through the realmGet$/realmSet$ accessors instead of touching the fields, so a
 * proxied instance reads and writes through its Realm context. The parcel constructor and
 * writeToParcel must keep the same field order: id, then lat, then lon.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Point extends RealmObject implements Parcelable,
        com_lorvizo_trackingm_core_mvp_model_data_PointRealmProxyInterface {

    /**
     * Primary key; the coordinate constructor fills it from hashCode(), while the no-arg and
     * parcel paths leave it to the caller or the parcel.
     */
    @PrimaryKey
    private long id;
    @Expose
    @SerializedName("lat")
    private Double lat;
    @Expose
    @SerializedName("lon")
    private Double lon;

    public Point() {
        super();
        // Realm proxies need their object context before use
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Injects the proxy context before the setters run, then sets both coordinates, and only then
     * derives the id, so hashCode() is taken from the fully built object.
     */
    public Point(double latitude, double longitude) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$lat(latitude);
        realmSet$lon(longitude);
        realmSet$id(hashCode());
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public Double getLat() {
        return realmGet$lat();
    }

    public void setLat(Double lat) {
        this.realmSet$lat(lat);
    }

    public Double getLon() {
        return realmGet$lon();
    }

    public void setLon(Double lon) {
        this.realmSet$lon(lon);
    }

    protected Point(Parcel in) {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(in.readLong());
        // each nullable value is preceded by a presence byte
        realmSet$lat(in.readByte() == 0 ? null : Double.valueOf(in.readDouble()));
        realmSet$lon(in.readByte() != 0 ? Double.valueOf(in.readDouble()) : null);
    }

    /**
     * For lat = null and lon = 2.5 this writes the long id, byte 0, byte 1, then the double 2.5;
     * the parcel constructor reads the same sequence back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(realmGet$id());
        if (realmGet$lat() == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(realmGet$lat());
        }
        if (realmGet$lon() == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(realmGet$lon());
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel in) {
            return new Point(in);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public Double realmGet$lat() {
        return lat;
    }

    @Override
    public Double realmGet$lon() {
        return lon;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$lat(Double lat) {
        this.lat = lat;
    }

    @Override
    public void realmSet$lon(Double lon) {
        this.lon = lon;
    }

}
