/*
 * Carries an item's URI and MIME type across a Parcel. Both fields may be null and stay null after
 * the round trip, and the Parcel constructor must read the value before the MIME type.
 */
package com.cn.teltario.vibe.net.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable URI of an item together with its MIME type.
 */
public final class UriItem implements Parcelable {

	/**
	 * The framework finds this field by name when unparcelling; newArray only sizes an empty
	 * array.
	 */
	public static final Parcelable.Creator<UriItem> CREATOR = new Parcelable.Creator<UriItem>() {
		@Override
		public UriItem createFromParcel(Parcel in) {
			return new UriItem(in);
		}

		@Override
		public UriItem[] newArray(int size) {
			return new UriItem[size];
		}
	};

	private String value = null;
	private String mimetype = null;

	public UriItem() {
		
	}
	
	/**
	 * Read order must match writeToParcel.
	 */
	public UriItem(Parcel in) {

		value = in.readString();
		mimetype = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(value);
		dest.writeString(mimetype);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}
}
