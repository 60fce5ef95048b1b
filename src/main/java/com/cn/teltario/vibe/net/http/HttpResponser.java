/*
 * The fields are package-private so that HttpRequester, in the same package, can fill them
 * directly while other code only reads them through the getters.
 */
package com.cn.teltario.vibe.net.http;

/**
 * Status code and body of one HTTP call, filled in by HttpRequester. A code of -1 means the
 * response came but its body could not be read.
 */
public final class HttpResponser {

	int code;
	String contentEncoding = null;
	String content = null;

	public int getCode() {
		return code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
