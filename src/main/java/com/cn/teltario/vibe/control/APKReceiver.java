/*
 * Logs every package broadcast it receives with its action and data string, then compares the
 * action against package-added and package-removed.
 */
package com.cn.teltario.vibe.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn.teltario.vibe.net.BaseInfo;

public class APKReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BaseInfo.log("APKInstallReceiver", "context = "+ context + ", intent.getAction() = " + intent.getAction()
				+ ", intent.getDataString() = " + intent.getDataString());
		// getAction() is used without a null check, so every delivered intent is expected to carry
		// an action.
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
			
		}
		else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
			
		}
	}
}
