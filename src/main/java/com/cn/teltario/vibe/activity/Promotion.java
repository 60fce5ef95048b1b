/*
 * Shows the promotion web page whose URL comes from BaseInfo.getPromotionPageUrl at creation.
 * Optional intent extras mark an external launch and carry a category id and main category id,
 * used when the main-menu label opens the main page before going back. A loading view covers the
 * WebView from page start until progress reaches 65, the page finishes or a load error arrives.
 * Links with the custom scheme prefix go to the inner browser or a detail page through PubMethod,
 * any other link or any failed route goes to PubMethod.intentUrl, and the WebView never follows a
 * link itself.
 */
package com.cn.teltario.vibe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;

public class Promotion extends Activity {
	private static final String TAG = Promotion.class.getSimpleName();
    View vTitleBg;
    private Context context;
    TextView vTitleText;
    WebView  webView;
    View loadingView;
    private ProgressBar progressBar;
    View vRefresh;
    TextView tvMainmenu;
    
    BaseInfo baseInfo=BaseInfo.getInstance();
    
	private NetworkStateChangeReceiver mNetworkReceiver = null;
	/**
	 * Fixed in onCreate; refresh reloads this URL, not whatever page is currently shown.
	 */
	String url=null;
	
    /**
     * Defaults of false, 1 and "music" apply when there are no extras or a key is missing.
     */
    private boolean outEdm=false;//来自edm的外部跳转标致
    private int  categoryId=1;//外部跳转下的主目录下的categoryId
    private String maincategoryId="music";
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	BaseInfo.log(TAG, "onCreate");
        context = getApplicationContext();
        BackUp.restore(context);
        url=baseInfo.getPromotionPageUrl();
        BaseInfo.getInstance().setAPLocale(context);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// A66 stays in portrait
		if(PubMethod.isA66(context)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
        //外部跳转参数
        Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			outEdm=bundle.getBoolean("outer_edm",false);
			categoryId=bundle.getInt("external_clicked_id", 1);
			maincategoryId=bundle.getString("external_main_categoty_id", "music");
		}
        
        setContentView(R.layout.promotion);
        progressBar=(ProgressBar) findViewById(R.id.promotion_progress);
        loadingView = findViewById(R.id.promotion_loading);

        vTitleBg= findViewById(R.id.promotion_tittle_bg);
        vTitleText= (TextView) findViewById(R.id.promotion_tittle);
    	tvMainmenu=(TextView) findViewById(R.id.promotion_mainmenu);
    	tvMainmenu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点击优惠页面返回自由通道的主页
			    if(outEdm){
				    PubMethod.openMainPage(Promotion.this,categoryId,maincategoryId);
			    }
				onBackPressed();
			}
		});
    	
        vRefresh= findViewById(R.id.promotion_refresh);
        
        webView= (WebView) findViewById(R.id.promotion_webview);
        PubMethod.setWebView(webView,true,false);
		// Starts the page at 100 percent scale.
		webView.setInitialScale(100);//初始的缩放尺寸
		
		webView.setWebViewClient(new WebViewClient(){
		    @Override  
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {    
				BaseInfo.log("shouldOverrideUrlLoading", url);
				boolean result=false;
				// The prefix test ignores case and needs at least one character after it. For the
				// prefix followed by "page", tmpurl is "page" normalized by validateUrlForEdm; a
				// supported protocol opens the inner browser, otherwise openDetailPage receives
				// the full original URL.
				if(url.toLowerCase().startsWith("asusvibe://")&&url.length()>"asusvibe://".length()){
					String tmpurl=url.substring("asusvibe://".length());
					tmpurl=PubMethod.validateUrlForEdm(tmpurl);
					if(PubMethod.isSupportedProtocol(tmpurl)){
						result=PubMethod.openInnerBrowser(Promotion.this, tmpurl,true);
					}else{
						result=PubMethod.openDetailPage(url, Promotion.this,true);
					}
				}
				// Also reached for links without the prefix and for routes that returned false.
				if(!result){PubMethod.intentUrl(Promotion.this, url);}
	            // Returning true for every link keeps the WebView from loading it itself.
	            return true;
		    }
			 
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.INVISIBLE);
				view.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
			}
		
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				BaseInfo.log("onPageStarted", url);
				// The progress bar stays hidden at page start; the chrome client shows it from 65
				// percent.
				progressBar.setVisibility(View.INVISIBLE);
				view.setVisibility(View.INVISIBLE);
				loadingView.setVisibility(View.VISIBLE);
			}
		 
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.INVISIBLE);
				view.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
			}
			 
			 
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				try {
					handler.cancel();
				} catch (Exception e) {
			}
				
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Values above 100 are ignored. From 65 on the page is revealed early with the bar
				// visible and the loading cover hidden; onPageFinished hides the bar again.
				if(progress<=100){
					progressBar.setProgress(progress);
					if(progress>=65){//提前显示页面
						progressBar.setVisibility(View.VISIBLE);
						view.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		// The refresh view may be absent from the layout, hence the null check.
		if(vRefresh!=null){
			vRefresh.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The current load is stopped before reloading the original promotion URL.
					webView.stopLoading();
					webView.loadUrl(url);
				}
			});
		}
		
		setPicBackground();
		
		webView.loadUrl(url);
	}

	@Override
    public void onBackPressed() {
		BaseInfo.log(TAG, "onBackPressed");
		// The cache is cleared here and again in onDestroy.
		webView.clearCache(true);
    	super.onBackPressed();
    }

    @Override
    protected void onResume() {
		mNetworkReceiver = new NetworkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filter);
		super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	setPicBackground();
		// Unless a debug locale is active, title and main-menu texts are reloaded from resources,
		// along with the orientation-specific title art.
		if(!baseInfo.isDebugLocale()){	
			if(vTitleText!=null){vTitleText.setText(R.string.welcometo);}
			tvMainmenu.setText(R.string.main_menu);
		}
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
		webView.clearCache(true);
		super.onDestroy();
	}
	
	
	private void setPicBackground(){
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			vTitleBg.setBackgroundResource(R.drawable.asus_ep_title_p);
		}else{
			vTitleBg.setBackgroundResource(R.drawable.asus_ep_title_l);
		}
    }
    
	@Override
	protected void onUserLeaveHint() {
		BaseInfo.log(TAG, "onUserLeaveHint");
		BackUp.save(context);
		super.onUserLeaveHint();
	} 
}
