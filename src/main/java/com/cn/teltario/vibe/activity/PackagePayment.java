/*
 * Runs a payment flow in a WebView. onCreate reads "payment_url" from the extras, clears cookies
 * and cache, and, when the URL is non-empty, posts login data built from the stored user name, the
 * password read through DataBaseAdapter and that URL to a fixed ticket-request endpoint. Every
 * page start and load error goes through dealWithSetResult, which ends the activity with RESULT_OK
 * once a URL reaches the promotion-end script path, and through dealWithBackForward, which keeps
 * the back and forward buttons in step with the WebView history. onResume finishes the activity
 * when PubMethod.userChange reports a change from the user name recorded in onCreate, and
 * onDestroy loads a logout address before clearing the cache.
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import com.cn.teltario.vibe.util.DownloadUtil;

public class PackagePayment extends Activity {	
	private static final String PROMOTION_PHP = "/client/webmethod/PromotionEnd.php";
	
	/**
	 * Built from the API host when the class loads and rebuilt at the start of each onCreate, so
	 * it follows the host current at creation.
	 */
	public static volatile String PROMOTION_END  = BaseInfo.getInstance().getAPIHost()+PROMOTION_PHP;
	/**
	 * Query marker used to tell whether the script path sits in the path or only inside the query
	 * string.
	 */
	private static final String INDEX_FLAG="?";
	private BaseInfo baseInfo=BaseInfo.getInstance();
	
	/**
	 * Stays empty when no extras exist; getString can also return null, so both cases are checked
	 * before posting.
	 */
	private String url="";
	
	private ProgressBar progressBar;
	private WebView  webView;
	private ImageButton ibBack;
	private ImageButton ibForward;
	private ImageButton ibRefresh;
	
	private View payBackground;
	private TextView tvTitle;
	
	private Context context;
	
	private NetworkStateChangeReceiver mNetworkReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context=getApplicationContext();
		BackUp.restore(context);
		// Recorded at creation and compared in onResume through PubMethod.userChange.
		initialUserName=baseInfo.getUserName();
		PROMOTION_END  = BaseInfo.getInstance().getAPIHost()+PROMOTION_PHP;
		
		baseInfo.setAPLocale(this);
		DataBaseAdapter.initial(context);
		DownloadUtil.init(context);
		
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();  
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	url=bundle.getString("payment_url");
        }
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// A66 stays in portrait
		if(PubMethod.isA66(context)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
        setContentView(R.layout.payment);
        payBackground=findViewById(R.id.pay_background);
        tvTitle=(TextView) findViewById(R.id.actionTV);
        tvTitle.setText(PubMethod.getWelcomeString(context));
        
        ibBack=(ImageButton) findViewById(R.id.actionback);
    	ibBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Whether this button and forward are enabled is kept current by
				// dealWithBackForward.
				webView.goBack();
			}
		});
    	
        ibForward=(ImageButton) findViewById(R.id.actionforward);
    	ibForward.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
    	
        ibRefresh=(ImageButton) findViewById(R.id.actionrefresh);
    	ibRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
    	
        changeTitlePic();
        
        progressBar=(ProgressBar) findViewById(R.id.process);
		webView=(WebView) findViewById(R.id.webView);
		// The second argument is true only on API level 14 and above.
		PubMethod.setWebView(webView,Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH,false);

        webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				// The bar is hidden once progress reaches 100 and shown again for any lower value.
				if(progress>=100){
					progressBar.setVisibility(View.INVISIBLE);
				}else{
					progressBar.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, progress);
			}
        });
		
        webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				BaseInfo.log("Payment","WebViewClient onPageStarted url = "+url);
				dealWithSetResult(url);
				dealWithBackForward();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description,
						failingUrl);
				BaseInfo.log("Payment","WebViewClient onReceivedError url = "+failingUrl);
				// The failing URL is checked too, so reaching the end script still finishes the
				// activity when that page fails to load.
				dealWithSetResult(failingUrl);
				dealWithBackForward();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dealWithBackForward();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Every SSL error cancels the load; exceptions thrown by cancel are ignored.
				try {
					handler.cancel();
				} catch (Exception e) {
				}
			}
		});

		// All cookies and the WebView cache are cleared before the login post is sent.
		try {
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().removeAllCookie();
		} catch (Exception e) {
		}
		webView.clearCache(true);
		if(url!=null&&url.length()>0){
			String userName=baseInfo.getUserName();
			DataBaseAdapter dba=DataBaseAdapter.getInstance(this);
			String pwd=dba.getPassword(userName);
			// getBytes with no argument encodes the post body in the platform default charset.
			String postData=PubMethod.getLoginPostData(userName, pwd, url);
			webView.postUrl("https://store-service.example/access/requestticket/", postData.getBytes());
		}
	}

	/**
	 * Matching is case-insensitive and a null URL is ignored. For
	 * ".../client/webmethod/PromotionEnd.php?x=1" the path is found and the first '?' comes after
	 * it, so the activity finishes with RESULT_OK; for
	 * ".../page?next=/client/webmethod/PromotionEnd.php" the '?' comes first and nothing happens.
	 */
	private void dealWithSetResult(String url){
		if(url!=null){
			String tmp=url.toLowerCase();
			int index_end=tmp.indexOf(PROMOTION_PHP.toLowerCase());
			if(index_end>=0){
				int index_tag=tmp.indexOf(INDEX_FLAG);
				if(index_tag<0||index_tag>index_end){
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}
	
	/**
	 * Called on page start, page finish and load error, so the buttons follow each history change.
	 */
	private void dealWithBackForward(){
		ibBack.setEnabled(webView.canGoBack());
		ibForward.setEnabled(webView.canGoForward());
	}
	
	private void changeTitlePic(){
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			payBackground.setBackgroundResource(R.drawable.asus_ep_title_p);
		}else{
			payBackground.setBackgroundResource(R.drawable.asus_ep_title_l);
		}
	}

	/**
	 * Title art, the orientation request and, unless a debug locale is active, the title text are
	 * all reapplied on each configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		changeTitlePic();
		if(PubMethod.isA66(getApplicationContext())){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		super.onConfigurationChanged(newConfig);
		if(!baseInfo.isDebugLocale()){	
			tvTitle.setText(PubMethod.getWelcomeString(context));
		}
	}
	
	private String initialUserName;
	@Override
	protected void onResume() {
		mNetworkReceiver = new NetworkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filter);
		// finish is requested when the user changed, but super.onResume still runs afterwards as
		// the platform requires.
		if(PubMethod.userChange(initialUserName)){
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The null check matches each unregister to the receiver registered in the preceding
		// onResume.
		if (mNetworkReceiver != null) {
			this.unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		BaseInfo.log("PackagePayment", "onDestroy");
		// A logout page is loaded and the cache cleared before the activity is destroyed.
		webView.loadUrl("https://store-service.example/access/logout/?si=access1&l=http://portal.example/logout.htm");
		webView.clearCache(true);
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Stops any load before the default handling finishes the activity; web history is walked
		// only with ibBack, not with the back key.
		webView.stopLoading();
		super.onBackPressed();
	}
	@Override
	protected void onUserLeaveHint() {
		BaseInfo.log("PackagePayment", "onUserLeaveHint");
		BackUp.save(context);
		super.onUserLeaveHint();
	}
	
}
