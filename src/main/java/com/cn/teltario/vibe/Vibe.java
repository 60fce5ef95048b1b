/*
 * Main activity. It sets up the shared helpers (header, backup restore, locale, file paths,
 * database, downloads) before the framework restores any state. It then takes its VibeInfo from
 * saved state, or from the launch extras on a fresh start. Back presses step out of edit mode,
 * then search mode, then an expanded SearchView, and only after that leave the activity. A
 * connectivity receiver is registered only between onResume and onPause, and backup data is saved
 * when the user navigates away and restored on the next create.
 */
package com.cn.teltario.vibe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.SearchView;

import com.cn.teltario.vibe.backup.BackUp;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.bean.VibeInfo;
import com.cn.teltario.vibe.control.NetworkStateChangeReceiver;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.fragment.ContentControlFragment;
import com.cn.teltario.vibe.fragment.ContentFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.pubclass.OuterEdm;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.ExternalIntent;
import com.cn.teltario.vibe.util.InitData;

public class Vibe extends Activity implements OuterEdm {
	private static final String TAG = Vibe.class.getSimpleName();

	private Context context;
	
	// Receiver for monitor network state
	private NetworkStateChangeReceiver mNetworkReceiver = null;

	/**
	 * UI state with editMode, onSearch and category ids; it is replaced wholesale on recreation,
	 * saved under the "vibeInfo" key, and handed out through getVibeInfo.
	 */
	private VibeInfo vibeInfo = new VibeInfo();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreate");
		// All setup and the choice of vibeInfo happen before super.onCreate, because fragments
		// restored inside super.onCreate may already read this state.
		context = getApplicationContext();
		
		NewHeader.getInstance().initial(this);
		BackUp.restore(context);
		BaseInfo.getInstance().setAPLocale(context);
		
		InitData.setAPFilePath(context);
		DataBaseAdapter.initial(context);
		DownloadUtil.init(context);
		
		InitData.Featured = context.getString(R.string.feature);
		// Saved state takes priority, so launch extras are read only on a fresh start. Since
		// containsKey is checked first, the defaults 1 and "music" apply only when the key holds a
		// value of the wrong type. For example, extras holding only external_clicked_id = 5 set
		// currentCategoryId to 5 and leave externalMaincategoryId as it was.
		if (savedInstanceState != null) {
			vibeInfo = savedInstanceState.getParcelable("vibeInfo");
		} else {
			Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey("external_clicked_id")) {
					vibeInfo.currentCategoryId = bundle.getInt("external_clicked_id", 1);
				}
				if (bundle.containsKey("external_main_categoty_id")) {
					vibeInfo.externalMaincategoryId = bundle.getString("external_main_categoty_id", "music");
				}
			}
		}

		super.onCreate(savedInstanceState);
        // Orientation follows PubMethod.isA66: sensor portrait when it returns true, otherwise
        // whatever the system chooses.
        if (PubMethod.isA66(context)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        
		setContentView(R.layout.main_vibe);
	}

	@Override
	public void onBackPressed() {
		BaseInfo.log(TAG, "onBackPressed");
		// Each press undoes only the first active state in this chain. In edit mode during a
		// search, the first press leaves edit mode and the second leaves search.
		if (vibeInfo.editMode) {
			ContentControlFragment ccf = (ContentControlFragment)getFragmentManager().findFragmentById(R.id.content_control);
			ccf.setEditModeEnabled(false);
		} else if (vibeInfo.onSearch) {
			ContentControlFragment ccf = (ContentControlFragment)getFragmentManager().findFragmentById(R.id.content_control);
			ccf.setSearchingEnabled(false);
		} else if (!ActionBarHolder.getSearch(getActionBar()).isIconified()) {
			SearchView sv = ActionBarHolder.getSearch(getActionBar());
			sv.setQuery("", false);
			sv.setIconified(true);
		} else {
			// The external intent and path cache are reset only when the fragment tagged
			// "ContentFragment" exists and reports mode 0. Any exception here, such as a failed
			// cast, is swallowed so the activity still leaves through super.onBackPressed.
			try {
				// clear to default.
				ContentFragment cf = (ContentFragment)getFragmentManager().findFragmentByTag("ContentFragment");
				if (cf != null && cf.getFragmentMode() == 0) {
					BaseInfo.log(TAG, "clear");
					ExternalIntent.resetToDefault();
					InitData.clearPathCache();
				}
			} catch (Exception e) {
				// Do nothing.
			}
			
			super.onBackPressed();
		}
	}

	@Override
	protected void onRestart() {
		BaseInfo.log(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onStart() {
		BaseInfo.log(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		BaseInfo.log(TAG, "onResume");

		// A new receiver is created on every resume and matched by exactly one unregister in
		// onPause.
		mNetworkReceiver = new NetworkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mNetworkReceiver, filter);
		super.onResume();
	}

	@Override
	public void onPause() {
		BaseInfo.log(TAG, "onPause");

		// save SID
		NewHeader.getInstance().saveSID(this);
		
		// The null check and reset ensure each registration is unregistered once, even if onPause
		// runs without a matching registration.
		if (mNetworkReceiver != null) {
			Vibe.this.unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		BaseInfo.log(TAG, "onSaveInstanceState");
		
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back when the activity is recreated.
		outState.putParcelable("vibeInfo", vibeInfo);
	}

	@Override
	public void onStop() {
		BaseInfo.log(TAG, "onStop");

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		BaseInfo.log(TAG, "onDestroy");
		
		// Observers tied to this activity are dropped from vibeInfo before the framework tears the
		// activity down.
		vibeInfo.clearObserverMap(this);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseInfo.log(TAG, "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseInfo.log(TAG, "keyCode = " + keyCode + ", event = " + event.getAction());
		
		// The search key only expands a collapsed SearchView; the event is still passed to super
		// in every case.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {		// Press Search Key
			SearchView sv = ActionBarHolder.getSearch(getActionBar());
			if (sv != null && sv.isIconified()) {
				sv.setIconified(false);
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean isOuterEdm() {
		return false;
	}

	@Override
	public void onLowMemory() {
		BaseInfo.log(TAG, "onLowMemory");
		BaseInfo.log(TAG, "onLowMemory+++++++++++++++++++++++++++++++++++++++");
		super.onLowMemory();
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		BaseInfo.log(TAG, "onTrimMemory");
		BaseInfo.log(TAG, "onTrimMemory+++++++++++++++++++++++++++++++++++++++");
		super.onTrimMemory(level);
	}

	@Override
	protected void onUserLeaveHint() {
		BaseInfo.log(TAG, "onUserLeaveHint");
		
		// Pairs with BackUp.restore in onCreate, so state is saved whenever the user leaves
		// through Home or a similar action.
		BackUp.save(context);
		
		super.onUserLeaveHint();
	}

	public VibeInfo getVibeInfo() {
		return vibeInfo;
	}
}
