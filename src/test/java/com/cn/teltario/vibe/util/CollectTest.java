/*
 * Robolectric tests, run under ProcessRunner, that drive the app's screens through the Account
 * helpers and check the result in the DataBaseAdapter singleton. They cover getting an item from
 * its row, adding an item to the cart from its detail and taking it out again, and turning a
 * favourite on and off. The four loggedOut tests tap an action with nobody signed in, then log in
 * and check that the same action finished without a second tap. Each test gets fresh StubServers
 * from start() and stop(). Lists read back from the database are compared as
 * Account.names(...).toString(), so an expected value looks like "[Sunny Day]".
 */
package com.cn.teltario.vibe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.cn.teltario.vibe.Account;
import com.cn.teltario.vibe.ProcessRunner;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.OrderBy;
import com.cn.teltario.vibe.fragment.PackageFragment;
import com.cn.teltario.vibe.player.VibePlaybackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import host.AccountService;
import stubs.StubServers;

/** J8: get, keep and collect items from the rows and the detail (util/TodoMethod). */
@RunWith(ProcessRunner.class)
public class CollectTest {
	@Before
	public void start() throws Exception {
		StubServers.start();
		// Binds the account service with nobody signed in, so a test stays logged out until it
		// logs in through Account.
		AccountService.bind(null, null);
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/** The main button (free, get, buy, ...) of the item's row. */
	private static TextView todo(Vibe vibe, String name) throws Exception {
		// Cast to TextView because the tests read its label, which is R.string.got once the item
		// has been got.
		return (TextView) Account.row(vibe, name).findViewById(R.id.todo);
	}

	/** Opens the subcategory link of the music SP row, then the item's detail from its row. */
	private static DetailActivity detail(Vibe vibe, String link, String name) throws Exception {
		Account.click(vibe, link);
		return Account.detail(vibe, name);
	}

	@Test
	public void getFavouriteAndCart() throws Exception {
		Vibe vibe = Account.mainLoggedIn("alice", "Alice123");
		DataBaseAdapter db = DataBaseAdapter.getInstance();
		Account.click(vibe, "Featured");
		todo(vibe, "Morning Song").performClick();
		// settle() runs before the label is read, so the work started by the click has finished.
		Account.settle();
		assertEquals(vibe.getString(R.string.got), todo(vibe, "Morning Song").getText().toString());
		// Only the item just got is in the music content, sorted by name.
		assertEquals("[Morning Song]", Account.names(db.getMyContent("music", OrderBy.NAME)).toString());

		DetailActivity detail = Account.detail(vibe, "Sunny Day");
		detail.findViewById(R.id.cart).performClick();
		assertEquals("[Sunny Day]", Account.names(db.getShoppingCart()).toString());
		// Back on the main screen, the category spinner is set to my content's music list.
		Account.back(detail);

		// My content's music list: favourite on and off on the row.
		Account.pick(vibe, R.id.category, "Music");
		View favourite = Account.row(vibe, "Morning Song").findViewById(R.id.favorite);
		favourite.performClick();
		assertEquals("[Morning Song]", Account.names(db.getMyFavorite(OrderBy.NAME)).toString());
		favourite.performClick();
		// With the last favourite cleared the adapter gives null, not an empty list; the emptied
		// cart in the last step does the same.
		assertNull(db.getMyFavorite(OrderBy.NAME));

		// The cart tab's detail removes the item from the cart.
		Account.pick(vibe, R.id.category, vibe.getString(R.string.shoplist));
		// The cart list is picked by its shown label, R.string.shoplist, and the same cart button
		// that added the item in its detail now takes it out.
		detail = Account.detail(vibe, "Sunny Day");
		detail.findViewById(R.id.cart).performClick();
		assertNull(db.getShoppingCart());
	}

	@Test
	public void loggedOutGetCompletesAfterLogin() throws Exception {
		Vibe vibe = Account.main();
		Account.click(vibe, "Featured");
		todo(vibe, "Morning Song").performClick();
		Account.settle();
		Account.logIn(vibe, "alice", "Alice123");
		// The get tapped while logged out is in my content right after logIn, with no second tap.
		assertEquals("[Morning Song]", Account.names(DataBaseAdapter.getInstance().getMyContent("music", OrderBy.NAME)).toString());
	}

	@Test
	public void loggedOutCartCompletesAfterLogin() throws Exception {
		Vibe vibe = Account.main();
		DetailActivity detail = detail(vibe, "Featured", "Sunny Day");
		detail.findViewById(R.id.cart).performClick();
		Account.settle();
		// Logs in from the detail, which is the screen showing after the tap.
		Account.logIn(detail, "alice", "Alice123");
		assertEquals("[Sunny Day]", Account.names(DataBaseAdapter.getInstance().getShoppingCart()).toString());
		// The new refresh code reloads the detail for the user.
		assertEquals(detail.getString(R.string.hi) + " alice",
				((TextView) detail.getActionBar().getCustomView().findViewById(R.id.app_title)).getText().toString());
	}

	@Test
	public void loggedOutTryCompletesAfterLogin() throws Exception {
		Vibe vibe = Account.main();
		DetailActivity detail = detail(vibe, "Jazz", "Blue Hour");
		detail.findViewById(R.id.tvtry).performClick();
		Account.settle();
		// Before login the try starts nothing; after login the next started activity is
		// VibePlaybackActivity.
		assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
		Account.logIn(detail, "alice", "Alice123");
		assertEquals(VibePlaybackActivity.class.getName(),
				Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedOutBuyCompletesAfterLogin() throws Exception {
		Vibe vibe = Account.main();
		DetailActivity detail = detail(vibe, "Rock", "Night Drive");
		detail.findViewById(R.id.todo).performClick();
		Account.settle();
		// PackageFragment is looked up by its TAG: absent after the logged-out tap, present once
		// logged in.
		assertNull(detail.getFragmentManager().findFragmentByTag(PackageFragment.TAG));
		Account.logIn(detail, "alice", "Alice123");
		assertNotNull(detail.getFragmentManager().findFragmentByTag(PackageFragment.TAG));
	}
}
