/*
 * Holds a driver quality result of three lists and six integer figures, filled by Gson through the
 * @SerializedName keys and writable to an Android Parcel. writeToParcel and the Parcel constructor
 * share one layout: for each field in a fixed order, a flag byte (0x00 for null, 0x01 for
 * present), followed by the value only when present. Any added, removed or reordered field must
 * change both methods the same way, or every later field is read from the wrong bytes.
 */
package com.lorvizo.trackingm.core.mvp.model.data.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriverQualityResult implements Parcelable {
    @SerializedName("acc")
    @Expose
    private List<Object> acc;
    @SerializedName("crit")
    @Expose
    private List<Object> crit;
    @SerializedName("speed")
    @Expose
    private List<Object> speed;
    @SerializedName("quality_all")
    @Expose
    private Integer qualityAll;
    @SerializedName("count")
    @Expose
    private Integer count;
    @SerializedName("count_on_distance")
    @Expose
    private Integer countOnDistance;
    @SerializedName("quality_drivers")
    @Expose
    private Integer qualityDrivers;
    @SerializedName("night_percent")
    @Expose
    private Integer nightPercent;
    @SerializedName("city_speed_percent")
    @Expose
    private Integer citySpeedPercent;

    /**
     * @return The acc
     */
    public List<Object> getAcc() {
        return acc;
    }

    /**
     * @param acc The acc
     */
    public void setAcc(List<Object> acc) {
        this.acc = acc;
    }

    /**
     * @return The crit
     */
    public List<Object> getCrit() {
        return crit;
    }

    /**
     * @param crit The crit
     */
    public void setCrit(List<Object> crit) {
        this.crit = crit;
    }

    /**
     * @return The speed
     */
    public List<Object> getSpeed() {
        return speed;
    }

    /**
     * @param speed The speed
     */
    public void setSpeed(List<Object> speed) {
        this.speed = speed;
    }

    /**
     * @return The qualityAll
     */
    public Integer getQualityAll() {
        return qualityAll;
    }

    /**
     * @param qualityAll The quality_all
     */
    public void setQualityAll(Integer qualityAll) {
        this.qualityAll = qualityAll;
    }

    /**
     * @return The count
     */
    public Integer getCount() {
        return count;
    }

    /**
     * @param count The count
     */
    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * @return The countOnDistance
     */
    public Integer getCountOnDistance() {
        return countOnDistance;
    }

    /**
     * @param countOnDistance The count_on_distance
     */
    public void setCountOnDistance(Integer countOnDistance) {
        this.countOnDistance = countOnDistance;
    }

    /**
     * @return The qualityDrivers
     */
    public Integer getQualityDrivers() {
        return qualityDrivers;
    }

    /**
     * @param qualityDrivers The quality_drivers
     */
    public void setQualityDrivers(Integer qualityDrivers) {
        this.qualityDrivers = qualityDrivers;
    }

    /**
     * @return The nightPercent
     */
    public Integer getNightPercent() {
        return nightPercent;
    }

    /**
     * @param nightPercent The night_percent
     */
    public void setNightPercent(Integer nightPercent) {
        this.nightPercent = nightPercent;
    }

    /**
     * @return The citySpeedPercent
     */
    public Integer getCitySpeedPercent() {
        return citySpeedPercent;
    }

    /**
     * @param citySpeedPercent The city_speed_percent
     */
    public void setCitySpeedPercent(Integer citySpeedPercent) {
        this.citySpeedPercent = citySpeedPercent;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; createFromParcel delegates to the
     * Parcel constructor, and newArray supplies typed arrays.
     */
    public static final Creator<DriverQualityResult> CREATOR = new Creator<DriverQualityResult>() {
        @Override
        public DriverQualityResult createFromParcel(Parcel source) {
            return new DriverQualityResult(source);
        }

        @Override
        public DriverQualityResult[] newArray(int size) {
            return new DriverQualityResult[size];
        }
    };

    /**
     * Reads the fields back in the exact order writeToParcel wrote them.
     */
    protected DriverQualityResult(Parcel in) {
        // A list is read only when its flag is 0x01; it is rebuilt into a new ArrayList, and its
        // elements are resolved with the class loader of Object.
        if (in.readByte() == 0x01) {
            acc = new ArrayList<Object>();
            in.readList(acc, Object.class.getClassLoader());
        } else {
            acc = null;
        }
        if (in.readByte() == 0x01) {
            crit = new ArrayList<Object>();
            in.readList(crit, Object.class.getClassLoader());
        } else {
            crit = null;
        }
        if (in.readByte() == 0x01) {
            speed = new ArrayList<Object>();
            in.readList(speed, Object.class.getClassLoader());
        } else {
            speed = null;
        }
        // For the integers, any nonzero flag means present. The writer emits only 0x00 or 0x01, so
        // this agrees with the 0x01 test used for lists. For example, qualityAll 87 arrives as
        // 0x01 then the int 87, while null arrives as a lone 0x00 and no int is read.
        qualityAll = in.readByte() == 0x00 ? null : in.readInt();
        count = in.readByte() == 0x00 ? null : in.readInt();
        countOnDistance = in.readByte() == 0x00 ? null : in.readInt();
        qualityDrivers = in.readByte() == 0x00 ? null : in.readInt();
        nightPercent = in.readByte() == 0x00 ? null : in.readInt();
        citySpeedPercent = in.readByte() == 0x00 ? null : in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list writes only the flag byte, so the reader restores the field as null rather
        // than as an empty list.
        if (acc == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(acc);
        }
        if (crit == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(crit);
        }
        if (speed == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(speed);
        }
        // Each Integer is unboxed by writeInt only inside its non-null branch.
        if (qualityAll == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(qualityAll);
        }
        if (count == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(count);
        }
        if (countOnDistance == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(countOnDistance);
        }
        if (qualityDrivers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(qualityDrivers);
        }
        if (nightPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(nightPercent);
        }
        if (citySpeedPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(citySpeedPercent);
        }
    }

}
