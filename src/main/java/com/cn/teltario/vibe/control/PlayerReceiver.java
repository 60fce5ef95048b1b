/*
 * Closes the content player through PubMethod when the received action equals
 * ContentPlayer.ACTION_DELETE; any other action is only logged.
 */
package com.cn.teltario.vibe.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn.teltario.vibe.activity.ContentPlayer;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;

public class PlayerReceiver extends BroadcastReceiver{
	/*
	 * The PlayerReceiver is used to listen if user click the notification.  
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		BaseInfo.log("PlayerReceiver", intent.getAction());
		// The comparison is case-sensitive, unlike the equalsIgnoreCase used in DebugReceiver.
		if(intent.getAction().equals(ContentPlayer.ACTION_DELETE))
			PubMethod.closeContentPlayer(context);
	}
}
