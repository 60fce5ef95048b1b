/*
 * Tests the in-app browser as the login screen's "new account" opens it. Setup runs Initial to
 * completion so that BaseInfo holds the registration URL, then builds InnerBrowser with that URL
 * in play_url. The tests call the WebViewClient callbacks directly to cover the
 * end-of-registration redirect, both on page start and on error, the back, forward and refresh
 * buttons, and how shouldOverrideUrlLoading routes each kind of link.
 */
package com.cn.teltario.vibe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServers;

/** J15: the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class InnerBrowserTest {
	private InnerBrowser browser;
	private WebView view;

	@Before
	public void start() throws Exception {
		Flow.newProcess();
		StubServers.start();
		// Initialisation must finish first, because the registration URL read below comes from
		// BaseInfo.
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		// As the login screen's "new account" opens it.
		Intent intent = new Intent().putExtra("play_url", BaseInfo.getInstance().getRegisterUrl());
		browser = Robolectric.buildActivity(InnerBrowser.class, intent).setup().get();
		view = (WebView) browser.findViewById(R.id.webView_b);
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	@Test
	public void registrationReturnsTheUserNameAtTheRedirect() throws Exception {
		assertEquals(BaseInfo.getInstance().getRegisterUrl(), Shadows.shadowOf(view).getLastLoadedUrl());
		// The userid parameter of the end page becomes the user_name result, and the browser
		// finishes with RESULT_OK.
		Shadows.shadowOf(view).getWebViewClient().onPageStarted(view,
				"http://content.vendor.example/client/webmethod/PromotionEnd.php?userid=Carol", null);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(browser).getResultCode());
		assertEquals("Carol", Shadows.shadowOf(browser).getResultIntent().getStringExtra("user_name"));
	}

	@Test
	public void redirectEndsItEvenWhenItsPageFails() throws Exception {
		// Only the failing URL decides here; the redirect still ends the browser with the user
		// name.
		Shadows.shadowOf(view).getWebViewClient().onReceivedError(view, -2, "failed",
				"http://content.vendor.example/client/webmethod/PromotionEnd.php?userid=Dan");
		assertTrue(browser.isFinishing());
		assertEquals("Dan", Shadows.shadowOf(browser).getResultIntent().getStringExtra("user_name"));
	}

	@Test
	public void backForwardAndRefreshActOnTheWebView() throws Exception {
		ShadowWebView shadow = Shadows.shadowOf(view);
		// Two history entries and a completed page load let the activity update its buttons, and
		// back is enabled once there is history.
		shadow.pushEntryToHistory("http://content.vendor.example/portal/register.php");
		shadow.pushEntryToHistory("http://content.vendor.example/portal/terms.php");
		shadow.performSuccessfulPageLoadClientCallbacks();
		assertTrue(browser.findViewById(R.id.actionback_b).isEnabled());
		browser.findViewById(R.id.actionback_b).performClick();
		browser.findViewById(R.id.actionforward_b).performClick();
		browser.findViewById(R.id.actionrefresh_b).performClick();
		// Each button must call its WebView method exactly once.
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());
	}

	@Test
	public void linksRoute() throws Exception {
		WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
		ShadowActivity shadow = Shadows.shadowOf(browser);

		// false means the WebView loads an ordinary web link itself.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://content.vendor.example/portal/terms.php"));

		// An app-scheme link with an encoded web URL is decoded and loaded in this same WebView.
		assertTrue(client.shouldOverrideUrlLoading(view, "asusvibe://http%3A%2F%2Fcontent.vendor.example%2Fnews.php"));
		assertEquals("http://content.vendor.example/news.php", Shadows.shadowOf(view).getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(view, "asusvibe://spid=10450&maincategory=music&spcontentid=m1"));
		assertEquals(DetailActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// mailto links become ACTION_SENDTO with the link unchanged as data.
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@vendor.example"));
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@vendor.example", mail.getDataString());

		// market links are handed out as ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.corner.starjumper"));
		assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
	}
}
