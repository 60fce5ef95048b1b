/*
 * Tests that the session saved when the user leaves an activity comes back in a new process. Setup
 * runs Initial with the server's bypass variable set to 3. The helpers open Promotion and leave it
 * as the home key does, or simply reopen it, returning the URL it loaded. Values restored after
 * Flow.newProcess are compared with those from before, for a logged-in user and for a guest. A
 * further test shows that a process still running keeps its own changed state.
 */
package com.cn.teltario.vibe.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.activity.Promotion;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.InitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServers;

/** J18: the session saved on leaving an activity comes back in a new process. */
@RunWith(RobolectricTestRunner.class)
public class BackUpTest {
	/**
	 * Captured once, and still read after Flow.newProcess: the tests rely on that call keeping
	 * this instance and clearing its state, which is what the isInitialOk check at its start
	 * shows.
	 */
	private final BaseInfo info = BaseInfo.getInstance();

	@Before
	public void start() throws Exception {
		Flow.newProcess();
		StubServers.start();
		// The switcher value read after restore must be this 3.
		StubServers.setVariable("bypass", "3");
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/** Opens the promotion page, leaves it as the home key does, and gives the URL it loaded. */
	private static String leavePromotion() {
		// pause followed by userLeaving is the home-key path that saves the backup; idling the
		// looper lets any posted save work run.
		Promotion promotion = Robolectric.buildActivity(Promotion.class).setup().pause().userLeaving().get();
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf((WebView) promotion.findViewById(R.id.promotion_webview)).getLastLoadedUrl();
	}

	private static String reopenPromotion() {
		Promotion promotion = Robolectric.buildActivity(Promotion.class).setup().get();
		return Shadows.shadowOf((WebView) promotion.findViewById(R.id.promotion_webview)).getLastLoadedUrl();
	}

	@Test
	public void sessionSavedOnLeavingIsRestoredInANewProcess() throws Exception {
		Flow.logIn("alice", "Alice123");
		String path = InitData.getPathDownload();
		String page = leavePromotion();
		// The backup row's passWord column must hold exactly this fixed string.
		Cursor saved = DataBaseAdapter.getInstance().query(false, "backup", new String[] { "passWord" }, null, null, null, null, null, null);
		saved.moveToFirst();
		assertEquals("QWxpY2UxMjM=", saved.getString(0));
		saved.close();

		Flow.newProcess();
		assertFalse(info.isInitialOk());
		// Reopening Promotion in the new process restores the saved session without Initial
		// running, including the page URL.
		assertEquals(page, reopenPromotion());
		assertTrue(info.isInitialOk());
		assertTrue(info.isLogin());
		assertEquals("alice", info.getUserName());
		assertEquals("Alice123", info.getPassWord());
		assertEquals("WW", info.getChangedRegion());
		assertEquals(path, InitData.getPathDownload());
		assertEquals(3, info.getSwitcher());
	}

	@Test
	public void aGuestSessionIsSavedToo() throws Exception {
		leavePromotion();
		Flow.newProcess();
		reopenPromotion();
		assertTrue(info.isInitialOk());
		assertFalse(info.isLogin());
		// A guest backup restores initialisation but no login, so the password stays null.
		assertNull(info.getPassWord());
	}

	@Test
	public void aRunningProcessKeepsItsOwnSession() throws Exception {
		leavePromotion();
		info.setRegion("CN");
		// In the running process the saved backup is not applied: the region set afterwards shows
		// up in the reopened page's URL.
		assertTrue(reopenPromotion().contains("region=CN"));
	}
}
