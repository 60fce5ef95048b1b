/*
 * Turns an ErrorData into a multi-line text and posts such a text to the API host plus
 * ERROR_LOG_STR. getErrorDataString only formats and needs the non-null ErrorData given to the
 * constructor. The static send takes any text and uploads it on its own thread, so the caller
 * never waits for the network.
 */
package com.cn.teltario.vibe.net.log;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.http.HttpResponser;

import java.util.HashMap;
import java.util.Map;

/**
 * Error log of a failed server call: the readable text that is shown to the user, and its upload
 * to the content server.
 */
public final class ErrorLog {

	private static final String ERROR_LOG_STR = "/client/webmethod/errorlog/";

	private ErrorData errorData = null;

	public ErrorLog(ErrorData errorData) {
		this.errorData = errorData;
	}

	/**
	 * One line each for the api name, the url, every request header, the response code and the
	 * response content.
	 */
	public String getErrorDataString() {
		// StringBuilder appends null fields as the word null. The text ends without a newline, for
		// example with "response: none".
		StringBuilder text = new StringBuilder(512);
		text.append("api: ").append(errorData.getApiName()).append("\n");
		text.append("url: ").append(errorData.getRequestUrl()).append("\n");
		Map<String, String> headers = errorData.getRequestHeaders();
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				text.append("header ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
			}
		}
		HttpResponser responser = errorData.getResponser();
		if (responser == null) {
			text.append("response: none");
		} else {
			text.append("response code: ").append(responser.getCode()).append("\n");
			text.append("response content: ").append(responser.getContent());
		}
		return text.toString();
	}

	/**
	 * Posts the text to the content server on a new thread; a null text sends nothing.
	 */
	public static void send(final String errorText) {
		if (errorText == null) {
			return;
		}
		// Each call starts a new thread; a failed post is only logged and never retried.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> property = new HashMap<String, String>(1);
					property.put("x-product", BaseInfo.getInstance().getProduct());
					new HttpRequester().sendPost(BaseInfo.getInstance().getAPIHost() + ERROR_LOG_STR, property, errorText);
				} catch (Exception e) {
					BaseInfo.log(e);
				}
			}
		}).start();
	}
}
