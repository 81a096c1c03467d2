/*
 * Stores one geo item as a Realm object keyed by id, maps its type, name, points, lat, lon and
 * radius from JSON through Gson, and lets it pass between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order. The boxed
 * Double and Integer fields are written behind a marker byte so that null survives the round trip.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class GeoItem extends RealmObject implements Parcelable {
	@PrimaryKey
	private long id;
	@Expose
	@SerializedName("type")
	private String type;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("points")
	private RealmList<Point> points;
	@Expose
	@SerializedName("lat")
	private Double lat;
	@Expose
	@SerializedName("lon")
	private Double lon;
	@Expose
	@SerializedName("radius")
	private Integer radius;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RealmList<Point> getPoints() {
		return points;
	}

	public void setPoints(RealmList<Point> points) {
		this.points = points;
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

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}

	public GeoItem() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order is id, type, name, lat, lon, points, radius. For each nullable number, a 0 byte
	 * stands for null and a 1 byte is followed by the value, so lat = null writes one byte while
	 * lat = 45.0 writes a byte and then a double.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.type);
		dest.writeString(this.name);
		if (lat == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(lat);
		}
		if (lon == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(lon);
		}
		dest.writeValue(this.points);
		if (radius == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(radius);
		}
	}

	/**
	 * Reads in exactly the write order; a missing points list stays null rather than becoming an
	 * empty RealmList.
	 */
	protected GeoItem(Parcel in) {
		this.id = in.readLong();
		this.type = in.readString();
		this.name = in.readString();
		if (in.readByte() == 0) {
			this.lat = null;
		} else {
			this.lat = in.readDouble();
		}
		if (in.readByte() == 0) {
			this.lon = null;
		} else {
			this.lon = in.readDouble();
		}
		// A parcelled list comes back as a plain list, so copy it into a RealmList
		List<Point> pointList = (List<Point>) in.readValue(RealmList.class.getClassLoader());
		if (pointList != null) {
			this.points = new RealmList<>();
			this.points.addAll(pointList);
		}
		if (in.readByte() == 0) {
			this.radius = null;
		} else {
			this.radius = in.readInt();
		}
	}

	/**
	 * Android looks up this CREATOR field to rebuild GeoItem objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<GeoItem> CREATOR = new Parcelable.Creator<GeoItem>() {
		@Override
		public GeoItem createFromParcel(Parcel source) {
			return new GeoItem(source);
		}

		@Override
		public GeoItem[] newArray(int size) {
			return new GeoItem[size];
		}
	};
}
