/*
 * Sends SP-API requests as XML POSTs. The target is chosen by the switcher mode and the request
 * url type. getHttpResponser resets the shared BasicRequest, picks the SP or Vibe url, adds the
 * key/values and properties, and retries. In the SP_TO_VIBE and VIBE_TO_SP modes it then makes a
 * second round of tries against the other url. The bundle supplies spId, the "maincategory" key
 * for the url and version lookup, and the values read by setReflectValue. removeCdata strips CDATA
 * markers from parsed text.
 */
package com.cn.teltario.vibe.net.pubclass;

import android.os.Bundle;
import android.text.TextUtils;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubenum.RequestMethod;
import com.cn.teltario.vibe.net.pubenum.RequestUrlType;
import com.cn.teltario.vibe.net.pubenum.Switcher;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.lang.reflect.Field;

/**
 * spapi的基础类
 */
public abstract class PubSPRequest extends BasicReqIntf {
	/**
	 * spid
	 */
	protected String spId;

	/**
	 * 尝试请求的次数
	 */
	protected int responseCount;

	/**
	 * 请求次数常量
	 */
	private static final int REQUEST_TIME = 3;

	/**
	 * Only a default; both constructors replace it with the value from baseInfo.
	 */
	private int switcher = Switcher.SP_TO_VIBE;

	/**
	 * 请求数据获取的url类型
	 */
	protected int requestUrlType = -1;

	/**
	 * 请求数据的key
	 */
	protected Bundle bundle = null;

	/**
	 * 默认构造方法
	 */
	public PubSPRequest() {
		super();
		// The url and api version are left null here and are set on each getHttpResponser call.
		baseRequest = new BasicRequest(null, null);
		switcher = baseInfo.getSwitcher();
		// initial runs inside this constructor, before the subclass's own field initializers, so
		// overrides cannot rely on subclass fields set there.
		initial();
	}

	/**
	 * 构造方法
	 * 
	 * @param bundle
	 *            传入的数据
	 */
	public PubSPRequest(Bundle bundle) {
		super();
		baseRequest = new BasicRequest(null, null);
		switcher = baseInfo.getSwitcher();
		// The bundle is stored before initial so that initial can already read bundle and spId.
		this.resetBundle(bundle);
		initial();
	}

	/**
	 * 重新设置请求数据
	 * 
	 * @param bundle
	 *            传入的数据
	 */
	public final void resetBundle(Bundle bundle) {
		// An empty bundle is treated like null, which clears spId and so makes getHttpResponser
		// return null.
		if (bundle != null && !bundle.isEmpty()) {
			this.bundle = bundle;
			spId = bundle.getString("SPID");
		} else {
			this.bundle = null;
			spId = null;
		}

		BaseInfo.log("spid", spId);
	}

	/**
	 * 构造方法中调用的初始化方法
	 */
	protected abstract void initial();

	/**
	 * 获取响应的次数
	 * 
	 * @return 响应的次数
	 */
	public int getResponseCount() {
		return responseCount;
	}

	/**
	 * 根据反射拿到的key值设置request
	 * 
	 * @param fields
	 *            反射拿到的key值
	 */
	protected final void setReflectValue(Field[] fields) {
		// Checked once, before the loop.
		boolean isNullBundle = (bundle == null || bundle.isEmpty());
		if (fields != null) {
			for (Field field : fields) {
				try {
					// Fields must be static because get(null) is used. Their values, not their
					// names, become the request keys. Failures are logged and that field is
					// skipped. The Parameters classes are package-private. Bundle values are
					// XML-escaped here, as BasicRequest writes them as given.
					field.setAccessible(true);
					String key = field.get(null).toString();
					if (key != null) {
						// Without a bundle every key is still sent, as an empty element.
						if (isNullBundle) {
							baseRequest.addKeyValue(key, "");
							BaseInfo.log(key, "null");
						} else {
							String value = bundle.getString(key);
							// A key missing from the bundle gives null, which BasicRequest writes
							// as an empty element.
							baseRequest.addKeyValue(key, value == null ? null : TextUtils.htmlEncode(value));
							BaseInfo.log(key, value);
						}
					}
				} catch (IllegalArgumentException e) {
					BaseInfo.log(e);
				} catch (IllegalAccessException e) {
					BaseInfo.log(e);
				} catch (Exception e) {
					BaseInfo.log(e);
				}
			}
		}
	}

	/**
	 * 设置sp接口需要的属性
	 */
	private void setSPProperty() {
		baseRequest.addProperty("Content-type", "text/xml");
	}

	@Override
	protected void setKeyValue() {
		baseRequest.addKeyValue("locale", baseInfo.getLocale());
		baseRequest.addKeyValue("region", baseInfo.getChangedRegion());
	}

	@Override
	protected void setProperty() {
		// Called only when the Vibe url is the target, so SP-url requests carry just the
		// Content-type property.
		baseRequest.addProperty("SPID", spId);

		baseRequest.addProperty("x-product", baseInfo.getProduct());
		baseRequest.addProperty("x-currentapi", baseInfo.getCurrentApiVersion());
		baseRequest.addProperty("devMd", NewHeader.MODEL);

		baseRequest.addProperty("devID", header.getDevID());
		baseRequest.addProperty("sID", String.valueOf(header.getsID()));
		baseRequest.addProperty("idxO", String.valueOf(header.getIdxO()));
		baseRequest.addProperty("maniVer", header.getManiVer());
		baseRequest.addProperty("username", baseInfo.getUserName());
		baseRequest.addProperty("devosSet", NewHeader.DEV_OS_SET);
	}

	@Override
	public final HttpResponser getHttpResponser() {
		// No spId means no request is sent.
		if (spId == null) {
			return null;
		}
		// The version comes from RespVibeAuthDB, then from the basic api version, and, when there
		// is no bundle, from the current api version.
		String apiVersion = getSPApiVersion();
		if (apiVersion == null) {
			apiVersion = baseInfo.getCurrentApiVersion();
		}
		// reset clears the previous call's entries but keeps the url and version, so setting them
		// before or after reset gives the same result.
		baseRequest.reset();
		baseRequest.setApiVersion(apiVersion);
		if (switcher == Switcher.SP || switcher == Switcher.SP_TO_VIBE) {
			baseRequest.setUrl(getSPUrl());
		} else {
			baseRequest.setUrl(getVibeUrl());
			this.setProperty();
		}

		// Key/values and the Content-type property are added after reset, because reset removes
		// them.
		setKeyValue();
		this.setSPProperty();

		int count = 0;
		HttpResponser httpResponser = null;

		// CONTENT requests get 3 tries per url and all other types get 1. In SP_TO_VIBE mode a
		// CONTENT request can therefore make up to 3 SP posts and then 3 Vibe posts.
		int times = (requestUrlType == RequestUrlType.CONTENT) ? REQUEST_TIME : 1;
		for (count = 0; count < times; count++) {
			httpResponser = baseRequest.getHttpResponser(RequestMethod.POST);
			if (PubMethod.isValidResponser(httpResponser)) {
				// The content is replaced by extractRespXml's output, which can be null.
				httpResponser.setContent(super.extractRespXml(httpResponser));
				return httpResponser;
			}
		}

		// Only the two fallback modes try the other url; any other switcher value gives up after
		// the first round.
		if (switcher == Switcher.VIBE_TO_SP) {// 改为请求SP api
			baseRequest.setUrl(getSPUrl());
			baseRequest.reset();
		} else {
			if (switcher == Switcher.SP_TO_VIBE) {// 备用策略：改为请求vibe
				baseRequest.setUrl(getVibeUrl());
				baseRequest.reset();
				this.setProperty();
			} else {
				return null;
			}
		}
		setKeyValue();
		this.setSPProperty();

		for (count = 0; count < times; count++) {
			httpResponser = baseRequest.getHttpResponser(RequestMethod.POST);
			if (PubMethod.isValidResponser(httpResponser)) {
				httpResponser.setContent(super.extractRespXml(httpResponser));
				return httpResponser;
			}
		}

		return null;
	}

	/**
	 * 获取请求sp的url
	 * 
	 * @return 请求url
	 */
	private String getSPUrl() {
		// Null without a bundle. Falls back to the Vibe url when RespVibeAuthDB has no SP url.
		String spUrl = null;
		if (bundle != null && !bundle.isEmpty()) {
			String maincategoryId = bundle.getString("maincategory");
			spUrl = RespVibeAuthDB.getSPRequestUrl(maincategoryId, spId, requestUrlType);
			if (spUrl == null) {
				spUrl = getVibeUrl();
			}
		}
		return spUrl;
	}

	/**
	 * 获取sp的api版本
	 * 
	 * @return api版本
	 */
	private String getSPApiVersion() {
		String spApiVersion = null;
		if (bundle != null && !bundle.isEmpty()) {
			String maincategoryId = bundle.getString("maincategory");
			spApiVersion = RespVibeAuthDB.getSPApiVersion(maincategoryId, spId);
			if (spApiVersion == null) {
				spApiVersion = baseInfo.getBasicApiVersion();
			} else {
				spApiVersion = spApiVersion.trim();
			}
		}
		return spApiVersion;
	}

	/**
	 * 根据请求类型获取vibe的url
	 * 
	 * @return vibe的url
	 */
	private String getVibeUrl() {
		String url = null;
		// Any other type, including the initial -1, gives a null url.
		switch (requestUrlType) {
		case RequestUrlType.CONTENT_DETAIL:
			url = baseInfo.getBPContentDetailUrl();
			break;
		case RequestUrlType.CONTENT:
			url = baseInfo.getBPContentUrl();
			break;

		case RequestUrlType.PKG:
			url = baseInfo.getBPPackagesUrl();
			break;
		case RequestUrlType.RECOMMENDED:
			url = baseInfo.getBPRecommendedUrl();
			break;
		default:
			break;
		}
		return url;
	}

	/**
	 * 去除<br>
	 * ![CDATA[ 和 ]]
	 * @param str	字符串
	 * @return		去除 ![CDATA[ 和 ]] 后的字符串
	 */
	protected final String removeCdata(String str) {
		// Strings of fewer than 10 characters after trimming are returned unchanged; "![CDATA[]]"
		// is exactly 10 characters.
		if (str == null || str.trim().length() < 10) {
			return str;
		}
		final String CDATA = "![CDATA[";
		final String CEND = "]]";

		int start = str.indexOf(CDATA);

		if (start < 0) {
			return str;
		}

		String tempStr, subStr = null;

		int end, temp1, cdataLength;

		temp1 = CEND.length();
		cdataLength = CDATA.length();

		// The first start marker is paired with the last end marker, so the outermost pair is
		// removed first.
		end = str.lastIndexOf(CEND);

		if (end < 0 || end < start) {
			return str;
		}

		temp1 = str.length();
		// remove end --begin--
		if (temp1 == end + CEND.length()) {
			subStr = str.substring(0, end);
		} else {
			subStr = str.substring(0, end) + str.substring(end + CEND.length());
		}

		temp1 = subStr.length();

		// Example: "![CDATA[]]" becomes "![CDATA[", which is only the marker, so the result is
		// null.
		if (temp1 == cdataLength) {// 只剩下CDATA，CDATA中内容为空
			return null;
		}
		// remove end --end--

		// remove start --begin--
		if (start == 0) {
			tempStr = subStr.substring(cdataLength);
		} else {
			if (subStr.length() == start + cdataLength) {
				tempStr = subStr.substring(0, start);
			} else {
				tempStr = subStr.substring(0, start) + subStr.substring(start + cdataLength);
			}
		}

		// Each call removes one pair, and the recursion repeats until none is left. The markers
		// lack "<" and ">", so "<![CDATA[abc]]>" becomes "<abc>".
		return removeCdata(tempStr);
		// remove start --end--
	}

}
