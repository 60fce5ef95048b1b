/*
 * Binds a gallery of ItemAll entries to image rows. Each row shows a placeholder until an
 * asynchronous loader delivers the small cover picture. The ImageView's tag holds the URL the row
 * is currently waiting for, so a recycled row ignores images that arrive for an earlier position.
 */
package com.cn.teltario.vibe.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.util.AsyncLoader;

import java.util.List;

public class DetailAdapter extends ArrayAdapter<ItemAll> {

	private static final String TAG = "DetailAdapter";

	public DetailAdapter(Context context, List<ItemAll> objects) {
		super(context, 0, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView iv;
		BaseInfo.log(TAG, "position = " + position);
		// The row's tag stores its ImageView, so a recycled row skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_detail_gallery, null);
			iv = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(iv);
		} else {
			iv = (ImageView) convertView.getTag();
		}
		ItemAll item = getItem(position);
		String url = item.getCoverpicuri_small();
		// This is set before the load starts. Each callback compares its URL with this tag and
		// drops a drawable meant for a position the row no longer shows.
		iv.setTag(url);
		// This also clears whatever image a recycled row was still showing from its previous
		// position.
		iv.setImageResource(R.drawable.asus_ep_c86);
		
		// Items that already carry details are loaded by URL; others hand the item to the loader
		if(item.isContainsDetail())
		{
			AsyncLoader.getInstance().loadImageDrawable(url, url, new AsyncLoader.IImageCallback() {
				@Override
				public void imageLoaded(String url, Drawable drawable) {
					if (url != null && url.equals(iv.getTag()) && drawable != null) {
						iv.setImageDrawable(drawable);
					}
				}
			});	
		}
		else
		{
			// This passes the item itself as the second argument instead of the URL. The
			// stale-image check in the callback is the same as above.
			AsyncLoader.getInstance().loadImageDrawable(url, item, new AsyncLoader.IImageCallback() {
				@Override
				public void imageLoaded(String url, Drawable drawable) {
					if (url != null && url.equals(iv.getTag()) && drawable != null) {
						iv.setImageDrawable(drawable);
					}
				}
			});				
		}

		return convertView;
	}

}
