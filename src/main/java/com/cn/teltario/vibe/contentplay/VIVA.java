/*
 * Builds and starts an activity intent from an action, an optional single string extra and an
 * optional target package. It reports success as a boolean instead of throwing, and the
 * four-argument form passes no package restriction.
 */
package com.cn.teltario.vibe.contentplay;

import android.app.Activity;
import android.content.Intent;

import com.cn.teltario.vibe.net.BaseInfo;

public final class VIVA {
	
	public static boolean open(Activity activity, String action, String strKey, String strValue)
	{
		return open(activity, action, strKey, strValue, null);
	}
	
	public static boolean open(Activity activity, String action, String strKey, String strValue, String strReceiverPkgName)
	{
		try
		{
			BaseInfo.log("action", action);
			BaseInfo.log("key", strKey);
			BaseInfo.log("value", strValue);
			// A null action falls back to ACTION_VIEW, so callers may pass null to open content
			// generically.
			Intent it = action==null ? new Intent(Intent.ACTION_VIEW) : new Intent(action);

			if (strKey != null)
				it.putExtra(strKey, strValue);
			
			it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if(strReceiverPkgName!=null)
				it.setPackage(strReceiverPkgName);
			
			// Any failure here, such as no activity matching the intent, is caught below, logged
			// and turned into false.
			activity.startActivity(it);
		}
		catch (Exception e)
		{
			BaseInfo.log(e);
			return false;
		}
		return true;
	}
}
