/*
 * Constants for the content player: player type codes, repeat modes and two key strings. Two
 * helpers map each repeat mode to its control bar icon and decode a drawable resource into a
 * Bitmap.
 */
package com.cn.teltario.vibe.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class PlayerConstant {
    public class ContentPlayerType{
	public static final int WEBVIEW = 0;
	public static final int MP3 = 1;
	public static final int STREAMING = 2;
	public static final int M3U = 3;
	public static final int AUPEO = 4;
    }

    public class RepeatMode {
        public static final int NONE = 0;
        public static final int REPEATALL = 1;
        public static final int REPEATONE = 2;
        public static final int SHUFFLE = 3;
    }
    
    public static String CONTENT_PLAYER_URL = "url";
    public static String CONTENT_PLAYER_TYPE = "type";
    
    /**
     * Builds a new map on every call, keyed by the four RepeatMode codes.
     */
    public static HashMap<Integer, Integer> getRepeatModeBg(){
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(RepeatMode.NONE, R.drawable.asus_ep_vibe_control_bar_none_icon);
        map.put(RepeatMode.REPEATALL, R.drawable.asus_ep_vibe_control_bar_repeat_all_icon);
        map.put(RepeatMode.REPEATONE, R.drawable.asus_ep_vibe_control_bar_repeat_one_icon);
        map.put(RepeatMode.SHUFFLE, R.drawable.asus_ep_vibe_control_bar_shuffle_icon);
        
        return map;
    }
    
    /**
     * Opens the resource as a raw stream and decodes it with the options below. Any Throwable
     * while opening or decoding, such as a missing resource or running out of memory, is dropped
     * and null is returned.
     */
    public static Bitmap getBitmapFromId(Context context, int resId) {
        Bitmap bm = null;
        InputStream fs = null;
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inDither = false; 
        bfOptions.inPurgeable = true; 
        bfOptions.inInputShareable = true; 
        bfOptions.inTempStorage = new byte[32 * 1024]; 

        try {  
            fs = context.getResources().openRawResource(resId);
            if (fs != null) {
                bm = BitmapFactory.decodeStream(fs, null, bfOptions);
            }
        } catch (Throwable e) {
        } 

        // Closes the stream after the try block, whether or not decoding succeeded.
        if(fs != null){
            try {
                fs.close();
            } catch (IOException e) {
                BaseInfo.log(e);
            }
        }

        return bm;
    }
}
