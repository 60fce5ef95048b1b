/*
 * On any broadcast it receives, asks ContentPlayer to show or refresh its notification through the
 * system NotificationManager, and skips this while BaseInfo's isDebugLocale() is true.
 */
package com.cn.teltario.vibe.control;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn.teltario.vibe.activity.ContentPlayer;
import com.cn.teltario.vibe.net.BaseInfo;

public class LocaleReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!BaseInfo.getInstance().isDebugLocale()) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			ContentPlayer.showOrRefreshNotification(context, nm);
		}
	}
}
