/*
 * Default rule text: DM for downloads, SYSBROWSER for other types.
 */
package com.cn.teltario.vibe.db;

final class XmlItemValueString
{
	static final String getDefaultValue(int urlType) { return urlType == UrlType.DOWNLOAD ? String.valueOf(RuleValues.DM) : String.valueOf(RuleValues.SYSBROWSER); }
}
