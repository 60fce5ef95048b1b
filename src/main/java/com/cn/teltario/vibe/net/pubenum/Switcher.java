/*
 * Four distinct integer codes, 0 to 3, for SP, VIBE and the switch between them in either
 * direction.
 */
package com.cn.teltario.vibe.net.pubenum;

public final class Switcher { 
	public static final int SP = 0; 
	public static final int VIBE = 1;
	public static final int VIBE_TO_SP = 2;
	public static final int SP_TO_VIBE = 3;
}
