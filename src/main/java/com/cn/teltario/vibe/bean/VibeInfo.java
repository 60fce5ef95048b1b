/*
 * Carries the UI state that a screen shares with its helpers: current category, sort order, edit
 * and search flags, the integer items marked for deletion, and the download observers registered
 * by download id. Only the category, sort order, the two flags and the delete list go through the
 * Parcel. A restored instance therefore starts with the default external category, no observers
 * and no cursor.
 */
package com.cn.teltario.vibe.bean;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cn.teltario.vibe.control.DownloadObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public final class VibeInfo implements Parcelable {
    /** The current Category **/
    public int currentCategoryId = 1;
    /** The current Category's sort method **/
    public int sortBy = 1;
    public String externalMaincategoryId = "music";
    /** Current Category's edit or not **/
    public boolean editMode;
    /** Is Searching **/
    public boolean onSearch;
    /** Items selected to Delete **/
    private List<Integer> deleteItems;
    /** The current downloading */
    private Map<Long, DownloadObserver> downObserver;

    public VibeInfo() {
    }

    public VibeInfo(Parcel parcel) {
        currentCategoryId = parcel.readInt();
        sortBy= parcel.readInt();
        // The two flags travel as one boolean array, so the length must be 2 on both sides;
        // readBooleanArray throws when the stored length differs.
        boolean[] res = new boolean[2];
        parcel.readBooleanArray(res);
        editMode = res[0];
        onSearch = res[1];
        // A null list written by writeToParcel comes back as null, and getDeleteItems replaces it
        // with an empty list on first use.
        deleteItems = parcel.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentCategoryId);
        dest.writeInt(sortBy);
        boolean[] res = new boolean[] { editMode, onSearch };
        dest.writeBooleanArray(res);
        dest.writeList(deleteItems);
    }

    public static final Creator<VibeInfo> CREATOR = new Creator<VibeInfo>() {

        @Override
        public VibeInfo createFromParcel(Parcel source) {
            return new VibeInfo(source);
        }

        @Override
        public VibeInfo[] newArray(int size) {
            return new VibeInfo[size];
        }

    };

    /**
     * This never returns null, so invalidateActionBar can call size() on the result directly.
     */
    public final List<Integer> getDeleteItems() {
        if (deleteItems == null) {
            deleteItems = new ArrayList<Integer>();
        }
        return deleteItems;
    }

    public final void clearDeleteItems() {
        if (deleteItems != null) {
            deleteItems.clear();
        }
    }

    public final void addToDelete(Integer value) {
        if (deleteItems == null) {
            deleteItems = new ArrayList<Integer>();
        }
        // Values are kept unique: adding 5 twice stores it only once.
        if (deleteItems.indexOf(value) < 0) {
            deleteItems.add(value);
        }
    }

    public final void removeFromDelete(Integer value) {
        if (deleteItems != null && deleteItems.size() > 0) {
            // Because value is an Integer, List.remove(Object) runs and removes the element equal
            // to it, not the one at that position: removing 3 from [7, 3] leaves [7].
            deleteItems.remove(value);
        }
    }

    public final boolean isInDelete(Integer value) {
        return deleteItems != null && deleteItems.indexOf(value) >= 0;
    }

    public final Map<Long, DownloadObserver> getDownloadObserver() {
        if (downObserver == null) {
            downObserver = new HashMap<Long, DownloadObserver>();
        }
        return downObserver;
    }

    public final boolean isInDownloadObserver(long downloadId) {
        return downObserver == null ? false : downObserver.containsKey(downloadId);
    }

    public final void addToObserverMap(Context ctx, long downloadId, DownloadObserver observer) {
        if (downObserver == null) {
            downObserver = new HashMap<Long, DownloadObserver>();
        }
        // A second observer for an id already in the map is neither registered nor stored, so the
        // first one stays active.
        if (!downObserver.containsKey(downloadId)) {
            // The download id is appended to the downloads URI, so id 42 watches the entry ending
            // in 42. The true flag also reports changes to URIs below that entry.
            Uri downloadingUri = Uri.parse("content://downloads/my_downloads/" + downloadId);
            ctx.getContentResolver().registerContentObserver(downloadingUri, true, observer);
            downObserver.put(downloadId, observer);
        }
    }

    public final void removeFromObserverMap(Context ctx, long downloadId) {
        if (downObserver != null) {
            if (downObserver.containsKey(downloadId)) {
                // Only a non-null observer is unregistered, but the key is removed in both cases
                // so the id can be added again.
                if (downObserver.get(downloadId) != null) {
                    ctx.getContentResolver().unregisterContentObserver(downObserver.get(downloadId));
                }
                downObserver.remove(downloadId);
            }
        }
    }

    public final void clearObserverMap(Context ctx) {
        if (downObserver != null) {
            Iterator<Map.Entry<Long, DownloadObserver>> iter = downObserver.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, DownloadObserver> entry = iter.next();
                ctx.getContentResolver().unregisterContentObserver(entry.getValue());
            }
            // Once every entry is unregistered the map is dropped; the next call to
            // getDownloadObserver or addToObserverMap creates a new one.
            downObserver.clear();
            downObserver = null;
        }
    }

    /**
     * This is not written to the Parcel, so it is null in a restored instance.
     */
    public Cursor downloadCursor;
}
