/*
 * Handles DownloadManager completion broadcasts by looking up the finished download and recording
 * the saved file, MIME type and status in the content table. It then acts by file type: APKs may
 * be installed, ACSM files opened, ZIPs queued for extraction, and other files get their MIME type
 * corrected from the extension. Failed downloads are marked with status 3. A download with no
 * content-table row that matches InitData.TryDownloadId is opened or launched directly while the
 * app is in the foreground, and its file is deleted if that fails. Some downloads also send a
 * background HTTP report of their size and URL.
 */
package com.cn.teltario.vibe.control;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.Zip;
import com.cn.teltario.vibe.file.FileType;
import com.cn.teltario.vibe.net.util.Base64;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncLoader;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.Tools;

public class DownloadReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
			// This id is the key shared by the DownloadManager row, the auxiliary info row and the
			// content-table row.
			long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
			ContentValues cValues = new ContentValues();
			
			// DownloadUtil is initialised with this context before its singleton is used, since a
			// broadcast receiver can run before any other part of the app has started.
			DownloadUtil.init(context);
			Cursor cursor = DownloadUtil.getInstance().queryDownloadById(downloadId);
			
			// Only a successful row takes the success path; a missing row or any other status
			// falls to the else branch, which stores downloadstatus 3.
			if(Tools.openCursor(cursor) && DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))){
				String localFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				String mimetype = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
				Cursor tempCursor = DataBaseAdapter.getInstance(context).queryInfoForAuer(downloadId);
				
				// The auxiliary row only decides whether a report is sent, and its cursor is
				// closed on every path, either in finally or in the else.
				if(tempCursor!=null && tempCursor.getCount()>0){
					try{
						tempCursor.moveToFirst();
						String pid = tempCursor.getString(tempCursor.getColumnIndex("spid"));
						// Only rows with this spid value are reported, and the stored download URL
						// is Base64-decoded before it is sent.
						if(pid!=null && pid.equalsIgnoreCase("10450")){
							final String downloadurl = Base64.decode(tempCursor.getString(tempCursor.getColumnIndex("downloadurl")));
							final String data = "fsize="+cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))+"&url="+downloadurl;
							// The HTTP post runs on its own thread because onReceive runs on the
							// main thread, where network access is not allowed.
							new Thread(){
								public void run() {
									TodoMethod.postHttpRequest("http://report-service.example/report.aspx", data);
								};
							}.start();
						}
					}
					catch(Exception e){
							
					}
					finally{		
						Tools.closeCursor(tempCursor);
					}
				}
				else
					Tools.closeCursor(tempCursor);

				// downloadstatus 1 marks success, in contrast to the 3 written for failures.
				cValues.put("savedfilename", localFile);
				cValues.put("mimetype_forsavedfile", mimetype);						
				cValues.put("downloadstatus", 1);
				
				String fileType = FileType.getFileType(localFile);
				String packageName = null;
				boolean isAPK = false;
				// The type is compared case-insensitively, so "APK" and "apk" take the same
				// branch.
				if(fileType.equalsIgnoreCase("apk")){
					isAPK = true;
					packageName = PubMethod.getAPKPackageName(context, localFile);
					cValues.put("packagename", packageName);
					
					// install a newer APK automatically unless it was downloaded for a try
					if(InitData.TryDownloadId != downloadId && VibeInterface.isAppOnForeground(context)
							&& PubMethod.getInstalledAPKVersionCode(context, packageName) < PubMethod.getAPKFileVersionCode(context, localFile)
							&& !PubMethod.installAPK(context, localFile))
						TodoMethod.toast(context, packageName, R.string.installErrorMessage);
					
				}else if(fileType.equalsIgnoreCase("acsm")){
					// The ACSM file is opened with the Adobe Adept MIME type; AsyncLoader then
					// gets the same cValues and the file path to record its uuid for this
					// download.
					PubMethod.openFileByMimeType(context, localFile, "application/vnd.adobe.adept+xml");
					
					AsyncLoader.getInstance().updateAcsmUuid(downloadId, cValues, localFile);
				}else if(fileType.equalsIgnoreCase("zip")){
					// ZIP files are not opened here; enqueue only adds a pending row for later
					// extraction.
					enqueue(context, downloadId, localFile);
				}else{
					// For other files, a MIME type derived from the extension replaces the one
					// DownloadManager reported when the two differ. For example, "a.mp3" reported
					// as application/octet-stream is stored as audio/mpeg.
					String extension = MimeTypeMap.getFileExtensionFromUrl(localFile).toLowerCase();
					String extensionMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					if(extensionMimeType != null && !extensionMimeType.equalsIgnoreCase(mimetype))
						cValues.put("mimetype_forsavedfile", extensionMimeType);
				}
				
				//query database and then update database 
				Tools.closeCursor(cursor);
				// The same cursor variable now holds the content-table row, so the close at the
				// end of the method closes this cursor.
				cursor = DataBaseAdapter.getInstance(context).queryMyContentTable(downloadId);
				// Only downloads that have a content-table row are updated and announced; the
				// others are handled below as try-downloads.
				if(Tools.openCursor(cursor)){
					DataBaseAdapter.getInstance(context).updateMyContentTable(downloadId, cValues);
					
					//download success , then Toast message
					String contentName = getContentName(getItemId(cursor), context);
					if(contentName == null)
						contentName = localFile;
					TodoMethod.toast(context, contentName, R.string.donwloadMessage);
				}
				else if(InitData.TryDownloadId == downloadId && VibeInterface.isAppOnForeground(context)){
					// for the click result from other application
					boolean canOpen = true;
					
					// If the APK's package is already installed, it is upgraded when the file has
					// a higher version code and otherwise launched. Packages that are not
					// installed, and all other files, are opened by MIME type.
					if(isAPK && Tools.strAvailable(packageName) && PubMethod.isInstalledAPK(context, packageName)){
						if(PubMethod.getInstalledAPKVersionCode(context, packageName) < PubMethod.getAPKFileVersionCode(context, localFile))
						{
							if(!PubMethod.installAPK(context, localFile))
								canOpen = false;
						}
						else{ // run APK
							ResolveInfo appActi = PubMethod.findAppActivity(context, packageName);
							if(appActi == null || !PubMethod.startActivity(context, appActi))
								canOpen = false;
						}
					}
					else if(!PubMethod.openFileByMimeType(context, localFile, mimetype)){
						canOpen = false;
					}
					// If nothing could be opened, the user sees a toast with the stored
					// try-content name and the downloaded file is deleted.
					if(!canOpen){
						TodoMethod.toast(context, InitData.TryContentName, R.string.playMessage);
						PubMethod.deleteFile(localFile);
					}
						
				}
			}
			else{
				cValues.put("downloadstatus", 3);
				DataBaseAdapter.getInstance(context).updateMyContentTable(downloadId, cValues);	
			}
			// Closes whichever cursor is current: the DownloadManager cursor on failure, or the
			// content-table cursor on success.
			Tools.closeCursor(cursor);
		}//end if
	
	}
	
	/**
	 * Returns the contentname of the content-item row with this id, or null when there is no row
	 * or the query throws; the cursor is closed on every path.
	 */
	private static final String getContentName(long itemId, Context context){
		String result = null;
		Cursor cursor = null;
		try{
			cursor = DataBaseAdapter.getInstance(context).queryContentItemTable(itemId);
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
				result = cursor.getString(cursor.getColumnIndex("contentname"));
		}
		catch(Exception e){}
		finally{
			Tools.closeCursor(cursor);
		}
		return result;
	}
	
	/**
	 * Reads itemid at the cursor's current position, and returns 0 when the cursor is null or the
	 * read throws.
	 */
	private static final long getItemId(Cursor cursor)
	{
		long result = 0;
		try{
			if(cursor != null)
				result = cursor.getLong(cursor.getColumnIndex("itemid"));
		}
		catch(Exception e){}
		return result;
	}
	
	/**
	 * Inserts the ZIP download into the Zip provider with pending status, then returns the new row
	 * id parsed from the returned URI, or -1 when no URI comes back.
	 */
	long enqueue(Context context, long id, String localFileName) {
		
		ContentValues values = new ContentValues();
		values.put("downloadid", id);
		values.put("originalfilename", localFileName);
		// The destination is everything before the first "zip" in the lowercased name, so
		// "/sdcard/x/book.zip" gives "/sdcard/x/book.". A path with "zip" earlier in a directory
		// name is cut at that earlier point.
		String desPath = localFileName.substring(0,localFileName.toLowerCase().indexOf("zip"));
		values.put("destinationpath",desPath);
		values.put("status",Zip.ZipStatus.STATUS_PENDING);
		Uri uri = context.getContentResolver().insert(Zip.ZipTable.CONTENT_URI, values);
		return uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
	}
}
