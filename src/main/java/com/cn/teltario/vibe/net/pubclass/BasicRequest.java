/*
 * Collects the data for one HTTP call and sends it. Plain and multi-valued key/value pairs become
 * an XML body, parameters are used for GET, and properties go with both GET and POST. Maps other
 * than the plain one are created on first use. reset empties the data but keeps the url, api
 * version and tag name, so one instance can be reused across calls.
 */
package com.cn.teltario.vibe.net.pubclass;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubenum.RequestMethod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 网络请求的基础类<br>
 */
public final class BasicRequest {
	private String url;
	/**
	 * Used as the version attribute unless the constructor or setApiVersion replaces it.
	 */
	private String apiVersion = "2.0";

	/**
	 * Always non-null, unlike the other maps, which stay null until their first add.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	// 用于一个key，多个value的情况
	private HashMap<String, HashSet<String>> mapWithSet = null;
	// 用于get发送请求用的参数
	private HashMap<String, String> parameters = null;
	// 用于post发送请求用的属性
	private HashMap<String, String> propertys = null;
	// 请求的tag名称
	private String requestTagName;

	/**
	 * 构造方法
	 * 
	 * @param url
	 *            Vibe服务器的url
	 * @param apiVersion
	 *            apiVersion apiVersion
	 */
	public BasicRequest(String url, String apiVersion) {
		super();

		this.url = url;
		// Only a non-null constructor argument is trimmed and stored. setApiVersion stores its
		// argument as given, including null, and convertToXml then writes "2.0".
		if (apiVersion != null) {
			this.apiVersion = apiVersion.trim();
		}
	}

	/**
	 * 获取url
	 * 
	 * @return 返回url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 设置apiVersion
	 * 
	 * @param apiVersion
	 *            apiVersion
	 */
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	/**
	 * 获取apiVersion
	 * 
	 * @return apiVersion
	 */
	public String getApiVersion() {
		return apiVersion;
	}

	/**
	 * 设置url
	 * 
	 * @param url
	 *            url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 清除Propertys
	 */
	public void clearPropertys() {
		propertys = null;
	}

	/**
	 * 设置请求tag名称
	 * 
	 * @param tagName
	 *            请求tag名称
	 */
	public void setRequestTagName(String tagName) {
		this.requestTagName = tagName;
	}

	/**
	 * 添加自定义键值对
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	public void addKeyValue(String key, String value) {
		map.put(key, value);
	}

	/**
	 * 添加自定义键值对
	 * 
	 * @param key
	 *            键
	 * @param valueSet
	 *            值
	 */
	public void addKeyValue(String key, Set<String> valueSet) {
		if (mapWithSet == null) {
			mapWithSet = new HashMap<String, HashSet<String>>();
		}
		if (valueSet != null) {
			// The set is copied, so later changes to the caller's set do not change the request.
			mapWithSet.put(key, new HashSet<String>(valueSet));
		} else {
			// A null set is kept under its key, and convertToXml writes an empty element for it.
			mapWithSet.put(key, null);
		}
	}

	/**
	 * 添加参数
	 * 
	 * @param para
	 *            key值
	 * @param value
	 *            值
	 */
	public void addParameter(String para, String value) {
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		parameters.put(para, value);
	}

	/**
	 * 添加属性
	 * 
	 * @param property
	 *            key值
	 * @param value
	 *            值
	 */
	public void addProperty(String property, String value) {
		if (propertys == null) {
			propertys = new HashMap<String, String>();
		}
		propertys.put(property, value);
	}

	/**
	 * 获取Property
	 * 
	 * @return map数据
	 */
	public Map<String, String> getProperty() {
		// Returns null before the first addProperty and after clearPropertys or reset.
		return propertys;
	}

	/**
	 * 获取请求的xml
	 * 
	 * @return xml文档
	 */
	public String getRequestXml() {
		return convertToXml(map, mapWithSet, requestTagName, apiVersion);
	}

	/**
	 * 把数据转换成xml文档
	 * 
	 * @param map
	 *            数据
	 * @param mapWithSet
	 *            数据
	 * @param requestTagName
	 *            请求tag名称
	 * @param apiVersion
	 *            apiVersion
	 * @return xml文档
	 */
	private static String convertToXml(Map<String, String> map, HashMap<String, HashSet<String>> mapWithSet,
			String requestTagName, String apiVersion) {
		String result;
		StringBuffer xml = new StringBuffer(512);
		// Without a tag name there is no root element, so the result is null, and a POST then
		// sends a null body.
		if (requestTagName == null) {
			result = null;
		} else {
			result = null;
			try {
				xml = xml.append("<").append(requestTagName);
				if (apiVersion == null) {
					xml = xml.append(" version=\"").append("2.0").append("\">");
				} else {
					xml = xml.append(" version=\"").append(apiVersion).append("\">");
				}
				// Set entries are written before plain entries. Within each map the order is
				// whatever HashMap iteration gives. Keys and values are appended raw. For a tag
				// "req", no version and {a=1}, the output is <req version="2.0"><a>1</a></req>.
				if (mapWithSet != null && mapWithSet.size() > 0) {
					String key, value;
					HashSet<String> set;
					java.util.Iterator<String> iterator;
					for (Map.Entry<String, HashSet<String>> entry : mapWithSet.entrySet()) {
						key = entry.getKey();
						// Null keys are skipped, while null values give an empty element.
						if (key != null) {
							set = entry.getValue();
							if (set != null && set.size() > 0) {
								iterator = set.iterator();
								if (iterator != null) {
									while (iterator.hasNext()) {
										value = iterator.next();
										xml = xml.append("<").append(key).append(">");
										if (value != null) {
											xml.append(value);
										}
										xml = xml.append("</").append(key).append(">");
									}
								} else {
									xml = xml.append("<").append(key).append("></").append(key).append(">");
								}
							} else {
								xml = xml.append("<").append(key).append("></").append(key).append(">");
							}
						}
					}
				}
				if (map != null && map.size() > 0) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						String key = entry.getKey();
						if (key != null) {
							xml.append("<").append(key).append(">");
							String value = entry.getValue();
							if (value != null) {
								xml.append(value);
							}
							xml.append("</").append(key).append(">");
						}
					}
				}
				xml.append("</");
				xml.append(requestTagName);
				xml.append(">");
				result = xml.toString();
			} catch (Exception e) {
				return result;
			}
		}
		return result;
	}

	/**
	 * 发送网络请求获取返回数据
	 * 
	 * @param headerSwitcher
	 *            headerSwitcher 0：get；1：post
	 * @return HttpResponser
	 */
	public HttpResponser getHttpResponser(int headerSwitcher) {
		HttpResponser httpResponser = null;
		try {
			HttpRequester httpRequester = new HttpRequester();
			// POST sends the properties with the XML body. GET sends the parameters with the
			// properties. Any other value sends nothing and returns null.
			if (headerSwitcher == RequestMethod.POST) {
				httpResponser = httpRequester.sendPost(url, propertys, getRequestXml());
			} else {
				if (headerSwitcher == RequestMethod.GET) {
					httpResponser = httpRequester.sendGet(url, parameters, propertys);
				}
			}
		} catch (Exception e) {
			// Send failures are logged and reported as a null responser.
			BaseInfo.log(e);
		}
		return httpResponser;
	}

	/**
	 * 恢复默认参数
	 */
	public void reset() {
		// Properties are dropped by setting them to null rather than cleared, so getProperty
		// returns null afterwards.
		if (map != null) {
			map.clear();
		}
		if (mapWithSet != null) {
			mapWithSet.clear();
		}
		this.clearPropertys();
		if (parameters != null) {
			parameters.clear();
		}
	}

}
