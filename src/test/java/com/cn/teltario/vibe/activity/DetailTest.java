/*
 * Tests the item detail screen by walking the main screen's links down to an item's grid cell,
 * clicking it, and reading the DetailActivity that opens. Each test resets app state and starts
 * StubServers first, and stops the servers afterwards. The open and text helpers carry the walk
 * and the field reads. The tests cover the filled fields and gallery paging, the long-description
 * path to MoreDetail, and the case where the server refuses the detail's requests.
 */
package com.cn.teltario.vibe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.StubServers;

/** J6: an item's detail, opened from a row of the main screen, against the content server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	@Before
	public void start() throws Exception {
		Flow.freshProcess();
		StubServers.start();
	}

	@After
	public void stop() {
		// Runs even when a test fails, so the next test's start never finds these servers still
		// up.
		StubServers.stop();
	}

	/** Opens the subcategory's grid on the main screen and clicks the item's cell there; refused makes the server refuse from then on. */
	static DetailActivity open(String tab, String sub, final String name, boolean refused) throws Exception {
		final Vibe vibe = Flow.main().get();
		final View screen = vibe.getWindow().getDecorView();
		// With a null tab only the subcategory link is clicked; otherwise the tab comes first and
		// then the subcategory. Each link is waited for because the screen fills in after its data
		// arrives.
		for (final String link : tab == null ? new String[] { sub } : new String[] { tab, sub }) {
			Flow.waitFor(() -> Flow.shown(screen, link) != null);
			Flow.shown(screen, link).performClick();
		}
		Flow.waitFor(() -> Flow.shown(screen, name) != null);
		// The refusal is switched on only after the grid has loaded, so the main screen's requests
		// still succeed and only the detail's requests fail.
		if (refused)
			StubServers.failWith(500);
		((View) Flow.shown(screen, name).getParent()).performClick();
		return Flow.next(vibe, DetailActivity.class);
	}

	/**
	 * The id must belong to a TextView, or the cast throws.
	 */
	static String text(DetailActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void aRowOpensTheItemWithItsDetailAndRecommendationsFromTheServer() throws Exception {
		final DetailActivity d = open(null, "Rock", "Night Drive", false);
		// The price and the recommendation counter are waited for together, as each may arrive
		// separately. One click on gRight later moves the counter from (2/4) to (3/4).
		Flow.waitFor(() -> text(d, R.id.todo).equals("USD 0.99") && text(d, R.id.recommend).endsWith("(2/4)"));
		assertEquals("Night Drive", text(d, R.id.content_name));
		assertEquals("Melody Store", text(d, R.id.sp_name));
		assertEquals("Rock", text(d, R.id.sub_name));
		assertEquals(d.getString(R.string.tag_new), text(d, R.id.flag));
		assertEquals(View.VISIBLE, d.findViewById(R.id.tvtry).getVisibility());
		assertEquals(d.getString(R.string.addcart), text(d, R.id.cart));
		assertTrue(d.findViewById(R.id.cart).isEnabled());
		assertEquals("Artist: Road Kings\nAlbum: Highway", text(d, R.id.detail));
		// The provider logo becomes visible later than the text fields, so it gets a wait of its
		// own.
		Flow.waitFor(() -> d.findViewById(R.id.sp_logo).getVisibility() == View.VISIBLE);
		// All three ad WebViews must have loaded a URL that ends with the same spid parameter.
		for (int id : new int[] { R.id.ad_one, R.id.ad_two, R.id.ad_three })
			assertTrue(Shadows.shadowOf((WebView) d.findViewById(id)).getLastLoadedUrl().endsWith("&spid=10450"));

		// the gallery's next item is shown with its own detail
		d.findViewById(R.id.gRight).performClick();
		Flow.waitFor(() -> text(d, R.id.content_name).equals("Blue Hour") && text(d, R.id.todo).equals("USD 4.99"));
		assertTrue(text(d, R.id.recommend).endsWith("(3/4)"));
		assertEquals("Jazz", text(d, R.id.sub_name));
	}

	@Test
	public void aDescriptionLongerThanTheScreenOpensMore() throws Exception {
		final DetailActivity d = open("Video", "Movies", "The Long Road", false);
		Flow.waitFor(() -> text(d, R.id.detail).startsWith("Director: A. Reel\nSynopsis:"));
		View screen = d.getWindow().getDecorView();
		// The whole screen is drawn once into an offscreen bitmap, so any decision the activity
		// makes at draw time about the text's length has run before more_detail is checked.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, d.findViewById(R.id.more_detail).getVisibility());
		d.findViewById(R.id.more_detail).performClick();
		MoreDetail more = Flow.next(d, MoreDetail.class);
		// MoreDetail must show exactly the same text as the detail field.
		assertTrue(Flow.shown(more.getWindow().getDecorView(), text(d, R.id.detail)) != null);
	}

	@Test
	public void aDetailTheServerRefusesOffersNoAction() throws Exception {
		final DetailActivity d = open(null, "Rock", "Night Drive", true);
		Flow.waitFor(() -> d.findViewById(R.id.recommend_loading).getVisibility() == View.GONE);
		// The pause, followed by a wait that is met at once, lets anything still pending after the
		// spinner hides complete before the checks below.
		Thread.sleep(500);
		Flow.waitFor(() -> true);
		assertEquals("Night Drive", text(d, R.id.content_name));
		// Invisible and gone both pass, since only "not VISIBLE" is required.
		for (int id : new int[] { R.id.tvtry, R.id.todo, R.id.cart, R.id.recommend, R.id.gallery })
			assertTrue(d.findViewById(id).getVisibility() != View.VISIBLE);
		assertNull(d.findViewById(R.id.image).getTag());
	}
}
