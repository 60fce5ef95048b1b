/*
 * Wraps the Android Base64 codec with UTF-8 and NO_WRAP, so the output has no line breaks; for
 * example "ab" gives "YWI=", and decode turns it back.
 */
package com.cn.teltario.vibe.net.util;

import java.nio.charset.Charset;

/**
 * Base64 of the UTF-8 bytes of a string, used for the passwords and urls kept in the database.
 * Null gives null.
 */
public final class Base64 {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static String encode(String str) {
		if (str == null) {
			return null;
		}
		return android.util.Base64.encodeToString(str.getBytes(UTF_8), android.util.Base64.NO_WRAP);
	}

	public static String decode(String str) {
		if (str == null) {
			return null;
		}
		return new String(android.util.Base64.decode(str, android.util.Base64.NO_WRAP), UTF_8);
	}
}
