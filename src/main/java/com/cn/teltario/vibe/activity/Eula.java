/*
 * Shows the license agreement and records acceptance in private shared preferences, then forwards
 * the user to a destination chosen from the launch data. The launch data is an optional deep-link
 * string, a category id and a main category id. It comes from the intent extras on first creation
 * and from the saved state afterwards, and onSaveInstanceState writes it back under the same keys.
 * The confirm button stays disabled until the agree box is checked; pressing it stores 1 and calls
 * redirect. onResume skips the screen entirely once ShowEula reports acceptance. Initial also
 * calls the static redirect and ShowEula.
 */
package com.cn.teltario.vibe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.backup.BackUp;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.ExternalIntent;

public class Eula extends Activity {

	/**
	 * Used both as the preferences file name and as the key of the stored acceptance value.
	 */
	private static final String EULA_VERSION = "EULAVersion";
	/**
	 * A stored value at or below this means not yet accepted; accepting writes 1, so any later
	 * check reads 1 > 0.
	 */
	private static final int DEFAULT_EULA_VALUE = 0;
	private Context context;
	private String edmString = null;
	private int categoryId = 1;
	private String maincategoryId = "music";
	private BaseInfo baseInfo = BaseInfo.getInstance();
	
	/**
	 * Uses the same defaults as the field initializers, so a missing key yields category 1 and
	 * "music"; a null bundle leaves the fields as they are.
	 */
	private void getData(Bundle bd) {
		if(bd != null){
			edmString = bd.getString(Initial.EDM_STR,null);
			categoryId = bd.getInt("external_clicked_id", 1);
			maincategoryId = bd.getString("external_main_categoty_id", "music");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = getApplicationContext();
		// Restores backed-up state before the locale and launch data are read; onUserLeaveHint
		// saves it.
		BackUp.restore(context);
		//设置语言
		baseInfo.setAPLocale(this);
		
		//获取参数
		if(savedInstanceState == null){
			Intent i = getIntent();
			if(i != null){
				Bundle bd = i.getExtras();
				if (bd != null) {
		        	getData(bd);
		        }
			}
		}else{
			getData(savedInstanceState);
		}
		
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);	
		//屏幕方向强制动态切换
		if (PubMethod.isA66(context))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		//关联布局文件
		setContentView(R.layout.eula);
		
		final TextView confirm = (TextView) findViewById(R.id.confirm);
		final TextView content = (TextView) findViewById(R.id.licence_content);
		Spanned span = Html.fromHtml(getString(R.string.license_message));
		try {
			// Working on the plain string drops the HTML styling; if the conversion throws, the
			// styled text is shown unchanged instead.
			String temp = ToDBC(span.toString());
			content.setText(temp); 
		} catch (Exception e) {
			content.setText(span);
		}
		
		final CheckBox agree = (CheckBox) findViewById(R.id.agreeCheck);
		// Starts the button in step with the box; the change listener below keeps them matched
		// afterwards.
		confirm.setEnabled(agree.isChecked());

		
		final TextView terms = (TextView) findViewById(R.id.terms);
		terms.setText(Html.fromHtml(getString(R.string.terms_of_use)));
		
		final TextView privacy = (TextView) findViewById(R.id.privacy);
		privacy.setText(Html.fromHtml(getString(R.string.privacy_policy)));
		
		//事件注册
		terms.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				PubMethod.intentUrl(Eula.this, getString(R.string.terms_url));
			}
		});
		
		privacy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				PubMethod.intentUrl(Eula.this, getString(R.string.privacy_url));				
			}
			
		});
		
		agree.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				confirm.setEnabled(isChecked);
			}
		});
		
		
		confirm.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final SharedPreferences preferences = getSharedPreferences(
						EULA_VERSION, MODE_PRIVATE);

                final SharedPreferences.Editor preEdit = preferences.edit();
				// commit writes synchronously, so a ShowEula call made after this already sees the
				// acceptance.
				preEdit.putInt(EULA_VERSION, 1);
                preEdit.commit();
				redirect(edmString, categoryId, maincategoryId, baseInfo, Eula.this); 
			}
		});	
	}

	@Override
    protected void onResume() {
		try {
			// Already accepted: navigate on at once without showing the screen. Any exception is
			// swallowed, and the screen then stays up.
			if(!ShowEula(this))
				redirect(edmString, categoryId, maincategoryId, baseInfo, this);
		} catch (Exception e) {
		}
        super.onResume();
    }
	
	@Override
	public void onBackPressed() {
        // External launch data is reset only when no deep link was given.
        if (edmString == null) {
        	ExternalIntent.resetToDefault();
        }
        super.onBackPressed();
	}
	
	@Override
    protected void onUserLeaveHint() {
		BaseInfo.log(Eula.class.getSimpleName(), "onUserLeaveHint");
		BackUp.save(context);
        super.onUserLeaveHint();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(Initial.EDM_STR, edmString);
		outState.putInt("external_clicked_id", categoryId);
		outState.putString("external_main_categoty_id", maincategoryId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Converts full-width characters to half-width. The ideographic space 12288 becomes a plain
	 * space, and chars from 65281 to 65374 shift down by 65248; for example, 65313 becomes 65,
	 * 'A'. All other chars pass through unchanged.
	 */
	private static  String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i< c.length; i++) {
        	if (c[i] == 12288) {
        		c[i] = (char) 32;
        		continue;
             }
             if (c[i]>65280&& c[i]<65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
	}

	//根据不同情况跳转页面
	public static final void redirect(String edmString, int categoryid, 
				String maincategoryId, BaseInfo baseInfo, Activity currentActivity){
		if (baseInfo == null || currentActivity == null)
			return;
		
		if (edmString != null) {
			if (edmString.toLowerCase().startsWith("asusvibe://")) {
				BaseInfo.log("outer_edm", edmString);				
				// The prefix is 11 characters, so a link of only the prefix has no remainder and
				// falls through to the main page.
				int protocolLength = "asusvibe://".length();
				if (edmString.length() > protocolLength) {
					String tmpurl = edmString.substring(protocolLength);
					tmpurl = PubMethod.validateUrlForEdm(tmpurl);
					if (PubMethod.isSupportedProtocol(tmpurl)) {
						// open web
						if (PubMethod.openInnerBrowser(currentActivity, tmpurl, true)) {
							currentActivity.finish();
							return;
						}
					} else {
						// The full link, prefix included, is passed here, not the stripped
						// remainder.
						if (PubMethod.openDetailPage(edmString, currentActivity, true)) {
							currentActivity.finish();
							return;
						}
					}
				}				
			}
			else if (baseInfo.getPromotionPageUrl_DB() != null) {				
				// The stored promotion URL only gates this branch; the category values are what
				// get passed on.
				if (edmString.toLowerCase().startsWith("promotion://")) {
					if (PubMethod.openPromotionPage(currentActivity, true,
							categoryid, maincategoryId)) {
						currentActivity.finish();
						return;			
					}
				}		
			}
		}
		
		PubMethod.openMainPage(currentActivity, categoryid, maincategoryId);
		currentActivity.finish();
				
	}
	
	/**
	 * Returns true, meaning the agreement must be shown, when nothing above the default is stored,
	 * and also for a null activity.
	 */
	public static final boolean ShowEula(Activity activity) {		
		if (activity == null)
			return true;
		
		final SharedPreferences preferences = activity.getSharedPreferences(
				EULA_VERSION, MODE_PRIVATE);
		int version = preferences.getInt(EULA_VERSION, DEFAULT_EULA_VALUE);
		
		if(version <= DEFAULT_EULA_VALUE)
			return true;
		return false;
	}
}
