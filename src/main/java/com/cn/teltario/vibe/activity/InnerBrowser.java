/*
 * Shows web content in-app: it loads the http URL passed as the play_url extra, with back, forward
 * and refresh buttons and a progress bar. The WebViewClient routes links. Custom-scheme links are
 * unwrapped and loaded here or open a detail page, supported URLs load in place, mailto links go
 * to a mail helper, and anything else goes to an external intent. Each page start and load error
 * is checked against BaseInfo's redirect URL. A match ends the activity with RESULT_OK and the
 * user name that follows userid=. A network receiver is registered only while resumed, and backup
 * state is restored on create and saved when the user leaves.
 */
package com.cn.teltario.vibe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.backup.BackUp;
import com.cn.teltario.vibe.control.NetworkStateChangeReceiver;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;

public class InnerBrowser extends Activity {

	private static final String TAG = InnerBrowser.class.getSimpleName();
	/**
	 * Compared against lowercased URLs, so userid= is found whatever its case.
	 */
	private static final String FINISH_STR = ("userid=").toLowerCase();
	private View payBackground;
	private String url = null;
	private ImageButton ibBack = null;
	private ImageButton ibForward = null;
	private ImageButton ibRefresh = null;
	private TextView tvTitle = null;
	private ProgressBar progressBar = null;
	private BaseInfo baseInfo = BaseInfo.getInstance();
	private String initialUserName = null;
	private NetworkStateChangeReceiver mNetworkReceiver;
	private String redirectUrl = null;
	private WebView webView = null;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		context = getApplicationContext();
		//first
		BackUp.restore(context);

		// Lowercased once so checkRegisterFinish can compare it with lowercased page URLs.
		redirectUrl = baseInfo.getRedirectUrl().toLowerCase();
		// Kept so onResume can tell whether the signed-in user changed and refresh the title.
		initialUserName = baseInfo.getUserName();
		
		//初始化数据
		baseInfo.setAPLocale(this);		
		DataBaseAdapter.initial(context);

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		if (bd != null) {
			url = bd.getString("play_url");
		}
		// Still before setContentView, which the window feature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (PubMethod.isA66(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		setContentView(R.layout.innerbrowser);
		
		payBackground = this.findViewById(R.id.pay_background_b);
		tvTitle = (TextView) this.findViewById(R.id.actionTV_b);
		tvTitle.setText(PubMethod.getWelcomeString(context));			

		ibBack          = (ImageButton) this.findViewById(R.id.actionback_b);
		ibBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		
		ibForward       = (ImageButton) this.findViewById(R.id.actionforward_b);
		ibForward.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});		
		
		ibRefresh       = (ImageButton) this.findViewById(R.id.actionrefresh_b);
		ibRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		// Relies on payBackground having been looked up above.
		changeTitlePic();
		progressBar = (ProgressBar) this.findViewById(R.id.process_b);
		
		webView 				= (WebView) this.findViewById(R.id.webView_b);
		PubMethod.setWebView(webView, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH, false);
		
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides at 100 and shows again on any lower value, so every new load
				// brings it back.
				if(newProgress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				} 
				super.onProgressChanged(view, newProgress);
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				try {
					// Any certificate error cancels the load instead of proceeding.
					handler.cancel();
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				BaseInfo.log(TAG, "WebViewClient onPageStarted url = " + url);				
				// Checked at page start, so the activity can close before the redirect page
				// finishes loading.
				checkRegisterFinish(url);
				dealWithBackForward();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				BaseInfo.log(TAG, "WebViewClient onReceivedError url = " + failingUrl);
				// A failed load of the redirect URL still completes registration.
				checkRegisterFinish(failingUrl);
				dealWithBackForward();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				BaseInfo.log(TAG, "WebViewClient onPageFinished url = " + url);
				dealWithBackForward();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				// Returning true means the URL was handled here. Custom-scheme links always return
				// true, even a bare prefix, so the WebView never loads them itself.
				boolean spRet = true;
				
				BaseInfo.log("shouldOverrideUrlLoading", url);
				
				if (url.toLowerCase().startsWith("asusvibe://")) {
					// A link that is only the prefix is consumed with no action.
					if (url.length() > "asusvibe://".length()) {
						String tmpurl = url.substring("asusvibe://".length());
						tmpurl = PubMethod.validateUrlForEdm(tmpurl);
						if (PubMethod.isSupportedProtocol(tmpurl)) {
							// open web
							webView.loadUrl(tmpurl);
						} else {
							PubMethod.openDetailPage(url, InnerBrowser.this, true);
						}
					}
				} else if (PubMethod.isSupportedProtocol(url)) {
					// Supported URLs use the default result, letting the WebView load them in
					// place.
					spRet = super.shouldOverrideUrlLoading(view, url);
				} else if (url.toLowerCase().startsWith("mailto:")) {
					// The helpers' return values become the handled flag.
					spRet = PubMethod.mailTo(InnerBrowser.this, url);
				} else {
					spRet = PubMethod.intentUrl(InnerBrowser.this, url);
				}							
				
				return spRet;
			}
		});
		
		if(url != null) {
			url = url.trim();
			// Only URLs starting with http are loaded, which includes https; anything else leaves
			// the view blank.
			if (url.toLowerCase().startsWith("http"))
				webView.loadUrl(url);
		}
		
	}
	
	private void checkRegisterFinish(String url) {
		if(url != null) {
			url = url.trim();
			if (url.length() != 0 && url.toLowerCase().startsWith(redirectUrl)) {
				String value = null;
				int index = url.toLowerCase().indexOf(FINISH_STR);
				if(index > 0) {
					if(url.length() > FINISH_STR.length() + index) {
						value = url.substring(FINISH_STR.length() + index);
					}
				}			
				// The result is returned even when no user name followed userid=, with a null
				// value.
				Intent intent = new Intent();
				intent.putExtra("user_name", value);
				setResult(RESULT_OK, intent);
				finish();				
			}			
		}
	}
	
	private void dealWithBackForward() {
		// Runs on page start, error and finish so both buttons follow the history.
		ibBack.setEnabled(webView.canGoBack());
		ibForward.setEnabled(webView.canGoForward());
	}

	private void changeTitlePic() {
		// Portrait gets one title background; every other orientation gets the landscape one.
		final int orientation = getResources().getConfiguration().orientation;			
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			payBackground.setBackgroundResource(R.drawable.asus_ep_title_p);
		else
			payBackground.setBackgroundResource(R.drawable.asus_ep_title_l);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		changeTitlePic();
		//屏幕方向强制动态切换
		if (PubMethod.isA66(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);	
		else		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onConfigurationChanged(newConfig);
		
		// The title is refreshed after a configuration change unless the debug locale is active.
		if (!baseInfo.isDebugLocale()) {
			tvTitle.setText(PubMethod.getWelcomeString(context));
		}
	}	
	
	@Override
	protected void onDestroy() {
		BaseInfo.log(TAG, "onDestroy");
		super.onDestroy();
	}	

	@Override
	protected void onResume() {	
		if (PubMethod.userChange(initialUserName))
			tvTitle.setText(PubMethod.getWelcomeString(context));
		
		// A new receiver is registered on each resume and released in onPause, so one is active
		// only while in front.
		mNetworkReceiver = new NetworkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filter);
		
		super.onResume();
	}

	protected void onPause() {
		// The null check and reset keep a repeated pause from unregistering twice.
		if(mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);		
			mNetworkReceiver = null;
		}
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Stops any pending load before leaving; the system back key leaves the screen rather than
		// stepping back through page history, which the on-screen button does.
		webView.stopLoading();
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
		BaseInfo.log(TAG, "onUserLeaveHint");
		// Saves the state that onCreate restores.
		BackUp.save(context);
		super.onUserLeaveHint();
	}
}
