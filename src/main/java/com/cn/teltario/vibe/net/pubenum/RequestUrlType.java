/*
 * Integer codes 0 to 3 naming four kinds of request URL.
 */
package com.cn.teltario.vibe.net.pubenum;

public final class RequestUrlType { 	
	public static final int CONTENT = 0; 
	public static final int CONTENT_DETAIL = 1; 
	public static final int RECOMMENDED = 2; 
	public static final int PKG = 3; 
}
