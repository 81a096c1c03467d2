/*
 * Stores a named group of units as a Realm object keyed by its id, fills id, name and units from
 * JSON through Gson, and passes between components as a Parcelable that writes each Unit as a
 * nested parcelable.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Group extends RealmObject implements Parcelable {

	@Expose
	@SerializedName("id")
	@PrimaryKey
	private String id;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("units")
	private RealmList<Unit> units;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public RealmList<Unit> getUnits() {
		return units;
	}

	public void setUnits(RealmList<Unit> units) {
		this.units = units;
	}

	public Group() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		// The flag byte is 1 only for a non-null, non-empty list. With 2 units the parcel holds 1,
		// then 2, then the two units, while an empty list writes only 0.
		dest.writeByte((byte) ((this.units != null) && (this.units.size() > 0) ? 1 : 0));
		if ((this.units != null) && (this.units.size() > 0)) {
			dest.writeInt(this.units.size());
			for (Unit unit : this.units) {
				dest.writeParcelable(unit, flags);
			}
		}
	}

	protected Group(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		// A 0 flag leaves units null, so an empty list that was written out comes back as null.
		if (in.readByte() == 1) {
			int unitsSize = in.readInt();
			this.units = new RealmList<>();
			for (int i = 0; i < unitsSize; i++) {
				this.units.add((Unit) in.readParcelable(Unit.class.getClassLoader()));
			}
		}
	}

	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		@Override
		public Group createFromParcel(Parcel source) {
			return new Group(source);
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};
}
