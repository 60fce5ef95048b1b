/*
 * Shows a mixed list of Parcelable rows by handing each position to one of two inner adapters,
 * chosen by the item's runtime type. Both inner adapters are built over the same list object, so a
 * position means the same item in all three.
 */
package com.cn.teltario.vibe.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cn.teltario.vibe.bean.SP2Subcategory;
import com.cn.teltario.vibe.net.data.ItemAll;

import java.util.ArrayList;

public class ContentAdapter extends ArrayAdapter<Parcelable> {

	public static final String TAG = "ContentAdapter";
	private Maincategory2SP2SubAdapter sp2SubAdapter;
	private ContentItemAdapter itemAdapter;

	public ContentAdapter(Context context, ArrayList<Parcelable> objects) {
		super(context, 0, objects);
		sp2SubAdapter = new Maincategory2SP2SubAdapter(context, objects);
		itemAdapter = new ContentItemAdapter(context, objects);
	}

	/**
	 * A row that is neither an SP2Subcategory nor an ItemAll returns convertView unchanged, which
	 * may be null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Object object = getItem(position);
		if (object instanceof SP2Subcategory) {
			convertView = sp2SubAdapter.getView(position, convertView, parent);
		} else if (object instanceof ItemAll) {
			convertView = itemAdapter.getView(position, convertView, parent);
		}
		return convertView;
	}

	public void clear() {
		super.clear();
	}
}
