/*
 * Runs once per process before any component: it sets file paths, downloads and the database from
 * the application context, then starts ZipService.
 */
package com.cn.teltario.vibe;

import android.app.Application;
import android.content.Intent;

import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.file.zip.ZipService;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.InitData;

public class VibeApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		InitData.setAPFilePath(this);
		DownloadUtil.init(this);
		DataBaseAdapter.initial(this);
		
		startService(new Intent(this, ZipService.class));
	}

}
