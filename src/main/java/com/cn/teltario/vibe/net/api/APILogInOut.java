/*
 * Performs login against a remote service gateway and keeps the app-wide login state in the
 * BaseInfo singleton. logIn first asks for a one-time ticket and, failing that, runs a two-step
 * token exchange. In that exchange a first POST returns the address of the token service, and a
 * second POST to that address returns the token. Both requests are XML bodies built by hand, with
 * the user id HTML-encoded and the password passed through PubMethod.toMD5, and replies are read
 * through getTagValue. The static logInOk, logInError and logOut methods only update or clear
 * BaseInfo and need no instance.
 */
package com.cn.teltario.vibe.net.api;

import android.text.TextUtils;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.log.UserInfo;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 用于与服务器交互实现登陆验证功能
 * 
 */
public final class APILogInOut {

	/**
	 * First endpoint of getToken's two-step exchange; its reply names the host that issues the
	 * token.
	 */
	private static final String GATEWAY_URL = "https://"
		+ "sp" + ".service-gateway.example/member/requestservicegateway/";

	private String userName = "";

	private String password = null;

	/**
	 * Default used only until the constructor replaces it with BaseInfo's locale; it is sent as
	 * the language element of the gateway request.
	 */
	private String locale = "zh_TW";// zh_CN

	/**
	 * 
	 * @param userName
	 *            用户名
	 * @param password
	 *            密码
	 */
	public APILogInOut(String userName, String password) throws NullPointerException {
		// TextUtils.isEmpty treats null and an empty string alike, so both are rejected, and both
		// are reported as NullPointerException.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
			throw new NullPointerException("User name and password should not empty!");
		this.userName = userName;
		this.password = password;
		BaseInfo baseInfo = BaseInfo.getInstance();
		locale = baseInfo.getLocale();
	}

	/**
	 * @param userName the userName to set
	 * @throws NullPointerException 
	 */
	public void setUserName(String userName) throws NullPointerException {
		if (TextUtils.isEmpty(userName))
			throw new NullPointerException("User name should not empty!");
		this.userName = userName;
	}

	/**
	 * @param password the password to set
	 * @throws NullPointerException 
	 */
	public void setPassword(String password) throws NullPointerException {
		if (TextUtils.isEmpty(password))
			throw new NullPointerException("Password should not empty!");
		this.password = password;
	}
	
	/**
	 * Tries the one-time ticket first; the || short-circuits, so the two-request token exchange
	 * runs only when no ticket came back. The ticket or token itself is not kept, so callers learn
	 * only whether either was obtained.
	 */
	public boolean logIn() {
		if(getOneTimeTicket()!=null||getToken()!=null) {
			return true;
		}
		return false;
	}
	
	private String getToken() {
		if (password == null)
			return null;

		/*
		 * <?xml version="1.0" encoding="utf-8"?> <requestservicegateway>
		 * <userid>...</userid> <password>123456</password>
		 * <language>zh-TW</language> <service>1</service>
		 * <time>1000</time> </requestservicegateway>
		 */
		StringBuffer request = new StringBuffer(512);
		// First request asks the gateway for the address of the token service; the password is
		// sent as PubMethod.toMD5 of the value exactly as entered.
		request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<requestservicegateway>");
		request.append("<userid>").append(TextUtils.htmlEncode(userName)).append("</userid>");
		request.append("<password>").append(PubMethod.toMD5(password)).append("</password>");
		request.append("<language>").append(locale).append("</language>");
		request.append("<service>").append(1).append("</service>");
		request.append("<time>").append(1000).append("</time>");
		request.append("</requestservicegateway>");

		HttpRequester httpRequester = new HttpRequester();
		// 设置Cookie
		HashMap<String, String> propertysMap = new HashMap<String, String>();
		propertysMap.put("Set-Cookie", "ONE_VER=1_0;sid=10006");

		HttpResponser httpResponser = httpRequester.sendPost(GATEWAY_URL, propertysMap, request.toString());

		if (!PubMethod.isValidResponser(httpResponser))
			return null;

		// A missing servicegateway tag and a parse failure both come back as null from
		// getTagValue, and either ends the exchange.
		String servicegateway = getTagValue(httpResponser, "servicegateway");
		if (servicegateway == null)
			return null;

		String url = (servicegateway.toLowerCase().indexOf("https://") == -1) ? ("https://" + servicegateway + "/member/requesttoken/")
				: servicegateway;

		/*
		 * <?xml version="1.0" encoding="utf-8"?> <aaa>
		 * <userid>...</userid> <password>e10adc3940....</password>
		 * <time>1000</time> </aaa>
		 */
		request.delete(0, request.length());
		// The buffer is reused after clearing. This second body hashes the lowercased password,
		// unlike the first request, so the two digests differ when the password contains capitals.
		request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<aaa>");
		request.append("<userid>").append(TextUtils.htmlEncode(userName)).append("</userid>");
		request.append("<password>").append(PubMethod.toMD5(password.toLowerCase())).append("</password>");
		request.append("<time>").append(1000).append("</time>");
		request.append("</aaa>");

		// The same header map is reused, so it is cleared to keep the first request's header from
		// being sent again.
		propertysMap.clear();
		// 设置Cookie
		propertysMap.put("Set-Cookie", "OMNISTORE_VER=1.0;sid=10006;path=/");

		httpResponser = httpRequester.sendPost(url, propertysMap, request.toString());

		if (!PubMethod.isValidResponser(httpResponser))
			return null;

		String token = getTagValue(httpResponser, "token");

		// An empty token counts as failure, the same as an absent one.
		return (token == null || token.length() == 0) ? null : token;
	}
	
	/**
	 * 获取票据
	 * @return 票据
	 */
	public String getOneTimeTicket() {
		// Ticket requests go to a separate endpoint and send no extra headers (null map).
		final String url = "https://" + "sp" + ".service-gateway.example/access/apprequestticket/";
		String ticket = null;
		String resp;
		
		// <?xml version="1.0" encoding="utf-8"?> <apprequestticket> <userid>...</userid>
		// <password>e10adc3940....</password> </apprequestticket>
		HttpRequester httpRequester = new HttpRequester();
		resp = userName;
		String request_string = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <apprequestticket> <userid>";
			if (null != resp) {
			request_string += TextUtils.htmlEncode(resp);
			}
			request_string += "</userid> <password>" + PubMethod.toMD5(password) + "</password> </apprequestticket>";

		HttpResponser httpResponser = httpRequester.sendPost(url, null, request_string);

		// A ticket is accepted only when the reply is valid, its status tag trims to "0" and
		// appticket is non-blank after trimming; any other outcome returns null.
		if (PubMethod.isValidResponser(httpResponser)) {
			resp = getTagValue(httpResponser, "status");
			if (resp != null && resp.trim().equalsIgnoreCase("0")) {
				resp = getTagValue(httpResponser, "appticket");
				if (resp != null) {
					resp = resp.trim();
					ticket = (resp.length() != 0) ? resp : null;
				}
			}
		}

		return ticket;
	}
	
	/**
	 * 获取Xml文档中制定标签的值
	 * 
	 * @param httpResponser
	 *            服务器响应信息
	 * @param tagName
	 *            需要获取的标签
	 * @return 标签对应的值，如果没有这个标签或者这个标签的 值为空，返回null
	 */
	private String getTagValue(HttpResponser httpResponser, String tagName) {
		// Parse errors are logged rather than thrown, so callers see null both for a missing tag
		// and for an unreadable reply.
		String tagValue = null;
		try {
			tagValue = PubMethod.getTagValue(httpResponser, tagName);
		} catch (XmlPullParserException e) {
			BaseInfo.log(e);
		} catch (IOException e) {
			BaseInfo.log(e);
		}
		return tagValue;
	}
	
	/**
	 * Clears the shared login state at once, then delivers the logout report on a new thread so
	 * the caller does not wait for it.
	 */
	public static void logOut() {
		logInError();
		new Thread(new Runnable() {
			public void run() {
				UserInfo userInfo = new UserInfo(UserInfo.LOGOUT, null, null);
				userInfo.delivery();
			}
		}).start();

	}
	
	/**
	 * Resets BaseInfo to the logged-out state: user id -1, no name or password, and the login flag
	 * false.
	 */
	public static void logInError() {
		BaseInfo baseInfo = BaseInfo.getInstance();
		baseInfo.setUserId(-1);
		baseInfo.setUserName(null);
		baseInfo.setLogin(false);
		baseInfo.setPassWord(null);
	}
	
	/**
	 * Counterpart of logInError that stores the given identity in the shared BaseInfo singleton
	 * and marks the session as logged in.
	 */
	public static void logInOk(long userId, String userName, String password) {
		BaseInfo baseInfo = BaseInfo.getInstance();
		baseInfo.setUserId(userId);
		baseInfo.setUserName(userName);
		baseInfo.setLogin(true);
		baseInfo.setPassWord(password);
	}
	
}
