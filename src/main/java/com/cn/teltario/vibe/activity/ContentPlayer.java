/*
 * Full-screen WebView player that stays alive in the background. Static fields carry the current
 * and pending URL, content name, spid and the running flag across instances, and other code fills
 * them through the static setters. onCreate opens play_url from the launch intent and onRestart
 * opens any newer pending URL. When the user is logged in, pages are reached by POSTing
 * credentials through openUrl. Back moves the task to the background and posts a notification:
 * tapping it brings the player back, and dismissing it sends ACTION_DELETE, which finishes the
 * activity. onDestroy loads a logout page and clears all static state.
 */
package com.cn.teltario.vibe.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.backup.BackUp;
import com.cn.teltario.vibe.control.NetworkStateChangeReceiver;
import com.cn.teltario.vibe.control.VibeInterface;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.fragment.LoginFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;

public class ContentPlayer extends Activity {
	private final static String LOGIN_TAG = "LOGIN";
	private final static String CLASS_TAG = ContentPlayer.class.getSimpleName();
	public static final int TIME_OUT = 30;

	/**
	 * Pending URL set from outside while the player is in the background; onRestart opens it only
	 * if it differs from currentUrl.
	 */
	private static volatile String newUrl;
	/**
	 * The URL last opened. Refresh, the ticket redirect and ACTION_REFRESH reload it, and it is
	 * reset to null in onDestroy.
	 */
	private static volatile String currentUrl;

	private static String newContentName;
	private static String currentContentName;

	/**
	 * True from onCreate until onDestroy; showOrRefreshNotification does nothing while it is
	 * false.
	 */
	private static volatile boolean isRunning = false;
	
	private static final int NOTIFICATION_ID = 19172439;
	private static final int FULL_PROGRESS = 100;

	private View title;
	private TextView back;
	
	private Context context;

	private NotificationManager nm;
	private ProgressBar progressBar;

	public static final String ACTION_REFRESH = "com.cn.teltario.vibe.action.REFRESH";
	public static final String ACTION_DELETE = "com.cn.teltario.vibe.action.PALY_DELETE";

	private WebView webView;
	private View vRefresh;

	private BaseInfo baseInfo = BaseInfo.getInstance();
	/**
	 * Compared against "10210" in shouldOverrideUrlLoading to decide whether ticket-request links
	 * are intercepted; cleared in onDestroy.
	 */
	private static volatile String spid;

	public static void setNewUrl(String newUrl) {
		ContentPlayer.newUrl = newUrl;
	}

	public static void setNewContentName(String newContentName) {
		ContentPlayer.newContentName = newContentName;
	}

	public static void setSpid(String spid) {
		ContentPlayer.spid = spid;
	}

	private NetworkStateChangeReceiver mNetworkReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = getApplicationContext();
		
		BackUp.restore(context);
		baseInfo.setAPLocale(this);
		DataBaseAdapter.initial(context);
		
		isRunning = true;
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the title bar cannot be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (PubMethod.isA66(context)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
        
		setContentView(R.layout.contentplayer);
		this.nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		title = findViewById(R.id.titlebackground);
		changeTitlePic();

		progressBar = (ProgressBar) findViewById(R.id.process_play);

		back = (TextView) findViewById(R.id.content_player_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reopens the main client at category 1, "music", then acts like the back key,
					// so the player moves to the background instead of closing.
					VibeInterface.openVibeClient(ContentPlayer.this,
												 1,
												 "music",
												 null,
												 null,
												 null,
												 null);
					onBackPressed();
				}
			});
		}
		
		webView = (WebView) findViewById(R.id.playwebview);
		PubMethod.setWebView(this.webView, true, true);
		webView.setVisibility(View.VISIBLE);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress below 100 is shown; hiding the bar at completion is left to
				// onPageFinished.
				if (newProgress < FULL_PROGRESS) {
					progressBar.setProgress(newProgress);
					progressBar.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling makes the WebView refuse any page with a certificate error;
				// exceptions from the handler are ignored.
				try {
					handler.cancel();
				} catch (Exception e) {
					// Do nothing.
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				BaseInfo.log("shouldOverrideUrlLoading", url);

				// Returning true means the WebView does not load the URL itself.
				boolean ret = true;
				String tmpurl = url.toLowerCase();
				// For the custom scheme, the part after the prefix is validated. If it uses a
				// supported protocol it is loaded here; otherwise the full original URL goes to
				// openDetailPage. A bare prefix with nothing after it does nothing and still
				// returns true, so the link is dropped.
				if (tmpurl.startsWith("asusvibe://")) {
					if (url.length() > "asusvibe://".length()) {
						tmpurl = PubMethod.validateUrlForEdm(url.substring("asusvibe://".length()));
						if (PubMethod.isSupportedProtocol(tmpurl)) {
							webView.loadUrl(tmpurl);
						} else {
							PubMethod.openDetailPage(url, ContentPlayer.this, true);
						}
					}
				} else if (spid != null 
						&& spid.equalsIgnoreCase("10210") 
						&& tmpurl.startsWith("https://sp.portal.example/access/requestticket/".toLowerCase())
						&& url.length() > "https://sp.portal.example/access/requestticket/".length()) {
					// For the matching spid, a ticket link with a path after the base is not
					// followed. Instead currentUrl is reloaded, by POST when logged in; otherwise
					// it is loaded plainly and the login dialog is shown, reusing the fragment
					// already under LOGIN_TAG if there is one.
					if (baseInfo.isLogin()) {
						openUrl(currentUrl);
					} else {
						webView.loadUrl(currentUrl);
						LoginFragment loginF = (LoginFragment)getFragmentManager().findFragmentByTag(LOGIN_TAG);
						if (loginF != null) {
							loginF.show(getFragmentManager(), LOGIN_TAG);
						} else {
							loginF = new LoginFragment();
							loginF.show(getFragmentManager(), LOGIN_TAG);
						}
					}
				} else {
					// Supported protocols fall back to the default WebViewClient result of false,
					// so the WebView loads them. mailto links and all other schemes are handed to
					// PubMethod, and its result is returned.
					if (PubMethod.isSupportedProtocol(url)) {
						ret = super.shouldOverrideUrlLoading(view, url);
					} else if (tmpurl.startsWith("mailto:")) {
						ret = PubMethod.mailTo(ContentPlayer.this, url);
					} else {
						ret = PubMethod.intentUrl(ContentPlayer.this, url);
					}
				}

				return ret;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				BaseInfo.log("onPageStarted", String.valueOf(url));
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				BaseInfo.log("onReceivedError", "Error");

				// Setting progress to full on error leaves the bar hidden and in the same state as
				// after a completed load.
				progressBar.setVisibility(View.INVISIBLE);
				progressBar.setProgress(FULL_PROGRESS);

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		vRefresh = findViewById(R.id.contentplayer_refresh);
		if (vRefresh != null) {
			vRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reloads currentUrl, by POST with credentials when logged in; the behavior is
					// the same as ACTION_REFRESH.
					if (baseInfo.isLogin()) {
						openUrl(currentUrl);
					} else {
						webView.loadUrl(currentUrl);
					}
				}
			});
		}

		try {
			// A dismissed notification launches the player with ACTION_DELETE, and a fresh
			// instance started that way closes at once.
			if (getIntent().getAction() != null
					&& getIntent().getAction().equalsIgnoreCase(ACTION_DELETE)) {
				// Started from the dismissed notification
				finish();
			} else {
				// Without extras this throws; the catch then clears currentUrl and nothing is
				// loaded.
				String url = getIntent().getExtras().getString("play_url");
				currentContentName = getIntent().getExtras().getString("content_name");
				if (url != null) {
					url = url.trim();
					// Only URLs starting with "http" (any case) are loaded, and only when they
					// differ from currentUrl ignoring case. currentUrl is then set even to a
					// non-http or null value.
					if (url.toLowerCase().startsWith("http")
							&& (currentUrl == null || !currentUrl.equalsIgnoreCase(url))) {
						BaseInfo.log("play_url", url);
						if (baseInfo.isLogin()) {
							openUrl(url);
						} else {
							webView.loadUrl(url);
						}
					}
				}
				currentUrl = url;
			}
		} catch (Exception e) {
			currentUrl = null;
		}
	}
	
	/**
	 * Logged-in loading. A URL that is already the ticket endpoint is POSTed to directly with
	 * credentials and no target. Any other URL becomes the target in credential data POSTed to the
	 * ticket endpoint. The body is built by PubMethod.getLoginPostData from the stored user name
	 * and password and encoded with the platform default charset.
	 */
	private void openUrl(String url) {
		String postData;
		if (url != null && url.toLowerCase().startsWith("https://sp.portal.example/access/requestticket/".toLowerCase())) {
			postData = PubMethod.getLoginPostData(baseInfo.getUserName(), baseInfo.getPassWord(), null);
			webView.postUrl(url, postData.getBytes());
		} else {
			postData = PubMethod.getLoginPostData(baseInfo.getUserName(), baseInfo.getPassWord(), url);
			webView.postUrl("https://sp.portal.example/access/requestticket/", postData.getBytes());
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		BaseInfo.log(CLASS_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	public static void showOrRefreshNotification(Context context,
			NotificationManager nm) {
		// Nothing is posted unless the player is alive and both arguments are non-null.
		if (!isRunning || context == null || nm == null) {
			return;
		}

		String contentPlayer = context.getResources().getString(
				R.string.contentplayer);
		Notification notification = new Notification(
				R.drawable.asus_ep_vibe1, contentPlayer,
				System.currentTimeMillis());

		// Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. The delete intent
		// carries ACTION_DELETE, so the two intents stay distinct instead of overwriting each
		// other.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(
				context, ContentPlayer.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentPlayer,
				currentContentName == null ? "" : currentContentName, contentIntent);
		notification.deleteIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, ContentPlayer.class).setAction(ACTION_DELETE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		nm.notify(NOTIFICATION_ID, notification);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		BaseInfo.log(CLASS_TAG, "onNewIntent");
		
		// ACTION_DELETE closes an instance that is already running. ACTION_REFRESH reloads
		// currentUrl, re-authenticating first if the user is logged in.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_DELETE)) {
				BaseInfo.log(CLASS_TAG, "ACTION_DELETE");
				finish();
			} else if (intent.getAction().equals(ACTION_REFRESH)) {
				if (baseInfo.isLogin()) {
					// When intent is not null, login or relogin.
					openUrl(currentUrl);
				} else {
					webView.loadUrl(currentUrl);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {		// For Soft button Back
		BaseInfo.log(CLASS_TAG, "onBackPressed");
		
		pressBack();
	}
	
	private boolean pressBack() {
		boolean ret = false;
		
		// The activity stays alive in the background, and the notification is posted only when the
		// task actually moved; the result reports whether it did.
		if (moveTaskToBack(true)) {
			showOrRefreshNotification(context, nm);
			ret = true;
		}

		return ret;
	}

	@Override
	protected void onDestroy() {
		BaseInfo.log(CLASS_TAG, "onDestroy");
		
		// Cancels the notification, ends the portal session by loading the logout page, and wipes
		// the cache and history. The static state is then reset, so the next instance starts clean
		// and no notification can be posted until a new onCreate.
		nm.cancel(NOTIFICATION_ID);
		this.webView.stopLoading();
		this.webView.loadUrl("https://sp.portal.example/access/logout/?si=access1&l=http://login.portal.example/logout.htm");
		this.webView.clearCache(true);
		this.webView.clearHistory();

		currentUrl = null;
		newUrl = null;
		spid = null;
		isRunning = false;
		
		LoginFragment loginF = (LoginFragment)getFragmentManager().findFragmentByTag(LOGIN_TAG);
		if (loginF != null) {
			loginF.dismiss();
		}
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		changeTitlePic();
		
		// The orientation rule from onCreate is reapplied after each configuration change.
		if (PubMethod.isA66(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		super.onConfigurationChanged(newConfig);

		// The back label is reloaded for the current configuration unless BaseInfo reports the
		// debug locale.
		if (!baseInfo.isDebugLocale() && back != null) {
			back.setText(R.string.back_to_vibe);
		}
	}

	private void changeTitlePic() {
		// Any orientation other than portrait, including undefined, uses the landscape title
		// image.
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			title.setBackgroundResource(R.drawable.asus_ep_title_p);
		} else {
			title.setBackgroundResource(R.drawable.asus_ep_title_l);
		}
	}

	@Override
	protected void onResume() {
		// Registered on every resume and removed once in onPause, like the main activity's
		// receiver.
		mNetworkReceiver = new NetworkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mNetworkReceiver, filter);

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mNetworkReceiver != null) {
			ContentPlayer.this.unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		BaseInfo.log(CLASS_TAG, "onRestart");
		
		try {
			// The notification is removed once the player is back in front. A pending URL is
			// opened only if it starts with "http" and differs from currentUrl. Because newUrl is
			// not cleared, a URL that differs only by case or surrounding spaces, or one already
			// opened, is skipped on later restarts.
			nm.cancel(NOTIFICATION_ID);

			webView.clearHistory();
			
			if (newUrl != null) {
				newUrl = newUrl.trim();
				if (newUrl.toLowerCase().startsWith("http")
						&& (currentUrl == null || !currentUrl.equalsIgnoreCase(newUrl))) {
					BaseInfo.log("play_url", newUrl);
					currentUrl = newUrl;
					currentContentName = newContentName;
					if (baseInfo.isLogin()) {
						openUrl(currentUrl);
					} else {
						webView.loadUrl(currentUrl);
					}
				}
			}
		} catch (Exception e) {
			// Do nothing.
		}
		super.onRestart();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through Home also posts the notification, not only the back key.
		showOrRefreshNotification(context, nm);
		super.onUserLeaveHint();
	}

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		BaseInfo.log(CLASS_TAG, "onWindowFocusChanged");
		// Backup data is saved every time the window loses focus, including when dialogs or other
		// activities cover it.
		if (!hasFocus) {
			BackUp.save(context);
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
