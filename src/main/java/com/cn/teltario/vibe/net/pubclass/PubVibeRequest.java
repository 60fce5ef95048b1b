/*
 * Base for requests to the vibe server: a subclass supplies the url and tag name, and
 * getHttpResponser rebuilds the headers and key-values on every call. It posts up to REQUEST_TIME
 * times and cuts the reply down to its XML. When a call fails, getErrorData and sendErrorLog
 * describe the request from the headers built last, so they give a true picture only after
 * getHttpResponser has run.
 */
package com.cn.teltario.vibe.net.pubclass;

import android.os.Bundle;

import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.log.ErrorData;
import com.cn.teltario.vibe.net.log.ErrorLog;
import com.cn.teltario.vibe.net.pubenum.RequestMethod;
import com.cn.teltario.vibe.net.util.PubMethod;

/**
 * vibe服务器自身api的基础类<br>
 * 子类在构造方法中设置url和请求tag名称
 */
public abstract class PubVibeRequest extends BasicReqIntf implements IErrorLog {

	/**
	 * 请求次数常量
	 */
	private static final int REQUEST_TIME = 3;

	/**
	 * 构造方法
	 * 
	 * @param bundle
	 *            传入的数据, unused: the vibe requests send no bundle data and pass null
	 */
	public PubVibeRequest(Bundle bundle) {
		super();
		// Created in the super constructor, so it already exists when a subclass constructor body
		// sets the url and tag name on it.
		baseRequest = new BasicRequest(null, null);
	}

	@Override
	protected void setKeyValue() {
		baseRequest.addKeyValue("locale", baseInfo.getLocale());
		baseRequest.addKeyValue("region", baseInfo.getChangedRegion());
	}

	@Override
	protected void setProperty() {
		// sID and idxO are left to the subclasses, which each set them their own way.
		baseRequest.addProperty("x-product", baseInfo.getProduct());
		baseRequest.addProperty("x-currentapi", baseInfo.getCurrentApiVersion());
		baseRequest.addProperty("devMd", NewHeader.MODEL);
		baseRequest.addProperty("devID", header.getDevID());
		baseRequest.addProperty("maniVer", header.getManiVer());
		baseRequest.addProperty("username", baseInfo.getUserName());
		baseRequest.addProperty("devosSet", NewHeader.DEV_OS_SET);
	}

	@Override
	public HttpResponser getHttpResponser() {
		// The url and tag name set by the subclass survive reset(). Before the first configuration
		// the current version is null, and the request is sent as version 2.0.
		baseRequest.reset();
		baseRequest.setApiVersion(baseInfo.getCurrentApiVersion());
		// Any subclass override of setProperty runs here; an override that skips
		// super.setProperty() sends none of the common headers.
		this.setProperty();
		setKeyValue();
		// Added after setProperty, so no override can leave out the XML content type.
		baseRequest.addProperty("Content-type", "text/xml");

		HttpResponser httpResponser = null;
		// Example: invalid replies at count 0 and 1 and a valid one at count 2 return the third
		// reply; three invalid replies end the loop.
		for (int count = 0; count < REQUEST_TIME; count++) {
			httpResponser = baseRequest.getHttpResponser(RequestMethod.POST);
			if (PubMethod.isValidResponser(httpResponser)) {
				// Content is replaced by the extracted XML and may become null.
				httpResponser.setContent(super.extractRespXml(httpResponser));
				return httpResponser;
			}
		}

		// The last invalid responser is returned so that the error text can show its code.
		return httpResponser;
	}

	@Override
	public void sendErrorLog(String apiName, HttpResponser responser) {
		ErrorLog.send(getErrorData(apiName, responser));
	}

	/**
	 * Describes this request for the error log, with the headers of the latest getHttpResponser
	 * call.
	 */
	@Override
	public String getErrorData(String apiName, HttpResponser responser) {
		ErrorData errorData = new ErrorData();
		errorData.setApiName(apiName);
		// These are the headers from the latest build, including Content-type, so they match the
		// request only after getHttpResponser has run.
		errorData.setRequestHeaders(baseRequest.getProperty());
		errorData.setRequestUrl(baseRequest.getUrl());
		errorData.setResponser(responser);
		return new ErrorLog(errorData).getErrorDataString();
	}
}
