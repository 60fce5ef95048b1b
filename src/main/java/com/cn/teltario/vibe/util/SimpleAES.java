/*
 * Decrypts bytes from the account service into UTF-8 text, using a fixed AES key and
 * transformation shared with that service.
 */
package com.cn.teltario.vibe.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's side of the account service's protocol: the service hands over the user's auth data
 * as UTF-8 text, one value a line, encrypted with AES under this key and mode.
 */
public final class SimpleAES {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static final String KEY = "acc-service-key1";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String decodeFromBytes(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "AES"));
		// doFinal removes the PKCS5 padding; data that does not decrypt to valid padding makes it
		// throw instead of returning text.
		return new String(cipher.doFinal(data), UTF_8);
	}
}
