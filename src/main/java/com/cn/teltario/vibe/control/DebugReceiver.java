/*
 * Switches the shared BaseInfo.TODEBUG flag when a broadcast with the package-specific debug
 * action arrives.
 */
package com.cn.teltario.vibe.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn.teltario.vibe.net.BaseInfo;

public class DebugReceiver extends BroadcastReceiver {

	private static final String FILTER = "com.cn.teltario.vibedebug";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equalsIgnoreCase(FILTER)){
			BaseInfo.log(DebugReceiver.class.getSimpleName(), FILTER);
			try {
				// Debug logging is on only when the DEBUG_LOG extra is exactly the long 1; a
				// missing extra defaults to 0 and turns it off.
				BaseInfo.TODEBUG =  (intent.getLongExtra("DEBUG_LOG", 0) == 1);
			} catch (Exception e) {
				
			}
		}
	}
}
