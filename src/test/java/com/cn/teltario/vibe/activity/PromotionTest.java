package com.cn.teltario.vibe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServers;

/** J14: the promotion page, opened from the category panel or by a promotion:// link. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
	private static final String PAGE = "http://content.vendor.example/client/promotion/?region=WW&platform=android";

	@Before
	public void start() throws Exception {
		Flow.newProcess();
		StubServers.start();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	private static Promotion fromPanel() throws Exception {
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		// Intents queued during initialisation are dropped, so the only started activity left is
		// the one the promotion click starts.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Vibe vibe = Robolectric.buildActivity(Vibe.class).setup().get();
		vibe.findViewById(R.id.promotion).performClick();
		return Flow.next(vibe, Promotion.class);
	}

	private static WebView webView(Promotion promotion) {
		return (WebView) promotion.findViewById(R.id.promotion_webview);
	}

	@Test
	public void promotionRowLoadsTheConfiguredPage() throws Exception {
		assertEquals(PAGE, Shadows.shadowOf(webView(fromPanel())).getLastLoadedUrl());
	}

	@Test
	public void mainMenuOpensVibeOnlyWhenALinkOpenedThePage() throws Exception {
		Promotion promotion = fromPanel();
		// When opened from the panel, main menu only finishes the page, since Vibe is already
		// below it.
		promotion.findViewById(R.id.promotion_mainmenu).performClick();
		assertTrue(promotion.isFinishing());
		assertNull(Shadows.shadowOf(promotion).getNextStartedActivity());

		// Opened through a link, the page comes after the licence. Here main menu has to start
		// Vibe itself.
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_VIEW, Uri.parse("promotion://home")));
		Flow.waitFor(() -> initial.isFinishing());
		Eula eula = Flow.next(initial, Eula.class);
		// Clicking the check box checks it, which enables confirm.
		eula.findViewById(R.id.agreeCheck).performClick();
		eula.findViewById(R.id.confirm).performClick();
		promotion = Flow.next(eula, Promotion.class);
		assertEquals(PAGE, Shadows.shadowOf(webView(promotion)).getLastLoadedUrl());
		promotion.findViewById(R.id.promotion_mainmenu).performClick();
		assertTrue(promotion.isFinishing());
		assertEquals(Vibe.class.getName(), Shadows.shadowOf(promotion).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void linksRouteLikeTheLicenceLinks() throws Exception {
		Promotion promotion = fromPanel();
		WebView view = webView(promotion);
		WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
		ShadowActivity shadow = Shadows.shadowOf(promotion);

		// Unlike InnerBrowser, which loads such a link in place, Promotion opens InnerBrowser with
		// the decoded URL.
		assertTrue(client.shouldOverrideUrlLoading(view, "asusvibe://http%3A%2F%2Fcontent.vendor.example%2Fnews.php"));
		Intent inner = shadow.getNextStartedActivity();
		assertEquals(InnerBrowser.class.getName(), inner.getComponent().getClassName());
		assertEquals("http://content.vendor.example/news.php", inner.getStringExtra("play_url"));

		assertTrue(client.shouldOverrideUrlLoading(view, "asusvibe://spid=10450&maincategory=music&spcontentid=m1"));
		assertEquals(DetailActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// A link that names no item, and any other link, open outside.
		for (String link : new String[] { "asusvibe://spid=10450", "http://other.example/page" }) {
			// Both links go out as ACTION_VIEW with the link passed unchanged as data.
			assertTrue(client.shouldOverrideUrlLoading(view, link));
			Intent outside = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, outside.getAction());
			assertEquals(link, outside.getDataString());
		}
	}

	@Test
	public void refreshReloadsThePromotionPage() throws Exception {
		Promotion promotion = fromPanel();
		WebView view = webView(promotion);
		// After moving to another page, refresh loads PAGE again rather than the current URL.
		view.loadUrl("http://content.vendor.example/client/promotion/more.php");
		promotion.findViewById(R.id.promotion_refresh).performClick();
		assertEquals(PAGE, Shadows.shadowOf(view).getLastLoadedUrl());
	}
}
