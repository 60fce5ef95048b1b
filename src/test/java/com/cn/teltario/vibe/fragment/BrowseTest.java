/*
 * Browses the store from the main screen under Robolectric with StubServers: the first level lists
 * two SPs with their category links, a subcategory link opens a grid in ContentFragment, and back
 * returns to the first level. Static helpers find the fragment by tag, list its item names and
 * open a link, waiting for mode 1 with requestOk set. pageSize saves InitData.ALL_COUNT, a static
 * one test lowers, and stop() puts it back so later tests page normally.
 */
package com.cn.teltario.vibe.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.InitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Launcher;
import stubs.StubServers;

/** J4: browse the store from the main screen, against the content server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Read when the test instance is built, before any test changes the static, so stop() can
	 * restore it.
	 */
	private final int pageSize = InitData.ALL_COUNT;

	@Before
	public void start() throws Exception {
		Flow.freshProcess();
		StubServers.start();
	}

	@After
	public void stop() {
		InitData.ALL_COUNT = pageSize;
		StubServers.stop();
	}

	static ContentFragment content(Vibe vibe) {
		return (ContentFragment) vibe.getFragmentManager().findFragmentByTag(ContentFragment.TAG);
	}

	static List<String> names(ContentFragment cf) {
		List<String> names = new ArrayList<String>();
		for (Object o : cf.getItems())
			names.add(o instanceof ItemAll ? ((ItemAll) o).getContentname() : o.toString());
		return names;
	}

	/** Clicks the subcategory link once the rows show it and waits for its grid's first load. */
	static ContentFragment open(final Vibe vibe, final String link) throws Exception {
		// The link is looked up again after the wait because the rows can appear late; the second
		// wait ends once the fragment is in mode 1 and its request has come back.
		Flow.waitFor(() -> Flow.shown(vibe.getWindow().getDecorView(), link) != null);
		Flow.shown(vibe.getWindow().getDecorView(), link).performClick();
		Flow.waitFor(() -> content(vibe).getFragmentMode() == 1 && content(vibe).requestOk);
		return content(vibe);
	}

	static String title(Vibe vibe) {
		return ((TextView) vibe.findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void rowsOfTheStoreOpenASubcategoryGridAndBackReturnsToThem() throws Exception {
		final Vibe vibe = Flow.main().get();
		final View screen = vibe.getWindow().getDecorView();
		// The first level must settle on exactly two entries before anything is compared.
		Flow.waitFor(() -> content(vibe).getItems().size() == 2);
		assertEquals(Arrays.asList("Melody Store", "Radio Plaza"), names(content(vibe)));
		List<String> texts = Launcher.texts(screen);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("12", "Music", "Video", "Apps",
				vibe.getString(R.string.news_paper), vibe.getString(R.string.feature), "Rock", "Jazz")));
		// the SP's logo comes from the server in place of its name
		final TextView sp = (TextView) vibe.findViewById(R.id.sp_name);
		// The left compound drawable is the slot polled for the loaded logo.
		Flow.waitFor(() -> sp.getCompoundDrawables()[0] != null);

		ContentFragment grid = open(vibe, "Rock");
		assertEquals(Arrays.asList("Night Drive", "Loud & Proud"), names(grid));
		assertEquals("All / Music / Melody Store / Rock", title(vibe));
		// covers are fetched into the disk cache, named by their URL
		final File cover = new File(InitData.getPathCache(),
				PubMethod.toMD5(((ItemAll) grid.getItems().get(0)).getCoverpicuri_small()));
		// A missing file has length 0, so this one wait covers a cover not yet created and one
		// still empty.
		Flow.waitFor(() -> cover.length() > 0);

		vibe.findViewById(R.id.tv_return).performClick();
		// Back switches the fragment to mode 0 at once, while its list reloads later, hence the
		// wait for the names.
		assertEquals(0, content(vibe).getFragmentMode());
		Flow.waitFor(() -> names(content(vibe)).equals(Arrays.asList("Melody Store", "Radio Plaza")));
	}

	@Test
	public void moreOpensTheRestOfTheSubcategoriesAndTheSpinnersFilter() throws Exception {
		final Vibe vibe = Flow.main().get();
		Flow.waitFor(() -> Flow.shown(vibe.getWindow().getDecorView(), vibe.getString(R.string.more)) != null);
		Flow.shown(vibe.getWindow().getDecorView(), vibe.getString(R.string.more)).performClick();
		Flow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The More dialog lists nine subcategories; clicking index 8, the last, opens Travel,
		// which has no items, so the empty view shows.
		assertEquals(9, dialog.getListView().getCount());
		Shadows.shadowOf(dialog.getListView()).performItemClick(8);
		Flow.waitFor(() -> content(vibe).getFragmentMode() == 1 && content(vibe).requestOk);
		assertEquals("All / Music / Radio Plaza / Travel", title(vibe));
		assertEquals(View.VISIBLE, content(vibe).emptyView.getVisibility());

		((Spinner) vibe.findViewById(R.id.spinner_two)).setSelection(6);
		// The title ending in Science tells that selection 6 of the second spinner has been
		// applied.
		Flow.waitFor(() -> title(vibe).endsWith("Science"));

		// the featured entry adds a third spinner of the SP's featured subcategories
		vibe.onBackPressed();
		ContentFragment grid = open(vibe, vibe.getString(R.string.feature));
		// The featured entry shows the third spinner, starting on Pop, and lists the four featured
		// songs.
		Spinner third = (Spinner) vibe.findViewById(R.id.spinner_thr);
		assertEquals(View.VISIBLE, third.getVisibility());
		assertEquals("Pop", third.getSelectedItem());
		assertEquals(Arrays.asList("Morning Song", "Sunny Day", "Road Trip Album", "Campfire Songs"), names(grid));
	}

	@Test
	public void pagingAsksForTheNextPageUntilOneComesBackShort() throws Exception {
		final Vibe vibe = Flow.main().get();
		// With a page size of 1 the two Rock items need a second page, and paging stops once a
		// page returns fewer than one item.
		InitData.ALL_COUNT = 1;
		final ContentFragment grid = open(vibe, "Rock");
		Flow.waitFor(() -> grid.getItems().size() == 2 && !grid.isLoadingNext());
		// The pause leaves room for any further page request; the list must still hold the same
		// two names afterwards, with nothing duplicated.
		Thread.sleep(300);
		Flow.waitFor(() -> grid.requestOk);
		assertEquals(Arrays.asList("Night Drive", "Loud & Proud"), names(grid));
	}
}
