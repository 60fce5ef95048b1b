/*
 * Checks under Robolectric that the news tab's start button launches an installed press reader,
 * shows a toast when no reader is installed, and that the contact menu item opens a web page. Each
 * test runs the Initial activity until it finishes against StubServers, clears what it launched,
 * and then builds a fresh Vibe activity. install registers a launchable package in the shadow
 * package manager so the app's launch lookup can resolve it. In each test, pressStart or the menu
 * click must come before any check of started activities.
 */
package com.cn.teltario.vibe.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.util.InitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** J16: the news tab's press reader and the menu's contact page. */
@RunWith(RobolectricTestRunner.class)
public class NewspapersTest {
	private Vibe vibe;

	@Before
	public void start() throws Exception {
		Flow.newProcess();
		StubServers.start();
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		// Clears what Initial launched, so getNextStartedActivity in the tests sees only what the
		// news tab or the menu starts.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		vibe = Robolectric.buildActivity(Vibe.class).setup().get();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/**
	 * Registers pkg as installed, with a pkg.Main activity answering MAIN with the LAUNCHER
	 * category, so a launcher-intent lookup for the package can resolve it; an installed package
	 * without that filter would have nothing to launch.
	 */
	private void install(String pkg) {
		ShadowPackageManager pm = Shadows.shadowOf(vibe.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	private void pressStart() throws Exception {
		// The tab is found by a tag equal to the news_paper string, and the wait makes sure the
		// news page is showing before its start button is clicked.
		View tab = vibe.getWindow().getDecorView().findViewWithTag(vibe.getString(R.string.news_paper));
		tab.performClick();
		Flow.waitFor(() -> vibe.findViewById(R.id.news_logo).getVisibility() == View.VISIBLE);
		vibe.findViewById(R.id.news_start).performClick();
	}

	@Test
	public void newsTabStartsThePressReader() throws Exception {
		install(InitData.PRESS_READER);
		pressStart();
		assertEquals(InitData.PRESS_READER, Shadows.shadowOf(vibe).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void anAbsentReaderIsToldAndItsHcAppIsTheFallback() throws Exception {
		// No reader is installed yet, so nothing starts and a toast explains. After the HC package
		// is installed, clicking start again without reopening the tab launches that package.
		pressStart();
		assertNull(Shadows.shadowOf(vibe).getNextStartedActivity());
		assertEquals("Newspapers cannot be played.", ShadowToast.getTextOfLatestToast());
		install(InitData.PRESS_READER_HC);
		vibe.findViewById(R.id.news_start).performClick();
		assertEquals(InitData.PRESS_READER_HC, Shadows.shadowOf(vibe).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void contactUsOpensTheContactPage() throws Exception {
		Shadows.shadowOf(vibe).clickMenuItem(R.id.contact_us_str);
		Intent page = Shadows.shadowOf(vibe).getNextStartedActivity();
		// The contact page is expected as an ACTION_VIEW intent whose data is the contact_us_url
		// string resource.
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(vibe.getString(R.string.contact_us_url), page.getDataString());
	}
}
