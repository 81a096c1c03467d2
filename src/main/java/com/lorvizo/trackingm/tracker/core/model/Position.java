package com.lorvizo.trackingm.tracker.core.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * Realm-stored fix keyed by its timestamp in milliseconds, so two fixes with the same time cannot
 * be separate rows.
 */
@RealmClass
public class Position extends RealmObject implements Parcelable {
    @PrimaryKey
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    /**
     * Never set by fromLocation or copy; objects they build start false.
     */
    private boolean isSend;
    private String provider;

    public Position() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean send) {
        isSend = send;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Carries over only the fields stored here; accuracy, extras and the rest of the Location are
     * dropped.
     */
    public static Position fromLocation(Location location){
        Position position = new Position();
        position.setTime(location.getTime());
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        position.setAltitude(location.getAltitude());
        position.setSpeed(location.getSpeed());
        position.setBearing(location.getBearing());
        position.setProvider(location.getProvider());
        return position;
    }

    public static Location toLocation(Position position){
        // The provider passed here is replaced below by the stored one.
        Location location = new Location("");
        location.setTime(position.getTime());
        location.setLatitude(position.getLatitude());
        location.setLongitude(position.getLongitude());
        location.setAltitude(position.getAltitude());
        location.setSpeed(position.getSpeed());
        location.setBearing(position.getBearing());
        location.setProvider(position.getProvider());
        return location;
    }

    @Override
    public String toString() {
        return "Position{" +
                "time=" + time +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", isSend=" + isSend +
                ", provider=" + provider +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected Position(Parcel in) {
        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        speed = in.readFloat();
        bearing = in.readFloat();
        // isSend travels as a byte, 1 for true and 0 for false.
        isSend = in.readByte() == 1;
        provider = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeByte((byte) (isSend ? 1 : 0));
        dest.writeString(provider);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild instances from a Parcel.
     */
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    /**
     * Builds a new standalone instance through the getters; isSend is not copied, so the copy
     * starts false.
     */
    public static Position copy(Position position){
        Position newPosition = new Position();
        newPosition.setTime(position.getTime());
        newPosition.setLatitude(position.getLatitude());
        newPosition.setLongitude(position.getLongitude());
        newPosition.setAltitude(position.getAltitude());
        newPosition.setSpeed(position.getSpeed());
        newPosition.setBearing(position.getBearing());
        newPosition.setProvider(position.getProvider());
        return newPosition;
    }
}
