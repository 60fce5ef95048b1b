/*
 * In-memory copy of one zip-table row that carries it into the handler queue. Reader fills the
 * fields from a provider cursor, readyToStart marks the row running and enqueues it, and the
 * handler later calls startUnzipThread, whose thread extracts the archive at path.
 */
package com.cn.teltario.vibe.file.zip;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cn.teltario.vibe.db.Zip;

public class ZipInfo {
	private static final String TAG = ZipInfo.class.getName();
	
	public long _id;
	public long downloadId;
	public String path;
	public String desFolder;
	// WARNING: unseted, don't use it
	public String hashCode;
	
	public int folderNums;
	public int fileNumbs;
	public long size;
	public int status;
	
	private Context mContext;
	
	public ZipInfo(Context context) {
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public void readyToStart() {
		// Only pending or running rows not already queued or in process are started; a pending row
		// is set to running both here and in the provider before it is queued, while a running one
		// is queued without a write.
		if ((status == Zip.ZipStatus.STATUS_PENDING || 
			 status == Zip.ZipStatus.STATUS_RUNNING) &&
			 !ZipHandler.instance().hasInQueue(this)) {
			if (status == Zip.ZipStatus.STATUS_PENDING) {
				status = Zip.ZipStatus.STATUS_RUNNING;				
				ContentValues values = new ContentValues();
				values.put("status", Zip.ZipStatus.STATUS_RUNNING);
				mContext.getContentResolver().update(
						ContentUris.withAppendedId(Zip.ZipTable.CONTENT_URI, _id), values, null, null);
			}
			ZipHandler.instance().enqueue(this);
		}
	}
	
	public void startUnzipThread() {
		new ZipThread(this).start();
	}
	
	public static class Reader {
		private static final int ERROR_INDEX = -1;

		private static int idIndex = ERROR_INDEX;
		private static int pathIndex = ERROR_INDEX;
		private static int desFolderIndex = ERROR_INDEX;
		private static int statusIndex = ERROR_INDEX;
		private static int downloadIdIndex = ERROR_INDEX;
		
		private Cursor mCursor;
		
		public Reader(Cursor cur) {
			mCursor = cur;
		}
		
		public ZipInfo newZipInfo(Context context) {
			ZipInfo info = new ZipInfo(context);
			updateInfo(info);
			
			return info;
		}
		
		public void updateInfo(ZipInfo info) {

			// Reads the cursor's current row, so the caller must position the cursor first.
			idIndex = getColumnIndex(idIndex, "_id");
			info._id = mCursor.getLong(idIndex);
			
			downloadIdIndex = getColumnIndex(downloadIdIndex, "downloadid");
			info.downloadId = mCursor.getLong(downloadIdIndex);

			pathIndex = getColumnIndex(pathIndex, "originalfilename");
			info.path = mCursor.getString(pathIndex);
			
			desFolderIndex = getColumnIndex(desFolderIndex, "destinationpath");
			info.desFolder = mCursor.getString(desFolderIndex);
			
			statusIndex = getColumnIndex(statusIndex, "status");
			info.status = mCursor.getInt(statusIndex);
		}
		
		private int getColumnIndex(int index, String column) {
			// The first lookup of a column resolves it by name and throws if it is missing; later
			// calls, from any Reader, reuse the stored position because the fields are static.
			return (ERROR_INDEX == index ? mCursor.getColumnIndexOrThrow(column) : index);
		}
	}
}
