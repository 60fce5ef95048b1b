/*
 * Element and attribute names in the rules XML that RulesNetAdapter parses, with the four nested
 * elements first and then the attribute names.
 */
package com.cn.teltario.vibe.db;

final class XmlTags
{
	static final String RULES = "rules";
	static final String ACTION_ITEM = "actionitem";
	static final String MAINCATEGORY = "maincategory";
	static final String ITEM = "item";

	/**
	 * Apart from type, id and default, these names equal the column names of the rows
	 * RulesNetAdapter stores.
	 */
	static final String SP_ID = "spid";
	static final String MIME_TYPE = "mimetype";
	static final String SUFFIX = "suffix";

	static final String TYPE = "type";
	static final String ID = "id";
	static final String DEFAULT = "default";

	static final String PKG_NAME = "pkgname";
	static final String ACTION = "action";
	static final String APK_DOWNLOAD_URL = "apkdownloadurl";
	static final String EXTRA_KEY_FOR_INTENT = "extrakeyforintent";
	static final String KEY_FROM_URL = "keyfromurl";
}
