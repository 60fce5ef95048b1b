/*
 * Tests the main screen's action-bar search under Robolectric: the results, the section header on
 * each row, the shopping-cart section for a logged-in user, and the empty text. search waits for
 * the content list to load, submits the query through the SearchView, and then waits for the
 * tv_search label to read the searchText string, which marks the search as finished. headers then
 * renders each adapter row to read its category header. Each test starts from Flow.freshProcess
 * with StubServers running and stops them afterwards.
 */
package com.cn.teltario.vibe.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.util.DataCast;
import com.cn.teltario.vibe.util.TodoMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServers;

/** J5: the action bar's search on the main screen, against the content server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Before
	public void start() throws Exception {
		Flow.freshProcess();
		StubServers.start();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/** Types the key into the action bar's SearchView and submits it; waits until the search has run through. */
	static ContentFragment search(final Vibe vibe, String key) throws Exception {
		final TextView state = (TextView) vibe.findViewById(R.id.tv_search);
		// The query is submitted only once the main list has items, so the finished label and the
		// results read afterwards belong to this search.
		Flow.waitFor(() -> BrowseTest.content(vibe).getItems().size() > 0);
		SearchView sv = ActionBarHolder.getSearch(vibe.getActionBar());
		// The view is expanded first, and setQuery with submit set to true fires the query
		// listener as if the user had pressed search.
		sv.setIconified(false);
		sv.setQuery(key, true);
		Flow.waitFor(() -> vibe.getString(R.string.searchText).equals(state.getText().toString()));
		return BrowseTest.content(vibe);
	}

	/** The header shown above each result row, null where none shows. */
	static List<String> headers(ContentFragment cf) {
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < cf.adapter.getCount(); i++) {
			// Each row is rendered fresh, with no recycled view and the fragment's first child as
			// parent, so the header's visibility reflects the adapter's rule for that position.
			TextView h = (TextView) cf.adapter.getView(i, null, (ViewGroup) ((ViewGroup) cf.getView()).getChildAt(0))
					.findViewById(R.id.category);
			// A hidden header is recorded as null, so a list of headers shows where each section
			// begins.
			headers.add(h.getVisibility() == View.VISIBLE ? h.getText().toString() : null);
		}
		return headers;
	}

	@Test
	public void aKeyFindsTheServersItemsUnderTheirHeadersAndBackLeavesTheSearch() throws Exception {
		final Vibe vibe = Flow.main().get();
		ContentFragment results = search(vibe, "o");
		assertEquals(Arrays.asList("Morning Song", "Road Trip Album", "Campfire Songs", "Ocean Trailer", "Pocket Torch",
				"Loud & Proud", "Blue Hour", "The Long Road"),
				BrowseTest.names(results));
		String featured = vibe.getString(R.string.feature), all = vibe.getString(R.string.all);
		// Only the first row of each section shows a header: feature above the first five results
		// and all above the last three.
		assertEquals(Arrays.asList(featured, null, null, null, null, all, null, null), headers(results));

		vibe.onBackPressed();
		// Back leaves search mode, and the browse list returns to its two top-level entries.
		assertTrue(!vibe.getVibeInfo().onSearch);
		Flow.waitFor(() -> BrowseTest.names(BrowseTest.content(vibe)).equals(Arrays.asList("Melody Store", "Radio Plaza")));
	}

	@Test
	public void loggedInTheSearchAlsoWalksTheShoppingList() throws Exception {
		final Vibe vibe = Flow.main().get();
		assertTrue(DataCast.userLogin("alice", "Alice123", false, false));
		ItemAll night = (ItemAll) BrowseTest.open(vibe, "Rock").getItems().get(0);
		// Adding the first Rock item to the cart makes the search for night find it twice: once
		// under the shopping cart header and once under all.
		assertTrue(TodoMethod.item2Cart(vibe, night));
		vibe.onBackPressed();
		ContentFragment results = search(vibe, "night");
		assertEquals(Arrays.asList("Night Drive", "Night Drive"), BrowseTest.names(results));
		assertEquals(Arrays.asList(vibe.getString(R.string.shoppingcart), vibe.getString(R.string.all)), headers(results));
	}

	@Test
	public void aKeyNothingMatchesShowsTheEmptyText() throws Exception {
		final Vibe vibe = Flow.main().get();
		ContentFragment results = search(vibe, "zzz");
		assertEquals(0, results.getItems().size());
		// With no results, the empty view shows the emptyText string.
		assertEquals(View.VISIBLE, results.emptyView.getVisibility());
		assertEquals(vibe.getString(R.string.emptyText), results.emptyView.getText().toString());
	}
}
