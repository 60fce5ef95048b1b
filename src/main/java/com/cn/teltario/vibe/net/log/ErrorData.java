/*
 * PubVibeRequest fills this mutable holder and ErrorLog reads it to build its text. Every field
 * starts null. The header map and the responser are stored as the references given, so later
 * changes to them show up in the text.
 */
package com.cn.teltario.vibe.net.log;

import com.cn.teltario.vibe.net.http.HttpResponser;

import java.util.Map;

/**
 * What went wrong with one server call: the api name, the request url and headers, and the
 * response, which may be null.
 */
public final class ErrorData {

	private String apiName = null;
	private String requestUrl = null;
	private Map<String, String> requestHeaders = null;
	private HttpResponser responser = null;

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public HttpResponser getResponser() {
		return responser;
	}

	public void setResponser(HttpResponser responser) {
		this.responser = responser;
	}
}
