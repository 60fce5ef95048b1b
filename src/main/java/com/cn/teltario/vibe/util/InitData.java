/*
 * Holds app-wide constants and shared mutable state: storage paths, request and result codes, list
 * limits and flags read across the app. setAPFilePath must run before the path getters or
 * clearPathCache are used. It builds the cache and download paths under external storage or the
 * app cache directory and creates the folders. clearPathCache and deleteFile share
 * ClearPathCacheFlag, which both blocks a second clear and lets a running deletion stop when the
 * flag is reset.
 */
package com.cn.teltario.vibe.util;

import android.content.Context;
import android.os.Environment;

import com.aws.account.service.AccountServiceInterface;

import java.io.File;

public class InitData {
  public static final String EXCEPTE_SP = "EB0008|Book";
  
  public static final String PRESS_READER = "com.newspaperdirect.pressreader.android";
  public static final String PRESS_READER_HC = PRESS_READER + ".hc";
  
  public static final int MAX_ITEM_ADAPTER_COUNT = 5000;
  
  /**
   * Set by clearPathCache and reset only by setAPFilePath. While it is true a further
   * clearPathCache does nothing, and deleteFile only works while it is true.
   */
  public static volatile boolean ClearPathCacheFlag = false;
  private static volatile String PathCache;
  private static volatile String PathCache_OLD;
  private static volatile String PathDownload;
  
  /**
   * Uses the external storage root when the state is MEDIA_MOUNTED and the app's cache directory
   * otherwise, then appends the path constants to it.
   */
  public static final void setAPFilePath(final Context context) {
    String path = null;
    String storageState = Environment.getExternalStorageState();
    if(storageState!=null && storageState.equals(Environment.MEDIA_MOUNTED)){
      path = Environment.getExternalStorageDirectory().getAbsolutePath();
    } else{
      path = context.getCacheDir().getAbsolutePath();
    }
    
    PathCache = path + PATH_CACHE_NEW;
    PathCache_OLD = path +PATH_CACHE;
    ClearPathCacheFlag = false;
    File oldFile = new File(PathCache_OLD);
    File newFile = new File(PathCache);
    // move the old cache folder; delete it in the background if the rename fails
    if(oldFile.exists() && oldFile.isDirectory() && !oldFile.renameTo(newFile)){
      (new Thread(new Runnable() {
        
        @Override
        public void run() {
          try{
            File file = new File(PathCache_OLD);
            if(file.exists()){
              if(file.isFile()){
                file.delete();
              }else if(file.isDirectory()){
                File[] files = file.listFiles();
                int length = files.length;
                for(int i=0;i<length;i++){
                  deleteFile(files[i]);
                }
              }
              file.delete();
            }
          }catch (Exception e) {
              
          }
        }
      })).start(); 
    }
 
    // Checked after the rename, so a successfully renamed old folder is reused with its contents
    // rather than recreated.
    if(!newFile.exists() || !newFile.isDirectory()) {
      newFile.mkdirs();
    }
    
    PathDownload = path+PATH_DOWNLOAD;
    File dir = new File(PathDownload);
    if(!dir.exists() || !dir.isDirectory()) {
      dir.mkdirs();
    }
  }
  
  public static String getPathDownload() {
    return PathDownload;
  }
  
  public static void setPathDownload(String path) {
    PathDownload = path;
  }
  
  public static String getPathCache() {
    return PathCache;
  }
  
  public static void setPathCache(String path) {
    PathCache = path;
  }
  //delete the cache folder in the background
  public static void clearPathCache(){  
    // Only the first call after setAPFilePath starts a deletion thread; later calls return at once
    // while the flag stays true. The thread removes the cache folder itself too, so it stays gone
    // until setAPFilePath creates it again.
    if(!ClearPathCacheFlag){
      ClearPathCacheFlag = true;

      (new Thread(new Runnable() {
        @Override
        public void run() {
          File file = new File(PathCache);
          deleteFile(file);
        }
          
      })).start(); 
    }
  }
  //recursively delete while clearing is enabled
  private static void deleteFile(File file){
    // Deletes children before their directory, since File.delete fails on a non-empty directory.
    // The flag is checked on every call, so resetting it stops the walk at the next file. A null
    // listing or any exception ends that branch quietly.
    try{
      if(file!=null && file.exists() && ClearPathCacheFlag){
        if(file.isFile()){
          file.delete();
        }else if(file.isDirectory()){
          File[] files = file.listFiles();
          int length = files.length;
          for(int i=0;i<length;i++){
            deleteFile(files[i]);
          }
         }
          file.delete();
      }
    }catch (Exception e) {
      
    }
  }
  
  public static final String PATH_CACHE = "/Asus@VibePicTmp/";
  public static final String PATH_CACHE_NEW = "/asus@vibe/";
  public static final String PATH_DOWNLOAD = "/Download/VibeDownload/";
  public static final String URI_DOWNLOAD = "content://downloads/my_downloads";
  public static final String MYLIBRARY_PACKAGE = "com.asus.reader";
  public static final String MYLIBRARY_PROCESS = "com.asus.reader";
  public static final String MYLIBRARY_URI = "content://reader/queryacsm";
  public static final String MYLIBRARY_ACSM_MIMETYPE = "application/vnd.adobe.adept+xml";
  
  public static final int ID_FEATURED = 0;
  public static final int ID_ALL = 1;
  public static final int ID_CONTENT = 2;
  public static final int ID_SHOPLIST = 3;
  public static final int ID_SHOPLIST_CART = 31;
  public static final int ID_SHOPLIST_HISTORY = 32;
  public static final int ID_MYFAVORITE = 21;
  /**
   * Screen ids in search order: content, cart and history first, then featured and all.
   */
  public static final int[] SEARCH_SEQUENCE = new int[]{
    ID_CONTENT, ID_SHOPLIST_CART, ID_SHOPLIST_HISTORY, ID_FEATURED, ID_ALL
  };

  /**
   * Changeable at run time, unlike the surrounding constants; 60 and 48 are only the starting
   * values.
   */
  public static volatile int ALL_COUNT = 60;
  public static volatile int RECOMMEND_COUNT = 48;
  
  public static final String TAG_ITEM = "item";
  
  /**
   * Alpha values on the 0–255 scale; 102 is 40% of 255.
   */
  public static final int DISABLE_ALPHA = 102;
  public static final int ENABLE_ALPHA = 255;
  
  public static volatile String Featured;
  public static volatile String TryContentName;
  public static volatile long TryDownloadId = 0;
  
  public static final int MODE_LIST = 0;
  public static final int MODE_THUMBNAIL = 1;
  
  public static final int CODE_OK = 0;
  public static final int CODE_ERROR = -1;
  public static final int CODE_REQUEST_DETAIL = 10;
  public static final int CODE_REFRESH_DATA = 11;
  public static final int CODE_REFRESH_VIEW = 12;
  public static final int CODE_LOGIN_CHANGED = 13;
  public static final int DO_ITEM_DETAIL = 6;
  public static final int DO_RECOMMENDED = 7;
  public static final int DO_PACKAGE = 8;
  public static final int DO_SYS_INIT = 11;
  public static final int DO_AUTO_LOGIN = 10;
  public static final int DO_INSERT_FREE = 16;
  public static final int DO_INSERT_CART = 17;

    
  public static final int DO_TRY = 18;
  
  public static volatile boolean MyCloudLogout = false;
  public static final String MYCLOUD_SERVICE_ACTION = AccountServiceInterface.class.getName();
  
  public static int RefCode = 0;
  public static void incRefCode() {
    ++ RefCode;
  }
  
  public static final String TAG_REQUEST_ID = "request_id";
  
  public static final int TEXT_COLOR = 0xFFFFFFFF;
  /**
   * Puts DISABLE_ALPHA in the alpha byte of the white color: 102 << 24 is 0x66000000, and adding
   * 0x00FFFFFF gives 0x66FFFFFF, white at 40% opacity.
   */
  public static final int TEXT_COLOR_ALPHA = (DISABLE_ALPHA << 24 ) + (TEXT_COLOR & 0x00FFFFFF);
  
  public static final int DPI_HIGH = 240;
  public static final int DPI_NORMAL = 160;
  
  public static volatile boolean CollapseWebCategory = false;
  
}
