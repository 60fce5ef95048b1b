/*
 * Mirrors a list's scroll state into an IIsScrolling holder, and when scrolling stops, redraws the
 * visible rows unless the adapter's first item is an SP2Subcategory.
 */
package com.cn.teltario.vibe.view.intf;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;

import com.cn.teltario.vibe.bean.SP2Subcategory;

public class MyScrollListener implements OnScrollListener {

	private IIsScrolling iisScrolling = null;

	public MyScrollListener(IIsScrolling iisScrolling) {
		this.iisScrolling = iisScrolling;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With no holder, every event is ignored, including the redraw.
		if (iisScrolling != null) {
			if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				iisScrolling.setIsScrolling(true);
			} else {
				iisScrolling.setIsScrolling(false);

				ListAdapter adapter = view.getAdapter();
				if (adapter != null && adapter.getCount() > 0) {
					Object first = adapter.getItem(0);
					// Only item 0 is checked, and an empty adapter or a null first item skips the
					// redraw.
					if (first != null && !(first instanceof SP2Subcategory)) {
						view.invalidateViews();
					}
				}

			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
}
