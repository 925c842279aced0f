/*
 * Holds an id, a name and an int array of parametric values, and implements Android Parcelable so
 * it can travel in a Parcel. writeToParcel and readFromParcel must use the same field order;
 * CREATOR rebuilds instances through the private Parcel constructor.
 */
package com.rennobex.parrotaudiosuite.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class EQ implements Parcelable {
	private int mId;
	private String mName;
	private int[] mParametric;

	public EQ(int id, String name, int[] parametric) {
		mId = id;
		mName = name;
		mParametric = parametric;
	}

	public EQ() {
	}

	private EQ(Parcel in) {
		readFromParcel(in);
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public int[] getParametric() {
		return mParametric;
	}

	public void setParametric(int[] parametric) {
		this.mParametric = parametric;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		// The order id, name, array must match readFromParcel exactly, or every later field is
		// read from the wrong position.
		out.writeInt(mId);
		out.writeString(mName);
		out.writeIntArray(mParametric);
	}

	public void readFromParcel(Parcel in) {
		mId = in.readInt();
		mName = in.readString();
		// Reads back the length-prefixed array written by writeIntArray into a new array.
		mParametric = in.createIntArray();
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the Parcel.
		return 0;
	}

	public static final Parcelable.Creator<EQ> CREATOR = new Parcelable.Creator<EQ>() {
		@Override
		public EQ createFromParcel(Parcel in) {
			return new EQ(in);
		}

		@Override
		public EQ[] newArray(int size) {
			return new EQ[size];
		}
	};
}
