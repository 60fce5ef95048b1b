/*
 * Turns whether a request was automatic into its log flag string: "0" for an automatic request and
 * "1" for a click event.
 */
package com.cn.teltario.vibe.net.pubenum;

public final class LogFlag { 	
	public static final int CLICK_EVENT_INT = 1; 
	public static final int AUTO_REQUEST_INT = 0; 
	/**
	 * Built once from the int codes, so getLogFlag returns the same String instances on every
	 * call.
	 */
	private static final String CLICK_EVENT	= String.valueOf(CLICK_EVENT_INT); 
	private static final String AUTO_REQUEST = String.valueOf(AUTO_REQUEST_INT); 
      
	public static final String getLogFlag(final boolean isAutoRequest)
	{ 
        return (isAutoRequest == true ? AUTO_REQUEST : CLICK_EVENT); 
    } 
}
