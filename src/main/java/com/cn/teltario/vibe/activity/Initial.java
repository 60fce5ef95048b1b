/*
 * Starts the app. It reads launch extras and the intent's data string, binds an account service,
 * and checks the device manufacturer and, below API 16, whether a plugin package is installed.
 * nextStep redirects at once if initialization already succeeded; otherwise it loads the database
 * and header and queues a background auto-login request. The processing flag keeps more than one
 * request from running, since nextStep is reached from onCreate, onResume and a dialog callback.
 * isForeground and activityDestroyed decide what the result callback may still do. The service
 * connection fills shared credentials in ExternalIntent.
 */
package com.cn.teltario.vibe.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;

import com.aws.account.service.AccountServiceInterface;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.control.MyCloudInterface;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.fragment.InitialErrorFragment;
import com.cn.teltario.vibe.fragment.MessageFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncTaskFactory;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.ExternalIntent;
import com.cn.teltario.vibe.util.InitData;

public class Initial extends Activity{
	public  static final String EDM_STR = "edm_str";
	
	Context context;
	private String edmString=null;
	private BaseInfo baseInfo = BaseInfo.getInstance();
	/**
	 * Set before the request is queued, and cleared in the result callback's finally block or on
	 * its destroyed path.
	 */
	private volatile boolean processing = false;
	/**
	 * Cleared in onPause; a successful result redirects only while this is true.
	 */
	private volatile boolean isForeground;
	private Bundle requestArgs = new Bundle();
	private int categoryId = 1;
	private String maincategoryId = "music";
	private boolean activityDestroyed;
	
	/**
	 * True while the plugin dialog is up; it stops onResume from running nextStep underneath the
	 * dialog.
	 */
	private boolean showPlugin = false;
	
	private View loading = null;
	
	private static final String MANUFACTURER = "asus";
	/**
	 * Case-insensitive substring match on the build manufacturer; a null manufacturer counts as no
	 * match.
	 */
	private boolean isAsusProduct() {
		final String manufacturer = Build.MANUFACTURER;
		if (manufacturer != null && manufacturer.toLowerCase().indexOf(MANUFACTURER) >= 0)
			return true;
		else 
			return false;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = getApplicationContext();

		isForeground = true;
		
		baseInfo.initialDebug(context);
		
		//设置语言
		baseInfo.setAPLocale(context);
		//获取参数
		Intent i = getIntent();
		
		if (i != null) {
			Bundle bd = i.getExtras();			
			if (bd != null) { 			
				//外部类别
				int clickedId = 1;
				// Only 1, 2 and 3 are kept; any other value, such as 7, becomes 1, and an absent
				// key also leaves 1.
				if (bd.containsKey("external_clicked_id")) {					
					clickedId = bd.getInt("external_clicked_id");
					if (clickedId!=1 && clickedId!=2 && clickedId!=3) {
						clickedId=1;
					}
				}
				categoryId = clickedId;
				
				//external_main_categoty_id
				if (bd.containsKey("external_main_categoty_id")) {
					maincategoryId = bd.getString("external_main_categoty_id", "music");
				}
				
				//My_Cloud		
				ExternalIntent.extractIntentData(bd);
			}
			// The data string is read even without extras; it drives later navigation and the
			// back-button behavior.
			edmString = i.getDataString();			
		} else {
			edmString = null;
		}
		
		
		Intent mycloudIntent = new Intent(InitData.MYCLOUD_SERVICE_ACTION);
		// Android 5 and later bind only explicit service intents: the service's package is named.
		mycloudIntent.setPackage(AccountServiceInterface.class.getPackage().getName());
        this.bindService(mycloudIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        
		// Must come before setContentView, and here it also runs before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			//关联布局文件
			
			setContentView(R.layout.initial);
			
			loading = this.findViewById(R.id.initial_loading);
			// Hidden until the auto-login request starts; preExecuteCallback makes it visible.
			loading.setVisibility(View.INVISIBLE);
			
			
			// On other manufacturers only a warning dialog appears, and its button finishes the
			// activity. nextStep is not called on this path, and onResume repeats the manufacturer
			// check, so it skips nextStep too.
			if (!isAsusProduct()) {
				try {
					final MessageFragment mf = MessageFragment.newInstance(R.string.waring, R.string.manufacturer, false);					
					mf.setBackToExit(true);
					mf.setOnButtonClicked(new MessageFragment.ButtonCallBack() {				
						@Override
						public void doButtonClick() {
							try {
								mf.dismiss();
								Initial.this.finish();
							} catch (Exception e) {
							}
						}
					});
					mf.show(getFragmentManager(), "product");
				} catch (Exception e) {					
				}
			} else if (Build.VERSION.SDK_INT < 16 && 
					!PubMethod.isInstalledAPK(context, "com.adobe.flashplayer")) {			
					
				// Below API 16 without the plugin package: OK opens the plugin page and finishes,
				// cancel continues with nextStep, and back finishes.
				showPlugin = true;
				try {
					final MessageFragment mf = MessageFragment.newInstance(R.string.pluginmessage, 
							R.string.plugininfo, R.string.ok, true);				
					mf.setOnButtonClicked(new MessageFragment.ButtonCallBack() {				
						@Override
						public void doButtonClick() {
							showPlugin = false;
							PubMethod.openPluginPage(Initial.this, "com.adobe.flashplayer");
							try {
								mf.dismiss();
								Initial.this.finish();
							} catch (Exception e) {
							}
						}
					});
					mf.setOnButtonCancelClicked(new MessageFragment.CancelCallBack() {
						
						@Override
						public void doButtonClick() {
							showPlugin = false;
							nextStep();
						}
					});
					mf.setOnBackPressed(new MessageFragment.BackCallBack() {					
						@Override
						public void doBackPress() {
							showPlugin = false;								
							try {
								mf.dismiss();
								Initial.this.finish();
							} catch (Exception e) {
							}								
						}
					});
					mf.show(getFragmentManager(), "flashplugin");
				} catch (Exception e) {					
				}			
			} else {
				nextStep();
			}
	}
	
	@Override
	protected void onResume() {
		isForeground = true;
		// Dismisses the plugin dialog if the package was installed meanwhile, then continues
		// unless the dialog is still flagged as shown.
		if (isAsusProduct()) {
			dismissPluginDialog();
			if (!showPlugin)
				nextStep();
		}
		
		super.onResume();
	}
		
	@Override
	protected void onDestroy() {
		activityDestroyed = true;
		// Releases the binding made in onCreate.
		this.unbindService(mServiceConnection);
		loading.setVisibility(View.INVISIBLE);
		super.onDestroy();
	}
	
	public void nextStep() {	
		// Once initialization has succeeded, the request is skipped and navigation happens
		// directly.
		if(baseInfo.isInitialOk()) {
			redirect();
		} else {
			//查询数据库
			DataBaseAdapter.initial(this.context);	
			//初始化头
				NewHeader.getInstance().initial(this);
			
			//获取初始数据
			initialStep();
		}
	}
	/**
	 * Sets up file paths, the database and downloads before navigating. It shows Eula when
	 * acceptance is missing, passing the launch values under the keys Eula reads; otherwise
	 * Eula.redirect picks the destination.
	 */
	private void redirect() {
		//查询初始化用文件路径
		InitData.setAPFilePath(context);		
		//查询数据库
		DataBaseAdapter.initial(this.context);		
		//init download
		DownloadUtil.init(context);	
		// Eula
		if (Eula.ShowEula(this)) {
			Intent intent = new Intent(this, Eula.class);
			intent.putExtra(Initial.EDM_STR, edmString);
			intent.putExtra("external_clicked_id", categoryId);
			intent.putExtra("external_main_categoty_id", maincategoryId);
			startActivity(intent);
			this.finish();
		} else {
			Eula.redirect(edmString, categoryId, maincategoryId, baseInfo, this);
		}					
	}
	
	private void initialStep() {
		if(!processing) {
			processing = true;
			
			// The request id selects the auto-login work; the same Bundle is reused on every call.
			requestArgs.putInt("request_id", InitData.DO_AUTO_LOGIN);		
			AsyncTaskFactory.getInstance().addSyncTask(new AsyncTaskFactory.IPreExecuteCallback() {					
						@Override
						public void preExecuteCallback() {
							try {
								loading.setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
							
						}
			}, null, new AsyncTaskFactory.IResultCallback() {				
				@Override
				public void resultCallback(AsyncTaskFactory.AsyncResult result) {
					// After onDestroy, only the flag is reset, so no dialog is shown on a
					// destroyed activity.
					if (activityDestroyed) {
						processing = false;
						return;
					}
					
					try
					{
						// Status 0 counts as success. A success that arrives while in the
						// background is treated like a failure: the error dialog shows BaseInfo's
						// error text and the spinner is hidden.
						if (result.responseStatus == 0 && Initial.this.isForeground) {				
	       					 Initial.this.redirect();
	       				 } else {	       					 	 
	       					Bundle bd = new Bundle();
	   						bd.putString("ERROR_TEXT", baseInfo.getInitialErrorText());
	   						
	   						InitialErrorFragment ief = new InitialErrorFragment();
	   						ief.setArguments(bd);
	   						ief.show(getFragmentManager(), InitialErrorFragment.TAG);
	   						
	   						loading.setVisibility(View.INVISIBLE);
	       				 }
					}catch (Exception e)
					{
						BaseInfo.log(e);
					}
					finally
					{
						processing = false;
					}
				}
			}, requestArgs);
		}
	} 

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
        // Without a deep link the task is moved to the back instead of finishing; if that returns
        // false, default back handling runs.
        if (edmString == null) {
        	ExternalIntent.resetToDefault();
        	if (moveTaskToBack(true))
        		return;
        }
        super.onBackPressed();
	}
	
	private ServiceConnection mServiceConnection  = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			BaseInfo.log("ServiceConnection", "onServiceDisconnected");
        	// On disconnect, the shared flag and both credentials are cleared together.
        	ExternalIntent.myCloudServiceConnected = false;
        	ExternalIntent.Username = null;
        	ExternalIntent.Password = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyCloudInterface.setAccService(AccountServiceInterface.Stub.asInterface(service));
			BaseInfo.log("ServiceConnection", "onServiceConnected");
			// Credentials are fetched only when not already set. Both id and password must be
			// non-empty after trimming, or neither is stored.
			if (ExternalIntent.Username == null || ExternalIntent.Password == null) {
				final String[] userInfo = MyCloudInterface.getUserInfo();
				if (userInfo != null && userInfo.length >= 2) {
					String id = userInfo[0];
					String pwd = userInfo[1];
					if (id != null) {
						id = id.trim();
						if (id.length() > 0) {
							if (pwd != null) {
								pwd = pwd.trim();
								if (pwd.length() > 0) {
									ExternalIntent.Username = id;
		        					ExternalIntent.Password = pwd;
								}
							}
						}						
					} 
				}
			}
			
			// Marked connected even when no usable credentials were returned.
			ExternalIntent.myCloudServiceConnected = true;
		}
	};
	
	/**
	 * Acts only while the dialog is flagged as shown and the package is now installed; it looks
	 * the dialog up by the tag it was shown under.
	 */
	private void dismissPluginDialog() {
		try {
			if (showPlugin &&
					PubMethod.isInstalledAPK(context, "com.adobe.flashplayer")) {				
				showPlugin = false;
				final MessageFragment mf = (MessageFragment) getFragmentManager().findFragmentByTag("flashplugin");
				if (mf != null)
					mf.dismiss();
			}	
		} catch (Exception e) {
		}		
	}
}
