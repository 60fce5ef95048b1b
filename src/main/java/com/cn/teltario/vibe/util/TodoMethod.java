/*
 * Carries out the user's actions on a content item and refreshes the screens afterwards. Most
 * actions read or write the local database through the DataBaseAdapter singleton. Those that need
 * an item's url first ask RulesNetAdapter for the item's RuleInfo, then continue in a callback
 * once it has loaded. playByRule picks by the rule value how to open the url: the in-app browser,
 * the music player, a try download through DownloadUtil, another app through VIVA, or a plain url
 * intent. Try downloads are recorded in InitData and in a preview record, so a later try opens the
 * finished file instead of downloading again.
 */
package com.cn.teltario.vibe.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.ContentPlayer;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.contentplay.VIVA;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.RuleInfo;
import com.cn.teltario.vibe.db.RuleValues;
import com.cn.teltario.vibe.db.RulesNetAdapter;
import com.cn.teltario.vibe.db.UrlType;
import com.cn.teltario.vibe.db.Zip;
import com.cn.teltario.vibe.file.FileType;
import com.cn.teltario.vibe.fragment.CategoryFragment;
import com.cn.teltario.vibe.fragment.ContentControlFragment;
import com.cn.teltario.vibe.fragment.ContentFragment;
import com.cn.teltario.vibe.fragment.LoginFragment;
import com.cn.teltario.vibe.fragment.PackageFragment;
import com.cn.teltario.vibe.fragment.ThumbnailFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.UriItem;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.player.PlayerConstant;
import com.cn.teltario.vibe.player.VibePlaybackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's actions on an item or screen: get, cart, login, buy, play, install, and the category
 * lists behind the spinners.
 */
public final class TodoMethod {

	/**
	 * Adds the item to My Content for the logged-in user. A new download is started when the
	 * item's rule downloads it. True when the item is in My Content afterwards.
	 */
	public static boolean item2Content(Activity activity, ItemAll item) {
		DataBaseAdapter db = DataBaseAdapter.getInstance();
		// The status check below reads the item's content status after validateContent has run on
		// it; statuses 1 and 2 count as in My Content, here and after the insert.
		db.validateContent(item);
		if (item.getContentstatus() == 1 || item.getContentstatus() == 2) {
			// An item that is already present returns true with its own message and never starts a
			// second download.
			toast(activity, item.getContentname(), R.string.inMyContentMessage);
			return true;
		}
		// The status comes from the item that addToMyContent returns, not from the argument.
		int status = db.addToMyContent(item).getContentstatus();
		boolean ok = (status == 1 || status == 2);
		toast(activity, item.getContentname(), ok ? R.string.insertMessage : R.string.insertErrorMessage);
		if (ok) {
			// addToMyContent marks an item that its rule downloads with status 4.
			Cursor cur = db.queryMyContentTable(item.getUserid(), item.getItemid());
			// The new row is read back because only its stored downloadstatus tells whether a
			// download is due.
			if (Tools.openCursor(cur) && cur.getInt(cur.getColumnIndex("downloadstatus")) == 4) {
				download(activity, item);
			}
			Tools.closeCursor(cur);
		}
		return ok;
	}

	/**
	 * Same url order as addToMyContent: download, then premium, then preview.
	 */
	private static void download(Activity activity, ItemAll item) {
		// Picks the first available url. For example, an item with only a preview url gets
		// UrlType.PREVIEW.
		int urlType = Tools.uriitemAvailable(item.getDownloaduri()) ? UrlType.DOWNLOAD
				: (Tools.uriitemAvailable(item.getPremiumuri()) ? UrlType.PREMIUM : UrlType.PREVIEW);
		RulesNetAdapter.getInstance().loadRuleInfo(activity, urlType, item, new RulesNetAdapter.IRuleInfoCallback() {
			@Override
			public void ruleInfoLoaded(Activity activity, int urlType, ItemAll item, RuleInfo ruleInfo) {
				// Runs once the rule has loaded. The DownloadManager id goes into idindm, the
				// column that playItem later reads to find the extracted ZIP.
				long downloadId = DownloadUtil.getInstance().addToDownload(ruleInfo.getUrl(),
						ruleInfo.getSuffix(), ruleInfo.getCookies(), item.getContentname());
				ContentValues values = new ContentValues();
				values.put("idindm", downloadId);
				values.put("downloadstatus", 4);
				DataBaseAdapter.getInstance().updateMyContentTable(item.getUserid(), item.getItemid(), values);
			}
		});
	}

	public static boolean item2Cart(Activity activity, ItemAll item) {
		DataBaseAdapter db = DataBaseAdapter.getInstance();
		// isInShoppingCart also fills in the ids and the status that addShoppingCart stores.
		if (db.isInShoppingCart(item)) {
			toast(activity, item.getContentname(), R.string.haveAddShopMessage);
			// A duplicate add returns false after its message, the same result as a failed insert.
			return false;
		}
		boolean ok = db.addShoppingCart(item);
		if (ok) {
			toast(activity, item.getContentname(), R.string.addShoppingMessage);
		}
		return ok;
	}

	public static boolean itemRemoveCart(Activity activity, ItemAll item) {
		DataBaseAdapter db = DataBaseAdapter.getInstance();
		if (!db.isInShoppingCart(item)) {
			toast(activity, item.getContentname(), R.string.haveRemoveShopMessage);
			// Removing an item that is not in the cart returns false, so the caller cannot tell
			// this case from a failed delete.
			return false;
		}
		boolean ok = db.deleteShoppingCart(item);
		if (ok) {
			toast(activity, item.getContentname(), R.string.removeShoppingMessage);
		}
		return ok;
	}

	/**
	 * Shows the login dialog; after a login it carries on with requestId (InitData.DO_*) on item.
	 */
	public static void openLoginWithParams(Activity activity, ItemAll item, int requestId) {
		Bundle bd = new Bundle();
		// The request id and the item travel as fragment arguments, so LoginFragment gets them
		// back even after it is recreated.
		bd.putInt(InitData.TAG_REQUEST_ID, requestId);
		bd.putParcelable(InitData.TAG_ITEM, item);
		LoginFragment lf = new LoginFragment();
		lf.setArguments(bd);
		lf.show(activity.getFragmentManager(), LoginFragment.TAG);
	}

	/**
	 * Shows the package dialog. Buying needs a login, so a logged-out user logs in first.
	 */
	public static void openPackage(Activity activity, ItemAll item) {
		if (!BaseInfo.getInstance().isLogin()) {
			openLoginWithParams(activity, item, InitData.DO_PACKAGE);
			return;
		}
		Bundle bd = new Bundle();
		bd.putParcelable(InitData.TAG_ITEM, item);
		PackageFragment pf = new PackageFragment();
		pf.setArguments(bd);
		pf.show(activity.getFragmentManager(), PackageFragment.TAG);
	}

	/**
	 * Reloads what the activity shows and marks the current refresh code as seen. A null activity
	 * or one without such data is left alone.
	 */
	public static void refreshCurrentData(Activity activity) {
		if (activity instanceof DetailActivity) {
			DetailActivity da = (DetailActivity) activity;
			// The refresh code is synced before the reload, in the same order as for the
			// ContentFragment below.
			da.synRefreshCode();
			da.invalidateBar();
			da.getItemDetail();
		} else if (activity instanceof Vibe) {
			FragmentManager fm = activity.getFragmentManager();
			// Either fragment may be absent, so each is checked for null; the action bar and the
			// options menu are rebuilt for Vibe in any case.
			ContentFragment cf = (ContentFragment) fm.findFragmentByTag(ContentFragment.TAG);
			if (cf != null) {
				cf.synRefreshCode();
				cf.loadingItems();
			}
			CategoryFragment caf = (CategoryFragment) fm.findFragmentById(R.id.category);
			if (caf != null) {
				caf.setCategoryEnabled();
			}
			ActionBarHolder.invalidateActionBar(((Vibe) activity).getVibeInfo(), activity.getActionBar());
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Subcategory names of an SP for the second spinner, or null when there are none. When the SP
	 * has featured subcategories, InitData.Featured comes first and stands for all of them; the
	 * featured category lists only that entry.
	 */
	public static List<String> buildSubcategory(int categoryId, String maincategory, String spName) {
		ArrayList<String> list = new ArrayList<String>();
		// Example: an SP with featured subcategories in a normal category gives [Featured, sub1,
		// sub2], and in the ID_FEATURED category gives [Featured]. With neither featured nor other
		// subcategories the result is null.
		if (RespVibeAuthDB.isContainsFeaturedSubcategoryByName(maincategory, spName)) {
			list.add(InitData.Featured);
		}
		if (categoryId != InitData.ID_FEATURED) {
			List<String> subs = RespVibeAuthDB.getSubCategoryNameList(maincategory, spName,
					GeneralRequest.getContentType(categoryId));
			if (subs != null) {
				list.addAll(subs);
			}
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * True when position is the InitData.Featured entry of buildSubcategory's list.
	 */
	public static boolean isFeatured(String maincategory, String spName, int position) {
		// Index 0 is Featured only under the same check that added it in buildSubcategory;
		// otherwise index 0 is a real subcategory.
		return position == 0 && RespVibeAuthDB.isContainsFeaturedSubcategoryByName(maincategory, spName);
	}

	/**
	 * Shows the subcategory at index of spName's list in a grid, on the back stack, with the
	 * spinners set to it.
	 */
	public static void load2Content(Activity activity, String spName, String subName, int index) {
		FragmentManager fm = activity.getFragmentManager();
		ContentControlFragment ccf = (ContentControlFragment) fm.findFragmentById(R.id.content_control);
		// The spinner selection is set first, then the loading bundle for the new grid is built
		// from the same fragment.
		ccf.setSpinnerSelectedPosition(spName, subName, null, index);
		ContentFragment cf = new ThumbnailFragment();
		cf.setArguments(ccf.buildLoadingBundle());
		// Being on the back stack lets Back return to the previous content fragment.
		fm.beginTransaction().replace(R.id.content_fragment, cf, ContentFragment.TAG)
				.addToBackStack(ThumbnailFragment.TAG).commit();
	}

	/**
	 * Tries or plays the item's preview (urlType 1) or premium (2) url the way its rule says. The
	 * view, if any, is disabled until the rule is known.
	 */
	public static void playItem(Activity activity, int urlType, ItemAll item, final View v) {
		if (v != null) {
			// Further taps are blocked while the rule loads; the callback enables the view again
			// before anything is played.
			v.setEnabled(false);
		}
		RulesNetAdapter.getInstance().loadRuleInfo(activity, urlType, item, new RulesNetAdapter.IRuleInfoCallback() {
			@Override
			public void ruleInfoLoaded(Activity activity, int urlType, ItemAll item, RuleInfo ruleInfo) {
				if (v != null) {
					v.setEnabled(true);
				}
				// A false result means nothing could be opened, and it is reported with
				// playMessage.
				if (!playByRule(activity, urlType, item, ruleInfo)) {
					toast(activity, item.getContentname(), R.string.playMessage);
				}
			}
		});
	}

	private static boolean playByRule(Activity activity, int urlType, ItemAll item, RuleInfo ruleInfo) {
		String url = ruleInfo.getUrl();
		String name = item.getContentname();
		// A missing url gets its own message and returns true, so the caller does not add
		// playMessage on top.
		if (!Tools.strAvailable(url)) {
			toast(activity, name, R.string.urlMessage);
			return true;
		}
		// A rule whose deal method is DOWNLOAD always takes the DM path, whatever its rule value.
		int rule = (ruleInfo.getDealMethod() == RuleInfo.DOWNLOAD) ? RuleValues.DM : ruleInfo.getRuleValue();
		switch (rule) {
		case RuleValues.INNERBROWSER:
			ContentPlayer.setSpid(item.getSpid());
			// A running ContentPlayer is also handed the new url and name through its static
			// setters, besides the intent extras.
			if (ContentPlayer.isRunning()) {
				ContentPlayer.setNewUrl(url);
				ContentPlayer.setNewContentName(name);
			}
			Intent intent = new Intent(activity, ContentPlayer.class);
			intent.putExtra("play_url", url);
			intent.putExtra("content_name", name);
			activity.startActivity(intent);
			return true;
		case RuleValues.MUSICPLAYER:
			openMusicPlayer(activity, PlayerConstant.ContentPlayerType.MP3, url, item);
			return true;
		case RuleValues.DM:
			// The try download is keyed by the item's own url, the one DetailActivity looks up.
			UriItem uriItem = (urlType == UrlType.PREVIEW) ? item.getPreviewuri()
					: (urlType == UrlType.PREMIUM) ? item.getPremiumuri() : item.getDownloaduri();
			// Falls back to the rule's url when the item has no uri of that type, for example a
			// PREVIEW request with a null preview uri.
			String itemUrl = (uriItem == null) ? url : uriItem.getValue();
			// A finished or still running earlier try of the same url ends here, without a new
			// download.
			if (openPreview(activity, itemUrl, name)) {
				return true;
			}
			tryDownload(activity, url, ruleInfo, name, itemUrl);
			return true;
		case RuleValues.APKINTENT:
			// With an APK url and the package not installed, the app is downloaded first. Once it
			// is installed, or when there is no APK url, it is opened through VIVA.
			if (Tools.strAvailable(ruleInfo.getApkDownloadURL())
					&& !PubMethod.isInstalledAPK(activity, ruleInfo.getPkgName())) {
				// The app is fetched first; DownloadReceiver opens its installer.
				tryDownload(activity, ruleInfo.getApkDownloadURL(), null, name, null);
				return true;
			}
			return VIVA.open(activity, ruleInfo.getAction(), ruleInfo.getExtraKeyForIntent(),
					getIntentValue(url, ruleInfo.getKeyFromURL()), ruleInfo.getPkgName());
		case RuleValues.VIVA:
			return VIVA.open(activity, ruleInfo.getAction(), ruleInfo.getExtraKeyForIntent(),
					getIntentValue(url, ruleInfo.getKeyFromURL()), ruleInfo.getPkgName());
		default:
			// Any other rule value hands the url to PubMethod.intentUrl and returns its result
			// unchanged.
			return PubMethod.intentUrl(activity, url);
		}
	}

	/**
	 * The value of the url's keyFromURL parameter, or the whole url without one.
	 */
	private static String getIntentValue(String url, String keyFromURL) {
		Uri uri = Uri.parse(url);
		String value = (keyFromURL != null && uri.isHierarchical()) ? uri.getQueryParameter(keyFromURL) : null;
		return (value == null) ? url : value;
	}

	/**
	 * Downloads for a try: DownloadReceiver opens the file when it is done. ruleInfo null means an
	 * APK. A non-null itemUrl records the download, so the next try opens the file.
	 */
	private static void tryDownload(Activity activity, String url, RuleInfo ruleInfo, String name, String itemUrl) {
		long downloadId = DownloadUtil.getInstance().addToDownload(url,
				(ruleInfo == null) ? "." + FileType.FILE_TYPE_APK : ruleInfo.getSuffix(),
				(ruleInfo == null) ? null : ruleInfo.getCookies(), name);
		// Only the latest try is kept in InitData, so a newer try replaces the id and name of an
		// older one.
		InitData.TryDownloadId = downloadId;
		InitData.TryContentName = name;
		if (itemUrl != null) {
			DataBaseAdapter.getInstance().insertOrUpdatePreviewRecord(itemUrl, downloadId);
		}
		toast(activity, name, R.string.acsmDownloading);
	}

	/**
	 * Opens a try download of itemUrl that has finished, or tells that it is still running. False
	 * when there is none to use.
	 */
	private static boolean openPreview(Activity activity, String itemUrl, String name) {
		long downloadId = DataBaseAdapter.getInstance().getPreviewFileInfo(itemUrl);
		// Without a stored id, no download is queried.
		Cursor cur = (downloadId > 0) ? DownloadUtil.getInstance().queryDownloadById(downloadId) : null;
		boolean done = false;
		if (Tools.openCursor(cur)) {
			int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				// A successful download whose file cannot be opened gives false, so the caller
				// downloads it again.
				done = openFile(activity, cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)),
						cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)), null);
			} else if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
				toast(activity, name, R.string.acsmDownloading);
				// Pending or running counts as handled; a failed or paused download returns false
				// and is downloaded again.
				done = true;
			}
		}
		Tools.closeCursor(cur);
		return done;
	}

	/**
	 * An APK is launched or installed, any other file opened by its MIME type.
	 */
	private static boolean openFile(Activity activity, String file, String mimeType, String pkg) {
		if (!Tools.strAvailable(file) || !PubMethod.isFileExists(file)) {
			return false;
		}
		if (FileType.FILE_TYPE_APK.equals(FileType.getFileType(file))) {
			// A stored package name is used when there is one; otherwise it is read from the APK
			// file.
			return openApk(activity, file, Tools.strAvailable(pkg) ? pkg : PubMethod.getAPKPackageName(activity, file));
		}
		// A missing file gives false before any type check, and playItem relies on that to choose
		// its message.
		return PubMethod.openFileByMimeType(activity, file, mimeType);
	}

	private static void openMusicPlayer(Activity activity, int type, String url, ItemAll item) {
		Intent intent = new Intent(activity, VibePlaybackActivity.class);
		intent.putExtra(PlayerConstant.CONTENT_PLAYER_TYPE, type);
		intent.putExtra(PlayerConstant.CONTENT_PLAYER_URL, url);
		intent.putExtra(InitData.TAG_ITEM, item);
		// Only an MP3 gets the url as intent data; an M3U playlist goes by the extra alone.
		if (type == PlayerConstant.ContentPlayerType.MP3) {
			intent.setData(Uri.parse(url));
		}
		// A running player keeps its extras, so it gets the item this way.
		VibePlaybackActivity.setItem(item);
		activity.startActivity(intent);
	}

	/**
	 * Plays an item of My Content: its downloaded file, the playlist of a downloaded ZIP, or, when
	 * nothing was downloaded, its premium or preview url. False when there is nothing to play, so
	 * the caller can offer the download again.
	 */
	public static boolean playItem(Activity activity, ItemAll item, View v) {
		String file = null;
		String mimeType = null;
		String pkg = null;
		long downloadId = -1;
		int status = -1;
		// The -1 defaults stay when the item has no My Content row, and the empty file name then
		// leads to one of the returns below.
		Cursor cur = DataBaseAdapter.getInstance().queryMyContentTable(item.getUserid(), item.getItemid());
		if (Tools.openCursor(cur)) {
			status = cur.getInt(cur.getColumnIndex("downloadstatus"));
			file = cur.getString(cur.getColumnIndex("savedfilename"));
			mimeType = cur.getString(cur.getColumnIndex("mimetype_forsavedfile"));
			pkg = cur.getString(cur.getColumnIndex("packagename"));
			downloadId = cur.getLong(cur.getColumnIndex("idindm"));
		}
		Tools.closeCursor(cur);

		if (!Tools.strAvailable(file)) {
			// Without a saved file, status 1 streams the premium url if there is one, else the
			// preview; any other status returns false.
			if (status == 1 && Tools.uriitemAvailable(item.getPremiumuri())) {
				playItem(activity, UrlType.PREMIUM, item, v);
				return true;
			} else if (status == 1 && Tools.uriitemAvailable(item.getPreviewuri())) {
				playItem(activity, UrlType.PREVIEW, item, v);
				return true;
			}
			return false;
		}
		if (FileType.FILE_TYPE_ZIP.equals(FileType.getFileType(file))) {
			// A ZIP is played through the playlist extracted from it, found by the download id
			// stored in idindm.
			return openZip(activity, downloadId, item);
		}
		if (openFile(activity, file, mimeType, pkg)) {
			return true;
		}
		toast(activity, item.getContentname(),
				PubMethod.isFileExists(file) ? R.string.playMessage : R.string.fileDeleteMessage);
		return false;
	}

	/**
	 * ZipService writes the extracted .m3u into the ziptable row of the download.
	 */
	private static boolean openZip(Activity activity, long downloadId, ItemAll item) {
		Cursor cur = activity.getContentResolver().query(
				Uri.withAppendedPath(Zip.ZipTable.CONTENT_URI, Zip.ZipTable.DOWNLOAD_ID + "/" + downloadId),
				null, null, null, null);
		int status = -1;
		String m3u = null;
		if (Tools.openCursor(cur)) {
			status = cur.getInt(cur.getColumnIndex(Zip.ZipTable.STATUS));
			m3u = cur.getString(cur.getColumnIndex(Zip.ZipTable.DESTINATION_PATH));
		}
		Tools.closeCursor(cur);
		// The playlist plays only when extraction succeeded and the m3u file still exists. A
		// pending or running extraction returns true with a message; anything else returns false.
		if (status == Zip.ZipStatus.STATUS_SUCCESS && Tools.strAvailable(m3u) && PubMethod.isFileExists(m3u)) {
			openMusicPlayer(activity, PlayerConstant.ContentPlayerType.M3U, m3u, item);
			return true;
		} else if (status == Zip.ZipStatus.STATUS_PENDING || status == Zip.ZipStatus.STATUS_RUNNING) {
			toast(activity, item.getContentname(), R.string.acsmDownloading);
			return true;
		}
		return false;
	}

	/**
	 * False only for a downloaded APK whose package is not installed, so the caller offers
	 * install; true means play.
	 */
	public static boolean installAPK(Context context, String savedFileName, String packageName) {
		if (!FileType.FILE_TYPE_APK.equals(FileType.getFileType(savedFileName))) {
			// A non-APK file always counts as playable.
			return true;
		}
		if (!Tools.strAvailable(packageName)) {
			packageName = PubMethod.getAPKPackageName(context, savedFileName);
		}
		// Example: for a file named game.apk with no stored package name, the name is read from
		// the file, and the result is whether that package is installed.
		return PubMethod.isInstalledAPK(context, packageName);
	}

	/**
	 * Launches the installed app of the APK, or installs the APK. True when either started.
	 */
	public static boolean openApk(Activity activity, String file, String pkg) {
		if (PubMethod.isInstalledAPK(activity, pkg)) {
			ResolveInfo appActivity = PubMethod.findAppActivity(activity, pkg);
			// An installed package with no launchable activity gives false, rather than being
			// installed again.
			return appActivity != null && PubMethod.startActivity(activity, appActivity);
		}
		return PubMethod.installAPK(activity, file);
	}

	public static void openPressReader(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		// The second package name is tried only when the first has no launch intent. With neither,
		// the user sees the newspaper name with playMessage.
		Intent intent = pm.getLaunchIntentForPackage(InitData.PRESS_READER);
		if (intent == null) {
			intent = pm.getLaunchIntentForPackage(InitData.PRESS_READER_HC);
		}
		if (intent == null) {
			toast(activity, activity.getString(R.string.news_paper), R.string.playMessage);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * The name, when there is one, followed by the message.
	 */
	public static void toast(Context context, String name, int resId) {
		String msg = context.getString(resId);
		// Example: name "Song" with message "added" shows "Song added"; a name that is not
		// available shows the message alone.
		Toast.makeText(context, Tools.strAvailable(name) ? name + " " + msg : msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts form data; call it off the main thread.
	 */
	public static HttpResponser postHttpRequest(String url, String formData) {
		Map<String, String> property = new HashMap<String, String>();
		property.put("Content-Type", "application/x-www-form-urlencoded");
		// The form data is sent as the body exactly as given, so the caller must encode it.
		return new HttpRequester().sendPost(url, property, formData);
	}
}
