/*
 * Forwards download progress to a Handler: on each content change for the watched download it
 * reads the current progress from DownloadUtil and posts it as a message.
 */
package com.cn.teltario.vibe.control;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.cn.teltario.vibe.util.DownloadUtil;

public class DownloadObserver extends ContentObserver {

	private int viewId;
	private Handler handler;
	private Context context;
	private long downloadId;
	public DownloadObserver(Context context, Handler handler, long downloadId) {
		super(handler);
		this.handler = handler;
		this.context = context;
		this.downloadId = downloadId;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		int process = DownloadUtil.getInstance().getDownloadProcess(downloadId);
		// The message has what 0, carries the progress in arg1 and the download id as a boxed Long
		// in obj, so one handler can tell several downloads apart.
		handler.obtainMessage(0, process, 0,
				downloadId).sendToTarget();
		
	}

}
