/*
 * Exposes a settable flag that reports whether a list is currently scrolling.
 */
package com.cn.teltario.vibe.view.intf;

public interface IIsScrolling {
	boolean isScrolling();
	void setIsScrolling(boolean isScrolling);
}
