/*
 * Integer codes for sort order: name, date or vote.
 */
package com.cn.teltario.vibe.db;

public final class OrderBy {
	public static final int NAME = 0;
	public static final int DATE = 1;
	public static final int VOTE = 2;
}
