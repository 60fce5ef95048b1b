/*
 * Runs image, item-detail, package and UUID work on new threads and returns each result through a
 * Handler made on the calling thread, so callbacks and the database update run on that thread's
 * looper. Images come from a disk cache keyed by the MD5 of the URL and are downloaded into it
 * only on a miss. Either way they are decoded from the cached file. Detail and package results are
 * merged into the caller's own ItemAll before its callback runs, and exceptions thrown by
 * callbacks are ignored.
 */
package com.cn.teltario.vibe.util;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

public class AsyncLoader {
	public interface IImageCallback {
		void imageLoaded(String tag, Drawable imageDrawable);
	}

	public interface ILoginCookiesCall {
		void setCookieStore(String uri, List<Cookie> cookies);
	}

	public interface IItemDetailCallback {
		void doItemDetail(String tag, ItemAll item);
	}

	public interface IPackageCallback {
		void getItemPackage(String tag, ItemAll item);
	}

	private static AsyncLoader loader;

	public static final AsyncLoader getInstance() {
		if (loader == null) {
			loader = new AsyncLoader();
		}
		return loader;
	}

	/**
	 * Starts two independent threads: one loads the small cover and reports it to the callback,
	 * the other merges the item detail into item with no callback. They may finish in either
	 * order.
	 */
	public void loadImageDrawable(final String tag, final ItemAll item,
			final IImageCallback callback) {
		loadImageDrawable(tag, item.getCoverpicuri_small(), callback);
		loadItemDetail(tag, item, null);
	}

	public void loadImageDrawable(final String tag, final String url,
			final IImageCallback callback) {
		loadImageDrawable(tag, url, BitmapOption.DEFAULT_IMAGE_MAX_PIXELS, callback);
	}

	public void loadImageDrawable(final String tag, final String url, final int maxNumOfPixels,
			final IImageCallback callback) {

		// Created on the calling thread before the worker starts, so the no-argument Handler binds
		// to the caller's looper, which must exist. A failed load delivers a null drawable to the
		// callback.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (callback != null) {
					try {
						callback.imageLoaded(tag, (Drawable) message.obj);
					} catch (Exception e) {
					}
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = getDrawableFromUrl(url, maxNumOfPixels);
				handler.obtainMessage(MESSAGE_WHAT_IMAGE, drawable).sendToTarget();
			}
		}.start();
	}

	/**
	 * Fetches the detail for item and merges it with unionItem on the caller's thread, so item is
	 * only modified there. When the fetch yields null, unionItem does nothing and the callback
	 * still gets the unchanged item.
	 */
	public void loadItemDetail(final String tag, final ItemAll item,
			final IItemDetailCallback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncLoader.unionItem(item, (ItemAll) msg.obj);
				if (callback != null) {
					try {
						callback.doItemDetail(tag, item);
					} catch (Exception e) {
					}
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				final ItemAll detail = DataCast.detailsForItem(GeneralRequest.ClassName.API_Content_Detail, item);
				handler.obtainMessage(MESSAGE_WHAT_ITEM, detail)
						.sendToTarget();
			}
		}.start();
	}

	public void loadItemPackage(final String tag, final ItemAll item,
			final IPackageCallback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the package flag and list are copied; a null result leaves item as it was,
				// and the callback still runs.
				ItemAll detail = (ItemAll) msg.obj;
				if (detail != null) {
					item.setContainsPackage(detail.isContainsPackage());
					item.setPkgItemList(detail.getPkgItemList());
				}
				if (callback != null) {
					try {
						callback.getItemPackage(tag, item);
					} catch (Exception e) {
					}
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				final ItemAll detail = DataCast.detailsForItem(GeneralRequest.ClassName.API_Pkg, item);
				handler.obtainMessage(MESSAGE_WHAT_PACKAGE, detail)
						.sendToTarget();
			}
		}.start();
	}

	/**
	 * Computes the UUID from the file off the calling thread, then stores it under "uuid" in
	 * values and updates row downloadId on the caller's thread; update failures are swallowed.
	 */
	public void updateAcsmUuid(final long downloadId, final ContentValues values,
			final String filename) {

		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					values.put("uuid", (String) msg.obj);
					DataBaseAdapter.getInstance().updateMyContentTable(downloadId, values);
				} catch (Exception e) {
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				final String uuid = PubMethod.getUUID(filename);
				handler.obtainMessage(MESSAGE_WHAT_ACSM, uuid)
						.sendToTarget();
			}
		}.start();

	}

	/**
	 * Blocks on disk and network, so it is called from the worker threads above. A cache hit makes
	 * no request. On a miss the body is saved only for HTTP 200, and any other status, a null
	 * response or an exception ends in null.
	 */
	public static final Drawable getDrawableFromUrl(String url, int maxNumOfPixels) {
		Drawable drawable = null;
		try {
			if (url == null) {
				return null;
			}
			File cacheDir = new File(InitData.getPathCache());
			if (!cacheDir.exists() || !cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
			// The URL's MD5 is appended directly to the cache path, so the same URL always maps to
			// the same file.
			String filepath = new StringBuilder(InitData.getPathCache())
					.append(PubMethod.toMD5(url))
					.toString();
			File file = new File(filepath);
			drawable = getFromFile(file, filepath, maxNumOfPixels);
			if (drawable == null) {
				HttpRequester httpRequester = new HttpRequester();
				HttpResponse response = httpRequester.getHttpResponse(url);
				if (response != null) {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpURLConnection.HTTP_OK) {
						BitmapOption.save2File(response.getEntity().getContent(),
								filepath);
					}
				}
				// Decoding from the saved file gives the same result a later cache hit would;
				// save2File deletes the file after a failed copy, so this read then returns null.
				drawable = getFromFile(file, filepath, maxNumOfPixels);
			}
		} catch (IllegalStateException e) {
			BaseInfo.log(e);
		} catch (IOException e) {
		} catch (Exception e) {
			BaseInfo.log(e);
		}

		return drawable;
	}

	private static final Drawable getFromFile(File file, String path, int maxNumOfPixels) {
		try {
			// An empty file counts as a cache miss. A maxNumOfPixels of -1 decodes at full size; any
			// other value caps the pixel count.
			if (file.exists() && file.isFile() && file.length() > 0) {
				Bitmap bitmap;
				if (maxNumOfPixels == BitmapOption.UNCONSTRAINED) {
					bitmap = BitmapOption.createImage(path);
				} else {
					bitmap = BitmapOption.createImageThumbnail(path, maxNumOfPixels);
				}
				if (bitmap != null) {
					// Fixes the density at DENSITY_DEFAULT so the drawable's size is computed from
					// it, not from any density carried by the decoded bitmap.
					bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					return new BitmapDrawable(bitmap);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Merges a fetched detail into old in place, doing nothing if either is null. The detail flag,
	 * big cover and attribute list are always overwritten, even with null values.
	 */
	public static final void unionItem(ItemAll old, ItemAll now) {
		if (old != null && now != null) {
			old.setContainsDetail(now.isContainsDetail());
			old.setCoverpicuri_big(now.getCoverpicuri_big());
			old.setAttrItemList(now.getAttrItemList());

			// Only tag2 values 1 to 8 are copied: a new value of 5 replaces the old one, while 0
			// or 9 leaves it.
			switch (now.getTag2()) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					old.setTag2(now.getTag2());
				}

					break;
			}

			// Names are filled only where old has none, so existing names on old win.
			if (!Tools.strAvailable(old.getSubCategoryName())) {
				old.setSubcategoryname(now.getSubCategoryName());
			}

			if (!Tools.strAvailable(old.getSpName())) {
				old.setSpname(now.getSpName());
			}

			if (!Tools.strAvailable(old.getContentname())) {
				old.setContentname(now.getContentname());
			}

			// From here the newer value wins, but only when it is available.
			if (Tools.strAvailable(now.getIsfree())) {
				old.setIsfree(now.getIsfree());
			}

			if (Tools.strAvailable(now.getPaid())) {
				old.setPaid(now.getPaid());
			}

			if (Tools.uriitemAvailable(now.getDownloaduri())) {
				old.setDownloaduri(now.getDownloaduri());
			}

			if (Tools.uriitemAvailable(now.getPremiumuri())) {
				old.setPremiumuri(now.getPremiumuri());
			}

			if (Tools.uriitemAvailable(now.getPreviewuri())) {
				old.setPreviewuri(now.getPreviewuri());
			}
		}
	}

	/**
	 * Each handler serves a single call and never checks what, so these only label messages.
	 */
	private static final int MESSAGE_WHAT_ACSM = 3;

	private static final int MESSAGE_WHAT_IMAGE = 0;

	private static final int MESSAGE_WHAT_ITEM = 1;

	private static final int MESSAGE_WHAT_PACKAGE = 2;

}
