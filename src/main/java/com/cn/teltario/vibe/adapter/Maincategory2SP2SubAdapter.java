/*
 * Renders one row per SP2Subcategory: a logo plus a fixed number of child-name buttons. Tapping a
 * button opens either a content screen or a subcategory dialog. During binding each button gets
 * three tags: the row position, its child index and the spname. The shared click listener reads
 * all three back, so binding must set them before the listener is attached.
 */
package com.cn.teltario.vibe.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.bean.Maincategory2SP2SubHolder;
import com.cn.teltario.vibe.bean.SP2Subcategory;
import com.cn.teltario.vibe.fragment.SubcategoryFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.ViewControl;

import java.util.ArrayList;

public class Maincategory2SP2SubAdapter extends ArrayAdapter<Parcelable> {

	public final static String TAG = "Maincategory2SP2SubAdapter";

	/**
	 * One listener serves every button. It tells the "more" slot apart from a real child by
	 * comparing the visible text with the R.string.more label, so a child whose name equals that
	 * label is handled as "more".
	 */
	private final View.OnClickListener mOnSubcategoryClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String spname = (String) v.getTag();
			String subname = ((TextView) v).getText().toString();
			BaseInfo.log(TAG, "spname = " + spname + ", subname = " + subname);
			Activity activity = (Activity) getContext();
			if (subname.equals(activity.getString(R.string.more))) {
				int position = (Integer) v.getTag(R.id.position);
				SP2Subcategory item = (SP2Subcategory) getItem(position);
				// The dialog receives the full child list, including the names that did not fit in
				// the row.
				SubcategoryFragment sf = SubcategoryFragment.newInstance(item.getChilds(), spname, null);
				sf.show(activity.getFragmentManager(), "SubcategoryFragment");
			} else {
				int index = (Integer) v.getTag(R.id.tag);
				BaseInfo.log(TAG, "index = " + index);
				TodoMethod.load2Content(activity, spname, subname, index);
			}
		}
	};

	public Maincategory2SP2SubAdapter(Context context, ArrayList<Parcelable> objects) {
		super(context, 0, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Maincategory2SP2SubHolder viewHolder;
		// ContentAdapter may pass in a view recycled from its other row type. The view is reused
		// only when its tag is this holder; otherwise a new one is inflated.
		if (convertView != null && convertView.getTag() instanceof Maincategory2SP2SubHolder) {
			viewHolder = (Maincategory2SP2SubHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.maincategory_sp_sub, null);
			viewHolder = new Maincategory2SP2SubHolder(convertView);
			convertView.setTag(viewHolder);
		}
		getViewForMaincategory2SP2Sub(viewHolder, position);
		return convertView;
	}

	private void getViewForMaincategory2SP2Sub(Maincategory2SP2SubHolder viewHolder, int position) {
		SP2Subcategory item = (SP2Subcategory) getItem(position);
		ViewControl.setSpLogo(viewHolder.getSPView(), item.getSpname(), item.getLogo());

		ArrayList<String> sub = item.getChilds();
		// len is the number of button slots in the layout. size treats a null child list as empty,
		// which hides every slot.
		int len = Maincategory2SP2SubHolder.VIEW_ID.length;
		int size;
		if (sub == null) {
			size = 0;
		} else {
			size = sub.size();
		}

		for (int i = 0; i < len; i++) {
			TextView tv = viewHolder.getSubView(i);
			View line = viewHolder.getSubLine(i);
			if (i < size) {
				// Only the last slot can switch to "more", and only when children remain beyond
				// it. Example: with 4 slots and 6 children, slots 0 to 2 show names and slot 3
				// shows "more". With exactly 4 children, slot 3 shows the fourth name.
				if (i == len - 1 && i < size - 1) {
					tv.setText(R.string.more);
				} else {
					tv.setText(sub.get(i));
				}
				tv.setTag(R.id.position, position);
				tv.setTag(R.id.tag, i);
				tv.setTag(item.getSpname());
				tv.setVisibility(View.VISIBLE);
				tv.setOnClickListener(mOnSubcategoryClicked);
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
			} else {
				// Unused slots are hidden together with their separators. A slot may have no
				// separator, hence the null checks.
				tv.setVisibility(View.GONE);
				if (line != null) {
					line.setVisibility(View.GONE);
				}
			}
		}
	}
}
