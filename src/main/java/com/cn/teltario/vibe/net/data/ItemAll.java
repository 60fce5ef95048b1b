/*
 * Holds one content item's ids, names, free and paid flags, cover URIs, three UriItems and two
 * lists, and can cross process boundaries as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order. The sp name and subcategory name are looked up
 * lazily from RespVibeAuthDB and then cached. createClone copies a subset of fields into an
 * ActionItemAll. Most setters are synchronized, while the getters rely on the volatile fields to
 * see the latest value.
 */
package com.cn.teltario.vibe.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cn.teltario.vibe.net.log.ActionItemAll;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable value object for one content item. Only the four ids printed by toString decide
 * equality and the hash.
 */
public final class ItemAll implements Parcelable {

	/**
	 * FREE_TAG, PAID_TAG and SUBSCRIBE_TAG all hold "1", so a stored "1" can't by itself tell
	 * which of them was meant; NOT_FREE_TAG is the only "0".
	 */
	public static final String FREE_TAG = "1";
	public static final String NOT_FREE_TAG = "0";

	public static final String PAID_TAG = "1";

	public static final String SUBSCRIBE_TAG = "1";

	public static final Parcelable.Creator<ItemAll> CREATOR = new Parcelable.Creator<ItemAll>() {
		@Override
		public ItemAll createFromParcel(Parcel in) {
			return new ItemAll(in);
		}

		@Override
		public ItemAll[] newArray(int size) {
			return new ItemAll[size];
		}
	};

	/**
	 * A fresh item has both ids at -1, categoryId at 1 and tag2 at 0. Every field is volatile, so
	 * an unsynchronized getter sees the value a synchronized setter last wrote.
	 */
	private volatile long userid = -1L;
	private volatile long itemid = -1L;
	private volatile int categoryId = 1;
	private volatile int tag2 = 0;

	private volatile String maincategoryid;
	private volatile String spid;
	private volatile String subcategoryid;
	private volatile String spcontentid;
	private volatile String spname;
	private volatile String subcategoryname;
	private volatile String contentname;
	private volatile String isfree;
	private volatile String paid;
	private volatile String coverpicuri_small;
	private volatile String coverpicuri_big;
	private volatile UriItem premiumuri;
	private volatile UriItem previewuri;
	private volatile UriItem downloaduri;
	private volatile ArrayList<AttrItem> attrItemList;
	private volatile ArrayList<PkgItem> pkgItemList;

	private volatile boolean containsDetail = false;
	private volatile boolean containsPackage = false;

	/**
	 * contentstatus is neither written nor read by the Parcel methods, so an item rebuilt from a
	 * Parcel has 0 here.
	 */
	private volatile int contentstatus;

	public ItemAll() {
		
	}
	
	/**
	 * Reads must follow writeToParcel's exact order and types: two longs, two ints, a two-element
	 * boolean array, eleven strings, three UriItems, then the two lists. A new field has to go in
	 * at the same position in both methods.
	 */
	public ItemAll(Parcel in) {

		userid = in.readLong();
		itemid = in.readLong();
		categoryId = in.readInt();
		tag2 = in.readInt();

		// readBooleanArray needs an array of the length that was written; any size other than 2
		// makes it throw.
		boolean[] booleanArr = new boolean[2];
		in.readBooleanArray(booleanArr);
		containsDetail = booleanArr[0];
		containsPackage = booleanArr[1];

		maincategoryid = in.readString();
		spid = in.readString();
		subcategoryid = in.readString();
		spcontentid = in.readString();
		spname = in.readString();
		subcategoryname = in.readString();
		contentname = in.readString();
		isfree = in.readString();
		paid = in.readString();
		coverpicuri_small = in.readString();
		coverpicuri_big = in.readString();

		premiumuri = in.readParcelable(UriItem.class.getClassLoader());
		previewuri = in.readParcelable(UriItem.class.getClassLoader());
		downloaduri = in.readParcelable(UriItem.class.getClassLoader());

		// A list written as null comes back as null, not empty.
		attrItemList = in.readArrayList(AttrItem.class.getClassLoader());
		pkgItemList = in.readArrayList(PkgItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeLong(userid);
		dest.writeLong(itemid);
		dest.writeInt(categoryId);
		dest.writeInt(tag2);

		boolean[] booleanArr = { containsDetail, containsPackage };
		dest.writeBooleanArray(booleanArr);

		dest.writeString(maincategoryid);
		dest.writeString(spid);
		dest.writeString(subcategoryid);
		dest.writeString(spcontentid);
		dest.writeString(spname);
		dest.writeString(subcategoryname);
		dest.writeString(contentname);
		dest.writeString(isfree);
		dest.writeString(paid);
		dest.writeString(coverpicuri_small);
		dest.writeString(coverpicuri_big);
		dest.writeParcelable(premiumuri, 0);
		dest.writeParcelable(previewuri, 0);
		dest.writeParcelable(downloaduri, 0);

		dest.writeList(attrItemList);
		dest.writeList(pkgItemList);
	}

	/**
	 * Copies eleven fields into a new ActionItemAll. userid, itemid, tag2, the names, the cover
	 * URIs, both lists and both flags are not copied.
	 */
	public ActionItemAll createClone() {
		ActionItemAll actionItemAll = new ActionItemAll();
		actionItemAll.setDownloaduri(downloaduri);
		actionItemAll.setIsfree(isfree);
		actionItemAll.setMaincategoryid(maincategoryid);
		actionItemAll.setPaid(paid);
		actionItemAll.setPremiumuri(premiumuri);
		actionItemAll.setPreviewuri(previewuri);
		actionItemAll.setSpcontentid(spcontentid);
		actionItemAll.setSpid(spid);
		actionItemAll.setSubcategoryid(subcategoryid);
		actionItemAll.setCategoryId(categoryId);
		actionItemAll.setContentname(contentname);
		return actionItemAll;
	}

	public int getTag2() {
		return tag2;
	}

	public void setTag2(int tag2) {
		this.tag2 = tag2;
	}

	public int getContentstatus() {
		return contentstatus;
	}

	public synchronized void setContentstatus(int contentstatus) {
		this.contentstatus = contentstatus;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public long getUserid() {
		return userid;
	}

	public synchronized void setUserid(long userid) {
		this.userid = userid;
	}

	public long getItemid() {
		return itemid;
	}

	public synchronized void setItemid(long itemid) {
		this.itemid = itemid;
	}

	public String getMaincategoryid() {
		return maincategoryid;
	}

	public synchronized void setMaincategoryid(String maincategoryid) {
		this.maincategoryid = maincategoryid;
	}

	public String getSpid() {
		return spid;
	}

	public synchronized void setSpid(String spid) {
		this.spid = spid;
	}

	public String getSubcategoryid() {
		return subcategoryid;
	}

	public synchronized void setSubcategoryid(String subcategoryid) {
		this.subcategoryid = subcategoryid;
	}

	public String getSpcontentid() {
		return spcontentid;
	}

	public synchronized void setSpcontentid(String spcontentid) {
		this.spcontentid = spcontentid;
	}

	public String getContentname() {
		return contentname;
	}

	public synchronized void setContentname(String contentname) {
		this.contentname = contentname;
	}

	public String getIsfree() {
		return isfree;
	}

	public synchronized void setIsfree(String isfree) {
		this.isfree = isfree;
	}

	public String getPaid() {
		return paid;
	}

	public synchronized void setPaid(String paid) {
		this.paid = paid;
	}

	/**
	 * Falls back to the big cover only when containsDetail is set. With containsDetail true, small
	 * null and big "b.jpg" it returns "b.jpg"; with containsDetail false it returns null.
	 */
	public String getCoverpicuri_small() {
		if (containsDetail && coverpicuri_small == null) {
			return coverpicuri_big;
		}

		return coverpicuri_small;
	}

	public synchronized void setCoverpicuri_small(String coverpicuri_small) {
		this.coverpicuri_small = coverpicuri_small;
	}

	public String getCoverpicuri_big() {
		return coverpicuri_big;
	}

	public synchronized void setCoverpicuri_big(String coverpicuri_big) {
		this.coverpicuri_big = coverpicuri_big;
	}

	public UriItem getPremiumuri() {
		return premiumuri;
	}

	public synchronized void setPremiumuri(UriItem premiumuri) {
		this.premiumuri = premiumuri;
	}

	public UriItem getPreviewuri() {
		return previewuri;
	}

	public synchronized void setPreviewuri(UriItem previewuri) {
		this.previewuri = previewuri;
	}

	public UriItem getDownloaduri() {
		return downloaduri;
	}

	public synchronized void setDownloaduri(UriItem downloaduri) {
		this.downloaduri = downloaduri;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this item and in
	 * later parcels.
	 */
	public List<AttrItem> getAttrItemList() {
		return attrItemList;
	}

	/**
	 * Stores a copy, so later changes to the caller's list don't reach this item; null clears the
	 * field.
	 */
	public synchronized void setAttrItemList(List<AttrItem> attrItemList) {
		this.attrItemList = null;
		if (attrItemList != null) {
			this.attrItemList = new ArrayList<AttrItem>(attrItemList);
		}
	}

	public List<PkgItem> getPkgItemList() {
		return pkgItemList;
	}

	public synchronized void setPkgItemList(List<PkgItem> pkgItemList) {
		this.pkgItemList = null;
		if (pkgItemList != null) {
			this.pkgItemList = new ArrayList<PkgItem>(pkgItemList);
		}
	}

	/**
	 * Looks the name up from RespVibeAuthDB on first use and caches it in the field, which
	 * writeToParcel also sends. A null lookup result isn't cached, so the next call looks up
	 * again. This getter isn't synchronized, so two threads may both do the lookup.
	 */
	public String getSpName() {
		if (spname != null) {
			return spname;
		}

		spname = RespVibeAuthDB.getSPName(maincategoryid, spid);
		return spname;
	}

	/**
	 * Uses the same lazy lookup and caching as getSpName, keyed by all three category ids.
	 */
	public String getSubCategoryName() {
		if (subcategoryname != null) {
			return subcategoryname;
		}

		subcategoryname = RespVibeAuthDB.getSubCategoryName(maincategoryid, spid, subcategoryid);
		return subcategoryname;
	}

	public synchronized void setSpname(String spname) {
		this.spname = spname;
	}

	public synchronized void setSubcategoryname(String subcategoryname) {
		this.subcategoryname = subcategoryname;
	}

	public boolean isContainsDetail() {
		return containsDetail;
	}

	public synchronized void setContainsDetail(boolean containsDetail) {
		this.containsDetail = containsDetail;
	}

	public boolean isContainsPackage() {
		return containsPackage;
	}

	public synchronized void setContainsPackage(boolean containsPackage) {
		this.containsPackage = containsPackage;
	}

	/**
	 * Compares this item's id text with the other object's toString, whatever its type.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		return this.toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		// The same text that decides equality, so equal items hash alike.
		return this.toString().hashCode();
	}

	@Override
	public String toString() {
		// Null ids print as "null". For example, maincategoryid "1", spid "2", no subcategoryid
		// and spcontentid "9" give "1|2|null|9", and two items with the same four values, nulls
		// included, are equal.
		StringBuilder strbuf = new StringBuilder();

		strbuf.append(maincategoryid).append("|");
		strbuf.append(spid).append("|");
		strbuf.append(subcategoryid).append("|");
		strbuf.append(spcontentid);

		return strbuf.toString();
	}
}
