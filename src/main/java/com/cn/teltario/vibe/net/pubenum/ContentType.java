/*
 * String names of content types; FREE and PREMIUM are not final, so code can reassign them at
 * runtime.
 */
package com.cn.teltario.vibe.net.pubenum;

public final class ContentType { 
	public static String FREE = "free"; 
	public static String PREMIUM = "premium"; 
	public static final String FEATURED = "featured";
	public static final String ALL = "all"; 
}
