/*
 * Sends GET or POST requests through an Apache DefaultHttpClient obtained from PubMethod. The
 * result comes back as an HttpResponser with status code and body text, as a raw HttpResponse, or
 * as a list of cookies. Each public method goes through the private getHttpResponse, which builds
 * the URL, headers, body and target host and runs the request; send wraps it and reads the body. A
 * proxy found at construction is applied to every request. Failures are logged through BaseInfo
 * and come back as null rather than as exceptions.
 */
package com.cn.teltario.vibe.net.http;

import android.net.Proxy;
import android.net.Uri;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.pubenum.RequestMethod;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public final class HttpRequester {

	/**
	 * These choose what send and getHttpResponse return: a response object or the client's cookie
	 * list.
	 */
	private static final int GET_RESPONSER = 1;
	private static final int GET_COOKIES = 0;

	private HttpHost httpHost = null;

	/**
	 * The system proxy is read once here, so later proxy changes don't affect this instance. With
	 * no default host, no proxy is set.
	 */
	public HttpRequester() {
		
		String hostName = Proxy.getDefaultHost();
		if (hostName != null) {
			httpHost = new HttpHost(hostName, Proxy.getDefaultPort());
		} else {
			httpHost = null;
		}
	}

	/**
	 * Returns null when the request can't be made. If the response arrives but reading it fails,
	 * the HttpResponser comes back with code -1.
	 */
	public HttpResponser sendGet(String targetUrl, Map<String, String> parameters, Map<String, String> propertys) {

		HttpResponser result = null;
		try {
			result = (HttpResponser) send(targetUrl, RequestMethod.GET, parameters, propertys, null, GET_RESPONSER);
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	public HttpResponser sendPost(String urlString, Map<String, String> propertys, String requestXml) {

		HttpResponser resp = null;
		try {
			resp = (HttpResponser) send(urlString, RequestMethod.POST, null, propertys, requestXml, GET_RESPONSER);
		} catch (Exception e) {
			resp = null;
		}

		return resp;
	}

	/**
	 * method must be RequestMethod.GET or POST; any other value gives null. Cookies are returned
	 * only for status 200 and are taken from the client's cookie store.
	 */
	@SuppressWarnings("unchecked")
	public List<Cookie> getCookies(String urlString, int method, Map<String, String> propertys, String requestXml) {

		List<Cookie> cookies = null;
		try {
			cookies = (List<Cookie>) send(urlString, method, null, propertys, requestXml, GET_COOKIES);
		} catch (Exception e) {
			cookies = null;
		}

		return cookies;
	}
	
	/**
	 * Returns the raw response with its entity not yet read.
	 */
	public HttpResponse getHttpResponse(String urlString) {
		
		HttpResponse response = null;
		try {
			response = (HttpResponse) getHttpResponse(urlString, RequestMethod.GET, null, null, null, GET_RESPONSER);
		} catch (Exception e) {
			response = null;
		}
		return response;
	}

	/**
	 * Returns the HttpResponse for GET_RESPONSER, the cookie list for GET_COOKIES, or null on any
	 * failure or unknown method.
	 */
	private Object getHttpResponse(String urlString, int method, Map<String, String> parameters, Map<String, String> propertys, String requestXml, int tag) {

		BaseInfo.log("RequestUrl", urlString);
		BaseInfo.log("requestXml", requestXml);
		
		DefaultHttpClient httpClient = null;
		// Without a client nothing is sent, and the call ends in null.
		try {
			httpClient = PubMethod.getDefaultHttpClient();
		} catch (Exception e) {
			BaseInfo.log(e);
			return null;
		}
		
		Object result = null;
		try {
			
			// A failure setting the proxy is only logged; the request still goes out.
			try {
				if (httpHost != null) {          
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
				}
			} catch (Exception e) {
				BaseInfo.log(e);
			}

			if (parameters != null) {
				if (method == RequestMethod.GET) {
					// Keys and values are percent-encoded and follow any query the URL has. For
					// example, {a=1 2, b=null} gives "?a=1%202&b=". Parameters are used only for GET.
					StringBuffer param = new StringBuffer(256);
					int i = 0;
					for (String key : parameters.keySet()) {
						if (i == 0 && urlString.indexOf('?') < 0) {
							param.append("?");
						} else {
							param.append("&");
						}
						param.append(Uri.encode(key)).append("=");
						if (parameters.get(key) != null) {
							param.append(Uri.encode(parameters.get(key)));
						}
						i++;
					}
					urlString += param.toString();
				}
			}
			
			Uri uri = Uri.parse(urlString);
			String scheme = uri.getScheme();
			HttpHost targetHost;
			// A port named in the URL is kept; without one, https selects port 443 and every other
			// scheme goes to 80. A URL without a scheme throws here, and the call ends in null.
			if (uri.getPort() >= 0) {
				targetHost =  new HttpHost(uri.getHost(), uri.getPort(), scheme);
			}else if (scheme.equalsIgnoreCase("https")) {
				targetHost =  new HttpHost(uri.getHost(), 443, scheme);
			}else{
				targetHost =  new HttpHost(uri.getHost(), 80, scheme);
			}
			
			HttpResponse response = null;
			// The request object holds the full URL, while execute sends it to targetHost, so host
			// and port come from the parsing above.
			if (method == RequestMethod.POST) {

				HttpPost httpPost = new HttpPost(urlString);
				if (propertys != null) {
					for (String key : propertys.keySet()) {
						String value = propertys.get(key);
						// A header whose value is null is still sent, with an empty value.
						if (value == null) {
							httpPost.addHeader(key, "");
						} else {
							httpPost.addHeader(key, value);
						}
					}
				}

				if (requestXml != null) {
					// The XML body is sent as UTF-8 text; with no XML the POST has no body.
					StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
					httpPost.setEntity(entity);
				}
				response = httpClient.execute(targetHost, httpPost);
				
				result = response;

			} else if (method == RequestMethod.GET) {
				HttpGet httpGet = new HttpGet(urlString);
				if (propertys != null) {
					for (String key : propertys.keySet()) {
						String value = propertys.get(key);
						if (value == null) {
							httpGet.addHeader(key, "");
						} else {
							httpGet.addHeader(key, value);
						}
					}
				}

				response = httpClient.execute(targetHost, httpGet);

				result = response;
			} else {
				return null;
			}

			if (result == null) {
				BaseInfo.log("ResponseCode", "-1");
				result = null;
			} else if (tag == GET_COOKIES) {
				if (response.getStatusLine().getStatusCode() != 200) {
					result = null;
				} else {
					CookieStore cookieStore = httpClient.getCookieStore();
					if (cookieStore == null) {
						result = null;
					} else {
						result = cookieStore.getCookies();
					}
				}
			}

		} catch (Exception e) {
			BaseInfo.log(e);
			result = null;
		}

		return result;
	}

	private Object send(String urlString, int method, Map<String, String> parameters, Map<String, String> propertys, String requestXml, int tag) {

		// Cookie requests return getHttpResponse's result unchanged.
		if (tag == GET_COOKIES) {
			try {
				return getHttpResponse(urlString, method, parameters, propertys, requestXml, tag);
			} catch (Exception e) {
				BaseInfo.log(e);
				BaseInfo.log("ResponseCode", "-1");
			}
		} else {
			HttpResponser result = null;
			try {

				Object obj = getHttpResponse(urlString, method, parameters, propertys, requestXml, tag);
				if (obj == null) {
					return null;
				} else {
					HttpResponse response = (HttpResponse) obj;

					result = new HttpResponser();

					// The Content-Encoding header value, or UTF-8 when the header is absent,
					// serves as the charset name for decoding the body below. A name Java doesn't
					// know throws, which gives code -1.
					Header contentEncoding = response.getEntity().getContentEncoding();
					if (contentEncoding == null) {
						result.contentEncoding = "UTF-8";
					} else {
						result.contentEncoding = contentEncoding.getValue();
					}

					result.code = response.getStatusLine().getStatusCode();
					InputStream in = response.getEntity().getContent();
					StringBuffer strBuffer = new StringBuffer(4096);
					// The reader uses the platform default charset. Each line is trimmed and
					// joined with no separator, so "<a>\n  <b> x </b>" becomes "<a><b> x </b>".
					BufferedReader strReader = new BufferedReader(new InputStreamReader(in));
					String buffer = null;
					for (;;) {
						buffer = strReader.readLine();
						if (buffer == null) {
							break;
						}
						strBuffer.append(buffer.trim());
					}

					// The joined text is turned into bytes in the default charset and then decoded
					// again with contentEncoding.
					result.setContent(new String(strBuffer.toString().getBytes(), result.contentEncoding));

					BaseInfo.log("ResponseCode", result.code);
					BaseInfo.log("ResponseXML", result.content);

				}
			} catch (Exception e) {
				BaseInfo.log(e);

				// Once the HttpResponser exists it is still returned, marked with code -1;
				// failures before that point return null.
				if (result != null) {
					result.code = -1;
				}
				BaseInfo.log("ResponseCode", "-1");
			}

			return result;
		}

		// Reached only when a cookie request throws.
		return null;
	}
}
