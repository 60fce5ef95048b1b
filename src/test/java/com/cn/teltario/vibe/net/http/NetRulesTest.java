/*
 * Unit tests for the static helpers in Base64 and PubMethod: encode round trips, trimming of blank
 * strings, response validity, XML tag lookup, file deletion by path or file URI, and parsing a
 * link into a detail-page intent. responser builds an HttpResponser directly from a status code
 * and a body, so the helpers run without a network. The tests share no state.
 */
package com.cn.teltario.vibe.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.util.Base64;
import com.cn.teltario.vibe.net.util.PubMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

/** The rules that the net layer's helpers carry. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

	private static HttpResponser responser(int code, String content) {
		HttpResponser r = new HttpResponser();
		r.code = code;
		r.setContent(content);
		return r;
	}

	@Test
	public void base64RoundTripsAndPassesNull() {
		// Non-ASCII letters and the characters slash, plus and equals check that the round trip
		// survives text that uses Base64's own alphabet and padding.
		String plain = "pässwörd 1/2+3=";
		assertEquals(plain, Base64.decode(Base64.encode(plain)));
		// Requires the encoded form to differ from the input, so an encoder that returned its
		// input unchanged would fail.
		assertFalse(plain.equals(Base64.encode(plain)));
		assertNull(Base64.encode(null));
		assertNull(Base64.decode(null));
	}

	@Test
	public void trimStrGivesNullForBlank() {
		assertNull(PubMethod.trimStr(" \t "));
		assertNull(PubMethod.trimToLowerStr(""));
		assertEquals("a b", PubMethod.trimStr(" a b "));
		assertEquals("music", PubMethod.trimToLowerStr(" Music "));
	}

	@Test
	public void onlyA200WithBodyIsValid() {
		assertFalse(PubMethod.isValidResponser(null));
		// Code -1 is rejected just as 500 is; only code 200 with a body counts as valid.
		assertFalse(PubMethod.isValidResponser(responser(-1, "<a/>")));
		assertFalse(PubMethod.isValidResponser(responser(500, "<a/>")));
		assertTrue(PubMethod.isValidResponser(responser(200, "<a/>")));
	}

	@Test
	public void tagValueIsFoundOrNull() throws Exception {
		HttpResponser r = responser(200, "<?xml version=\"1.0\"?><resp><status> 0 </status><ticket>T1</ticket></resp>");
		// The tag's text comes back trimmed, so " 0 " gives "0", and a missing tag gives null
		// instead of an exception.
		assertEquals("0", PubMethod.getTagValue(r, "status"));
		assertEquals("T1", PubMethod.getTagValue(r, "ticket"));
		assertNull(PubMethod.getTagValue(r, "url"));
	}

	@Test
	public void deleteFileTakesPathAndFileUri() throws Exception {
		File plain = File.createTempFile("plain", ".txt");
		File uri = File.createTempFile("uri", ".txt");
		assertTrue(PubMethod.deleteFile(plain.getAbsolutePath()));
		assertTrue(PubMethod.deleteFile("file://" + uri.getAbsolutePath()));
		assertFalse(plain.exists());
		assertFalse(uri.exists());
		// Deleting a file that no longer exists returns false.
		assertFalse(PubMethod.deleteFile(plain.getAbsolutePath()));
	}

	@Test
	public void detailLinkIsParsedIntoTheItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// The content id is URL-decoded, so m%201 becomes "m 1". The true argument is expected
		// back as the outer_edm extra, and a link without spcontentid returns false.
		assertTrue(PubMethod.openDetailPage("asusvibe://maincategory=music&spid=10450&spcontentid=m%201", activity, true));
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		ItemAll item = intent.getParcelableExtra("item");
		assertEquals("music", item.getMaincategoryid());
		assertEquals("10450", item.getSpid());
		assertEquals("m 1", item.getSpcontentid());
		assertTrue(intent.getBooleanExtra("outer_edm", false));
		assertFalse(PubMethod.openDetailPage("asusvibe://maincategory=music&spid=10450", activity, true));
	}
}
