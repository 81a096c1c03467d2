/*
 * Has the same storage, JSON and Parcel shape as Point plus an optional radius read from the JSON
 * key "r". Accessors route through realmGet$/realmSet$ so proxied instances use their Realm
 * context. Parcel order is id, lat, lon, radius, with each Double preceded by a presence byte, and
 * the parcel constructor must read in exactly that order or every later value shifts.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorvizo_trackingm_core_mvp_model_data_PointWithRadiusRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class PointWithRadius extends RealmObject implements Parcelable,
        com_lorvizo_trackingm_core_mvp_model_data_PointWithRadiusRealmProxyInterface {

    /**
     * Unlike Point, no constructor here derives the id, so it stays 0 unless setId, a parcel or
     * Realm supplies it.
     */
    @PrimaryKey
    private long id;
    @Expose
    @SerializedName("lat")
    private Double lat;
    @Expose
    @SerializedName("lon")
    private Double lon;
    /**
     * Nullable; a missing "r" key or a 0 marker in the parcel leaves it null.
     */
    @Expose
    @SerializedName("r")
    private Double radius;

    public PointWithRadius() {
        super();
        // Realm proxies need their object context before use
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Sets only the two coordinates after context injection; radius stays null and id stays 0
     * until set separately.
     */
    public PointWithRadius(double latitude, double longitude) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$lat(latitude);
        realmSet$lon(longitude);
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
        realmSet$lat(lat);
    }

    public Double getLon() {
        return realmGet$lon();
    }

    public void setLon(Double lon) {
        realmSet$lon(lon);
    }

    public Double getRadius() {
        return realmGet$radius();
    }

    public void setRadius(Double radius) {
        realmSet$radius(radius);
    }

    protected PointWithRadius(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(in.readLong());
        // each nullable value is preceded by a presence byte
        realmSet$lat(in.readByte() == 0 ? null : Double.valueOf(in.readDouble()));
        realmSet$lon(in.readByte() == 0 ? null : Double.valueOf(in.readDouble()));
        realmSet$radius(in.readByte() != 0 ? Double.valueOf(in.readDouble()) : null);
    }

    /**
     * With id 7, lat 1.0, lon null and radius 50.0 the parcel holds long 7, byte 1, double 1.0,
     * byte 0, byte 1, double 50.0; a null lon writes no double at all, which is why each value
     * needs its own marker.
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
        if (realmGet$radius() == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(realmGet$radius());
        }
    }

    /**
     * Lets Android rebuild single instances and arrays when unparceling, delegating to the
     * protected parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Creator<PointWithRadius> CREATOR = new Creator<PointWithRadius>() {
        @Override
        public PointWithRadius createFromParcel(Parcel in) {
            return new PointWithRadius(in);
        }

        @Override
        public PointWithRadius[] newArray(int size) {
            return new PointWithRadius[size];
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
    public Double realmGet$radius() {
        return radius;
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

    @Override
    public void realmSet$radius(Double radius) {
        this.radius = radius;
    }

}
