/*
 * Extends the rule holder with a deal method, PLAY or DOWNLOAD, and a cookie list.
 * getErrorRuleInfo builds an instance from a rule code and an item: it takes the URL through
 * getUrlFromItem, chooses the deal method, then stores a rule value from RuleValues.
 */
package com.cn.teltario.vibe.db;

import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.UriItem;

import java.util.List;

import org.apache.http.cookie.Cookie;

public final class RuleInfo extends RuleInfoFromDB{
	public static final int PLAY = 0;
	public static final int DOWNLOAD = 1;
	/**
	 * Stays null until setCookies is called; nothing in this class fills it.
	 */
	private List<Cookie> cookies = null;
	/**
	 * 0/1. 浏览/下载
	 */
	private int dealMethod = PLAY;
	public int getDealMethod() {
		return dealMethod;
	}
	protected void setDealMethod(int dealMethod) {
		this.dealMethod = dealMethod;
	}
	public List<Cookie> getCookies() {
		return cookies;
	}
	protected void setCookies(List<Cookie> cookies) {
		this.cookies = cookies;
	}
	
	// uri type 3 (download uri) is always handled by download
	protected static int getDefaultDealMethod(int uriType, int ruleForDB){
		// Apart from a download uri, a rule counts as download only when needDownload holds: for
		// example, 14 (SSO_DM) on a preview uri gives DOWNLOAD, while 4 gives PLAY.
		return
			   (uriType == UrlType.DOWNLOAD) ?
					   RuleInfo.DOWNLOAD
			   : RuleValues.needDownload(ruleForDB) ?
					   RuleInfo.DOWNLOAD
			   		: RuleInfo.PLAY;
	}
	
	/**
	 * 用于记录：上一次解析失败的内容
	 * @param uriType
	 * @param ruleForDB
	 * @param suffix
	 * @param item
	 * @param pkgName
	 * @param action
	 * @param apkDownloadURL
	 * @param extraKeyForIntent
	 * @param keyFromURL
	 * @return
	 */
	protected static RuleInfo getErrorRuleInfo(int uriType, int ruleForDB, String suffix, ItemAll item,
			String pkgName, String action, String apkDownloadURL, String extraKeyForIntent, String keyFromURL)
	{
		RuleInfo info = new RuleInfo();
		info.setSuffix(suffix);
		info.setUrl(getUrlFromItem(uriType, item));
		info.setPkgName(pkgName);
		info.setAction(action);
		info.setApkDownloadURL(apkDownloadURL);
		info.setKeyFromURL(keyFromURL);
		info.setExtraKeyForIntent(extraKeyForIntent);
		// Makes the same choice as getDefaultDealMethod, written inline.
		int dealMethod =
			   (uriType == UrlType.DOWNLOAD) ?
					   RuleInfo.DOWNLOAD
			   : RuleValues.needDownload(ruleForDB) ?
					   RuleInfo.DOWNLOAD
			   		: RuleInfo.PLAY;
		info.setDealMethod(dealMethod);
		// A DOWNLOAD deal always records DM; a PLAY deal folds the rule to its base code, so 9
		// becomes MUSICPLAYER, which is 12.
		int ruleValue = (dealMethod == RuleInfo.DOWNLOAD)?
				  RuleValues.DM
				  : RuleValues.convertRuleDBToUser(uriType, ruleForDB);
		info.setRuleValue(ruleValue);
		
		return info;
	}
	
	// uri type 1: preview, 2: premium, otherwise download
	protected static String getUrlFromItem(int uriType, ItemAll item){
		// A null item or a missing uri entry yields null; any uri type other than preview or
		// premium reads the download uri.
		String url = null;
		if(item != null){
			UriItem uriItem = (uriType == UrlType.PREVIEW) ?
						item.getPreviewuri()
					    : (uriType == UrlType.PREMIUM) ?
					    		item.getPremiumuri()
							    : item.getDownloaduri();
			if(uriItem != null)
		   		url = uriItem.getValue();
		}
		return url;
	}
	
}
