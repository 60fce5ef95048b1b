/*
 * Tests the manifest's receivers and the network receiver each activity registers. The network
 * helper sets ConnectivityManager's active network and then hands the connectivity intent to each
 * registered receiver with the shown activity as context. networkDialog reports the network
 * message only while it is showing. Further tests cover locale changes refreshing the player
 * notification, the debug broadcast switching logging, the account apps' close broadcast logging
 * out on the next resume, and package broadcasts resolved through the manifest filters by
 * sendAsAndroid.
 */
package com.cn.teltario.vibe.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.ContentPlayer;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.InitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

/** J17: the manifest's receivers and the network receiver that each activity registers. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
	private Application app;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Flow.newProcess();
		StubServers.start();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/**
	 * Initial must finish before Vibe is built, so Vibe starts with initialisation done.
	 */
	private static Vibe vibe(Intent start) throws Exception {
		final Initial initial = Flow.initial(start);
		Flow.waitFor(() -> initial.isFinishing());
		return Robolectric.buildActivity(Vibe.class).setup().get();
	}

	/**
	 * Android hands a receiver that an activity registered that activity as its context; the host
	 * would hand it the sender's, so this delivers the broadcast as Android does.
	 */
	private void network(Activity shown, boolean connected) {
		// The intent carries no extras, so the only network state the receivers can see is what
		// ConnectivityManager reports. A null value means no network.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		for (BroadcastReceiver r : Shadows.shadowOf(app).getReceiversForIntent(intent))
			r.onReceive(shown, intent);
		// Showing or dismissing the dialog runs on the main looper, so it is drained before the
		// caller checks.
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog networkDialog(Activity shown) {
		DialogFragment f = (DialogFragment) shown.getFragmentManager().findFragmentByTag("network");
		// Returns null unless the "network" fragment exists and has a dialog that is showing, so
		// null means no message is visible.
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
	}

	@Test
	public void networkLossShowsTheMessageAndItsReturnDismissesIt() throws Exception {
		Vibe vibe = vibe(new Intent(Intent.ACTION_MAIN));
		network(vibe, false);
		AlertDialog dialog = networkDialog(vibe);
		assertEquals(vibe.getString(R.string.networkMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		network(vibe, true);
		assertNull(networkDialog(vibe));
	}

	@Test
	public void aMessageTheUserClosedComesBackOnlyAfterTheNetworkReturned() throws Exception {
		Vibe vibe = vibe(new Intent(Intent.ACTION_MAIN));
		network(vibe, false);
		// Once the user has closed it, a further loss shows nothing until a connected broadcast
		// has come in between.
		networkDialog(vibe).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		network(vibe, false);
		assertNull(networkDialog(vibe));
		network(vibe, true);
		network(vibe, false);
		assertTrue(networkDialog(vibe).isShowing());
		network(vibe, true);
	}

	@Test
	public void localeChangeRefreshesThePlayerNotificationUnlessTheLocaleIsADebugOne() throws Exception {
		Intent play = new Intent(app, ContentPlayer.class).putExtra("play_url", "http://content.vendor.example/media/m2/preview")
				.putExtra("content_name", "Sunny Day");
		ActivityController<ContentPlayer> player = Robolectric.buildActivity(ContentPlayer.class, play).setup();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Nothing is posted before the locale change, so the notification checked below comes from
		// the broadcast.
		assertEquals(0, Shadows.shadowOf(nm).size());
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		ShadowLooper.idleMainLooper();
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Content player", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Sunny Day", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Clearing first means the count below only includes notifications posted after the second
		// broadcast.
		nm.cancelAll();
		BaseInfo.getInstance().setDebugLocale(true);
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(0, Shadows.shadowOf(nm).size());
		// Set back before the player is destroyed, so no later code in this process sees the debug
		// locale.
		BaseInfo.getInstance().setDebugLocale(false);
		player.destroy();
	}

	@Test
	public void debugBroadcastSwitchesLogging() throws Exception {
		// DEBUG_LOG is sent as a long; 0 turns TODEBUG off and 1 turns it on.
		app.sendBroadcast(new Intent("com.cn.teltario.vibedebug").putExtra("DEBUG_LOG", 0L));
		ShadowLooper.idleMainLooper();
		assertFalse(BaseInfo.TODEBUG);
		app.sendBroadcast(new Intent("com.cn.teltario.vibedebug").putExtra("DEBUG_LOG", 1L));
		ShadowLooper.idleMainLooper();
		assertTrue(BaseInfo.TODEBUG);
	}

	@Test
	public void accountAppsCloseLogsOutOnTheNextResume() throws Exception {
		// Sent while no one is logged in, the close broadcast leaves the logout flag false.
		Intent close = new Intent("com.cn.teltario.vibe.MyCloud").putExtra("MyCloud", "Close");
		vibe(new Intent(Intent.ACTION_MAIN));
		app.sendBroadcast(close);
		ShadowLooper.idleMainLooper();
		assertFalse(InitData.MyCloudLogout);

		Flow.logIn("alice", "Alice123");
		// With Vibe paused, the broadcast does not log out at once. The logout happens on resume,
		// after which the flag is false again.
		ActivityController<Vibe> c = Robolectric.buildActivity(Vibe.class).setup().pause();
		app.sendBroadcast(close);
		ShadowLooper.idleMainLooper();
		assertTrue(BaseInfo.getInstance().isLogin());
		c.resume();
		ShadowLooper.idleMainLooper();
		assertFalse(BaseInfo.getInstance().isLogin());
		assertFalse(InitData.MyCloudLogout);
	}

	/**
	 * Android resolves a broadcast to the manifest's receivers by their whole filters and runs each;
	 * the host's own delivery drops the filters' data schemes, so this does Android's part.
	 */
	private void sendAsAndroid(Intent intent) throws Exception {
		// queryBroadcastReceivers matches the whole filter, package scheme included. Each receiver
		// class is created through its no-argument constructor and run with the application as
		// context.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
	}

	@Test
	public void packageAddedAndRemovedReachTheApkReceiver() throws Exception {
		ShadowLog.clear();
		// Uri.fromParts builds package: data, which the receiver's filter needs in order to match.
		for (String action : new String[] { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED })
			sendAsAndroid(new Intent(action, Uri.fromParts("package", "com.corner.starjumper", null)).putExtra(Intent.EXTRA_UID, 10123));
		List<String> got = new ArrayList<String>();
		// The regex keeps the token after "getAction() = " up to the next space before a comma, so
		// "... getAction() = android.intent.action.PACKAGE_ADDED, ..." becomes
		// "android.intent.action.PACKAGE_ADDED". ShadowLog.clear above ensures only this test's
		// lines are counted.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("APKInstallReceiver"))
			got.add(item.msg.replaceAll(".*getAction\\(\\) = (\\S+),.*", "$1"));
		// Exactly two log lines, in the order the broadcasts were sent.
		assertEquals(2, got.size());
		assertEquals(Intent.ACTION_PACKAGE_ADDED, got.get(0));
		assertEquals(Intent.ACTION_PACKAGE_REMOVED, got.get(1));
	}
}
