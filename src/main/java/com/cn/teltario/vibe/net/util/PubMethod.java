/*
 * Stateless static helpers used across the app: HTTP clients, response checks, reading single tags
 * from XML, string encoding and hashing, the one-time-ticket url, package and file queries, and
 * intent launching for screens, players and links. Nearly every launcher goes through the private
 * start, which turns a null context or a failed startActivity into false so that callers can try a
 * fallback. Null input generally gives null or false rather than an exception. The only shared
 * state read here is the BaseInfo singleton, for the user name, the password and the server urls.
 */
package com.cn.teltario.vibe.net.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.ContentPlayer;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.activity.InnerBrowser;
import com.cn.teltario.vibe.activity.Promotion;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.file.FileType;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.AttrItem;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubenum.ContentTag;
import com.cn.teltario.vibe.net.pubenum.DeviceInfo;
import com.cn.teltario.vibe.net.pubenum.Tags;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.player.MediaService;
import com.cn.teltario.vibe.util.ExternalIntent;
import com.cn.teltario.vibe.util.InitData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers shared by the network layer and the screens.
 */
public final class PubMethod {

	/**
	 * Both timeouts are in milliseconds: 20 s to connect, then 30 s of socket inactivity while
	 * reading.
	 */
	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	/**
	 * getEdmItem lower-cases the link before it tests this prefix, so the match ignores case.
	 */
	private static final String EDM_PREFIX = "asusvibe://";
	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	//---------------------------------------------HTTP client---------------------------------------------//

	/**
	 * A new client per call, for http (80) and https (443), with the certificate checks left on.
	 */
	public static DefaultHttpClient getDefaultHttpClient() {
		// Each client gets fresh params, so one caller's settings never reach another's client.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	//---------------------------------------------Response and XML---------------------------------------------//

	/**
	 * True only for a response with code 200 and a body; HttpRequester marks unreadable ones -1.
	 */
	public static boolean isValidResponser(HttpResponser responser) {
		// TextUtils.isEmpty covers both a null and an empty body, so a 200 with no content still
		// fails.
		return responser != null && responser.getCode() == 200 && !TextUtils.isEmpty(responser.getContent());
	}

	/**
	 * The trimmed text of the first element named tagName, or null when it is missing or blank.
	 */
	public static String getTagValue(HttpResponser responser, String tagName) throws XmlPullParserException, IOException {
		if (responser == null || responser.getContent() == null)
			return null;
		return getTagValue(new StringReader(responser.getContent()), tagName);
	}

	private static String getTagValue(Reader reader, String tagName) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		// Events come in document order, so the first match may be nested anywhere; nextText
		// throws when that element has child elements.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals(tagName))
				return trimStr(parser.nextText());
		}
		return null;
	}

	//---------------------------------------------Strings---------------------------------------------//

	/**
	 * The trimmed string, or null for null, empty or blank input.
	 */
	public static String trimStr(String str) {
		// Example: "  a b " gives "a b" and "   " gives null, so callers only need to test for
		// null.
		if (str == null)
			return null;
		str = str.trim();
		return str.length() == 0 ? null : str;
	}

	public static String trimToLowerStr(String str) {
		str = trimStr(str);
		// toLowerCase() here uses the default locale.
		return str == null ? null : str.toLowerCase();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; null for null.
	 */
	public static String toMD5(String str) {
		if (str == null)
			return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(UTF_8));
			// %02x pads each byte to two digits, for example 10 becomes 0a, so the result is
			// always 32 characters long.
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			BaseInfo.log(e);
			return null;
		}
	}

	/**
	 * Percent-encodes (UTF-8) only the non-ASCII characters, so the rest of the url stays as given.
	 */
	public static String changeURLChineseCharacter(String url) {
		if (url == null)
			return null;
		StringBuilder sb = new StringBuilder(url.length());
		int i = 0;
		// Each run of characters at or above 0x80 is encoded as a whole, so both halves of a
		// surrogate pair reach getBytes together and become one 4-byte sequence; for example "a中b"
		// gives "a%E4%B8%ADb".
		while (i < url.length()) {
			int j = i;
			while (j < url.length() && url.charAt(j) >= 0x80)
				j++;
			// A run of length zero means an ASCII character, which is copied unchanged, so spaces
			// and existing % escapes stay as they are.
			if (j == i) {
				sb.append(url.charAt(i++));
				continue;
			}
			for (byte b : url.substring(i, j).getBytes(UTF_8))
				sb.append(String.format("%%%02X", b & 0xff));
			i = j;
		}
		return sb.toString();
	}

	/**
	 * The MD5 of the url, so each url keeps its own file; the caller appends the extension.
	 */
	public static String getDownloadFileName(String url) {
		// The same url always gives the same 32-character name, and null gives null.
		return toMD5(url);
	}

	//---------------------------------------------Login and tickets---------------------------------------------//

	/**
	 * Form body for a POST to the access requestticket page; l is where the page goes after login.
	 */
	public static String getLoginPostData(String user, String password, String redirectUrl) {
		// Each value is percent-encoded and a null value becomes empty; for example user "a b"
		// gives userid=a%20b. The l field is left out entirely when redirectUrl is null.
		StringBuilder data = new StringBuilder("si=access1");
		data.append("&userid=").append(formValue(user));
		data.append("&password=").append(formValue(password));
		if (redirectUrl != null)
			data.append("&l=").append(formValue(redirectUrl));
		return data.toString();
	}

	private static String formValue(String value) {
		// Uri.encode escapes everything except letters, digits and -_.!~*'(), so an & or = inside
		// a value cannot split the form.
		return value == null ? "" : Uri.encode(value);
	}

	/**
	 * Asks for a one time ticket for the stored account and returns the validate ticket url that
	 * leads to url with it, or null on failure. Does network access.
	 */
	public static String getSPBrowserUrl(String spid, String url) {
		if (url == null)
			return null;
		BaseInfo baseInfo = BaseInfo.getInstance();
		String userName = baseInfo.getUserName();
		StringBuilder request = new StringBuilder(256);
		request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><apprequestticket><userid>");
		// The user name is HTML-escaped, for example "a&b" becomes "a&amp;b", so its special
		// characters stay text in the XML; the password is sent as its MD5 hex.
		request.append(userName == null ? "" : TextUtils.htmlEncode(userName)).append("</userid>");
		request.append("<password>").append(toMD5(baseInfo.getPassWord())).append("</password></apprequestticket>");
		HttpResponser responser = new HttpRequester().sendPost(BaseInfo.ONE_TIME_TICKET_URL, null, request.toString());
		try {
			// Only status 0 together with a non-blank appticket produces a url; each getTagValue
			// call parses the body again.
			if (isValidResponser(responser) && "0".equals(getTagValue(responser, "status"))) {
				String ticket = getTagValue(responser, "appticket");
				// The ticket and the url go through Uri.encode, and spid goes through formValue,
				// so a null spid gives an empty value.
				if (ticket != null)
					return BaseInfo.VALIDATE_TICKET_URL + "?appticket=" + Uri.encode(ticket)
						+ "&spid=" + formValue(spid) + "&l=" + Uri.encode(url);
			}
		} catch (Exception e) {
			BaseInfo.log(e);
		}
		return null;
	}

	/**
	 * True when the logged-in user name is no longer initialUserName.
	 */
	public static boolean userChange(String initialUserName) {
		// TextUtils.equals treats two nulls as equal, so staying logged out counts as no change.
		return !TextUtils.equals(initialUserName, BaseInfo.getInstance().getUserName());
	}

	//---------------------------------------------Device and packages---------------------------------------------//

	/**
	 * The A66 phone model, which uses the portrait-locked layouts.
	 */
	public static boolean isA66(Context context) {
		// The match ignores case and looks for a substring of Build.MODEL.
		return Build.MODEL != null && Build.MODEL.toUpperCase().contains("A66");
	}

	/**
	 * One of the DeviceInfo codes, from the screen size and density.
	 */
	public static int getDeviceInfo(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		boolean mdpi = dpi == InitData.DPI_NORMAL;
		boolean hdpi = dpi == InitData.DPI_HIGH;
		// Only five size and density pairs map to codes. For example, a large screen at DPI_HIGH
		// gives LARGE_HDPI, while a normal screen at DPI_NORMAL breaks out to UNKNOWN, as do small
		// screens and any other density.
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			if (hdpi) return DeviceInfo.NORMAL_HDPI;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			if (mdpi) return DeviceInfo.LARGE_MDPI;
			if (hdpi) return DeviceInfo.LARGE_HDPI;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			if (mdpi) return DeviceInfo.XLARGE_MDPI;
			if (hdpi) return DeviceInfo.XLARGE_HDPI;
			break;
		}
		return DeviceInfo.UNKNOWN;
	}

	public static boolean isNetworkConnected(Context context) {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that counts as
		// disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isInstalledAPK(Context context, String pkg) {
		// Relies on the -1 that getInstalledAPKVersionCode returns for a missing or null package.
		return getInstalledAPKVersionCode(context, pkg) >= 0;
	}

	/**
	 * The package name inside the apk file, or null.
	 */
	public static String getAPKPackageName(Context context, String apkPath) {
		PackageInfo info = getAPKFileInfo(context, apkPath);
		return info == null ? null : info.packageName;
	}

	/**
	 * The installed version code, or -1 when the package is not installed.
	 */
	public static int getInstalledAPKVersionCode(Context context, String pkg) {
		if (pkg == null)
			return -1;
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package; every exception
			// here becomes -1.
			return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The version code inside the apk file, or -1 when it cannot be read.
	 */
	public static int getAPKFileVersionCode(Context context, String apkPath) {
		PackageInfo info = getAPKFileInfo(context, apkPath);
		return info == null ? -1 : info.versionCode;
	}

	private static PackageInfo getAPKFileInfo(Context context, String apkPath) {
		File file = toFile(apkPath);
		if (file == null)
			return null;
		// getPackageArchiveInfo returns null for a missing or unparsable archive, and the callers
		// turn that into null or -1.
		return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
	}

	/**
	 * Starts the system installer for the apk file; false when it cannot be started.
	 */
	public static boolean installAPK(Context context, String apkPath) {
		return openFileByMimeType(context, apkPath, APK_MIME_TYPE);
	}

	/**
	 * The launcher activity of pkg, or null.
	 */
	public static ResolveInfo findAppActivity(Context context, String pkg) {
		if (pkg == null)
			return null;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		// When a package has several launcher activities, the first one the package manager lists
		// wins.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public static boolean startActivity(Context context, ResolveInfo info) {
		if (info == null || info.activityInfo == null)
			return false;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// NEW_TASK lets this start from a context that is not an Activity, such as an application
		// or a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return start(context, intent);
	}

	/**
	 * Opens the file in the app that views mime; false when none can.
	 */
	public static boolean openFileByMimeType(Context context, String path, String mime) {
		File file = toFile(path);
		if (file == null)
			return false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The uri is built from the path after toFile has stripped any prefix.
		intent.setDataAndType(Uri.fromFile(file), mime);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return start(context, intent);
	}

	private static boolean start(Context context, Intent intent) {
		if (context == null)
			return false;
		try {
			// ActivityNotFoundException and every other failure are caught here, which is how
			// callers such as openPluginPage learn that they should fall back.
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			BaseInfo.log(e);
			return false;
		}
	}

	//---------------------------------------------Files---------------------------------------------//

	/**
	 * A file for a plain path or a file:// uri string; null for null.
	 */
	private static File toFile(String path) {
		if (path == null)
			return null;
		// Stripping FileType.FILE_PATH makes a uri string and a plain path name the same file.
		if (path.startsWith(FileType.FILE_PATH))
			path = path.substring(FileType.FILE_PATH.length());
		return new File(path);
	}

	public static boolean isFileExists(String path) {
		File file = toFile(path);
		return file != null && file.exists();
	}

	/**
	 * Deletes the file given as a plain path or as a file:// uri string.
	 */
	public static boolean deleteFile(String path) {
		File file = toFile(path);
		// Gives false when the file is already gone as well as when the delete fails.
		return file != null && file.exists() && file.delete();
	}

	/**
	 * The resource id (urn:uuid:...) of an .acsm file, or null.
	 */
	public static String getUUID(String acsmFilePath) {
		File file = toFile(acsmFilePath);
		if (file == null)
			return null;
		Reader reader = null;
		try {
			reader = new FileReader(file);
			// Returns the first resource element anywhere in the file, trimmed; a parse error is
			// logged and gives null.
			return getTagValue(reader, "resource");
		} catch (Exception e) {
			BaseInfo.log(e);
			return null;
		} finally {
			// Closing is tried even after an error; a failing close is ignored because the result
			// is already decided.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
	}

	//---------------------------------------------Navigation---------------------------------------------//

	/**
	 * The part after asusvibe://, trimmed; a web link carried percent-encoded is decoded.
	 */
	public static String validateUrlForEdm(String url) {
		if (url == null)
			return null;
		url = url.trim();
		if (url.indexOf("://") < 0)
			url = Uri.decode(url);
		return url;
	}

	/**
	 * True for the http and https links that the WebView loads itself.
	 */
	public static boolean isSupportedProtocol(String url) {
		if (url == null)
			return false;
		String lower = url.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Opens url in another app.
	 */
	public static boolean intentUrl(Context context, String url) {
		if (url == null)
			return false;
		// The url is trimmed before parsing; when no app can handle it, the result is false.
		return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
	}

	public static boolean mailTo(Activity activity, String url) {
		if (url == null)
			return false;
		return start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(url.trim())));
	}

	public static boolean openInnerBrowser(Activity activity, String url, boolean outerEdm) {
		if (activity == null || url == null)
			return false;
		Intent intent = new Intent(activity, InnerBrowser.class);
		intent.putExtra("play_url", url);
		return start(activity, intent);
	}

	/**
	 * Opens the detail page of the item that an asusvibe:// link names by its maincategory, spid
	 * and spcontentid; false when the link lacks one of them.
	 */
	public static boolean openDetailPage(String edm, Activity activity, boolean outerEdm) {
		ItemAll item = getEdmItem(edm);
		if (activity == null || item == null)
			return false;
		Intent intent = new Intent(activity, DetailActivity.class);
		intent.putExtra(InitData.TAG_ITEM, item);
		intent.putExtra("outer_edm", outerEdm);
		return start(activity, intent);
	}

	private static ItemAll getEdmItem(String edm) {
		if (edm == null || !edm.toLowerCase().startsWith(EDM_PREFIX))
			return null;
		// The query is everything after the first ?, or the whole rest when there is none; for
		// example EDM_PREFIX + "x?a=1&b" gives "a=1&b".
		String query = edm.substring(EDM_PREFIX.length());
		if (query.indexOf('?') >= 0)
			query = query.substring(query.indexOf('?') + 1);
		ItemAll item = new ItemAll();
		for (String pair : query.split("&")) {
			int index = pair.indexOf('=');
			// Pairs with no = or with an empty key are skipped, for example "b" and "=1".
			if (index <= 0)
				continue;
			// Keys are trimmed and lower-cased, so they match the ContentTag constants only if
			// those are lower case. Values are decoded, and a blank value becomes null. A key
			// given twice keeps its last value.
			String key = pair.substring(0, index).trim().toLowerCase();
			String value = trimStr(Uri.decode(pair.substring(index + 1)));
			if (key.equals(ContentTag.MAINCATEGORY))
				item.setMaincategoryid(value);
			else if (key.equals(ContentTag.SPID))
				item.setSpid(value);
			else if (key.equals(ContentTag.SPCONTENT_ID))
				item.setSpcontentid(value);
		}
		// All three ids are needed to name an item, so a link that lacks any of them gives null,
		// and openDetailPage then returns false.
		if (item.getMaincategoryid() == null || item.getSpid() == null || item.getSpcontentid() == null)
			return null;
		return item;
	}

	public static boolean openPromotionPage(Activity activity, boolean outerEdm, int categoryId, String maincategoryId) {
		if (activity == null)
			return false;
		Intent intent = new Intent(activity, Promotion.class);
		intent.putExtra("outer_edm", outerEdm);
		intent.putExtra(ExternalIntent.KEY_CLICKEDID, categoryId);
		intent.putExtra(ExternalIntent.KEY_MAINCATEGORY, maincategoryId);
		return start(activity, intent);
	}

	/**
	 * Opens Vibe itself with the extras it reads; a blank main category becomes music, as in
	 * VibeInterface.openVibeClient.
	 */
	public static void openMainPage(Activity activity, int categoryId, String maincategoryId) {
		if (activity == null)
			return;
		maincategoryId = trimStr(maincategoryId);
		Intent intent = new Intent(activity, Vibe.class);
		intent.putExtra(ExternalIntent.KEY_CLICKEDID, categoryId);
		intent.putExtra(ExternalIntent.KEY_MAINCATEGORY, maincategoryId == null ? ExternalIntent.MAINCATEGORYID_MUSIC : maincategoryId);
		start(activity, intent);
	}

	/**
	 * The store page of pkg, in the market app or else in a browser.
	 */
	public static void openPluginPage(Activity activity, String pkg) {
		// intentUrl returns false when no market app handles the first url, and only then is the
		// browser url tried.
		if (!intentUrl(activity, BaseInfo.PLUGIN_MARKET_URL + pkg))
			intentUrl(activity, BaseInfo.PLUGIN_BROWSER_URL + pkg);
	}

	//---------------------------------------------Texts and views---------------------------------------------//

	/**
	 * "hi" and the user name when logged in, else the guest text.
	 */
	public static String getWelcomeString(Context context) {
		BaseInfo baseInfo = BaseInfo.getInstance();
		if (baseInfo.isLogin())
			return context.getString(R.string.hi) + " " + baseInfo.getUserName();
		return context.getString(R.string.guest);
	}

	/**
	 * The category (favorite when the item is one) and the main category name of the item.
	 */
	public static String getTitleString(ItemAll item, Context context) {
		// Favorite membership takes precedence over the item's own category id.
		int id = DataBaseAdapter.getInstance().isInMyFavorite(item) ? R.string.favorite : getCategoryStrId(item.getCategoryId());
		String title = context.getString(id);
		String mainName = RespVibeAuthDB.getMainCategoryName(item.getMaincategoryid());
		// With no main category name the title stands alone; otherwise the result is the title,
		// then " > ", then the name.
		return mainName == null ? title : title + " > " + mainName;
	}

	/**
	 * The string resource id of a category id.
	 */
	public static int getCategoryStrId(int categoryId) {
		switch (categoryId) {
		case InitData.ID_FEATURED:
			return R.string.feature;
		case InitData.ID_CONTENT:
			return R.string.content;
		case InitData.ID_MYFAVORITE:
			return R.string.favorite;
		case InitData.ID_SHOPLIST:
			return R.string.shoplist;
		case InitData.ID_SHOPLIST_CART:
			return R.string.shoppingcart;
		case InitData.ID_SHOPLIST_HISTORY:
			return R.string.history;
		// Any other id, including an unknown one, falls back to the all string.
		default:
			return R.string.all;
		}
	}

	/**
	 * One "name: value" line per attribute that has both, or null when there is none.
	 */
	public static String getDetailText(ItemAll item) {
		// A null item or a null attribute list gives null, as does a list whose attributes all
		// lack a name or a value.
		List<AttrItem> attrs = item == null ? null : item.getAttrItemList();
		if (attrs == null)
			return null;
		StringBuilder text = new StringBuilder();
		// Attributes keep their list order; two complete ones give "a: 1", a newline and "b: 2",
		// with no trailing newline.
		for (AttrItem attr : attrs) {
			String name = trimStr(attr.getAttrname());
			String value = trimStr(attr.getAttrvalue());
			if (name == null || value == null)
				continue;
			if (text.length() > 0)
				text.append("\n");
			text.append(name).append(": ").append(value);
		}
		return text.length() == 0 ? null : text.toString();
	}

	/**
	 * Shows the item's tag2 flag; an item without one hides the view, keeping its space when
	 * keepSpace is set.
	 */
	public static void setViewFlag(Context context, TextView tv, ItemAll item, boolean inList, boolean keepSpace) {
		if (tv == null)
			return;
		// A null item uses Tags.NONE. A tag with no case in getTagStrId gets 0, which no string
		// resource id takes, so 0 means no flag.
		int id = getTagStrId(item == null ? Tags.NONE : item.getTag2());
		if (id == 0) {
			// INVISIBLE keeps the view's layout space and GONE gives it up, so rows with and
			// without a flag can line up.
			tv.setVisibility(keepSpace ? View.INVISIBLE : View.GONE);
		} else {
			tv.setText(context.getString(id));
			tv.setVisibility(View.VISIBLE);
		}
	}

	private static int getTagStrId(int tag) {
		switch (tag) {
		case Tags.HOT:
			return R.string.tag_hot;
		case Tags.NEW:
			return R.string.tag_new;
		case Tags.TOP:
			return R.string.tag_top;
		case Tags.ON_SALE:
			return R.string.tag_onsale;
		case Tags.GIFT:
			return R.string.tag_gift;
		case Tags.ASUS_ONLY:
			return R.string.tag_asusonly;
		case Tags.FREE_TRIAL:
			return R.string.tag_freetrial;
		case Tags.BORROW:
			return R.string.tag_borrow;
		default:
			return 0;
		}
	}

	/**
	 * Common WebView settings: zoom turns on pinch zoom without the on-screen controls, desktop
	 * sends the desktop user agent.
	 */
	public static void setWebView(WebView webView, boolean zoom, boolean desktop) {
		if (webView == null)
			return;
		WebSettings settings = webView.getSettings();
		// JavaScript is switched on whatever zoom and desktop say.
		settings.setJavaScriptEnabled(true);
		// A wide viewport with overview mode lays a page out at its own width and then fits it to
		// the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(zoom);
		settings.setBuiltInZoomControls(zoom);
		settings.setDisplayZoomControls(false);
		if (desktop)
			settings.setUserAgentString(BaseInfo.DESKTOP_USERAGENT);
	}

	public static void closeIME(Activity activity) {
		if (activity == null)
			return;
		// The window token comes from the focused view, so when nothing has focus the keyboard is
		// left alone.
		View view = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null && imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	//---------------------------------------------Players---------------------------------------------//

	/**
	 * Finishes a running ContentPlayer through its ACTION_DELETE.
	 */
	public static void closeContentPlayer(Context context) {
		// Returning early when no ContentPlayer is running keeps this from launching a fresh one
		// just to close it.
		if (context == null || !ContentPlayer.isRunning())
			return;
		Intent intent = new Intent(context, ContentPlayer.class).setAction(ContentPlayer.ACTION_DELETE);
		// SINGLE_TOP hands the action to the instance on top through onNewIntent, and NEW_TASK
		// allows a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		start(context, intent);
	}

	/**
	 * Makes ContentPlayer reload its page through ACTION_REFRESH.
	 */
	public static void refreshContentPlayer(Activity activity) {
		if (activity == null)
			return;
		Intent intent = new Intent(activity, ContentPlayer.class).setAction(ContentPlayer.ACTION_REFRESH);
		// No NEW_TASK is needed here, because the caller is an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		start(activity, intent);
	}

	public static void closeMusicPlayer(Context context) {
		if (context != null)
			context.sendBroadcast(getMusicPlayerCloseIntent());
	}

	/**
	 * The broadcast that makes MediaService stop.
	 */
	public static Intent getMusicPlayerCloseIntent() {
		// A new intent is built on every call, so callers may add extras without affecting each
		// other.
		return new Intent(MediaService.SERVICECMD_ACTION).putExtra("command", MediaService.CMDSTOP);
	}
}
