package com.cn.teltario.vibe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.activity.ContentPlayer;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.UrlType;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.APILogInOut;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.UriItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StubServers;

/** J11: try or play an item the way its rule says. */
@RunWith(RobolectricTestRunner.class)
public class PlayItemTest {
	private static final String MEDIA = "http://content.vendor.example/media/";
	private static final String APK = MEDIA + "a1/download";
	private static final String PKG = "com.corner.starjumper";
	private Context app;
	private DownloadManager dm;
	private Activity activity;

	@Before
	public void start() throws Exception {
		StubServers.start();
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		// Initial must have finished before a test runs; the loop after dm pops every activity it
		// started, so way() later sees only what playItem started.
		Flow.waitFor(() -> initial.isFinishing());
		app = RuntimeEnvironment.getApplication();
		dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		while (Shadows.shadowOf(initial).getNextStartedActivity() != null);
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	private static ItemAll item(String spid, String id, String previewUrl) {
		ItemAll item = new ItemAll();
		item.setMaincategoryid("music");
		item.setSpid(spid);
		item.setSpcontentid(id);
		if (previewUrl != null) {
			UriItem uri = new UriItem();
			uri.setValue(previewUrl);
			item.setPreviewuri(uri);
		}
		return item;
	}

	@Test
	public void tryOpensTheInnerPlayerWhichGoesBackToANotificationAndCloses() throws Exception {
		APILogInOut.logOut();
		Intent i = new Intent().putExtra("item", item("10450", "m2", null));
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
		final View tvTry = detail.findViewById(R.id.tvtry);
		// setup() returns before the detail has made the try button enabled and visible, so the
		// click waits for both.
		Flow.waitFor(() -> tvTry.isEnabled() && tvTry.getVisibility() == View.VISIBLE);
		tvTry.performClick();

		// Robolectric only records the intent the detail started; building ContentPlayer from that
		// intent runs the player.
		ActivityController<ContentPlayer> c = Robolectric.buildActivity(ContentPlayer.class,
				Shadows.shadowOf(detail).getNextStartedActivity()).setup();
		ContentPlayer player = c.get();
		WebView page = (WebView) player.findViewById(R.id.playwebview);
		assertEquals(MEDIA + "m2/preview", Shadows.shadowOf(page).getLastLoadedUrl());

		// Back starts an activity carrying the music category in "external_main_categoty_id",
		// spelled as the app reads it, and posts a notification with the item's title.
		player.findViewById(R.id.content_player_back).performClick();
		assertEquals("music", Shadows.shadowOf(player).getNextStartedActivity().getStringExtra("external_main_categoty_id"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Sunny Day", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Once the looper idles, the ACTION_DELETE broadcast makes the player start an intent with
		// that action; handing it back through newIntent finishes the player.
		app.sendBroadcast(new Intent(ContentPlayer.ACTION_DELETE));
		ShadowLooper.idleMainLooper();
		Intent close = Shadows.shadowOf(player).getNextStartedActivity();
		assertEquals(ContentPlayer.ACTION_DELETE, close.getAction());
		c.newIntent(close);
		assertTrue(player.isFinishing());
		c.destroy();
	}

	/** Adds rows to the stored rules in place of earlier test rows, all for made-up SPs "r...". */
	private static void addRules(List<ContentValues> rows) {
		assertTrue(DataBaseAdapter.getInstance().storeNewInfo("DELETE FROM rules WHERE spid LIKE 'r%'", "rules", rows));
	}

	/** A rule row for preview urls of music items of SP "r" + value. */
	private static ContentValues rule(int value, String suffix) {
		ContentValues row = new ContentValues();
		row.put("urltype", UrlType.PREVIEW);
		row.put("maincategoryid", "music");
		// "value" also forms the spid, so item("r" + v, ...) meets the rule of value v. Only 17
		// and 18 name PKG with the extra key "url", and only 17 has an apk url; e.g. rule(17,
		// null) has spid "r17" and apkdownloadurl APK.
		row.put("spid", "r" + value);
		row.put("value", value);
		row.put("suffix", suffix);
		if (value == 17 || value == 18) {
			row.put("pkgname", PKG);
			row.put("action", "com.corner.PLAY");
			row.put("extrakeyforintent", "url");
			row.put("apkdownloadurl", value == 17 ? APK : null);
		}
		return row;
	}

	private long lastDownload() {
		// The highest download id, or -1 when there is none, which play() keeps as the baseline
		// for telling that a new download has appeared.
		long id = -1;
		android.database.Cursor c = dm.query(new DownloadManager.Query());
		while (c.moveToNext())
			id = Math.max(id, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		c.close();
		return id;
	}

	/** What playItem started: an activity, or a download (with its cookie, if any). */
	private String way(long downloadBefore) {
		Intent i = Shadows.shadowOf(activity).getNextStartedActivity();
		// An explicit intent gives the short class name and the data, or the "play_url" extra when
		// there is no data.
		if (i != null && i.getComponent() != null)
			return i.getComponent().getShortClassName() + " "
					+ (i.getData() == null ? i.getStringExtra("play_url") : i.getDataString());
		// An implicit one gives the action and the data, or, when it names a package, the package
		// and its "url" extra, as rule 18 does.
		if (i != null)
			return i.getAction() + " " + (i.getPackage() == null ? i.getDataString() : i.getPackage() + " " + i.getStringExtra("url"));
		long id = lastDownload();
		// Nothing new yet: null tells play() to keep polling.
		if (id == downloadBefore)
			return null;
		String way = "download " + Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(id)).getUri();
		// Each Cookie header of the request adds " cookie", as rules 13 and 14 expect.
		for (Pair<String, String> h : Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(id)).getRequestHeaders())
			way += h.first.equals("Cookie") ? " cookie" : "";
		return way;
	}

	private String play(final ItemAll item) throws Exception {
		final long before = lastDownload();
		TodoMethod.playItem(activity, UrlType.PREVIEW, item, null);
		final String[] way = new String[1];
		Flow.waitFor(() -> (way[0] = way(before)) != null);
		// The one-time ticket differs on every call, so its value is masked:
		// "appticket=x9&spid=r1" becomes "appticket=T&spid=r1".
		return way[0].replaceAll("appticket=[^&]*", "appticket=T");
	}

	@Test
	public void eachRuleValueGoesItsWay() throws Exception {
		assertTrue(DataCast.userLogin("alice", "Alice123", false, false));
		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (int v = 1; v <= 18; v++)
			rows.add(rule(v, null));
		addRules(rows);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Values 1 to 16 go four to a way, picked by (v - 1) / 4: v = 10 gives 9 / 4 = 2,
		// VibePlaybackActivity, and v = 13 gives 3, a download.
		String[] ways = { "android.intent.action.VIEW ", ".activity.ContentPlayer ", ".player.VibePlaybackActivity ", "download " };
		for (int v = 1; v <= 18; v++) {
			String own = MEDIA + "m1/preview?v=" + v;
			// DETAIL_ values take the url from the detail, SSO_ ones a one time ticket or a cookie.
			String url = (v % 2 == 1 && v < 16) ? MEDIA + "m1/preview" : own;
			// With the choice above, v = 5 expects MEDIA + "m1/preview" and v = 6 the item's own
			// url ending "?v=6"; for v = 9 the url is wrapped as VALIDATE_TICKET_URL +
			// "?appticket=T&spid=r9&l=" plus the encoded MEDIA + "m1/preview".
			if (v == 1 || v == 2 || v == 9 || v == 10)
				url = BaseInfo.VALIDATE_TICKET_URL + "?appticket=T&spid=r" + v + "&l=" + Uri.encode(url);
			// 17 downloads APK while PKG is not installed, and 18, with no apk url, hands the
			// item's own url to PKG's action.
			String expected = (v <= 16) ? ways[(v - 1) / 4] + url + ((v == 13 || v == 14) ? " cookie" : "")
					: (v == 17) ? "download " + APK : "com.corner.PLAY " + PKG + " " + own;
			assertEquals("rule " + v, expected, play(item("r" + v, "m1", own)));
		}
		// With PKG installed, rule 17 goes the way of 18 instead of downloading APK.
		PackageInfo installed = new PackageInfo();
		installed.packageName = PKG;
		Shadows.shadowOf(app.getPackageManager()).installPackage(installed);
		assertEquals("com.corner.PLAY " + PKG + " " + MEDIA + "m1/preview?v=17", play(item("r17", "m1", MEDIA + "m1/preview?v=17")));
	}

	@Test
	public void aTryDownloadIsRecordedAndPlayedFromItsFileTheNextTime() throws Exception {
		addRules(Collections.singletonList(rule(16, ".mp3")));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// ActivityManager reports the test activity as the top of its only running task.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = activity.getComponentName();
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		ItemAll item = item("r16", "m1", MEDIA + "m1/preview");
		assertEquals("download " + MEDIA + "m1/preview", play(item));
		long id = lastDownload();

		// Played again while the download is pending: no second request, only a toast ending in
		// R.string.acsmDownloading.
		TodoMethod.playItem(activity, UrlType.PREVIEW, item, null);
		assertEquals(id, lastDownload());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.acsmDownloading)));

		// The device's part: the file lands where the request says, then the completion broadcast.
		ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(id));
		File file = new File(r.getDestination().getPath());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write("preview of Morning Song".getBytes("UTF-8"));
		out.close();
		Shadows.shadowOf(dm).getRequest(id).setMimeType("audio/mpeg");
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		ShadowLooper.idleMainLooper();
		Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), opened.getData());
		assertEquals("audio/mpeg", opened.getType());

		// A third play after completion makes no request and opens the file directly.
		TodoMethod.playItem(activity, UrlType.PREVIEW, item, null);
		assertEquals(id, lastDownload());
		assertEquals(Uri.fromFile(file), Shadows.shadowOf(activity).getNextStartedActivity().getData());
	}
}
