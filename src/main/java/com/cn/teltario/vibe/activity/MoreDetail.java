/*
 * Shows the detail screen for one ItemAll passed in the launching intent under "item", and
 * finishes at once when none is given. onCreate calls BackUp.restore and sets up shared helpers
 * before super.onCreate, then fills the text views from the item and starts an asynchronous cover
 * image load whose callback checks the destroyed flag. The orientation-dependent title art and
 * padding are applied at creation and again on every configuration change. A connectivity receiver
 * is registered in onResume and unregistered in onPause, and BackUp.save runs when the user leaves
 * the screen.
 */
package com.cn.teltario.vibe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.backup.BackUp;
import com.cn.teltario.vibe.control.NetworkStateChangeReceiver;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncLoader;
import com.cn.teltario.vibe.util.InitData;

public class MoreDetail extends Activity {
	private static final String TAG=MoreDetail.class.getSimpleName();
	
	private View background;
	private View llParent;
	
	private TextView tvWelcome;

	
	
	// title
	private TextView tvTitle;
	private TextView tvSubtitle;
	private ImageView ivImage;
	
	// info
	private TextView tvContentName;
	private TextView tvReturn;
	
	private TextView tvSPName;
	private TextView tvDetailText;
	private TextView tvFlag;

	
	
	private NetworkStateChangeReceiver mNetworkReceiver = null;
	
	/**
	 * Set only from the intent extras; when it stays null onCreate finishes before any view is
	 * inflated, so the rest of onCreate can rely on it being non-null.
	 */
	private ItemAll item = null;
	/**
	 * Set in onDestroy and read by the image callback, so a load that completes after destruction
	 * leaves ivImage alone.
	 */
	private boolean destroyed = false;
	
	private BaseInfo baseInfo=BaseInfo.getInstance();
	/**
	 * Read once in onCreate; it picks the orientation lock, whether the category or the welcome
	 * view is used, and whether applyOrientationLayout sets padding.
	 */
	private boolean isA66;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These set-up calls run before super.onCreate; all except NewHeader.initial and
		// setAPLocale take the application context rather than the activity.
		context=getApplicationContext();
		BackUp.restore(context);
		NewHeader.getInstance().initial(this);
		baseInfo.setAPLocale(this);
		InitData.setAPFilePath(context);
		DataBaseAdapter.initial(context);
		isA66=PubMethod.isA66(context);

		super.onCreate(savedInstanceState);

        Intent intent = getIntent();  
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
			item = bundle.getParcelable("item");
        }
		
        // Without an item the activity ends here, before requestWindowFeature and setContentView,
        // so no views are created.
        if (item == null) {
        	finish();
        	return;
        }

		// The platform requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// A66 stays in portrait
		if(isA66){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.moredetail);
		background=findViewById(R.id.md_bar_background);
		llParent=findViewById(R.id.md_ll_parent);
		applyOrientationLayout(background, llParent);
		// With isA66 the category label is filled and tvWelcome stays null; otherwise tvWelcome is
		// kept and its text is set in onResume under the same flag.
		if(isA66){
		    TextView tvCategory = (TextView) findViewById(R.id.md_tv_category);
		    tvCategory.setText(PubMethod.getCategoryStrId(item.getCategoryId()));
		}else{
			tvWelcome=(TextView)findViewById(R.id.md_tv_welcome);
		}
		
		tvContentName = (TextView) findViewById(R.id.md_contentname);
		tvContentName.setText(item.getContentname());

		tvDetailText = (TextView) findViewById(R.id.md_detail_text);
		tvDetailText.setText(PubMethod.getDetailText(item));

		tvFlag = (TextView) findViewById(R.id.md_flag);
		PubMethod.setViewFlag(context,tvFlag, item, false, false);

		tvReturn = (TextView) findViewById(R.id.md_tv_return);
		tvReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		tvSPName = (TextView) findViewById(R.id.md_spname);
		tvSPName.setText(item.getSpName());

		tvSubtitle = (TextView) findViewById(R.id.md_subtittle);
		tvSubtitle.setText(item.getSubCategoryName());

		tvTitle = (TextView) findViewById(R.id.md_title);
		tvTitle.setText(PubMethod.getTitleString(item, context));

		ivImage = (ImageView) findViewById(R.id.md_image);
		// Placeholder shown until the asynchronous load delivers a drawable.
		ivImage.setImageResource(R.drawable.asus_ep_c86);

		ivImage.setTag(item.getCoverpicuri_small());
		AsyncLoader.getInstance().loadImageDrawable(
				item.getCoverpicuri_small(), item,
				new AsyncLoader.IImageCallback() {
					@Override
					public void imageLoaded(String imageUrl, Drawable drawable) {
						// The callback can arrive after onDestroy, so it returns without touching
						// the view.
						if (destroyed) {
							return;
						}
						// A null drawable leaves the placeholder in place.
						if (drawable != null) {
							ivImage.setImageDrawable(drawable);
						}
					}
				});
	}

	/**
	 * Picks the title bar art for the current orientation. Padding is in raw pixels: 50 left and
	 * right in portrait, 100 in landscape, 20 top and bottom in both. When isA66 is true, the
	 * padding is left as the layout sets it.
	 */
	private void applyOrientationLayout(View background,View llParent) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			background.setBackgroundResource(R.drawable.asus_ep_title_p);
			if (!isA66) {
				llParent.setPadding(50, 20, 50, 20);
			}
		} else {
			background.setBackgroundResource(R.drawable.asus_ep_title_l);
			if (!isA66) {
				llParent.setPadding(100, 20, 100, 20);
			}
		}
	}
	/**
	 * Reapplies title art and padding for the new orientation on the views already inflated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientationLayout(background, llParent);
	}

	@Override
	protected void onPause() {
		// The null check pairs each unregister with the receiver created in the preceding
		// onResume; a new receiver is built on every resume.
		if (mNetworkReceiver != null) {
			this.unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The welcome text is recomputed on every resume, not only at creation.
		if(!isA66){
			tvWelcome.setText(PubMethod.getWelcomeString(context));
		}
		mNetworkReceiver = new NetworkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filter);
		super.onResume();
	}
	@Override
	protected void onUserLeaveHint() {
		BaseInfo.log(TAG, "onUserLeaveHint");
		// Pairs with BackUp.restore at the start of onCreate.
		BackUp.save(context);
		super.onUserLeaveHint();
	}
}
