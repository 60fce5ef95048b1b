/*
 * Static helpers shared by the request classes: a reflective factory for PubSPRequest subclasses,
 * conversions between category ids, content type strings and price strings, and the key names used
 * in request bundles and headers.
 */
package com.cn.teltario.vibe.net.api;

import android.os.Bundle;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.pubclass.PubSPRequest;
import com.cn.teltario.vibe.net.pubenum.ContentType;
import com.cn.teltario.vibe.util.InitData;

public final class GeneralRequest {
	/**
	 * Loads the class by name, builds it through its no-argument constructor and hands it the
	 * bundle; any failure, including a class that is not a PubSPRequest, is logged and gives null.
	 * The ClassName constants below supply names that fit here.
	 */
	public static final PubSPRequest create(String className, Bundle bundle) {
		PubSPRequest req = null;

		try {
			req = (PubSPRequest) Class.forName(className).newInstance();
			req.resetBundle(bundle);
			return req;
		} catch (IllegalAccessException e) {
			BaseInfo.log(e);
		} catch (InstantiationException e) {
			BaseInfo.log(e);
		} catch (ClassNotFoundException e) {
			BaseInfo.log(e);
		} catch(Exception e){
			BaseInfo.log(e);
		}

		return null;
	}
	
	/**
	 * Only the featured id maps to "featured"; every other id, known or not, gives "all".
	 */
	public final static String getContentType(int categoryId) {
		String str = null;
		
		switch (categoryId) {
		case InitData.ID_FEATURED:
			str = "featured";
			break;
		case InitData.ID_ALL:
			str = "all";
			break;
		default:
			str = "all";
			break;
		}
		return str;
	}
	
	/**
	 * Null, and anything other than "featured" or the free type compared ignoring case, map to the
	 * premium type; "FEATURED" gives the free type.
	 */
	public final static String replaceContentTypeToLower(String type) {
		return type == null ? ContentType.PREMIUM : (type
				.equalsIgnoreCase("featured")||type
				.equalsIgnoreCase(ContentType.FREE)? ContentType.FREE
				: ContentType.PREMIUM);
	}
	
	/**
	 * Same test as above, but the result is "featured" or "all"; null gives "all".
	 */
	public final static String replaceContentTypeToHigher(String type) {
		return (type == null) ? "all" : (type
				.equalsIgnoreCase("featured")||type
				.equalsIgnoreCase(ContentType.FREE)? "featured" : "all");
	}
	
	/**
	 * 1 gives "free", 2 gives "paid", and any other id, such as the -1 used by the search, gives
	 * "all".
	 */
	public final static String getContentPrice(int id) {
		return (id == 1) ? "free" : ((id == 2) ? "paid" : "all");		
	}
	
	/**
	 * Inverse of getContentType for the free and featured names; null or any other string gives
	 * the all id.
	 */
	public final static int getCategoryId(String type) {
		return (type != null && (type.equalsIgnoreCase(ContentType.FREE)||type
				.equalsIgnoreCase("featured"))? InitData.ID_FEATURED : InitData.ID_ALL);
	}

	public static class ClassName {
		public static final String API_Content = APIContent.class.getName();
		public final static String API_Content_Detail = APIContentDetail.class
				.getName();
		public final static String API_Recommended = APIRecommended.class
				.getName();
		public final static String API_Pkg = APIPkg.class.getName();
	}

	/**
	 * Key names under which request values are passed in bundles and properties.
	 */
	public static class MetaData {

		protected final static String PRODUCT = "product";

		public final static String SESSION_ID = "sID";
		public final static String LOCALE = "locale";
		public final static String INDEX_OF_OPERATIONS = "idxO";
		public final static String SUBSCRIBED = "subscribed";
		public final static String REGION = "region";
		public final static String USER_NAME = "username";
		public final static String DEVICE_ID = "devID";
		public final static String LOG_FLAG = "logF";
		public final static String SP_CONTENT_ID = "spcontentid";
		public final static String MISSION_ID = "mID";
		public final static String SP_ID = "SPID";
		public final static String SUBCATEGORY_ID = "subcategoryid";
		public final static String FIRST_CONTENT = "firstcontent";
		public final static String LAST_CONTENT = "lastcontent";
		public final static String SEARCH_KEY = "searchkey";
		public final static String CONTENT_TYPE = "contenttype";
		public final static String CONTENT_PRICE = "contentprice";
		public final static String MAINCATEGORY_ID = "maincategory";

		// http header
		public final static String X_PRODUCT = "x-product";
		public final static String X_CONTENT_TYPE = "Content-type";
		public final static String DEVICE_MODEL = "devMd";
		public final static String DEVICE_OSSET = "devosSet";
		public final static String CLIENT_VERSION = "maniVer";
		public final static String X_REGION = "x-usrregion";
		public final static String X_APIVERSION ="x-currentapi";
	}
}
