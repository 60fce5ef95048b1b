/*
 * Gives ContentFragment a list layout. It reports MODE_LIST, puts a MyListView wired to the
 * inherited adapter and click listener into the root view, and redraws its rows whenever the
 * download data changes.
 */
package com.cn.teltario.vibe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.view.MyListView;

public class ListFragment extends ContentFragment {
	
	public static final String TAG = "ListFragment";
	private MyListView listView;

	@Override
	public int getFragmentMode() {
		return InitData.MODE_LIST;
	}
	
	@Override
	public void invalidateShowChildView() {
		listView.invalidateViews();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		
		if (listView == null) {
			listView = (MyListView)inflater.inflate(R.layout.list_view, null);
			listView.setDivider(null);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(onItemClick);
			// Index 0 places the list before the children inflated from R.layout.content.
			v.addView(listView, 0);
		}
		return v;
	}
}
