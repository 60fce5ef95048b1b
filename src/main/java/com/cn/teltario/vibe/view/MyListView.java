/*
 * A ListView with the same scrolling flag as the grid view: every constructor installs a
 * MyScrollListener given this view, and the flag behind IIsScrolling is volatile so any thread
 * reads the latest value. A later setOnScrollListener call replaces that listener.
 */
package com.cn.teltario.vibe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.cn.teltario.vibe.view.intf.IIsScrolling;
import com.cn.teltario.vibe.view.intf.MyScrollListener;

public class MyListView extends ListView implements IIsScrolling{

	private volatile boolean isScrolling = false;
	
	public MyListView(Context context) {
		super(context);
		this.setOnScrollListener( new MyScrollListener(this) );
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(new MyScrollListener(this));
	}
	
	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnScrollListener(new MyScrollListener(this));
	}

	@Override
	public boolean isScrolling() {
		return isScrolling;
	}

	@Override
	public void setIsScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}

}
