/*
 * Declares one boolean query, isOuterEdm, for implementing classes to answer.
 */
package com.cn.teltario.vibe.net.pubclass;

public interface OuterEdm {
	boolean isOuterEdm();
}
