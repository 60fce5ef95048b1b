/*
 * Background service that watches the zip table and starts unzipping for each row whose download
 * id still has a row in the content table. A content observer and each start command set a pending
 * flag and start one worker thread if none runs; the worker rescans the whole table until no new
 * change has arrived, then clears itself and stops the service unless keepService is set. Rows
 * whose download is gone are dropped from the cache and deleted from the table.
 */
package com.cn.teltario.vibe.file.zip;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.Zip;
import com.cn.teltario.vibe.net.BaseInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ZipService extends Service {
	public static final String KEEP_SERVICE = "Keep-Service";

	private static final String TAG = ZipService.class.getName();
    
	private ServiceThread mThread = null;
	/**
	 * Set by each change notification and cleared by the worker before each scan, so changes
	 * arriving during a scan cause one more pass instead of a second thread.
	 */
	private boolean mPendingUpdate = false;
	private boolean keepService;//when true, this service will not stop until system kill this process
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			BaseInfo.log(TAG, "ContentObserver received notification");
			
			updateFromProvider();
		}
	};
	
	/**
	 * Cache of row ids to infos kept across scans, so a known row is refreshed in place rather
	 * than rebuilt.
	 */
	private Map<Long, ZipInfo> mZipInfos = new HashMap<Long, ZipInfo>();
	
	private void updateFromProvider() {
		synchronized (this) {
			mPendingUpdate = true;
			if (mThread == null) {
				mThread = new ServiceThread();
				mThread.start();
			}
		}
	}

	private final class ServiceThread extends Thread {
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				synchronized (ZipService.this) {
					// Only the thread stored in mThread may run; any other one here means two
					// workers were started.
					if (mThread != this) {
						throw new IllegalStateException(
								"Multiple Threads in Service!");
					}
					// Checking and clearing the flag under the service lock means a notification
					// either lands before this check, causing another pass, or finds mThread null
					// and starts a new worker.
					if (!mPendingUpdate) {
						mThread = null;
						if (!keepService) {
							stopSelf();
						}
						return;
					}
					mPendingUpdate = false;
				}

				Cursor cur = getContentResolver().query(
						Zip.ZipTable.CONTENT_URI, null, null, null, null);
				if (cur != null) {
					Set<Long> idsNoLongerInDownload = new HashSet<Long>();

					try {
						ZipInfo.Reader reader = new ZipInfo.Reader(cur);
						int idColumn = cur
								.getColumnIndexOrThrow("_id");
						int downloadIdColumn = cur
								.getColumnIndexOrThrow("downloadid");

						ZipInfo info;
						long id;
						long downloadId;

						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							id = cur.getLong(idColumn);
							downloadId = cur.getLong(downloadIdColumn);
							if (hasInDownload(downloadId)) {
								info = mZipInfos.get(id);
								if (info == null) {
									info = reader
											.newZipInfo(getApplicationContext());
									mZipInfos.put(info._id, info);
								} else {
									reader.updateInfo(info);
								}

								info.readyToStart();
							} else {
								// The download id, not the row id, is collected, because the
								// delete below selects rows by downloadid.
								idsNoLongerInDownload.add(downloadId);
								mZipInfos.remove(id);
							}

							cur.moveToNext();
						}

					} finally {
						cur.close();
					}

					// Delete which's downloadid unsatisfied
					int size = idsNoLongerInDownload.size();
					if (size > 0) {
						// Builds a selection such as "downloadid in (5, 9)" from the set {5, 9};
						// the element order follows the set's iteration order.
						StringBuffer buffer = new StringBuffer();
						buffer.append("downloadid in (");

						int i = 0;
						for (long id : idsNoLongerInDownload) {
							i++;
							if (i == size) {
								buffer.append(id + ")");
								break;
							}

							buffer.append(id + ", ");
						}

						BaseInfo.log(TAG, buffer.toString());
						getContentResolver().delete(
								Zip.ZipTable.CONTENT_URI,
								buffer.toString(), null);
					}
				}
			}
		}
	}
	
	private synchronized boolean hasInDownload(long downloadId) {
		Cursor cur = DataBaseAdapter.getInstance().queryMyContentTable(downloadId);
		boolean found = cur != null && cur.getCount() > 0;
		if (cur != null) cur.close();
		return found;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		BaseInfo.log(TAG, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		BaseInfo.log(TAG, "onCreate");
		super.onCreate();
		
		// Registers for changes to the table and its descendants, then runs a first scan.
		getContentResolver().registerContentObserver(
				Zip.ZipTable.CONTENT_URI, true, mObserver);
		updateFromProvider();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		BaseInfo.log(TAG, "onStart");
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BaseInfo.log(TAG, "onStartCommand flags = " + flags + ", startId = " + startId);
		int result = super.onStartCommand(intent, flags, startId);

		// A null intent keeps the previous value; an intent lacking the extra sets keepService to
		// true.
		if (intent != null)
			keepService = intent.getBooleanExtra(KEEP_SERVICE, true);
		BaseInfo.log(TAG, "keepService = " + keepService);

		updateFromProvider();

		return result;
	}
	
	@Override
	public void onDestroy() {
		BaseInfo.log(TAG, "onDestroy");
		getContentResolver().unregisterContentObserver(mObserver);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		BaseInfo.log(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		BaseInfo.log(TAG, "onRebind");
		super.onRebind(intent);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		BaseInfo.log(TAG, "onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}
	
}
