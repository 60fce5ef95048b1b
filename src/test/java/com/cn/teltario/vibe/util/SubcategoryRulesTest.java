package com.cn.teltario.vibe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.StubServers;

/**
 * The rules behind the SP rows and the spinners (TodoMethod.buildSubcategory / isFeatured), on the
 * vibe-auth table that initialisation fills from the stand-in: Screen Hub (10460) in Video has the
 * featured Trailers and Movies, Radio Plaza (10480) in Music nine subcategories and none featured.
 */
@RunWith(RobolectricTestRunner.class)
public class SubcategoryRulesTest {
	private String featured;

	@Before
	public void start() throws Exception {
		Flow.freshProcess();
		StubServers.start();
		Vibe vibe = Flow.main().get();
		featured = vibe.getString(R.string.feature);
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	@Test
	public void featuredSubcategoriesAreOneEntryFirstAndAloneInTheFeaturedCategory() {
		// In ID_ALL the video SP's featured subcategories collapse into one entry, the featured
		// label, placed ahead of "Movies"; in ID_FEATURED only that entry remains.
		assertEquals(Arrays.asList(featured, "Movies"), TodoMethod.buildSubcategory(InitData.ID_ALL, "Video", "Screen Hub"));
		assertEquals(Arrays.asList(featured), TodoMethod.buildSubcategory(InitData.ID_FEATURED, "Video", "Screen Hub"));
		assertEquals(9, TodoMethod.buildSubcategory(InitData.ID_ALL, "Music", "Radio Plaza").size());
		assertFalse(TodoMethod.buildSubcategory(InitData.ID_ALL, "Music", "Radio Plaza").contains(featured));
		// When nothing fits, the result is null, not an empty list: the music SP has nothing
		// featured, and the last SP gets nothing under Video.
		assertNull(TodoMethod.buildSubcategory(InitData.ID_FEATURED, "Music", "Radio Plaza"));
		assertNull(TodoMethod.buildSubcategory(InitData.ID_ALL, "Video", "Melody Store"));
	}

	@Test
	public void onlyTheFirstEntryOfAnSpWithFeaturedSubcategoriesIsFeatured() {
		assertTrue(TodoMethod.isFeatured("Video", "Screen Hub", 0));
		assertFalse(TodoMethod.isFeatured("Video", "Screen Hub", 1));
		// Index -1 gives false, not an exception.
		assertFalse(TodoMethod.isFeatured("Video", "Screen Hub", -1));
		assertFalse(TodoMethod.isFeatured("Music", "Radio Plaza", 0));
	}
}
