/*
 * Tests Initial's start-up against StubServers. It covers auto-login from a stored account, a
 * headquarters host served on a port of its own, the error dialog when the servers are down or
 * answering 500, and retry, feedback and cancel on that dialog. After a success the tests read the
 * state initialisation left in BaseInfo, RespVibeAuthDB and the rules table, and the next activity
 * from Initial's shadow. The error helper waits for a newly shown error dialog and checks its text
 * against BaseInfo's error text.
 */
package com.cn.teltario.vibe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.fragment.InitialErrorFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.APILogInOut;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.Base64;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServers;

/** J2: initialisation against the content server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InitialTest {
	@Before
	public void start() throws Exception {
		Flow.freshProcess();
		StubServers.start();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	@Test
	public void storedAccountLogsInAndInitialisationGoesOnToTheLicence() throws Exception {
		// The database is opened here so the account row exists before Initial starts and reads
		// it.
		DataBaseAdapter.initial(RuntimeEnvironment.getApplication());
		ContentValues account = new ContentValues();
		account.put("username", "alice");
		// The password column holds the Base64 form, not the plain text.
		account.put("password", Base64.encode("Alice123"));
		account.put("autologin", 1);
		account.put("saveid", 1);
		DataBaseAdapter.getInstance().insertAccount(account);
		APILogInOut.logInError();

		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		BaseInfo baseInfo = BaseInfo.getInstance();
		assertTrue(baseInfo.isInitialOk());
		assertTrue(baseInfo.isLogin());
		assertEquals("alice", baseInfo.getUserName());
		assertEquals("http://content.vendor.example/client/promotion/", baseInfo.getPromotionPageUrl_DB());
		// The order matters: the list must match the server's order exactly.
		assertEquals(Arrays.asList("music", "video", "app"), RespVibeAuthDB.getMainCategoryIdList());
		// Only the rule row for urltype 2 with this spid and MIME type is read back; its value
		// column must be 10.
		Cursor rule = DataBaseAdapter.getInstance().query(false, "rules", new String[] { "value" },
				"urltype=2 AND spid=? AND mimetype=?", new String[] { "10450", "audio/mpeg" }, null, null, null, null);
		assertTrue(rule.moveToFirst());
		assertEquals(10, rule.getInt(0));
		rule.close();
		// Even after a successful login, a fresh process still goes on to the licence.
		Intent next = Shadows.shadowOf(initial).getNextStartedActivity();
		assertEquals(Eula.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void headquartersOnAPortOfItsOwnGetsTheUserInfo() throws Exception {
		// The server's handler threads add to this list while the test thread reads it inside
		// waitFor, hence a concurrent list.
		final List<String> seen = new CopyOnWriteArrayList<String>();
		final StubServers stub = new StubServers();
		// Port 0 lets the system pick a free port, which is then read back through
		// getAddress().getPort().
		HttpServer hq = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request path is recorded and then handed to a StubServers instance, so this server
		// answers just as the main ones do.
		hq.createContext("/", ex -> {
			seen.add(ex.getRequestURI().getPath());
			stub.handle(ex);
		});
		hq.start();
		try {
			// Pointing headquarterhost at this server is what makes the userinfo request arrive
			// here, where it can be seen.
			StubServers.setVariable("headquarterhost", "127.0.0.1:" + hq.getAddress().getPort());
			final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
			Flow.waitFor(() -> initial.isFinishing() && seen.contains("/client/webmethod/userinfo/"));
		} finally {
			// Stopping in finally ends the server even when the wait times out.
			hq.stop(0);
		}
	}

	/** Waits for Initial's error dialog (another than the given one) and returns it. */
	private static InitialErrorFragment error(final Initial initial, final InitialErrorFragment old) throws Exception {
		// The fragment is compared by identity with old, so the dialog shown after a retry is told
		// apart from the first one, and the check waits until its view exists.
		Flow.waitFor(() -> {
			InitialErrorFragment f = (InitialErrorFragment) initial.getFragmentManager().findFragmentByTag(InitialErrorFragment.TAG);
			return f != null && f != old && f.getView() != null;
		});
		InitialErrorFragment f = (InitialErrorFragment) initial.getFragmentManager().findFragmentByTag(InitialErrorFragment.TAG);
		assertEquals(BaseInfo.getInstance().getInitialErrorText(), ((TextView) f.getView().findViewById(R.id.error_text)).getText().toString());
		return f;
	}

	@Test
	public void serverDownShowsTheErrorRetryAndFeedbackGoOnOnceItIsBack() throws Exception {
		// The servers are stopped before Initial starts, so the first request, getConfigurations,
		// fails.
		StubServers.stop();
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		InitialErrorFragment first = error(initial, null);
		String text = BaseInfo.getInstance().getInitialErrorText();
		assertTrue(text, text.startsWith("api: getConfigurations"));

		first.getView().findViewById(R.id.retry).performClick();
		InitialErrorFragment second = error(initial, first);
		// A retry while the servers are still down shows a second dialog and leaves Initial
		// running.
		assertFalse(initial.isFinishing());
		text = BaseInfo.getInstance().getInitialErrorText();

		// The servers are back before feedback is pressed, so the error log reaches them. The text
		// sent is the one from the second failure, and Initial then goes on to Eula.
		StubServers.start();
		second.getView().findViewById(R.id.feedback).performClick();
		Flow.waitFor(() -> initial.isFinishing() && StubServers.received("errorlog").size() == 1);
		assertEquals(text, StubServers.received("errorlog").get(0));
		assertEquals(Eula.class.getName(), Shadows.shadowOf(initial).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverErrorShowsItsCodeAndCancelFinishes() throws Exception {
		// Every response is 500, and the error text carries that code.
		StubServers.failWith(500);
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		InitialErrorFragment error = error(initial, null);
		assertTrue(BaseInfo.getInstance().getInitialErrorText().contains("response code: 500"));
		error.getView().findViewById(R.id.cancel).performClick();
		// Cancel finishes Initial without starting anything else.
		assertTrue(initial.isFinishing());
		assertNull(Shadows.shadowOf(initial).getNextStartedActivity());
	}
}
