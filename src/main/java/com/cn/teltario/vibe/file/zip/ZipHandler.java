/*
 * Singleton scheduler that runs at most MAX_CONCURRENT_ALLOWED unzip threads: enqueue adds a job
 * in arrival order, startThread moves waiting jobs into the running set while slots are free, and
 * dequeue, called by a finished job, frees its slot and starts the next. All methods lock the same
 * instance.
 */
package com.cn.teltario.vibe.file.zip;

import com.cn.teltario.vibe.net.BaseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ZipHandler {
	public static final String TAG = ZipHandler.class.getName();
	
	private static final ZipHandler mZipHandler = new ZipHandler();
	public static final ZipHandler instance(){
		return mZipHandler;
	}
	
	public static final int MAX_CONCURRENT_ALLOWED = 2;
	
	private final LinkedHashMap<Long, ZipInfo> mInQueue = new LinkedHashMap<Long, ZipInfo>();
	private final HashMap<Long, ZipInfo> mInProcess = new HashMap<Long, ZipInfo>();
	
	public synchronized void enqueue(ZipInfo info) {
		// An id already waiting is ignored, so a job is queued only once.
		if (!mInQueue.containsKey(info._id)) {

			BaseInfo.log(TAG, "enqueue id = " + info._id);

			mInQueue.put(info._id, info);
			startThread();
		}
	}
	
	public synchronized void dequeue(ZipInfo info) {

		mInProcess.remove(info._id);
		startThread();
		
		// Wakes any thread waiting on this handler once nothing is queued or running.
		if (mInProcess.size() == 0 && mInQueue.size() == 0) {
			notifyAll();
		}
	}
	
	public synchronized boolean hasInQueue(ZipInfo info) {
		return mInQueue.containsKey(info._id) || mInProcess.containsKey(info._id);
	}
	
	private synchronized void startThread(){
		Iterator<Long> it = mInQueue.keySet().iterator();
		ArrayList<Long> ids = new ArrayList<Long>();
		ZipInfo info;
		Long id;
		
		BaseInfo.log(TAG, "mInQueue.size = " + mInQueue.size() 
		                      + ", mInProcess.size = " + mInProcess.size());

		while (mInProcess.size() < MAX_CONCURRENT_ALLOWED && it.hasNext()) {
			id = it.next();
			info = mInQueue.get(id);
			info.startUnzipThread();
			ids.add(id);
			mInProcess.put(id, info);
		}

		// Ids are removed after the loop because removing from the map while its key iterator is
		// open would throw ConcurrentModificationException.
		for (Long i : ids) {
			mInQueue.remove(i);
		}
			
		BaseInfo.log(TAG, "mInQueue.size = " + mInQueue.size() 
	                      + ", mInProcess.size = " + mInProcess.size());		
	}
	
	
}
