/*
 * Parcelable holder for one package offer: an index, id, description, price and currency strings,
 * and a payment UriItem, with clear resetting every field.
 */
package com.cn.teltario.vibe.net.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class PkgItem implements Parcelable {

	/**
	 * CREATOR lets a Parcel rebuild PkgItem, as when ItemAll's readArrayList uses PkgItem's class
	 * loader for its package list.
	 */
	public static final Parcelable.Creator<PkgItem> CREATOR = new Parcelable.Creator<PkgItem>() {
		@Override
		public PkgItem createFromParcel(Parcel in) {
			return new PkgItem(in);
		}

		@Override
		public PkgItem[] newArray(int size) {
			return new PkgItem[size];
		}
	};

	private int index;
	private String packageid = null;
	private UriItem paymenturi = null;
	private String packagedesc = null;
	private String price = null;
	private String currency = null;

	public PkgItem() {
		
	}
	
	/**
	 * Reads in writeToParcel's order: the int, four strings, and paymenturi last even though it is
	 * declared second. Both methods must change together.
	 */
	public PkgItem(Parcel in) {

		index = in.readInt();
		packageid = in.readString();
		packagedesc = in.readString();
		price = in.readString();
		currency = in.readString();

		paymenturi = in.readParcelable(UriItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(index);
		dest.writeString(packageid);
		dest.writeString(packagedesc);
		dest.writeString(price);
		dest.writeString(currency);
		dest.writeParcelable(paymenturi, 0);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPackageid() {
		return packageid;
	}

	public void setPackageid(String packageid) {
		this.packageid = packageid;
	}

	public UriItem getPaymenturi() {
		return paymenturi;
	}

	public void setPaymenturi(UriItem paymenturi) {
		this.paymenturi = paymenturi;
	}

	public String getPackagedesc() {
		return packagedesc;
	}

	public void setPackagedesc(String packagedesc) {
		this.packagedesc = packagedesc;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Puts the object back in the state the no-argument constructor leaves: index 0 and every
	 * reference null.
	 */
	public void clear() {

		index = 0;
		packageid = null;
		paymenturi = null;
		packagedesc = null;
		price = null;
		currency = null;
	}
}
