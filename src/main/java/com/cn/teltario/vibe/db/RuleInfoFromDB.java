/*
 * Base holder for a parsed rule: the file suffix, the URLs, the package name, the intent keys, the
 * action and a rule value. Getters are public and setters protected, so only this package and
 * subclasses such as RuleInfo can fill it. The class itself is package-private, so outside code
 * sees these fields only through RuleInfo.
 */
package com.cn.teltario.vibe.db;

class RuleInfoFromDB {
	/**
	 * 文件后缀
	 */
	private String suffix = null;
	/**
	 * 下载的URL
	 */
	private String url = null;
	
	/**
	 * 包名
	 */
	private String pkgName=null;
	/**
	 * APK下载地址
	 */
	private String apkDownloadURL = null;
	/**
	 * intent传递的key的值
	 */
	private String extraKeyForIntent = null;
	private String keyFromURL = null;
	private String action = null;
	/**
	 * This field has no initializer, so it reads 0 until set, and 0 lies outside the 1 to 18 range
	 * that RuleValues defines.
	 */
	private int ruleValue;
	
	public String getUrl() {
		return url;
	}
	protected void setUrl(String url) {
		this.url = url;
	}
	public String getPkgName() {
		return pkgName;
	}
	protected void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public int getRuleValue() {
		return ruleValue;
	}
	protected void setRuleValue(int rule) {
		this.ruleValue = rule;
	}
	public String getSuffix() {
		return suffix;
	}
	protected void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	public String getApkDownloadURL() {
		return apkDownloadURL;
	}
	protected void setApkDownloadURL(String apkDownloadURL) {
		this.apkDownloadURL = apkDownloadURL;
	}
	public String getExtraKeyForIntent() {
		return extraKeyForIntent;
	}
	protected void setExtraKeyForIntent(String extraKeyForIntent) {
		this.extraKeyForIntent = extraKeyForIntent;
	}
	public String getKeyFromURL() {
		return keyFromURL;
	}
	protected void setKeyFromURL(String keyFromURL) {
		this.keyFromURL = keyFromURL;
	}
	public String getAction() {
		return action;
	}
	protected void setAction(String action) {
		this.action = action;
	}
	
}
