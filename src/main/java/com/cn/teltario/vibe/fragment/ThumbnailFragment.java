/*
 * Shows the content items as a grid. A grid view is placed as the first child of the view built by
 * ContentFragment.
 */
package com.cn.teltario.vibe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.view.MyGridView;

public class ThumbnailFragment extends ContentFragment {

	public static final String TAG = "ThumbnailFragment";

	private MyGridView gridView;

	@Override
	public int getFragmentMode() {
		return InitData.MODE_THUMBNAIL;
	}

	@Override
	public void invalidateShowChildView() {
		// Redraws the grid cells so that changed item data shows up.
		gridView.invalidateViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		// The grid is built once, wired to the inherited adapter and click listener, and inserted
		// at index 0 so that it sits beneath the children added by the parent.
		if (gridView == null) {
			gridView = (MyGridView) inflater.inflate(R.layout.thumbnail_view,
					null);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(onItemClick);
			v.addView(gridView, 0);
		}
		return v;
	}
}
