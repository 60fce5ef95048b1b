/*
 * Integer codes 0 to 2 for filtering content as all, free or paid.
 */
package com.cn.teltario.vibe.net.pubenum;

public final class ContentFilter { 
	public static final int ALL = 0; 
	public static final int FREE = 1; 
	public static final int PAID = 2; 
}
