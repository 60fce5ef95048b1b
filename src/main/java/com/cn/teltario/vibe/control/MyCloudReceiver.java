/*
 * Sets InitData.MyCloudLogout when a broadcast carries the MyCloud extra with the value "Close"
 * (in any case) while BaseInfo reports a logged-in user. Any other value is ignored, and other
 * code reads the flag.
 */
package com.cn.teltario.vibe.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.InitData;

public class MyCloudReceiver extends BroadcastReceiver{
	private static final String MYCLOUD_KEY  = "MyCloud";
	@Override
	public void onReceive(Context context, Intent intent) {
		BaseInfo.log("MyCloudLogoutReceiver", "onReceive = " + intent.getAction());
		Bundle bd = intent.getExtras();
		if(bd != null){
			String str = bd.getString(MYCLOUD_KEY);
			// An empty string is skipped here, the same as a missing extra.
			if(str != null && !str.equals("")){
				if(str.equalsIgnoreCase("Close")){
					if(BaseInfo.getInstance().isLogin()){ // login only logout
						InitData.MyCloudLogout = true;
					}
				}
			}
		}
	}

}
