/*
 * Drives the purchase flow end to end under Robolectric. A detail page's buy button opens the
 * PackageFragment dialog, and agreeing then pressing OK gets a payment URL from the server.
 * PackagePayment then posts a ticket request into a WebView, and the result returned to the detail
 * page decides whether the item ends up owned. PostingWebView replaces WebView.postUrl so the
 * posted URL and body can be read back from static fields. Each test first runs Initial to
 * completion; login, the item lookup and the buy click must then happen in that order, because
 * clickBuy waits for an enabled buy button.
 */
package com.cn.teltario.vibe.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.activity.PackagePayment;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.pubclass.PubSPRequest;
import com.cn.teltario.vibe.net.resp.RespAll;
import com.cn.teltario.vibe.util.AsyncLoader;
import com.cn.teltario.vibe.util.DataCast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import stubs.StubServers;

/** J10: buying an item through the package dialog and the payment page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageFragmentTest.PostingWebView.class)
public class PackageFragmentTest {
	/**
	 * The payment URL in the server's buy-now answer for item m3 and the logged-in user. Tests
	 * compare both the payment intent's extra and the ticket post body against it.
	 */
	private static final String PAY_URL = "http://content.vendor.example/client/billing/pay/pk1/m3/alice";

	/** The host's WebView, which takes a form post without a browser engine: keeps what was posted. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so tests can read them without a handle on the shadow. They keep the last post
		 * until the next post overwrites them, across tests as well.
		 */
		static String url;
		static String data;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostingWebView.url = url;
			// Decoded with the platform default charset, which is enough here because the compared
			// body is plain ASCII after URL encoding.
			PostingWebView.data = new String(postData);
		}
	}

	@Before
	public void start() throws Exception {
		Flow.freshProcess();
		StubServers.start();
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		Shadows.shadowOf(initial).clearNextStartedActivities();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/** Night Drive (m3, paid, Melody Store's Rock) as the content list gives it. */
	private static ItemAll nightDrive() {
		Bundle bd = new Bundle();
		bd.putString("maincategory", "music");
		bd.putString("SPID", "10450");
		bd.putString("subcategoryid", "rock");
		bd.putString("contenttype", "all");
		bd.putString("firstcontent", "1");
		bd.putString("lastcontent", "20");
		// Fetches the first 20 items of the music rock listing for SPID 10450 synchronously, then
		// returns the one whose content id is m3. If the list has no m3, the AssertionError is
		// thrown.
		PubSPRequest request = GeneralRequest.create(GeneralRequest.ClassName.API_Content, bd);
		for (ItemAll i : ((RespAll) request.extractRespDataObj(request.getHttpResponser())).getItemList())
			if ("m3".equals(i.getSpcontentid()))
				return i;
		throw new AssertionError("no m3");
	}

	/** Opens the item's detail, waits for its buy button and clicks it. */
	private static DetailActivity clickBuy(ItemAll item) throws Exception {
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("item", item)).setup().get();
		final TextView buy = (TextView) detail.findViewById(R.id.todo);
		// The buy button stays disabled until the detail page has loaded the price, so clicking it
		// before this wait would do nothing.
		Flow.waitFor(() -> buy.isEnabled());
		assertEquals("USD 0.99", buy.getText().toString());
		buy.performClick();
		// Idling the main looper lets the dialog's fragment transaction commit before callers look
		// the dialog up.
		ShadowLooper.idleMainLooper();
		return detail;
	}

	private static PackageFragment packages(Activity a) {
		// Null when no package dialog is showing, as in the logged-out test once the item is found
		// already paid.
		return (PackageFragment) a.getFragmentManager().findFragmentByTag(PackageFragment.TAG);
	}

	/** Ticks agree and clicks OK in the package dialog. */
	private static void agreeAndOk(PackageFragment pf) {
		View ok = pf.getView().findViewById(R.id.tvOK);
		// OK starts disabled and only the agree checkbox enables it, so this assertion fails if
		// the dialog allows a purchase without agreement.
		assertFalse(ok.isEnabled());
		((CheckBox) pf.getView().findViewById(R.id.agreeCheck)).setChecked(true);
		ok.performClick();
	}

	/** Waits for the payment screen that the activity's package dialog starts. */
	private static Intent payment(Activity a) throws Exception {
		final ShadowActivity s = Shadows.shadowOf(a);
		// The payment page is started for a result so that the detail page receives its outcome.
		// peek leaves the intent queued until the get on the next line takes it.
		Flow.waitFor(() -> s.peekNextStartedActivityForResult() != null);
		Intent pay = s.getNextStartedActivityForResult().intent;
		assertEquals(PackagePayment.class.getName(), pay.getComponent().getClassName());
		return pay;
	}

	private static boolean inMyContent(ItemAll item) {
		// validateContent updates the item's status in place; a status of 2 afterwards is what
		// this test counts as owned.
		DataBaseAdapter.getInstance().validateContent(item);
		return item.getContentstatus() == 2;
	}

	@Test
	public void paidPurchaseGoesIntoMyContent() throws Exception {
		// Logging in directly, without the login dialog, lets buy go straight to the package
		// dialog.
		assertTrue(DataCast.userLogin("alice", "Alice123", false, false));
		ItemAll item = nightDrive();
		final DetailActivity detail = clickBuy(item);
		final PackageFragment pf = packages(detail);
		// Rows of the package list in order, each package name followed by its price.
		assertEquals(Arrays.asList("Single track", "USD 0.99", "All Melody Store tracks", "USD 4.99"),
				host.Launcher.texts(pf.getView().findViewById(R.id.lvPackage)));
		agreeAndOk(pf);
		Intent pay = payment(detail);
		assertEquals(PAY_URL, pay.getStringExtra("payment_url"));

		PackagePayment page = Robolectric.buildActivity(PackagePayment.class, pay).setup().get();
		// Building the page posts the user id, the password and the URL-encoded payment URL to the
		// ticket endpoint, rather than loading the payment URL directly.
		assertEquals("https://store-service.example/access/requestticket/", PostingWebView.url);
		assertEquals("si=access1&userid=alice&password=Alice123&l=" + Uri.encode(PAY_URL), PostingWebView.data);
		WebView web = (WebView) page.findViewById(R.id.webView);
		// No engine loads pages, so the client's onPageStarted is called by hand; a page start on
		// PROMOTION_END finishes the page with RESULT_OK.
		Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, PackagePayment.PROMOTION_END, null);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());

		// The server records the payment before the result is delivered. The dialog's check after
		// RESULT_OK therefore finds the item paid, closes, and the button reads Purchased with no
		// message dialog.
		StubServers.markPaid("alice", "m3");
		Shadows.shadowOf(detail).receiveResult(pay, Activity.RESULT_OK, null);
		Flow.waitFor(() -> !pf.isAdded());
		assertTrue(inMyContent(item));
		final TextView todo = (TextView) detail.findViewById(R.id.todo);
		Flow.waitFor(() -> todo.getText().toString().equals("Purchased"));
		assertNull(detail.getFragmentManager().findFragmentByTag(MessageFragment.TAG));
	}

	/** The billing page takes no payment: the dialog stays, and OK opens the page again without asking for its URL. */
	@Test
	public void unpaidResultKeepsTheDialog() throws Exception {
		assertTrue(DataCast.userLogin("alice", "Alice123", false, false));
		ItemAll item = nightDrive();
		DetailActivity detail = clickBuy(item);
		final PackageFragment pf = packages(detail);
		agreeAndOk(pf);
		Intent pay = payment(detail);
		// RESULT_OK alone is not enough: with no payment on record, loading stops, the dialog
		// stays, the item remains unowned and no message is shown.
		Shadows.shadowOf(detail).receiveResult(pay, Activity.RESULT_OK, null);
		Flow.waitFor(() -> pf.getView().findViewById(R.id.loading).getVisibility() == View.GONE);
		assertTrue(pf.isAdded());
		assertFalse(inMyContent(item));
		assertNull(detail.getFragmentManager().findFragmentByTag(MessageFragment.TAG));

		// Every request now answers 500. Getting the same payment URL again therefore shows that
		// OK reuses the URL it already holds instead of asking the server.
		StubServers.failWith(500);
		pf.getView().findViewById(R.id.tvOK).performClick();
		assertEquals(PAY_URL, payment(detail).getStringExtra("payment_url"));
	}

	/** In region cn the region notice comes first; a buy-now answer without a URL opens no page. */
	@Test
	public void regionNoticeThenNoPaymentUrl() throws Exception {
		assertTrue(DataCast.userLogin("alice", "Alice123", false, false));
		// The region is set after login and before the buy click, so the dialog sees cn when OK is
		// pressed.
		BaseInfo.getInstance().setRealRegion("cn");
		DetailActivity detail = clickBuy(nightDrive());
		PackageFragment pf = packages(detail);
		// Requests now answer with code 200, which this test relies on to produce a buy-now reply
		// without a URL.
		StubServers.failWith(200);
		agreeAndOk(pf);
		ShadowLooper.idleMainLooper();
		MessageFragment mf = (MessageFragment) detail.getFragmentManager().findFragmentByTag("mf");
		assertTrue(host.Launcher.texts(mf.getDialog().getWindow().getDecorView()).contains(detail.getString(R.string.regionMessage)));
		// The region notice holds back the payment page. Even after its positive button is
		// pressed, the missing URL gives only the packageUrlMessage toast, and the package dialog
		// stays open.
		assertNull(Shadows.shadowOf(detail).peekNextStartedActivityForResult());
		((AlertDialog) mf.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String message = detail.getString(R.string.packageUrlMessage);
		Flow.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Shadows.shadowOf(detail).peekNextStartedActivityForResult());
		assertTrue(pf.isAdded());
	}

	/** A package answer without packages leaves buy disabled. */
	@Test
	public void noPackagesNoBuy() throws Exception {
		ItemAll item = nightDrive();
		// Details are merged in before failWith so that only the page's own package request
		// receives the 200 answer.
		AsyncLoader.unionItem(item, DataCast.detailsForItem(GeneralRequest.ClassName.API_Content_Detail, item));
		StubServers.failWith(200);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("item", item)).setup().get();
		// Waits until no live thread has a class name starting with AsyncLoader's. The looper is
		// then drained so the loaders' results reach the views.
		Flow.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(AsyncLoader.class.getName())));
		ShadowLooper.idleMainLooper();
		TextView buy = (TextView) detail.findViewById(R.id.todo);
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals("Buy", buy.getText().toString());
		assertFalse(buy.isEnabled());
	}

	/** Logged out, buy asks for a login first; the dialog then finds the item paid, says so and adds it. */
	@Test
	public void loggedOutBuyerLogsInFirst() throws Exception {
		ItemAll item = nightDrive();
		// The item is marked paid before anything runs. After the login, the package dialog
		// therefore never appears; the paid message shows and the item is added instead.
		StubServers.markPaid("alice", "m3");
		final DetailActivity detail = clickBuy(item);
		LoginFragment lf = (LoginFragment) detail.getFragmentManager().findFragmentByTag(LoginFragment.TAG);
		// The login dialog opened by buy must carry request id 8.
		assertEquals(8, lf.getArguments().getInt("request_id"));
		((EditText) lf.getView().findViewById(R.id.id_name)).setText("alice");
		((EditText) lf.getView().findViewById(R.id.password)).setText("Alice123");
		lf.getView().findViewById(R.id.login).performClick();
		Flow.waitFor(() -> detail.getFragmentManager().findFragmentByTag(MessageFragment.TAG) != null);
		MessageFragment mf = (MessageFragment) detail.getFragmentManager().findFragmentByTag(MessageFragment.TAG);
		assertTrue(host.Launcher.texts(mf.getDialog().getWindow().getDecorView()).contains(detail.getString(R.string.paidMessage)));
		assertTrue(inMyContent(item));
		assertNull(packages(detail));
	}

	/** The payment page ends on the promotion-end path only, and closes when the user changes. */
	@Test
	public void paymentPageEnds() throws Exception {
		assertTrue(DataCast.userLogin("alice", "Alice123", false, false));
		Intent pay = new Intent().putExtra("payment_url", PAY_URL);
		org.robolectric.android.controller.ActivityController<PackagePayment> c = Robolectric.buildActivity(PackagePayment.class, pay).setup();
		WebView web = (WebView) c.get().findViewById(R.id.webView);
		// A URL that only contains the promotion-end path in its query string does not end the
		// page.
		Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, PAY_URL + "?ret=/client/webmethod/PromotionEnd.php", null);
		assertFalse(c.get().isFinishing());
		// The user changes while the page is paused, and on resume the page sees a different login
		// and finishes.
		c.pause();
		assertTrue(DataCast.userLogin("bob", "bob-secret", false, false));
		c.resume();
		assertTrue(c.get().isFinishing());
	}
}
