/*
 * Integer codes for the three URL kinds, plus parsing of a type attribute.
 */
package com.cn.teltario.vibe.db;

public final class UrlType
{
	public static final int PREVIEW = 1;
	public static final int PREMIUM = 2;
	public static final int DOWNLOAD = 3;

	static final String PREVIEW_STR = "previewurl";
	static final String PREMIUM_STR = "premiumurl";
	static final String DOWNLOAD_STR = "downloadurl";

	/**
	 * Trims and compares without regard to case. Null, blank, previewurl or any unknown text gives
	 * PREVIEW.
	 */
	static final int getUrlType(String str)
	{
		int rtnValue = PREVIEW;
		if (str != null)
		{
			str = str.trim();
			if (str.length() != 0)
			{
				if (str.equalsIgnoreCase(PREMIUM_STR))
					rtnValue = PREMIUM;
				else if (str.equalsIgnoreCase(DOWNLOAD_STR))
					rtnValue = DOWNLOAD;
			}
		}

		return rtnValue;
	}
}
