/*
 * Starts this app's own launcher activity with external parameters, and reports whether this app's
 * package holds the top task. openVibeClient first resolves launcher activities for ACTION_MAIN
 * and, if none in this package starts, tries again with the VIBETOP action. DownloadReceiver uses
 * isAppOnForeground to gate its automatic install and open steps.
 */
package com.cn.teltario.vibe.control;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cn.teltario.vibe.Vibe;

import java.util.Iterator;
import java.util.List;

public final class VibeInterface {
	/**
	 * This is the package of the Vibe class: resolved activities are matched to it
	 * case-insensitively, and the foreground check uses it as a prefix.
	 */
	private static final String PKG_NAME = Vibe.class.getPackage().getName();
	private static final String ACTION = "android.intent.action.VIBETOP";

	public static boolean openVibeClient(Context context, int intClickedId, String destination, String spId, String subCategId, String username, String pwd)
	{
		// The || short-circuits, so the VIBETOP attempt runs only when the ACTION_MAIN attempt
		// returns false.
		return openVibeClient(context, Intent.ACTION_MAIN, intClickedId, destination, spId, subCategId, username, pwd) || openVibeClient(context, ACTION, intClickedId, destination, spId, subCategId, username, pwd);
	}

	private static boolean openVibeClient(Context context, String strAction, int intClickedId, String destination, String spId, String subCategId, String username, String pwd)
	{		
		if (context == null || strAction == null)
			return false;
		
		// A blank destination becomes "music", while a null destination stays null and is passed
		// on as is.
		if(destination != null) {
			destination = destination.trim();
			if(destination.length() == 0)
				destination = "music";
		}
		
		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
			return false;
		
		Intent intentToResolve = new Intent(strAction);
		intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
		// Lists every launcher activity on the device for this action, and the loop below keeps
		// only those in PKG_NAME.
		List<ResolveInfo> ris = packageManager.queryIntentActivities(intentToResolve, 0);
		if (ris == null)
			return false;
		
		Iterator<ResolveInfo> iterator = ris.iterator();
		if (iterator == null)
			return false;
		
		while (iterator.hasNext())
		{
			ResolveInfo ri = iterator.next();
			if (ri == null)
				continue;
			
			if (ri.activityInfo == null || ri.activityInfo.packageName == null)
				continue;
			
			if (!PKG_NAME.equalsIgnoreCase(ri.activityInfo.packageName))
				continue;
			
			try
			{
				Intent intent = new Intent();
				// The extras pass the destination, clicked id, spid, sub-category id, user name
				// and password to the started activity. The action and launcher category are set
				// to match the filter that was resolved.
				intent.setClassName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
				// To open new window
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Out parameter for: category
				intent.putExtra("external_main_categoty_id", destination);
				// Out parameter for: content 
				intent.putExtra("external_clicked_id", intClickedId);
				// Out parameter for: spid
				intent.putExtra("external_spid", spId);
				// Out parameter for: subid
				intent.putExtra("external_subid", subCategId);
				// Out parameter to pass user name
				intent.putExtra("external_username", username);
				// Out parameter to pass the password
				intent.putExtra("external_pwd", pwd);
				// action
				intent.setAction(strAction);
				// category
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e) 
			{
				return false;
			}
			catch (Exception e) 
			{
				return false;
			}
						
			// Returns after the first matching activity starts, so at most one activity is
			// launched.
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only when the top activity of the most recent task has a package name starting with
	 * PKG_NAME. Any error, including an empty task list or a null context, gives false.
	 */
	public static boolean isAppOnForeground(Context context){
		boolean result = false;	
		try{
			if(context == null)
				return false;
			
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.RunningTaskInfo topActivity = am.getRunningTasks(1).get(0);
			result = topActivity.topActivity.getPackageName().startsWith(PKG_NAME);
		}
		catch(Exception e){}	
		return result;
	}
}
