/*
 * Static helpers used across the app: blank-safe checks on strings and UriItem values, matching
 * against ItemAll's free and paid tags, cursor open and close guards, category-id tests, array
 * copying and dp-to-pixel conversion. needLogin builds on webContent, so changing the ids
 * webContent accepts also changes who must log in.
 */
package com.cn.teltario.vibe.util;

import android.content.Context;
import android.database.Cursor;

import com.cn.teltario.vibe.bean.VibeInfo;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.UriItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools for class operates.
 */
public final class Tools {

	public static final boolean strAvailable(String value) {

		return value != null && !value.trim().equals("");

	}

	public static final boolean uriitemAvailable(UriItem item) {

		return item != null && item.getValue() != null && !item.getValue().trim().equals("");

	}

	public static final boolean isFree(String item) {

		return item != null && item.equals(ItemAll.FREE_TAG);

	}

	public static final boolean isPaid(String item) {

		return item != null && item.equals(ItemAll.PAID_TAG);

	}

	/**
	 * Returns true only for a non-null cursor with at least one row, and leaves it on the first
	 * row so callers can read at once; an empty cursor is not moved.
	 */
	public static final boolean openCursor(Cursor cur) {
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			return true;
		}
		return false;
	}

	public static final void closeCursor(Cursor cur) {
		if (cur != null)
			cur.close();
	}

	public static final boolean webContent(int currentCategoryId) {
		return currentCategoryId == InitData.ID_ALL || currentCategoryId == InitData.ID_FEATURED;
	}

	public static final boolean isContent(int contentId) {
		return contentId == InitData.ID_CONTENT || contentId == InitData.ID_MYFAVORITE;
	}

	/**
	 * Login is needed only when the user is not logged in, the category is neither ID_ALL nor
	 * ID_FEATURED, and no search is running; info must not be null.
	 */
	public static final boolean needLogin(VibeInfo info) {
		return !BaseInfo.getInstance().isLogin() && !webContent(info.currentCategoryId) && !info.onSearch;
	}

	/**
	 * A null array gives null, not an empty list; an empty array gives an empty list.
	 */
	public final static List<String> array2List(String[] array) {
		List<String> list = null;
		if (array != null) {
			list = new ArrayList<>(array.length);
			for (String s : array) {
				list.add(s);
			}
		}
		return list;
	}

	public static final int dp2px(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to nearest for positive values: 3 dp at density 1.5 is 4.5 + 0.5 =
		// 5.0, giving 5 px.
		return (int) (dp * scale + 0.5f);
	}

}
