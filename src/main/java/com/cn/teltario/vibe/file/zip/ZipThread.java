package com.cn.teltario.vibe.file.zip;

import android.content.ContentUris;
import android.content.ContentValues;

import com.cn.teltario.vibe.db.Zip;
import com.cn.teltario.vibe.file.FileType;
import com.cn.teltario.vibe.util.InitData;

import java.io.File;

public class ZipThread extends Thread {
	private static final String TAG = ZipThread.class.getName();
	
	private ZipInfo mInfo;
	
	public ZipThread(ZipInfo info) {
		mInfo = info;
	}
	
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		UnZip unzip = new UnZip(mInfo.path);
		// Text after the last separator. For example, "/sdcard/a/Book.zip" gives "Book.zip". The
		// next line cuts before "zip" (in any case, as "Book.ZIP") and its dot, so it gives "Book",
		// and the archive extracts to getPathDownload() + "Book".
		String filename = mInfo.path.substring(mInfo.path.lastIndexOf(File.separator) + 1);
		// extract into the download folder, under the archive name without ".zip"
		unzip.desFolder = InitData.getPathDownload() + filename.substring(0, filename.toLowerCase().lastIndexOf(FileType.FILE_TYPE_ZIP) - 1);
		
		unzip.filterFileType = FileType.FILE_TYPE_M3U;
		boolean succ = unzip.unZip();
		
		// destinationpath is replaced by the extracted .m3u path, or null if no entry matched.
		updateZipStatus(succ, unzip.filterFilePath);
		
		// Runs after the status write and frees this job's slot for the next one.
		ZipHandler.instance().dequeue(mInfo);
	}
	
	private void updateZipStatus(boolean succ, String zipPath) {
		ContentValues values = new ContentValues();
		values.put("destinationpath", zipPath);
		// 2 marks success and 3 marks failure.
		values.put("status", (succ ? Zip.ZipStatus.STATUS_SUCCESS
													: Zip.ZipStatus.STATUS_FAILURE));
		mInfo.getContext().getContentResolver().update(
		ContentUris.withAppendedId(Zip.ZipTable.CONTENT_URI, mInfo._id), values, null, null);
	}
	
}
