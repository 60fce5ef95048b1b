/*
 * Declares one no-argument callback, colleagueChange, for implementers to handle.
 */
package com.cn.teltario.vibe.view.intf;

public interface IMediator {
	void colleagueChange();
}
