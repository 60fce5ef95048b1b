/*
 * Integer codes 1 to 6 for pairs of Android screen size class and density bucket, with UNKNOWN as
 * 6.
 */
package com.cn.teltario.vibe.net.pubenum;

public final class DeviceInfo { 
	public static final int NORMAL_HDPI = 1; 
	public static final int LARGE_MDPI = 2; 
	public static final int LARGE_HDPI = 3; 
	public static final int XLARGE_MDPI = 4; 
	public static final int XLARGE_HDPI = 5; 
	public static final int UNKNOWN = 6; 
}
