/*
 * Wraps the system DownloadManager. init creates the single instance and captures the WebView
 * user-agent string once; the other methods enqueue, query, remove and measure downloads by id.
 * getInstance returns null until init has run. The DownloadManager and user agent are static, so
 * every caller shares them. Methods that return a Cursor leave closing it to the caller, while the
 * others close their own cursors.
 */
package com.cn.teltario.vibe.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.util.List;

import org.apache.http.cookie.Cookie;

public final class DownloadUtil {
  private static DownloadUtil instance;
  private static DownloadManager downloadManager;
  /**
   * Filled once by init and volatile, so threads that enqueue downloads see the value. Null means
   * no User-Agent header is added.
   */
  private static volatile String userAgentStr = null;
  
  private DownloadUtil(Context context) {
    if(downloadManager==null) {
      downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
  }
  
  public static final DownloadUtil getInstance() {
    return instance;
  }
  
  /**
   * Can be called more than once, because the instance and the user agent are only set while still
   * null. If creating the WebView throws, the user agent stays null and a later init tries again.
   */
  public static final void init(Context context) {
    if(instance==null) {
      instance = new DownloadUtil(context);
    }
    
    try {
      if(userAgentStr==null && context!=null) {
        userAgentStr = (new WebView(context)).getSettings().getUserAgentString();
        BaseInfo.log("userAgentStr", userAgentStr);
      }
    } catch (Exception e) {
      userAgentStr = null;
    }
  }
  
  /**
   * Returns an empty string when the URL has no extension; otherwise it returns what MimeTypeMap
   * gives for the extension, which is null for an unknown one.
   */
  public static final String getMimeTypeFromURL(String url) {
    String type = "";
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null && !extension.equals("")) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }
  
  //Get Download process
  public int getDownloadProcess(long id){
  int process = -1;
  //init cursor for download manager
   Cursor downloadCursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
   if(Tools.openCursor(downloadCursor)){
     int status = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
     long totalBytes = downloadCursor.getLong(downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
     long currBytes = downloadCursor.getLong(downloadCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
     
     if(status==DownloadManager.STATUS_RUNNING || 
         status==DownloadManager.STATUS_PAUSED || 
         status==DownloadManager.STATUS_PENDING){
       process = (int) (((float) currBytes / (totalBytes == 0 ? -1 : totalBytes))*100);
       if(process<0) {
         process = 0;
       }

       // Float division can round a nearly complete download up to 100: 99,999,999 of 100,000,000
       // bytes is 1.0 in float. So 100 is kept only when the byte counts are equal and is
       // otherwise shown as 99.
       if(process==100){
         if(currBytes==totalBytes){
           process = 100;
         }else{
           process = 99;
         }
       }
     }else if(status==DownloadManager.STATUS_SUCCESSFUL){
       process = 100;
     }
     BaseInfo.log("DownloadUtil", "onChange downloadId =" + id + ", curSize = " + currBytes + ", totalSize = " + totalBytes + ", proce = " + process + 
       ", status = " + status);
   }
    Tools.closeCursor(downloadCursor);

    return process;
  }
  //Get Download process
  public int getDownloadProcess( Cursor cursor,long id){
    int process = -1;
     if(Tools.openCursor(cursor)){
       int downloadIDindex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
       int downloadTotalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
       int downloadCurrBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
       do{
         long downloadId = cursor.getInt(downloadIDindex);
         if(downloadId == id){
           long totalBytes = cursor.getLong(downloadTotalBytesIndex);
           long currBytes = cursor.getLong(downloadCurrBytesIndex);
           process = (int) (((float) currBytes / (totalBytes == 0 ? -1 : totalBytes))*100);
           if(process<0) {
             process = 0;
           }

           if(process==100){
             if(currBytes==totalBytes){
               process = 100;
             }else{
               process = 99;
             }
           }
           return process;
         }
       }while(cursor.moveToNext());
     }
     return process;
  }
  
  public Cursor queryDownloadById(long id) {
    return downloadManager.query(new DownloadManager.Query().setFilterById(id));
  }
  
  /**
   * Reports whether the DownloadManager still has any row for the id, whatever its status, and
   * closes its own cursor.
   */
  public synchronized boolean hasInDownload(long id) {
    Cursor cur = downloadManager.query(new DownloadManager.Query().setFilterById(id));
    
    boolean found = cur!=null&&cur.getCount()>0;
    Tools.closeCursor(cur);
    return found;
  }
  
  public Cursor queryInProcess() {
    // DownloadManager status values are bit flags, so the OR matches running, paused, pending and
    // successful downloads but not failed ones. The caller must close the returned cursor.
    return downloadManager.query(new DownloadManager.Query().setFilterByStatus(
      DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING
      |DownloadManager.STATUS_SUCCESSFUL));
  }
  
  /**
   * Joins the cookies into one header value as name=value pairs separated by semicolons, so a=1
   * and b=2 become a=1;b=2. No cookies gives null and no Cookie header.
   */
  public long addToDownload(String url, String ext, List<Cookie> cookies, String title) {
    String cookie = null;
    if(cookies!=null && cookies.size()>0) {
      for(Cookie cook : cookies) {
        if(cookie==null) {
          cookie = cook.getName() + "=" + cook.getValue();
        } else {
          cookie += (";" + cook.getName() + "=" + cook.getValue());
        }
      }
    }
    return addToDownload(url, ext, cookie, title);
  }
  
  /**
   * Enqueues the download and returns the DownloadManager id used by the other methods; the Cookie
   * header, title and User-Agent header are added only when present.
   */
  public long addToDownload(String url, String ext, String cookie, String title) {

    BaseInfo.log("DownloadUtil", "url = " + url + ", extension = " + ext
        +", cookie = " + (cookie == null ? null : "<hidden>"));
    
    Uri uri = Uri.parse(url);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    request.allowScanningByMediaScanner();
    if(Tools.strAvailable(cookie)) {
      request.addRequestHeader("Cookie", cookie);
    }
    if(Tools.strAvailable(title)) {
      request.setTitle(title);
    }
    if(userAgentStr!=null) {
      request.addRequestHeader("User-Agent", userAgentStr);
    }
    // With an extension, the file goes to InitData's download folder, named by
    // PubMethod.getDownloadFileName plus ext, and any file already at that path is deleted first.
    // Without one, DownloadManager picks the destination. getPathDownload is set only by
    // InitData.setAPFilePath or setPathDownload.
    if(Tools.strAvailable(ext)) {
      String savePath = "file://" + InitData.getPathDownload() + 
        PubMethod.getDownloadFileName(url) + ext;
      
      PubMethod.deleteFile(savePath);
      request.setDestinationUri(Uri.parse(savePath));
    }
    
    return downloadManager.enqueue(request);
  }
  
  public void removeFromDownload(long id) {
    downloadManager.remove(id);
  }
}
