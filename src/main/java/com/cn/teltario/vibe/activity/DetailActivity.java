/*
 * Shows the detail screen for one catalogue item, together with a gallery of recommended items and
 * up to three advertisement web views. onCreate restores the item and recommendation list from the
 * intent extras or the saved bundle. It then calls getRecommend to fill an empty list and
 * getItemDetail to render. Both go through invalidateDetailView, which draws everything from the
 * current item and starts image loads. Async detail, package and recommendation callbacks only
 * redraw when their result still equals the field item, which gallery selection replaces. All
 * buttons share one click listener that switches on each view's Integer tag. The render code
 * rewrites those tags, so a button's action follows its current label. A DownloadObserver feeds
 * the handler, which redraws when a tracked download reaches 100.
 */
package com.cn.teltario.vibe.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.adapter.DetailAdapter;
import com.cn.teltario.vibe.backup.BackUp;
import com.cn.teltario.vibe.control.DownloadObserver;
import com.cn.teltario.vibe.control.NetworkStateChangeReceiver;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.RuleInfo;
import com.cn.teltario.vibe.db.UrlType;
import com.cn.teltario.vibe.file.FileType;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.pubenum.DeviceInfo;
import com.cn.teltario.vibe.net.pubclass.OuterEdm;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncLoader;
import com.cn.teltario.vibe.util.AsyncTaskFactory;
import com.cn.teltario.vibe.util.DownloadUtil;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.Tools;
import com.cn.teltario.vibe.util.ViewControl;
import com.cn.teltario.vibe.view.MoreTextView;

import java.util.ArrayList;

/**
 * Reports the outer_edm extra through isOuterEdm and also uses that flag to decide whether onPause
 * saves the session id.
 */
public class DetailActivity extends Activity implements OuterEdm {
	public static final String TAG = DetailActivity.class.getSimpleName();
	/**
	 * Saved-state key under which initialUserName survives recreation.
	 */
	private static final String INITIAL_USER_NAME = "initial_user";

	private static final boolean WV_SAVE_INSTANCE = false;
	private static final String WEB_TAG1 = "webview1";
	private static final String WEB_TAG2 = "webview2";
	private static final String WEB_TAG3 = "webview3";
	private Context context;
	private boolean isA66;
	private DetailAdapter adapter;
	private WebView wvADOne;
	private WebView wvADtwo;
	private WebView wvADThree;
	private ImageView image;
	private View imageLoading;
	private Gallery mGallery;
	private TextView tvContent;
	private TextView tvSp;
	private TextView tvSub;
	private TextView tvFlag;
	private TextView spLogo;
	private TextView tvRecommend;
	private MoreTextView tvDetail;
	private View recomLoading;
	private TextView tvMoreDetail;
	private TextView tvLeft;
	private TextView tvRight;
	private TextView tvTry;
	private TextView tvTodo;
	private TextView tvCart;
	private TextView tvFavorite;
	private TextView tvReturn;
	/**
	 * Two label resource ids filled by getTextIds on every render: index 0 labels the try button
	 * and index 1 the play button.
	 */
	int[] ids;

	/**
	 * Backing list of the gallery adapter; the same instance is handed to DetailAdapter, so it is
	 * cleared and refilled in place rather than reassigned.
	 */
	private ArrayList<ItemAll> items;
	/**
	 * Item currently shown; gallery selection replaces it, and async callbacks compare their
	 * result against it before redrawing.
	 */
	private ItemAll item;
	/**
	 * Read from the "outer_edm" extra; forwarded to MoreDetail and checked in onPause.
	 */
	private boolean outEdm = false;
	/**
	 * User name captured on first creation and carried through saved state.
	 */
	private String initialUserName = null;
	private NetworkStateChangeReceiver mNetworkReceiver = null;
	private boolean portrait = false;
	/**
	 * Snapshot of the global refresh code; onResume compares it with InitData.RefCode to choose
	 * between a full data refresh and a redraw.
	 */
	private int refreshCode = InitData.RefCode;
	private TextView tvTitle;
	private DownloadObserver mObserver = null;
	/**
	 * Taken from the item at creation only; it decides between the content layout and the shop
	 * layout and is not changed by gallery selection.
	 */
	private int categoryId = 1;
	/**
	 * Position of item inside items; the arrow buttons step from it.
	 */
	private int galleryIndex = 0;
	/**
	 * Number of entries in items; 0 triggers a fetch, exactly 1 hides the gallery, more than 1
	 * shows it with arrows.
	 */
	private int recommendSize = 0;
	private BaseInfo baseInfo = BaseInfo.getInstance();

	/**
	 * Re-snapshots the global refresh code so the next onResume redraws instead of calling
	 * refreshCurrentData.
	 */
	public void synRefreshCode() {
		refreshCode = InitData.RefCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Process-wide helpers are initialised with the application context before anything below
		// uses them.
		context = getApplicationContext();
		NewHeader.getInstance().initial(this);
		BackUp.restore(context);
		baseInfo.setAPLocale(this);
		InitData.setAPFilePath(context);
		DataBaseAdapter.initial(context);
		DownloadUtil.init(context);
		isA66 = PubMethod.isA66(context);
		super.onCreate(savedInstanceState);
		// A fresh start reads the item from the intent extras; a recreated activity reads the
		// saved bundle, which also carries the recommendation list.
		if (savedInstanceState == null) {
			Intent i = this.getIntent();
			Bundle bd = i.getExtras();
			if (bd != null) {
				item = bd.getParcelable("item");
				outEdm = bd.getBoolean("outer_edm", false);
			}
			initialUserName = baseInfo.getUserName();
		} else {
			refreshCode = savedInstanceState.getInt("refreshCode");
			item = savedInstanceState.getParcelable("item");
			items = savedInstanceState.getParcelableArrayList("items");
			outEdm = savedInstanceState.getBoolean("outer_edm", false);
			initialUserName = savedInstanceState.getString(INITIAL_USER_NAME);
		}

		// item must be present by now, from either source; a missing item fails at this call.
		categoryId = item.getCategoryId();
		// With a restored list the gallery state comes straight from it; otherwise an empty list
		// is created for getRecommend to fill.
		if (items == null) {
			items = new ArrayList<ItemAll>();
		} else {
			recommendSize = items.size();
			galleryIndex = items.indexOf(item);
		}

		// The adapter wraps the items list object itself, so later in-place changes only need
		// notifyDataSetChanged.
		if (adapter == null) {
			adapter = new DetailAdapter(this, items);
		}
		// Orientation at creation decides whether a hidden gallery is GONE (portrait) or INVISIBLE
		// (landscape, keeping its space), and also picks the ad scale.
		portrait = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		// When isA66 is true the screen is locked to sensor portrait; otherwise orientation
		// follows the system.
		if (isA66) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.item_detaill);
		ActionBar bar = getActionBar();
		// The custom bar layout is installed only once, when the bar has no custom view yet.
		if (bar.getCustomView() == null) {
			bar.setCustomView(R.layout.user_bar);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayShowHomeEnabled(false);
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			bar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.asus_ep_title_p));
		} else {
			bar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.asus_ep_title_l));
		}
		// invalidateBar reads item's category, so it runs after item is set.
		invalidateBar();

		wvADOne = (WebView) findViewById(R.id.ad_one);
		wvADtwo = (WebView) findViewById(R.id.ad_two);
		wvADThree = (WebView) findViewById(R.id.ad_three);
		// Ad slots are numbered 1 to 3 for getAdInfoUrl; when isA66 is true only slot 1 is loaded
		// and the others are hidden.
		setWebView(wvADOne, 1, savedInstanceState);
		if (isA66) {
			wvADtwo.setVisibility(View.GONE);
			wvADThree.setVisibility(View.GONE);
		} else {
			setWebView(wvADtwo, 2, savedInstanceState);
			setWebView(wvADThree, 3, savedInstanceState);
		}

		imageLoading = findViewById(R.id.image_loading);
		recomLoading = findViewById(R.id.recommend_loading);
		mGallery = (Gallery) findViewById(R.id.gallery);
		image = (ImageView) findViewById(R.id.image);
		tvContent = (TextView) findViewById(R.id.content_name);
		tvSp = (TextView) findViewById(R.id.sp_name);
		tvSub = (TextView) findViewById(R.id.sub_name);
		tvFlag = (TextView) findViewById(R.id.flag);
		spLogo = (TextView) findViewById(R.id.sp_logo);
		spLogo.setVisibility(View.GONE);
		tvRecommend = (TextView) findViewById(R.id.recommend);
		tvDetail = (MoreTextView) findViewById(R.id.detail);
		tvMoreDetail = (TextView) findViewById(R.id.more_detail);
		// Each clickable view carries an Integer tag that the shared listener switches on. tvTodo,
		// tvCart and tvFavorite get their tags later from invalidateDetailView, so their meaning
		// changes with what is rendered.
		tvMoreDetail.setTag(R.id.more_detail);
		tvMoreDetail.setOnClickListener(mOnClickListener);
		tvDetail.setvMore(tvMoreDetail);
		tvLeft = (TextView) findViewById(R.id.gLeft);
		tvRight = (TextView) findViewById(R.id.gRight);
		tvTry = (TextView) findViewById(R.id.tvtry);
		tvTodo = (TextView) findViewById(R.id.todo);
		tvCart = (TextView) findViewById(R.id.cart);
		tvFavorite = (TextView) findViewById(R.id.favorite);
		tvReturn = (TextView) findViewById(R.id.tv_return);
		tvReturn.setTag(R.id.tv_return);
		tvReturn.setOnClickListener(mOnClickListener);
		tvTitle = (TextView) findViewById(R.id.title);
		tvLeft.setTag(R.id.gLeft);
		tvLeft.setOnClickListener(mOnClickListener);
		tvRight.setTag(R.id.gRight);
		tvRight.setOnClickListener(mOnClickListener);
		tvTry.setTag(R.id.tvtry);
		tvTry.setOnClickListener(mOnClickListener);
		tvTodo.setOnClickListener(mOnClickListener);
		tvCart.setOnClickListener(mOnClickListener);
		tvFavorite.setOnClickListener(mOnClickListener);
		mGallery.setSpacing(0);
		mGallery.setUnselectedAlpha(0.3f);
		mGallery.setAdapter(adapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				BaseInfo.log(TAG, "onItemSelected position = " + position);
				onGallerySelect(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				BaseInfo.log(TAG, "onNothingSelected");
			}
		});

		// A restored list of 0 items hides the gallery and fetches recommendations; more than 1
		// shows it; exactly 1 hides it without fetching.
		if (recommendSize < 1) {
			if (portrait) {
				setGalleryVisible(View.GONE);
			} else {
				setGalleryVisible(View.INVISIBLE);
			}
			getRecommend(item, true);
		} else if (recommendSize > 1) {
			setGalleryVisible(View.VISIBLE);
		} else {
			if (portrait) {
				setGalleryVisible(View.GONE);
			} else {
				setGalleryVisible(View.INVISIBLE);
			}
		}
		// Renders immediately from the item as it is and fetches its detail if it is not yet
		// loaded.
		getItemDetail(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys mirror those read back in onCreate's saved-state branch.
		outState.putInt("refreshCode", refreshCode);
		outState.putParcelable("item", item);
		outState.putParcelableArrayList("items", items);
		outState.putBoolean("outer_edm", outEdm);
		outState.putString(INITIAL_USER_NAME, initialUserName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseInfo.log(TAG, "onActivityResult requestCode = " + requestCode
				+ ", resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The observer may still be registered if the tracked download never reported 100.
		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Example: position 2 of 5 items shows "(3/5)" with both arrows enabled; position 0 disables
	 * left and position 4 disables right.
	 */
	public void onGallerySelect(int position) {
		galleryIndex = position;
		item = items.get(position);
		try {
			tvRecommend.setText(getString(R.string.recommend) + " ("
					+ (position + 1) + "/" + recommendSize + ")");
		} catch (Exception e) {
		}
		tvLeft.setEnabled(position != 0);
		tvRight.setEnabled(position != (recommendSize - 1));
		// Cached detail is redrawn directly; otherwise getItemDetail renders the partial item and
		// fetches the rest.
		if (item.isContainsDetail()) {
			invalidateDetailView(item);
		} else {
			getItemDetail(item);
		}
	}

	public void invalidateBar() {
		// Sets the bar's title text and wires the refresh button if the layout has one.
		View customView = getActionBar().getCustomView();
		if (customView != null) {
			if (isA66) {
				TextView tvCategory = (TextView) customView
						.findViewById(R.id.tv_d_category);
				tvCategory.setText(PubMethod.getCategoryStrId(item
						.getCategoryId()));
			} else {
				TextView tv = (TextView) customView.findViewById(R.id.app_title);
				tv.setText(PubMethod.getWelcomeString(context));
			}

			View refresh = customView.findViewById(R.id.detail_refresh);
			if (refresh != null) {
				refresh.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A visible gallery already has data, so only its views are redrawn;
						// otherwise recommendations are fetched again for the item from the
						// launching intent. The detail is then re-rendered with forced picture
						// reloads and the ads are reloaded.
						if (mGallery.getVisibility() == View.VISIBLE) {
							adapter.notifyDataSetChanged();
						} else {
							getRecommend();
						}
						getItemDetail(item, true);
						refreshADs();
					}
				});
			}
		}
	}

	private void refreshADs() {
		refreshWebView(wvADOne);
		if (isA66) {
			wvADtwo.setVisibility(View.GONE);
			wvADThree.setVisibility(View.GONE);
		} else {
			refreshWebView(wvADtwo);
			refreshWebView(wvADThree);
		}
	}

	/**
	 * Only ad views that are not VISIBLE are reloaded, meaning those still loading or hidden after
	 * an error. The new client starts with its error flag cleared.
	 */
	private void refreshWebView(WebView webView) {
		if (webView.getVisibility() != View.VISIBLE) {
			webView.setWebViewClient(new WebViewClientForADs());
			webView.reload();
		}
	}

	public void invalidateDetailView() {
		invalidateDetailView(item);
	}

	public void invalidateDetailView(ItemAll tmp) {
		invalidateDetailView(tmp, false);
	}

	/**
	 * Draws every field from tmp and starts image loads. The tags on spLogo and image hold the URL
	 * last requested, so an unchanged URL is not loaded again unless refreshPic forces it.
	 */
	private void invalidateDetailView(ItemAll tmp, boolean refreshPic) {
		ids = getTextIds(tmp.getMaincategoryid());
		ViewControl.setTextViewText(tvContent, tmp.getContentname(),
				R.string.contentname, false);
		ViewControl.setTextViewText(tvSp, tmp.getSpName(), R.string.spname,
				false);
		ViewControl.setTextViewText(tvSub, tmp.getSubCategoryName(),
				R.string.subtitle, false);
		tvTitle.setText(PubMethod.getTitleString(tmp, context));

		String logoUrl = RespVibeAuthDB.getSPLogoUriById(
				tmp.getMaincategoryid(), tmp.getSpid());
		String logoTag = (String) spLogo.getTag();
		if (refreshPic || logoTag == null || !logoTag.equals(logoUrl)) {
			BaseInfo.log(TAG, "logoUrl = " + logoUrl);
			spLogo.setTag(logoUrl);
			// The logo view stays hidden until a non-null drawable arrives.
			AsyncLoader.getInstance().loadImageDrawable(logoUrl, logoUrl, -1,
					new AsyncLoader.IImageCallback() {
						@Override
						public void imageLoaded(String tag, Drawable drawable) {
							if (drawable != null) {
								spLogo.setCompoundDrawablesWithIntrinsicBounds(
										drawable, null, null, null);
								spLogo.setVisibility(View.VISIBLE);
							}
						}
					});
		}
		PubMethod.setViewFlag(getApplicationContext(), tvFlag, tmp, false,
				false);
		// Content categories get favorite and play controls; every other category gets the shop
		// controls: try, buy and cart.
		if (Tools.isContent(categoryId)) {
			// The icon resource also becomes the tag, so the click listener knows whether a click
			// should add or remove the favorite.
			if (DataBaseAdapter.getInstance().isInMyFavorite(tmp)) {
				tvFavorite.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.xml.d_asus_ep_fav_nor, 0);
				tvFavorite.setTag(R.xml.d_asus_ep_fav_nor);
			} else {
				tvFavorite.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.xml.d_asus_ep_fav_dis, 0);
				tvFavorite.setTag(R.xml.d_asus_ep_fav_dis);
			}
			tvFavorite.setVisibility(View.VISIBLE);
			// The tag stays R.string.play, so a click still plays, while the visible text is
			// replaced by the category-specific label from ids[1].
			setTodoViewText(tvTodo, R.string.play,
					R.xml.d_asus_ep_play, 0);
			tvTodo.setText(ids[1]);
			// The local content row decides the play button. A downloadstatus other than 1
			// disables it, and status 4 also starts watching that download-manager row. Status 1
			// keeps it enabled and switches to an install label when installAPK returns false.
			Cursor cur = DataBaseAdapter.getInstance().queryMyContentTable(
					tmp.getUserid(), tmp.getItemid());
			if (Tools.openCursor(cur)) {
				int status = cur.getInt(cur.getColumnIndex("downloadstatus"));
				String filename = cur.getString(cur
						.getColumnIndex("savedfilename"));
				String packageName = cur.getString(cur
						.getColumnIndex("packagename"));
				if (status != 1) {
					tvTodo.setEnabled(false);
					if (status == 4) {
						long id = cur.getLong(cur.getColumnIndex("idindm"));
						// Each render registers anew, so the previous observer goes first.
						if (mObserver != null) {
							getContentResolver().unregisterContentObserver(mObserver);
						}
						mObserver = new DownloadObserver(this, handler, id);
						getContentResolver()
								.registerContentObserver(
										Uri.parse("content://downloads/my_downloads/" + id),
										true, mObserver);
					}
				} else if (!TodoMethod.installAPK(this, filename, packageName)) {
					setTodoViewText(tvTodo, R.string.install,
							R.xml.d_asus_ep_install, 0);
				}
			}
			// Closed on every path, whether or not a row was found.
			Tools.closeCursor(cur);
			tvTry.setVisibility(View.GONE);
			tvCart.setVisibility(View.GONE);
		} else {
			// In the cart category the cart button offers removal and is enabled. Otherwise it
			// offers adding and stays disabled until the item's detail is rendered.
			tvCart.setText(categoryId == InitData.ID_SHOPLIST_CART ? R.string.removecart : R.string.addcart);
			tvCart.setTag(categoryId == InitData.ID_SHOPLIST_CART ? R.string.removecart : R.string.addcart);
			tvCart.setEnabled(categoryId == InitData.ID_SHOPLIST_CART);
			// One specific SP id and main category pair gets the open_news label. The same pair is
			// also excluded from the buy and cart buttons below.
			if ("EB0008|Book".equalsIgnoreCase(tmp.getSpid() + "|" + tmp.getMaincategoryid())) {
				tvTry.setText(R.string.open_news);
			} else {
				tvTry.setText(ids[0]);
			}
			tvTry.setEnabled(false);
			setTodoViewText(tvTodo, R.string.buy, R.xml.d_asus_ep_add_content, 0);
			tvTodo.setEnabled(false);

			// The shop buttons start hidden and disabled; they are revealed only in the detail
			// branch further down.
			tvTry.setVisibility(View.GONE);
			tvCart.setVisibility(View.GONE);
			tvTodo.setVisibility(View.GONE);
		}
		// Cleared first so the previous item's text does not show while this item's detail is
		// missing.
		tvDetail.setText("");
		if (tmp.isContainsDetail()) {
			imageLoading.setVisibility(View.GONE);
			String imageTag = (String) image.getTag();
			String url = tmp.getCoverpicuri_big();
			// Without refreshPic the placeholder is shown while loading; a forced refresh keeps
			// the old picture until the new one arrives.
			if (refreshPic || (imageTag == null) || (!imageTag.equals(url))) {
				BaseInfo.log(TAG, "to load big pic");
				image.setTag(url);
				if (!refreshPic) {
					image.setImageResource(R.drawable.asus_ep_c86);
				}
				AsyncLoader.getInstance().loadImageDrawable(
						url,
						url,
						108900,
						new AsyncLoader.IImageCallback() {
							@Override
							public void imageLoaded(String tag,
									Drawable drawable) {
								// The tag check drops a late image that was requested for an
								// earlier item after the view has moved on to another URL.
								if ((drawable != null)
										&& (tag != null)
										&& tag.equals(image.getTag())) {
									image.setImageDrawable(drawable);
								}
							}
						});
			}
			// Shop controls depend on detail fields, so they are set up only once detail is
			// present.
			if (!Tools.isContent(categoryId)) {
				setTry(tmp);
				if (!"EB0008|Book".equalsIgnoreCase(tmp.getSpid() + "|" + tmp.getMaincategoryid())) {
					setTodo(tmp);
					tvCart.setEnabled(true);
					tvCart.setVisibility(View.VISIBLE);
				}
			}
			setDetail(tmp);
		} else {
			// Clearing the tag makes the next render with detail load the cover even if the URL
			// matches a previous one.
			image.setImageResource(R.drawable.asus_ep_c86);
			image.setTag(null);
		}
	}

	/**
	 * Clears the cached-detail flag so the current item is fetched again, with pictures forced to
	 * reload.
	 */
	public void getItemDetail() {
		item.setContainsDetail(false);
		getItemDetail(item, true);
	}

	public void getItemDetail(ItemAll tmp) {
		getItemDetail(tmp, false);
	}

	/**
	 * Renders first with whatever tmp already holds, then fetches the missing detail. The callback
	 * redraws only if the result equals the item still on screen. The spinner is hidden here only
	 * for categories that are not web content.
	 */
	private void getItemDetail(final ItemAll tmp, final boolean refreshPic) {
		invalidateDetailView(tmp, refreshPic);
		if (!tmp.isContainsDetail()) {
			AsyncLoader.getInstance().loadItemDetail(null, tmp,
					new AsyncLoader.IItemDetailCallback() {
						@Override
						public void doItemDetail(String tag, ItemAll tmp) {
							if (!Tools.webContent(categoryId)) {
								imageLoading.setVisibility(View.GONE);
							}
							if (item.equals(tmp)) {
								invalidateDetailView(tmp, refreshPic);
							}
						}
					});
		}
	}

	public void getRecommend() {
		// Uses the item from the launching intent rather than the current gallery item, and does
		// nothing when the extras lack it.
		Bundle bd = this.getIntent().getExtras();
		if (bd != null && bd.containsKey("item")) {
			ItemAll item = bd.getParcelable("item");
			getRecommend(item, false);
		}
	}

	public void getRecommend(final ItemAll tmp, final boolean auto) {
		// Only web-content categories request recommendations; others just show the image spinner
		// and hide the gallery.
		if (Tools.webContent(tmp.getCategoryId())) {
			recomLoading.setVisibility(View.VISIBLE);
			setGalleryVisible(View.INVISIBLE);
			Bundle bd = new Bundle();
			// The auto flag only changes the log flag sent with the request; onCreate passes true
			// and the refresh button passes false.
			bd.putInt("request_id", InitData.DO_RECOMMENDED);
			bd.putString("maincategory", tmp.getMaincategoryid());
			bd.putString("SPID", tmp.getSpid());
			bd.putString("subcategoryid", tmp.getSubcategoryid());
			bd.putString("spcontentid", tmp.getSpcontentid());
			bd.putString("contenttype",
					GeneralRequest.getContentType(categoryId));
			bd.putString("contentprice",
					GeneralRequest.getContentPrice(0));
			bd.putString("logF", LogFlag.getLogFlag(auto));
			AsyncTaskFactory.getInstance().addSyncTask(
					new AsyncTaskFactory.IPreExecuteCallback() {
						@Override
						public void preExecuteCallback() {
							adapter.clear();
						}
					}, null, new AsyncTaskFactory.IResultCallback() {
						@Override
						public void resultCallback(AsyncTaskFactory.AsyncResult result) {
							BaseInfo.log(TAG, "responseStatus = "
									+ result.responseStatus
									+ ", responseCount = "
									+ result.responseCount + ", size = "
									+ result.size);
							recomLoading.setVisibility(View.GONE);
							// The current item is kept in the list at its own position, or in the
							// middle if absent. Example: 7 results without it give index 3 and 8
							// entries. If it is found at index 2, it is removed and put back at 2,
							// keeping the size at 7. No results leave a single entry, so the
							// gallery is hidden.
							items.clear();
							if (result.size > 0) {
								items.addAll((java.util.List<ItemAll>) result.items);
								galleryIndex = items.indexOf(item);
								if (galleryIndex < 0) {
									galleryIndex = result.size / 2;
								} else {
									items.remove(galleryIndex);
								}
								items.add(galleryIndex, item);
								recommendSize = items.size();
								adapter.notifyDataSetChanged();
								// Setting the selection fires onItemSelected, which makes the
								// selected entry the current item.
								mGallery.setSelection(galleryIndex);
							} else {
								items.add(item);
								recommendSize = 1;
							}
							if (recommendSize > 1) {
								setGalleryVisible(View.VISIBLE);
							} else {
								if (portrait) {
									setGalleryVisible(View.GONE);
								} else {
									setGalleryVisible(View.INVISIBLE);
								}
							}
						}
					}, bd);
		} else {
			imageLoading.setVisibility(View.VISIBLE);
			if (portrait) {
				setGalleryVisible(View.GONE);
			} else {
				setGalleryVisible(View.INVISIBLE);
			}
		}
	}

	private boolean tryItem(Activity ac, int urlType,
			ItemAll item) {
		// Returns true when the click was fully handled here: a downloaded file was opened, or a
		// "downloading" toast was shown. False tells the caller to play from the network. urlType
		// PREVIEW uses the preview URI; any other value uses the premium URI.
		if (DataBaseAdapter.getInstance().getDealMethod(urlType, item) == RuleInfo.DOWNLOAD) {
			String url;
			if (urlType == UrlType.PREVIEW) {
				url = item.getPreviewuri().getValue();
			} else {
				url = item.getPremiumuri().getValue();
			}

			// The download id is looked up by URL in the local database and then queried from the
			// download manager.
			long downloadId = DataBaseAdapter.getInstance()
					.getPreviewFileInfo(url);
			Cursor cur = DownloadUtil.getInstance()
					.queryDownloadById(downloadId);
			if (Tools.openCursor(cur)) {
				int status = cur.getInt(cur
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				switch (status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					String filename = cur
							.getString(cur
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					String mimeType = cur
							.getString(cur
									.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
					// For a finished download whose file exists, an apk is opened by its package
					// name first, and other files by mime type. If opening by mime type fails, the
					// file is deleted and false is returned so the caller plays from the network.
					if (Tools.strAvailable(filename)
							&& PubMethod.isFileExists(filename)) {
						if (FileType.getFileType(filename).equalsIgnoreCase(
								"apk")) {
							// Any exception from the apk path is ignored, and the file then falls
							// through to the mime-type attempt.
							try {
								String pkg = PubMethod.getAPKPackageName(ac,
										filename);
								if (Tools.strAvailable(pkg)
										&& TodoMethod.openApk(ac, filename, pkg)) {
									Tools.closeCursor(cur);
									return true;
								}
							} catch (Exception e) {
							}
						}
						if (PubMethod.openFileByMimeType(ac, filename, mimeType)) {
							Tools.closeCursor(cur);
							return true;
						} else {
							PubMethod.deleteFile(filename);
						}
					}
					break;
				// An unfinished download only shows a toast and counts as handled, so nothing is
				// played.
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					TodoMethod.toast(ac, item.getContentname(),
							R.string.acsmDownloading);
					Tools.closeCursor(cur);
					return true;
				default:
					break;
				}
			}
			Tools.closeCursor(cur);
		}
		return false;
	}

	private void setTry(ItemAll tmp) {
		// Free items show try when either the preview or the premium URI is available; paid items
		// only when the preview is. This mirrors the try click handler, which checks preview first
		// and falls back to premium only for free items.
		if (Tools.isFree(tmp.getIsfree())) {
			if (!Tools.uriitemAvailable(tmp.getPreviewuri())
					&& !Tools.uriitemAvailable(tmp.getPremiumuri())) {
				tvTry.setVisibility(View.GONE);
			} else {
				tvTry.setVisibility(View.VISIBLE);
			}
		} else {
			tvTry.setVisibility(Tools.uriitemAvailable(tmp.getPreviewuri()) ? View.VISIBLE
					: View.GONE);
		}
		tvTry.setEnabled(tvTry.getVisibility() == View.VISIBLE);
	}

	private void setDetail(ItemAll tmp) {
		String detailText = PubMethod.getDetailText(tmp);
		if (detailText == null) {
			// INVISIBLE rather than GONE keeps the layout space when there is no detail text.
			tvDetail.setVisibility(View.INVISIBLE);
		} else {
			tvDetail.setText(detailText);
			tvDetail.setVisibility(View.VISIBLE);
		}
	}

	private void setTodo(ItemAll tmp) {
		// setTodoViewText always enables the button, so the disabled states are applied right
		// after it. A logged-in free item shows "got" when validateContent sets status 1, else
		// "free". A logged-in paid item with an empty paid field shows a disabled buy. When paid
		// passes isPaid, status 2 shows "purchased", else "download". Any other case shows the
		// package choices, which is also what a logged-out paid item gets.
		if (baseInfo.isLogin()) {
			if (Tools.isFree(tmp.getIsfree())) {
				DataBaseAdapter.getInstance().validateContent(tmp);
				if (tmp.getContentstatus() == 1) {
					setTodoViewText(tvTodo, R.string.got,
							R.xml.d_asus_ep_add_content, 0);
					tvTodo.setEnabled(false);
				} else {
					setTodoViewText(tvTodo, R.string.free,
							R.xml.d_asus_ep_add_content, 0);
				}
			} else {
				String paid = tmp.getPaid();
				if (!Tools.strAvailable(paid) && tmp.isContainsDetail()) {
					setTodoViewText(tvTodo, R.string.buy,
							R.xml.d_asus_ep_add_content, 0);
					tvTodo.setEnabled(false);
				} else if (Tools.isPaid(paid)) {
					DataBaseAdapter.getInstance().validateContent(tmp);
					if (tmp.getContentstatus() == 2) {
						setTodoViewText(tvTodo, R.string.purchased,
								R.xml.d_asus_ep_add_content, 0);
						tvTodo.setEnabled(false);
					} else {
						setTodoViewText(tvTodo, R.string.download,
								R.xml.d_asus_ep_add_content, 0);
					}
				} else {
					getPackage(tmp);
				}
			}
		} else {
			if (Tools.isFree(tmp.getIsfree())) {
				setTodoViewText(tvTodo, R.string.free,
						R.xml.d_asus_ep_add_content, 0);
			} else {
				getPackage(tmp);
			}
		}
		tvTodo.setVisibility(View.VISIBLE);
	}

	private void getPackage(final ItemAll tmp) {
		// Package choices already on the item are shown at once; otherwise they are fetched and
		// applied only if the item is still current.
		if (tmp.isContainsPackage()) {
			ViewControl.setTodoPackage(tvTodo, tmp.getPkgItemList(),
					R.xml.d_asus_ep_add_content);
		} else {
			AsyncLoader.getInstance().loadItemPackage(null, tmp,
					new AsyncLoader.IPackageCallback() {
						@Override
						public void getItemPackage(String tag, ItemAll tmp) {
							if (item.equals(tmp))
								ViewControl.setTodoPackage(tvTodo,
										tmp.getPkgItemList(),
										R.xml.d_asus_ep_add_content);
						}
					});
		}
	}

	private void setTodoViewText(TextView tv, int resource, int left, int right) {
		// Text and tag use the same string id, so the click listener dispatches on the label
		// currently shown.
		tv.setText(resource);
		tv.setTag(resource);
		tv.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
		tv.setCompoundDrawablePadding(5);
		tv.setEnabled(true);
	}

	private void setGalleryVisible(int visible) {
		// The label, gallery and both arrows always share one visibility value.
		tvRecommend.setVisibility(visible);
		mGallery.setVisibility(visible);
		tvLeft.setVisibility(visible);
		tvRight.setVisibility(visible);
	}

	private int[] getTextIds(String maincategory) {
		// Defaults are the music labels, which stay for an empty or unrecognised main category.
		// Matching ignores case, and "library" uses one label for both buttons.
		int [] ids = new int [2];
		ids[0] = R.string.dotry;
		ids[1] = R.string.play;

		if (Tools.strAvailable(maincategory)) {
			String s = maincategory.toLowerCase();
			if ("music".equalsIgnoreCase(s)) {
				ids[0] = R.string.dotry;
				ids[1] = R.string.play;
			} else if ("radio".equalsIgnoreCase(s)) {
				ids[0] = R.string.radio_dotry;
				ids[1] = R.string.radio_play;
			} else if ("game".equalsIgnoreCase(s)) {
				ids[0] = R.string.game_dotry;
				ids[1] = R.string.game_play;
			} else if ("book".equalsIgnoreCase(s)) {
				ids[0] = R.string.book_dotry;
				ids[1] = R.string.book_play;
			} else if ("magazine".equalsIgnoreCase(s)) {
				ids[0] = R.string.magazine_dotry;
				ids[1] = R.string.magazine_play;
			} else if ("comics".equalsIgnoreCase(s)) {
				ids[0] = R.string.comics_dotry;
				ids[1] = R.string.comics_play;
			} else if ("news".equalsIgnoreCase(s)) {
				ids[0] = R.string.news_dotry;
				ids[1] = R.string.news_play;
			} else if ("application".equalsIgnoreCase(s)) {
				ids[0] = R.string.trial;
				ids[1] = R.string.open_news;
			} else if ("video".equalsIgnoreCase(s)) {
				ids[0] = R.string.video_dotry;
				ids[1] = R.string.video_play;
			} else if ("audiobook".equalsIgnoreCase(s)) {
				ids[0] = R.string.audiobook_dotry;
				ids[1] = R.string.audiobooks_play;
			} else if ("library".equalsIgnoreCase(s)) {
				ids[0] = R.string.play_borrow;
				ids[1] = ids[0];
			}
		}
		return ids;
	}

	@Override
	protected void onPause() {
		// Unregisters the receiver registered in onResume, keeping the pair balanced across pause
		// and resume.
		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		if (outEdm) {
			NewHeader.getInstance().saveSID(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A new receiver is registered on every resume and released in onPause.
		mNetworkReceiver = new NetworkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filter);
		super.onResume();

		// A changed global refresh code triggers a full data refresh; otherwise the current item
		// is redrawn, which re-reads favorite and download state from the database.
		if (refreshCode != InitData.RefCode) {
			TodoMethod.refreshCurrentData(this);
		} else {
			invalidateDetailView();
		}
	}

	private void setWebView(WebView view, int index, Bundle bundle) {
		WebSettings settings = view.getSettings();
		// Ads run with JavaScript, app cache and plugins enabled and with scroll bars hidden.
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setPluginsEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		view.setHorizontalScrollBarEnabled(false);
		view.setVerticalScrollBarEnabled(false);
		view.setFocusable(true);
		view.setBackgroundColor(0);
		// The initial scale depends on orientation and device. In landscape on an XLARGE_HDPI
		// device, none is set and the WebView default applies.
		if (portrait) {
			// Portrait scales are 100 when isA66 is true, 106 on an XLARGE_HDPI device and 71
			// otherwise; landscape uses 100 except on XLARGE_HDPI.
			if (isA66) {
				view.setInitialScale(100);
			} else {
				if (PubMethod.getDeviceInfo(context) == DeviceInfo.XLARGE_HDPI) {
					view.setInitialScale(106);
				} else {
					view.setInitialScale(71);
				}
			}
		} else {
			if (PubMethod.getDeviceInfo(context) != DeviceInfo.XLARGE_HDPI) {
				view.setInitialScale(100);
			}
		}

		view.setOnClickListener(null);
		// swallow move events so the ad cannot be scrolled
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes move events, while taps still reach the web view.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		view.setWebViewClient(new WebViewClientForADs());
		// The ad URL is built from the slot index and the current item's SP id, or a null SP id
		// when there is no item.
		if (item != null) {
			view.loadUrl(baseInfo.getAdInfoUrl(index,
					item.getSpid()));
		} else {
			view.loadUrl(baseInfo.getAdInfoUrl(index, null));
		}
	}

	@Override
	public boolean isOuterEdm() {
		return outEdm;
	}

	@Override
	protected void onUserLeaveHint() {
		BaseInfo.log(TAG, "onUserLeaveHint");
		BackUp.save(context);
		super.onUserLeaveHint();
	}

	/**
	 * The tag is either a view id set in onCreate or a string or xml resource id set while
	 * rendering, so the cases mix both kinds.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			switch (tag) {
			// The icon and tag swap only when the database change succeeds, and the title is
			// recomputed after it.
			case R.xml.d_asus_ep_fav_nor:
				if (DataBaseAdapter.getInstance().deleteMyFavorite(item)) {
					tvFavorite.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.xml.d_asus_ep_fav_dis, 0);
					tvFavorite.setTag(R.xml.d_asus_ep_fav_dis);
					tvTitle.setText(PubMethod.getTitleString(item, context));
				}
				break;
			case R.xml.d_asus_ep_fav_dis:
				if (DataBaseAdapter.getInstance().addMyFavorite(item)) {
					tvFavorite.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.xml.d_asus_ep_fav_nor, 0);
					tvFavorite.setTag(R.xml.d_asus_ep_fav_nor);
					tvTitle.setText(PubMethod.getTitleString(item, context));
				}
				break;
			case R.string.addcart:
				// Logged-out users are sent to login with the cart action attached instead of
				// adding directly.
				if (baseInfo.isLogin()) {
					TodoMethod.item2Cart(DetailActivity.this, item);
				} else {
					TodoMethod.openLoginWithParams(DetailActivity.this,
							item, InitData.DO_INSERT_CART);
				}
				break;
			case R.string.buynow:
			case R.string.buy:
				TodoMethod.openPackage(DetailActivity.this, item);
				break;
			case R.id.tvtry:
				// Preview is tried first. When tryItem has not already handled it, a URI under the
				// ticket-request prefix needs a logged-in user, and otherwise the item is played.
				// Free items without a preview go through the premium URI in the same way.
				if (Tools.uriitemAvailable(item.getPreviewuri())) {
					if (!tryItem(DetailActivity.this,
							UrlType.PREVIEW, item)) {
						String url = item.getPreviewuri().getValue();
						if (url.toLowerCase().startsWith(
								"https://sp.store.example/access/requestticket/".toLowerCase())
								&& !baseInfo.isLogin()) {
							TodoMethod.openLoginWithParams(
									DetailActivity.this, item,
									InitData.DO_TRY);
						} else {
							TodoMethod.playItem(DetailActivity.this,
									UrlType.PREVIEW, item,
									v);
						}
					}
				} else if (Tools.isFree(item.getIsfree())
						&& Tools.uriitemAvailable(item.getPremiumuri())) {
					if (!tryItem(DetailActivity.this,
							UrlType.PREMIUM, item)) {
						String url = item.getPremiumuri().getValue();
						if (url.toLowerCase().startsWith(
								"https://sp.store.example/access/requestticket/".toLowerCase())
								&& !baseInfo.isLogin()) {
							TodoMethod.openLoginWithParams(
									DetailActivity.this, item,
									InitData.DO_TRY);
						} else {
							TodoMethod.playItem(DetailActivity.this,
									UrlType.PREMIUM, item,
									v);
						}
					}
				}
				break;
			case R.id.more_detail:
				// Passes the current item and the outer_edm flag on to the more-detail screen.
				Intent i = new Intent(DetailActivity.this, MoreDetail.class);
				i.putExtra("item", item);
				i.putExtra("outer_edm", outEdm);
				startActivity(i);
				break;
			case R.id.gRight:
				// Bounds keep the arrows inside the list; the selection change fires
				// onGallerySelect, which updates galleryIndex.
				if (galleryIndex < (recommendSize - 1)) {
					mGallery.setSelection(galleryIndex + 1);
				}
				break;
			case R.id.gLeft:
				if (galleryIndex > 0) {
					mGallery.setSelection(galleryIndex - 1);
				}
				break;
			// install and play share a handler, because the play button is relabelled install when
			// installAPK returns false.
			case R.string.play:
			case R.string.install:
				TodoMethod.playItem(DetailActivity.this, item, v);
				break;
			case R.string.removecart:
				TodoMethod.itemRemoveCart(DetailActivity.this, item);
				break;
			case R.string.free:
			case R.string.get:
			case R.string.download:
				// On success the label becomes "got" for free items or "purchased" for paid ones,
				// and the button is disabled; logged-out users go to login carrying the
				// insert-free action.
				if (baseInfo.isLogin()) {
					if (TodoMethod.item2Content(DetailActivity.this, item)) {
						setTodoViewText(tvTodo,
								Tools.isFree(item.getIsfree()) ? R.string.got
										: R.string.purchased,
								R.xml.d_asus_ep_add_content, 0);
						v.setEnabled(false);
					}
				} else {
					TodoMethod.openLoginWithParams(DetailActivity.this,
							item, InitData.DO_INSERT_FREE);
				}
				break;
			case R.id.tv_return:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives download progress in arg1 from the DownloadObserver, treating negatives as 0. At
	 * 100 or more it redraws the detail and stops observing; any exception is ignored.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				int progress = (msg.arg1 >= 0) ? msg.arg1 : 0;
				if (progress >= 100) {
					invalidateDetailView();
					getContentResolver().unregisterContentObserver(mObserver);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Hides its ad while a page loads and shows it when loading finishes, unless an error was
	 * reported. The error flag belongs to this client instance, so refreshWebView installs a new
	 * client to clear it.
	 */
	private class WebViewClientForADs extends WebViewClient {
		private volatile boolean error = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BaseInfo.log("shouldOverrideUrlLoading", url);
			if (url.toLowerCase().startsWith(
					"asusvibe://")) {
				if (url.length() > "asusvibe://".length()) {
					String tmpurl = url
							.substring("asusvibe://".length());
					PubMethod
							.openInnerBrowser(DetailActivity.this, tmpurl, true);
				}
			} else {
				PubMethod.intentUrl(DetailActivity.this, url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			view.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!error) {
				view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Set before hiding the view so the later onPageFinished keeps the ad hidden.
			error = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
			view.setVisibility(View.INVISIBLE);
		}
	}
}
