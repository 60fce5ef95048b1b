/*
 * Shows a network message dialog when the connection is lost and dismisses it when the connection
 * returns. Two static flags keep it to one dialog per outage: showDialog decides whether to show
 * it, and autoDestroy records whether the user closed it with the button or back. The context must
 * be an Activity, because the fragment manager comes from it.
 */
package com.cn.teltario.vibe.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.fragment.MessageFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;

public class NetworkStateChangeReceiver extends BroadcastReceiver{

	/**
	 * True when a lost connection should show the dialog; it is cleared while the dialog is shown
	 * and after the user closes it, and set again on reconnect.
	 */
	private volatile static boolean showDialog = true;  // double confirm will disappear with network connected.
	/**
	 * Stays true unless the user presses the button or back, so a dismissal caused by reconnecting
	 * lets the dialog show again.
	 */
	private volatile static boolean autoDestroy = true; // double confirm
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BaseInfo.log("NetworkStateChangeReceiver", "onReceive = " + intent.getAction());
		if(!PubMethod.isNetworkConnected(context)){ // network is not connected
			if(showDialog){ // show dialog when network disabled first time
				MessageFragment mf = MessageFragment.newInstance(R.string.message, R.string.networkMessage, false);
				mf.setOnButtonClicked(new MessageFragment.ButtonCallBack() {
					
					@Override
					public void doButtonClick() {
						autoDestroy = false;
					}
				});
				
				mf.setOnBackPressed(new MessageFragment.BackCallBack() {
					
					@Override
					public void doBackPress() {
						autoDestroy = false;
					}
				});
				
				mf.setOnDismiss(new MessageFragment.DismissCallBack() {
					
					@Override
					public void dodismiss() {
						// After a user close, showDialog stays false, so later broadcasts in the
						// same outage don't bring the dialog back; a dismissal from code lets it
						// show again.
						if(autoDestroy)
							showDialog = true;
						else
							showDialog = false;
					}
				});
				
				mf.show(((Activity)context).getFragmentManager(), "network");
				// The dialog is shown only when showDialog is true and showing clears it, so
				// repeated disconnect broadcasts don't stack dialogs.
				showDialog = false; // showing is not leads to show again
				autoDestroy = true;
			}
		}
		else{
			try{
				// The dialog is found by the "network" tag it was shown with, and failures such as
				// a non-Activity context are ignored.
				MessageFragment fragment = (MessageFragment)((Activity) context).getFragmentManager().findFragmentByTag("network");
				if(fragment != null)
					fragment.dismiss();
			}
			catch(Exception e){}
			
			showDialog = true; // next disable network sill show dialog
		}
	}
}
