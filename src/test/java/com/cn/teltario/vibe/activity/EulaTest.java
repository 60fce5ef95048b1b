/*
 * Tests the licence screen and where Initial sends each kind of start link. The open helper starts
 * Initial with an optional data URI and waits until it finishes, so the activity it started can be
 * read from its shadow. Acceptance is stored in the EULAVersion preferences, and a second start
 * that finds it there skips the licence. The routing test stores that value beforehand, then
 * checks web links, item links, links that name no item, and a promotion link when no promotion
 * URL is set.
 */
package com.cn.teltario.vibe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.InitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServers;

/** J3: the licence screen, and where a start's link leads once the licence is accepted. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
	@Before
	public void start() throws Exception {
		Flow.freshProcess();
		StubServers.start();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/** Starts the app with the link (or none) behind the maker check, until Initial has gone on. */
	private static Initial open(String link) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// A null link leaves the intent without data, as a plain launcher start has.
		if (link != null)
			intent.setData(Uri.parse(link));
		final Initial initial = Flow.initial(intent);
		Flow.waitFor(() -> initial.isFinishing());
		return initial;
	}

	@Test
	public void acceptingTheLicenceFollowsTheLinkAndASecondStartSkipsIt() throws Exception {
		// A fresh process has no stored licence version, so Initial goes to Eula first.
		Eula eula = Flow.next(open("promotion://home"), Eula.class);
		ShadowActivity shadow = Shadows.shadowOf(eula);
		assertTrue(((TextView) eula.findViewById(R.id.licence_content)).getText().toString().startsWith("Licence agreement"));

		// Each getNextStartedActivity call takes the queued intent off the queue, so each check
		// sees only the intent started by the click just before it.
		eula.findViewById(R.id.terms).performClick();
		assertEquals(eula.getString(R.string.terms_url), shadow.getNextStartedActivity().getDataString());
		eula.findViewById(R.id.privacy).performClick();
		assertEquals(eula.getString(R.string.privacy_url), shadow.getNextStartedActivity().getDataString());

		TextView confirm = (TextView) eula.findViewById(R.id.confirm);
		// Confirm stays disabled until the agree box is checked.
		assertFalse(confirm.isEnabled());
		((CheckBox) eula.findViewById(R.id.agreeCheck)).setChecked(true);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		// The getInt default of 0 means a missing value would fail here; confirming writes 1.
		assertEquals(1, eula.getSharedPreferences("EULAVersion", Context.MODE_PRIVATE).getInt("EULAVersion", 0));
		assertEquals(Promotion.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(eula.isFinishing());

		// The second start, with no link, finds version 1 stored and goes straight to Vibe.
		Intent second = Shadows.shadowOf(open(null)).getNextStartedActivity();
		assertEquals(Vibe.class.getName(), second.getComponent().getClassName());
	}

	private static Intent routed(String link) throws Exception {
		return Shadows.shadowOf(open(link)).getNextStartedActivity();
	}

	@Test
	public void eachLinkKindRoutesToItsScreen() throws Exception {
		// commit writes synchronously, so the value is already in place when Initial reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("EULAVersion", Context.MODE_PRIVATE).edit().putInt("EULAVersion", 1).commit();
		String page = "http://content.vendor.example/portal/news.htm";
		// The plain and the Uri.encode'd forms of the same page must both produce the decoded page
		// in play_url.
		for (String link : new String[] { "asusvibe://" + page, "asusvibe://" + Uri.encode(page) }) {
			Intent web = routed(link);
			assertEquals(InnerBrowser.class.getName(), web.getComponent().getClassName());
			assertEquals(page, web.getStringExtra("play_url"));
		}

		Intent detail = routed("asusvibe://spid=10450&maincategory=music&spcontentid=m1");
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		ItemAll item = detail.getParcelableExtra(InitData.TAG_ITEM);
		// The three fields are joined with slashes so that one assertion checks them all.
		assertEquals("music/10450/m1", item.getMaincategoryid() + "/" + item.getSpid() + "/" + item.getSpcontentid());
		assertEquals(Vibe.class.getName(), routed("asusvibe://spid=10450").getComponent().getClassName());

		// a configuration without a promotion page: the link opens the main screen
		BaseInfo.getInstance().setPromotionPageUrl(null);
		// With the promotion URL cleared, the promotion link falls back to the main screen.
		assertEquals(Vibe.class.getName(), routed("promotion://home").getComponent().getClassName());
	}
}
