/*
 * Reads an M3U playlist file into a shared list of entries and keeps player state beside it: the
 * playlist path, the playing index and whether the list is shown. parseM3U rebuilds the list from
 * a playlist file. FilePath wraps each resolved file and can pull embedded artwork from it. One
 * instance is shared through getM3UUtilsInstance, so every caller sees the same list and index.
 */
package com.cn.teltario.vibe.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.cn.teltario.vibe.net.BaseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class M3UUtils {

	private static M3UUtils mM3UUtils = new M3UUtils();
	
	public static M3UUtils getM3UUtilsInstance(){
		return mM3UUtils;
	}
	
	/**
	 * Null until the first parseM3U call; getPlayList hands out this same list, so a later parse
	 * changes what earlier callers hold.
	 */
	private List<FilePath> mList;
	private String mM3UFilePath;
	private boolean isPlayerListVisible;
	private int mNowPlayingIndex = 0;
	
	public void setPlayerListVisible(boolean isvisible){
		isPlayerListVisible = isvisible;
	}
	
	public boolean getIsPlayerListVisible(){
		return isPlayerListVisible;
	}
	
	public   List<FilePath> getPlayList(){
		return mList;
	}
	
	public void setNowPlayingIndex(int index){
		mNowPlayingIndex = index;
	}
	
	public int getNowPlayingIndex(){
		return mNowPlayingIndex;
	}
	
	public String getM3UPath(){
		return mM3UFilePath;
	}
	
	public void setM3UPath(String m3ufilepath){
		mM3UFilePath = m3ufilepath;
	}
	
	public class FilePath {
		String path; 
		String name;
		
		public FilePath(String filepath){
			File file = new File(filepath);
			// For a missing file, path and name stay null, yet the caller still receives the
			// object.
			if(file == null || file.exists() == false){
				return;
			}
			path = file.getAbsolutePath();
			name = file.getName();
		}
		
		public String getName(){
			return name;
		}
		
		public String getFilePath(){
			return path;
		}
		
		/**
		 * Reads the file's embedded picture and decodes it. Any exception, including one for a
		 * file with no embedded picture, is logged and null is returned. The retriever is released
		 * in every case.
		 */
		public Bitmap getBitmap(){
			Bitmap bitmap = null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				byte[] pic = retriever.getEmbeddedPicture();
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inDither = false; 
				bfOptions.inPurgeable = true; 
				bfOptions.inInputShareable = true; 
				bfOptions.inTempStorage = new byte[32 * 1024]; 
			    bitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length, bfOptions);
			} catch (Exception e) {
				BaseInfo.log(e);
			}finally{
				try {
					retriever.release();
				} catch (Exception e) {
					BaseInfo.log(e);
				}
			}
			return bitmap;
		}
	}
	
	public void parseM3U(String m3ufilepath){
		if(m3ufilepath == null || m3ufilepath.equals(mM3UFilePath)){
			return;
		}
		// Clears the stored path, so getM3UPath returns null after a parse until setM3UPath is
		// called; the early return above matches only a path stored through setM3UPath.
		mM3UFilePath = null;
		if(mList == null){
			mList = new ArrayList<FilePath>();
		}
		mList.clear();
		
		FileInputStream fileIns = null;
		try {
			File file = new File(m3ufilepath);
			if(file == null){
				return;
			}
			fileIns = new FileInputStream(m3ufilepath);
			if(fileIns == null){
				return;
			}
			
			FilePath filepath;
			BufferedReader br = new BufferedReader(new InputStreamReader(fileIns));
			String str;
            while ((str = br.readLine()) != null) {
            	// skip comment lines and blank lines; entries are relative to the playlist's folder
            	if (str.startsWith("#")||str.length()<=0) {
                    continue;
                }
            	// For a playlist at /sdcard/music/list.m3u, the line a.mp3 becomes
            	// /sdcard/music/a.mp3; entries for missing files are still added.
            	filepath = new FilePath(file.getParent() + "/" + str);
            	mList.add(filepath);
            }
		} catch (FileNotFoundException e) {
			BaseInfo.log(e);
		} catch (IOException e) {
			BaseInfo.log(e);
		}finally{
			try {
				if (fileIns != null) {
					fileIns.close();
				}
			} catch (IOException e) {
				BaseInfo.log(e);
			}
		}
	}
}
