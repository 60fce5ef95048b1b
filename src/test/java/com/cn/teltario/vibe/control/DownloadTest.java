package com.cn.teltario.vibe.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.db.Zip;
import com.cn.teltario.vibe.file.zip.ZipService;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.player.PlayerConstant;
import com.cn.teltario.vibe.player.VibePlaybackActivity;
import com.cn.teltario.vibe.util.DataCast;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServers;

/** J12: download content from a row of My Content, and what DownloadReceiver does at its end. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The Robolectric application, used for its content resolver, broadcasts and strings.
	 */
	private Context app;
	/**
	 * The shadowed download manager whose requests the helpers read back and edit.
	 */
	private DownloadManager dm;

	@Before
	public void start() throws Exception {
		StubServers.start();
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		app = RuntimeEnvironment.getApplication();
		dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The setup fails at once if StubServers refuse the login, before any test step runs.
		assertTrue(DataCast.userLogin("bob", "bob-secret", false, false));
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/**
	 * Returns the largest download id the manager holds, or -1 when it holds none; the tests treat
	 * a larger value after a click as a newly enqueued request.
	 */
	private long lastDownload() {
		long id = -1;
		Cursor c = dm.query(new DownloadManager.Query());
		while (c.moveToNext())
			id = Math.max(id, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		c.close();
		return id;
	}

	/** Gets the free item on its detail screen: it goes into My Content and its download starts. */
	private long get(String id) throws Exception {
		// The item carries only the category, SP id and content id the detail screen is opened
		// with.
		ItemAll item = new ItemAll();
		item.setMaincategoryid("music");
		item.setSpid("10450");
		item.setSpcontentid(id);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("item", item)).setup().get();
		final TextView todo = (TextView) detail.findViewById(R.id.todo);
		// The button is clicked only once it is both enabled and visible.
		Flow.waitFor(() -> todo.isEnabled() && todo.getVisibility() == View.VISIBLE);
		// The id before the click is kept so the wait ends only on a new request, not on one left
		// from an earlier get().
		final long before = lastDownload();
		todo.performClick();
		Flow.waitFor(() -> lastDownload() > before);
		return lastDownload();
	}

	/** The device's part at the end of a download: the file (none for a failure), status, broadcast. */
	private File end(long id, String type, byte[] data) throws Exception {
		// The request the app enqueued gives the destination path it chose, where the file is
		// written.
		DownloadManager.Request request = Shadows.shadowOf(dm).getRequest(id);
		ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(request);
		File file = new File(r.getDestination().getPath());
		// For a failure no file, mime type or size is set, so only the status changes.
		if (data != null) {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			request.setMimeType(type);
			// Total and bytes so far both equal the data length, e.g. 200 of 200 in the first
			// test.
			r.setTotalSize(data.length);
			r.setBytesSoFar(data.length);
		}
		r.setStatus(data == null ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
		// The change notice reaches observers registered on this download's URI, the broadcast
		// reaches completion receivers, and idling the main looper runs their work before the file
		// is returned.
		app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		ShadowLooper.idleMainLooper();
		return file;
	}

	/** My Content's music list on the main screen. */
	private Vibe myContent() {
		Intent i = new Intent().putExtra("external_clicked_id", 2).putExtra("external_main_categoty_id", "music");
		return Robolectric.buildActivity(Vibe.class, i).setup().get();
	}

	/** The row of the named item in the shown list, or null. */
	private static View row(View v, String name) {
		// A list is searched only among its child views, matching content_name exactly; a row with
		// no child view is not found.
		if (v instanceof AbsListView)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = (TextView) ((ViewGroup) v).getChildAt(i).findViewById(R.id.content_name);
				if (t != null && name.equals(t.getText().toString()))
					return ((ViewGroup) v).getChildAt(i);
			}
		// Other views recurse depth first into every child, returning the first match, so a list
		// nested anywhere under the decor view is found.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = row(((ViewGroup) v).getChildAt(i), name);
			if (r != null)
				return r;
		}
		return null;
	}

	/** The row's button once it shows the given state. */
	private static TextView button(final Activity a, final String name, final int state) throws Exception {
		Flow.waitFor(() -> row(a.getWindow().getDecorView(), name) != null
				&& Integer.valueOf(state).equals(row(a.getWindow().getDecorView(), name).findViewById(R.id.todo).getTag(R.id.tag)));
		return (TextView) row(a.getWindow().getDecorView(), name).findViewById(R.id.todo);
	}

	@Test
	public void aRowDownloadStopsStartsAndEndsRecordedAndReported() throws Exception {
		// m1's first download is running, so the row offers stop, and stopping removes that
		// request from the manager.
		final long first = get("m1");
		final Vibe vibe = myContent();
		button(vibe, "Morning Song", R.xml.d_asus_ep_stop_downloading).performClick();
		assertNull(Shadows.shadowOf(dm).getRequest(first));
		// Starting again must enqueue a new request with a larger id than the stopped one.
		button(vibe, "Morning Song", R.xml.d_asus_ep_start_downloading).performClick();
		Flow.waitFor(() -> lastDownload() > first);
		long id = lastDownload();
		List<String> headers = new ArrayList<String>();
		for (Pair<String, String> h : Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(id)).getRequestHeaders())
			headers.add(h.first);
		// Only header names, in order, are compared: a cookie and a user agent, nothing else.
		assertEquals("[Cookie, User-Agent]", headers.toString());

		ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(id));
		// 100 of 200 bytes running must show as progress text ending in 50%.
		r.setStatus(DownloadManager.STATUS_RUNNING);
		r.setTotalSize(200);
		r.setBytesSoFar(100);
		app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
		final TextView progress = (TextView) row(vibe.getWindow().getDecorView(), "Morning Song").findViewById(R.id.processText);
		Flow.waitFor(() -> progress.getText().toString().endsWith("50%"));
		// The item's detail, opened from the row and shown again, watches the download once.
		Uri uri = Uri.parse("content://downloads/my_downloads/" + id);
		// The observer count before opening the detail is the base; after the detail is paused and
		// resumed exactly one more must remain, so resuming registers no second observer.
		int watching = Shadows.shadowOf(app.getContentResolver()).getContentObservers(uri).size();
		row(vibe.getWindow().getDecorView(), "Morning Song").findViewById(R.id.itemView).performClick();
		ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class,
				Shadows.shadowOf(vibe).getNextStartedActivity()).setup();
		Flow.waitFor(() -> ((TextView) detail.get().findViewById(R.id.detail)).getText().length() > 0);
		detail.pause().resume();
		assertEquals(watching + 1, Shadows.shadowOf(app.getContentResolver()).getContentObservers(uri).size());

		// 200 zero bytes complete the download; the report sent afterwards carries that size as
		// fsize.
		File file = end(id, "application/octet-stream", new byte[200]);
		assertEquals("Morning Song " + app.getString(R.string.donwloadMessage), ShadowToast.getTextOfLatestToast());
		Flow.waitFor(() -> !StubServers.received("report").isEmpty());
		assertEquals("fsize=200&url=http://content.vendor.example/media/m1/download", StubServers.received("report").get(0));
		// With the file in place the row offers play, and the open intent points at the written
		// file typed as audio/mpeg, although the download's mime type was set to octet-stream.
		button(vibe, "Morning Song", R.xml.d_asus_ep_play).performClick();
		Intent open = Shadows.shadowOf(vibe).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), open.getData());
		assertEquals("audio/mpeg", open.getType());
	}

	@Test
	public void aFailedDownloadIsOfferedAgain() throws Exception {
		// Null data ends m2 as failed; the row's button must then come back to the start state.
		end(get("m2"), null, null);
		button(myContent(), "Sunny Day", R.xml.d_asus_ep_start_downloading);
	}

	/**
	 * Builds an in-memory zip with one entry per name; an .m3u name gets a playlist of track1.mp3
	 * and track2.mp3, any other name a short UTF-8 text.
	 */
	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			out.write((name.endsWith(".m3u") ? "#EXTM3U\ntrack1.mp3\ntrack2.mp3\n" : "sound of " + name).getBytes("UTF-8"));
		}
		// Closing writes the end of the zip, so the bytes are taken only after it.
		out.close();
		return bytes.toByteArray();
	}

	private void unzipped(final long id) throws Exception {
		// The Zip table row is keyed by the download id, so each zip's unpacking is waited on
		// separately.
		final Uri row = Uri.withAppendedPath(Zip.ZipTable.CONTENT_URI, Zip.ZipTable.DOWNLOAD_ID + "/" + id);
		Flow.waitFor(() -> {
			Cursor c = app.getContentResolver().query(row, null, null, null, null);
			// An absent row makes moveToFirst false and keeps the wait going, as does any status
			// other than success.
			boolean done = c.moveToFirst() && c.getInt(c.getColumnIndex(Zip.ZipTable.STATUS)) == Zip.ZipStatus.STATUS_SUCCESS;
			c.close();
			return done;
		});
	}

	@Test
	public void aZipWithAPlaylistPlaysItAndOneWithoutIsOfferedAgain() throws Exception {
		// Android starts the service that VibeApplication asks for.
		Robolectric.buildService(ZipService.class).create().startCommand(0, 1);
		// m7's zip holds a single mp3, m8's also a playlist and a file two folders deep with no
		// directory entries.
		long without = get("m7");
		end(without, "application/zip", zip("track1.mp3"));
		long with = get("m8");
		// the booklet's folders have no entries of their own
		end(with, "application/zip", zip("track1.mp3", "track2.mp3", "album.m3u", "booklet/scans/page1.jpg"));
		// Both unzips must succeed before the list opens, so its rows are built after the results
		// are recorded.
		unzipped(without);
		unzipped(with);
		Vibe vibe = myContent();
		// Play on the zip without a playlist sends its row back to the start state instead of
		// opening a player.
		button(vibe, "Road Trip Album", R.xml.d_asus_ep_play).performClick();
		button(vibe, "Road Trip Album", R.xml.d_asus_ep_start_downloading);
		button(vibe, "Campfire Songs", R.xml.d_asus_ep_play).performClick();
		// The album with a playlist starts VibePlaybackActivity in M3U mode on the extracted
		// album.m3u, whose folder must also hold the second track and the nested page, so folders
		// were created during extraction.
		Intent player = Shadows.shadowOf(vibe).getNextStartedActivity();
		assertEquals(VibePlaybackActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(PlayerConstant.ContentPlayerType.M3U, player.getIntExtra(PlayerConstant.CONTENT_PLAYER_TYPE, 0));
		File m3u = new File(player.getStringExtra(PlayerConstant.CONTENT_PLAYER_URL));
		assertEquals("album.m3u", m3u.getName());
		assertTrue(new File(m3u.getParentFile(), "track2.mp3").exists());
		assertTrue(new File(m3u.getParentFile(), "booklet/scans/page1.jpg").exists());
	}
}
