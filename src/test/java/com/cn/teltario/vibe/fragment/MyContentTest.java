/*
 * Checks the logged-in user's lists on the main screen: the category panel's counts, my content
 * sorted by date or name, favourites, the shopping cart and history, and deletion from them.
 * start() logs a user in, gets two free songs and puts one into the cart, so each test begins with
 * the same rows. shown() reads ContentFragment's items and category() the texts of one panel
 * entry; edit(), select() and delete() drive edit mode, where delete(true) leaves the app
 * mid-delete and comes back.
 */
package com.cn.teltario.vibe.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;

import com.cn.teltario.vibe.Account;
import com.cn.teltario.vibe.ProcessRunner;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.OrderBy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import host.AccountService;
import host.Launcher;
import stubs.StubServers;

/** J9: my content, favourites, cart and history lists of the logged-in user on the main screen. */
@RunWith(ProcessRunner.class)
public class MyContentTest {
	/**
	 * The main screen opened in start() and used by every helper.
	 */
	private Vibe vibe;

	@Before
	public void start() throws Exception {
		StubServers.start();
		AccountService.bind(null, null);
		// Alice gets both free songs, Morning Song first, and puts Sunny Day into the cart.
		vibe = Account.mainLoggedIn("alice", "Alice123");
		Account.click(vibe, "Featured");
		// Each click is settled before the next so the songs are got in order, which gives the
		// date order checked later.
		Account.row(vibe, "Morning Song").findViewById(R.id.todo).performClick();
		Account.settle();
		Account.row(vibe, "Sunny Day").findViewById(R.id.todo).performClick();
		Account.settle();
		// Sunny Day goes into the cart from its detail screen, and back returns to the main
		// screen.
		DetailActivity detail = Account.detail(vibe, "Sunny Day");
		detail.findViewById(R.id.cart).performClick();
		Account.back(detail);
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/** The names of the rows the content list shows, in order. */
	private String shown() {
		return Account.names(((ContentFragment) vibe.getFragmentManager().findFragmentByTag(ContentFragment.TAG)).getItems()).toString();
	}

	/** The texts of the category panel's item tagged tag: name, new count (when shown), count. */
	private String category(String tag) {
		return Launcher.texts(vibe.getFragmentManager().findFragmentById(R.id.category).getView().findViewWithTag(tag)).toString();
	}

	@Test
	public void listsShowTheUsersRows() throws Exception {
		// Before a category is picked its entry shows name, new count and count, e.g. Music with 2
		// new of 2; picking it drops the new count, leaving [Music, 2].
		assertEquals("[Music, 2, 2]", category("Music"));
		assertEquals("[Shopping list, 1, 1]", category(vibe.getString(R.string.shoplist)));
		Account.pick(vibe, R.id.category, "Music");
		assertEquals("[Music, 2]", category("Music"));
		// Date order puts the later Sunny Day first; sort by name reverses it, and choosing
		// OrderBy.DATE restores it.
		assertEquals("[Sunny Day, Morning Song]", shown());
		Shadows.shadowOf(vibe).clickMenuItem(R.id.sort_by_name);
		Account.settle();
		assertEquals("[Morning Song, Sunny Day]", shown());
		ActionBarHolder.getSort(vibe.getActionBar()).setSelection(OrderBy.DATE);
		Account.settle();
		assertEquals("[Sunny Day, Morning Song]", shown());

		// Marking Morning Song favourite gives the Favorite entry one new of one.
		Account.row(vibe, "Morning Song").findViewById(R.id.favorite).performClick();
		assertEquals("[Favorite, 1, 1]", category(vibe.getString(R.string.favorite)));
		Account.pick(vibe, R.id.category, vibe.getString(R.string.favorite));
		assertEquals("[Morning Song]", shown());

		Account.pick(vibe, R.id.category, vibe.getString(R.string.shoplist));
		assertEquals("[Shopping list, 1]", category(vibe.getString(R.string.shoplist)));
		assertEquals("[Sunny Day]", shown());
		// History lists both songs, whatever the cart holds, latest first.
		Account.pick(vibe, R.id.content_control, vibe.getString(R.string.history));
		assertEquals("[Sunny Day, Morning Song]", shown());

		// Another user's lists hold none of these rows.
		Account.clickAccount(vibe);
		// The first click logs out and may show no dialog, so a second click opens it when needed.
		if (Account.dialog(vibe) == null)
			Account.clickAccount(vibe);
		Account.logIn(vibe, "bob", "bob-secret");
		// After switching users the list is empty.
		assertEquals("[]", shown());
	}

	private void edit() throws Exception {
		ActionBarHolder.getEdit(vibe.getActionBar()).performClick();
		Account.settle();
	}

	private void delete() throws Exception {
		delete(false);
	}

	/** Deletes the rows selected in edit mode, and confirms; away: the user leaves the app at once and comes back. */
	private void delete(boolean away) throws Exception {
		ActionBarHolder.getDelete(vibe.getActionBar()).performClick();
		Account.settle();
		// The confirmation is MessageFragment's dialog; its positive button starts the delete.
		DialogFragment mf = (DialogFragment) vibe.getFragmentManager().findFragmentByTag("MessageFragment");
		((AlertDialog) mf.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		if (away) {
			// The click runs the delete, and the user leaves before it has ended.
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
			Account.controller().pause().stop().saveInstanceState(new Bundle());
		}
		Account.settle();
		if (away) {
			// Restart, start and resume bring the activity back, and settling lets the finished
			// delete reach the list.
			Account.controller().restart().start().resume();
			Account.settle();
		}
	}

	private void select(String name) throws Exception {
		((CheckBox) Account.row(vibe, name).findViewById(R.id.checkbox)).setChecked(true);
	}

	@Test
	public void deleteRemovesTheSelectedRows() throws Exception {
		DataBaseAdapter db = DataBaseAdapter.getInstance();
		Account.pick(vibe, R.id.category, "Music");
		edit();
		select("Sunny Day");
		delete();
		assertEquals("[Morning Song]", shown());
		// The database agrees with the list: read by name, only Morning Song is left in music.
		assertEquals("[Morning Song]", Account.names(db.getMyContent("music", OrderBy.NAME)).toString());

		// The cart tab's select all and delete empty the cart, not the history.
		Account.pick(vibe, R.id.category, vibe.getString(R.string.shoplist));
		edit();
		// Select all and delete empty the cart, so getShoppingCart() returns null, while history
		// keeps both rows.
		ActionBarHolder.getSelectAll(vibe.getActionBar()).performClick();
		delete();
		assertEquals("[]", shown());
		assertNull(db.getShoppingCart());
		Account.pick(vibe, R.id.content_control, vibe.getString(R.string.history));
		assertEquals("[Sunny Day, Morning Song]", shown());

		// The delete ends while the app is away: its progress dialog is gone on coming back.
		edit();
		select("Morning Song");
		delete(true);
		// Coming back finds no ProcessFragment left, and the deleted row is gone from both the
		// list and the history table.
		assertNull(vibe.getFragmentManager().findFragmentByTag("ProcessFragment"));
		assertEquals("[Sunny Day]", shown());
		assertEquals("[Sunny Day]", Account.names(db.getHistory()).toString());
	}
}
