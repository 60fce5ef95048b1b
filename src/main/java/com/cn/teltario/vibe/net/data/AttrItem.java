/*
 * Holds one named attribute and flattens it into a Parcel so it can travel inside intents with its
 * item. The Parcel constructor reads the three fields back in exactly the order writeToParcel
 * writes them.
 */
package com.cn.teltario.vibe.net.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable named attribute of an item's detail. The index tells the player which line it fills
 * (1 the name, 2 the singer, 4 the time); it stays 0 when the server gives none.
 */
public final class AttrItem implements Parcelable {

	/**
	 * Android looks up this static field by name when it rebuilds the object, so it must stay
	 * public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<AttrItem> CREATOR = new Parcelable.Creator<AttrItem>() {
		@Override
		public AttrItem createFromParcel(Parcel in) {
			return new AttrItem(in);
		}

		@Override
		public AttrItem[] newArray(int size) {
			return new AttrItem[size];
		}
	};

	private int index;
	private String attrname = null;
	private String attrvalue = null;

	public AttrItem() {
		
	}
	
	/**
	 * Read order must match writeToParcel.
	 */
	public AttrItem(Parcel in) {

		// Either string may come back null, because writeString also writes a null.
		index = in.readInt();
		attrname = in.readString();
		attrvalue = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(index);
		dest.writeString(attrname);
		dest.writeString(attrvalue);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getAttrname() {
		return attrname;
	}

	public void setAttrname(String attrname) {
		this.attrname = attrname;
	}

	public String getAttrvalue() {
		return attrvalue;
	}

	public void setAttrvalue(String attrvalue) {
		this.attrvalue = attrvalue;
	}
}
