/*
 * Sends a buy-now information request and extracts a payment URL from the reply, in three steps a
 * caller chains: getRequestXml builds the XML body, getHttpResponser posts it with header values
 * taken from the NewHeader singleton, and getPaymentUrl reads the paymenturl tag. The first two
 * return null for null input or when anything throws, so a failure early in the chain carries
 * through as null.
 */
package com.cn.teltario.vibe.net.api;

import android.text.TextUtils;

import com.cn.teltario.vibe.activity.PackagePayment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public final class APIBuyNowInfo {
	private static final String API_VERSION = "2.0";

	/**
	 * Returns null when itemAll or the headquarters host is null.
	 */
	public static final String getRequestXml(ItemAll itemAll, String paymentUrl, String packageid, String packagedesc) {
		if (itemAll == null)
			return null;

		StringBuffer sb = new StringBuffer(512);
		String tmp = null;
		try {
			BaseInfo bi = com.cn.teltario.vibe.net.BaseInfo.getInstance();
			String headQuarter = bi.getHeadQuarterHost();
			if (headQuarter == null)
				return null;

			// paymenturl, redirecturl and orderurl are placed inside CDATA without escaping;
			// username and packagedesc are HTML-encoded because they sit in plain element text,
			// and the remaining values are appended as given.
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><buynowinforequest version=\"").append(API_VERSION).append("\"><paymenturl><![CDATA[");

			if (paymentUrl != null)
				sb.append(paymentUrl);

			sb.append("]]></paymenturl><region>");

			tmp = bi.getRealRegion();
			if (tmp != null)
				sb.append(tmp);

			sb.append("</region><packageid>");

			if (packageid != null)
				sb.append(packageid);

			sb.append("</packageid><spcontentid>");

			tmp = itemAll.getSpcontentid();
			if (tmp != null)
				sb.append(tmp);

			sb.append("</spcontentid><locale>");

			tmp = bi.getLocale();
			if (tmp != null)
				sb.append(tmp);

			// Each optional value that is null leaves its element empty rather than omitting it.
			sb.append("</locale><redirecturl><![CDATA[").append(PackagePayment.PROMOTION_END);

			sb.append("]]></redirecturl><orderurl><![CDATA[").append(headQuarter).append("/AsusVibe/design/order.php]]></orderurl><username>");

			tmp = bi.getUserName();
			if (tmp != null)
				sb.append(TextUtils.htmlEncode(tmp));
			// The model element carries the fixed text "ep101", not the device model.
			sb.append("</username><model>").append("ep101").append("</model><packagedesc>");

			if (packagedesc != null)
				sb.append(TextUtils.htmlEncode(packagedesc));

			sb.append("</packagedesc><spid>");

			tmp = itemAll.getSpid();
			if (tmp != null)
				sb.append(tmp);

			sb.append("</spid></buynowinforequest>");

			return sb.toString().trim();
		} catch (Exception ex) {
		}
		return null;
	}

	public static HttpResponser getHttpResponser(String requestXml) {
		if (requestXml == null)
			return null;
		HttpResponser httpResponser = null;
		try {
			BaseInfo bi = com.cn.teltario.vibe.net.BaseInfo.getInstance();
			HttpRequester httpRequester = new HttpRequester();
			HashMap<String, String> hmHeaders = new HashMap<String, String>(6);

			NewHeader h = NewHeader.getInstance();

			// devID and maniVer stay null until NewHeader.initial has filled them.
			String tmp = h.getDevID();
			hmHeaders.put("devID", tmp);
			hmHeaders.put("sID", String.valueOf(h.getsID()));
			// getIdxO advances the shared counter, so each request carries a new idxO.
			hmHeaders.put("idxO", String.valueOf(h.getIdxO()));
			hmHeaders.put("logF", LogFlag.getLogFlag(false));
			hmHeaders.put("mID", "10");

			tmp = h.getManiVer();
			hmHeaders.put("maniVer", tmp);
			hmHeaders.put("devosSet", NewHeader.DEV_OS_SET);

			httpResponser = httpRequester.sendPost(bi.getBuyNowInfoUrl(), hmHeaders, requestXml);

			// Only an HTTP 200 response is passed on; any other code, a null result or an
			// exception gives null.
			if (httpResponser == null || httpResponser.getCode() != 200)
				return null;
		} catch (Exception ex) {
			httpResponser = null;
			com.cn.teltario.vibe.net.BaseInfo.log(ex);
		}
		return httpResponser;
	}

	public static String getPaymentUrl(HttpResponser httpResponser) {
		String paymentUrl = null;
		try {
			paymentUrl = PubMethod.getTagValue(httpResponser, "paymenturl");
		} catch (XmlPullParserException e) {
			com.cn.teltario.vibe.net.BaseInfo.log(e);
		} catch (IOException e) {
			com.cn.teltario.vibe.net.BaseInfo.log(e);
		}
		if (paymentUrl == null)
			return null;
		// Accepts the value only when it starts with "http" in any letter case, which also admits
		// https; anything else, or a logged parse error, yields null.
		if (paymentUrl.toLowerCase().startsWith("http"))
			return paymentUrl;
		else
			return null;
	}

}
