/*
 * Requests the package list for one SP content item and parses the XML reply into an ItemAll
 * holding PkgItem entries. initial, setProperty and setKeyValue configure baseRequest for the PKG
 * URL type. extractRespDataObj then drives an android.sax tree whose listeners build objects
 * through the instance fields. The root start creates the ItemAll, each package element creates a
 * PkgItem that its child elements fill, and the package end appends it to the list, which the root
 * end attaches.
 */
package com.cn.teltario.vibe.net.api;

import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.PkgItem;
import com.cn.teltario.vibe.net.data.UriItem;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubclass.PubSPRequest;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.pubenum.RequestUrlType;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * 获取指定SP下包信息 
 */
final class APIPkg
		extends PubSPRequest {
	
	/**
	 * Working state shared by the parser callbacks during one extractRespDataObj call; it is
	 * cleared again when parsing ends.
	 */
	private ArrayList<PkgItem> pkgItemList = null;
	private PkgItem pkgItem = null;
	private UriItem uriItem = null;
	private ItemAll itemAll = null;

    public APIPkg() {
    }

    public APIPkg(Bundle bundle) {
		super(bundle);
    }

	@Override
	protected void initial() {
		baseRequest.setRequestTagName("getpackagerequest");
		requestUrlType = RequestUrlType.PKG;
	}

	@Override
	protected void setProperty() {
		super.setProperty();
		baseRequest.addProperty("logF", LogFlag.getLogFlag(true));
		// Module id sent with the package request; APIRecommended sends "8" for its own request.
		baseRequest.addProperty("mID", "9");
	}

	@Override
	protected void setKeyValue() {
		super.setKeyValue();
		
		try {
			// Only fields declared directly in Parameters are passed, so MetaData.SP_ID, which
			// lives in the subclass, is not among them. Any exception here is swallowed and the
			// request continues without those keys.
			super.setReflectValue(Parameters.class.getDeclaredFields());
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
	}

	@Override
	public ItemAll extractRespDataObj(HttpResponser httpResponser) {
		
		// Reset before any early return. It becomes 1 only when the root element's end is reached,
		// so a null, unparsable or wrongly rooted reply leaves it at 0.
		responseCount = 0;
		
		if(httpResponser == null) {
			return null;
		}

		String content = httpResponser.getContent();
		
		if (content == null) {
			return null;
		}
		// Cleared so that a reply lacking the getpackageresponse root returns null rather than the
		// previous result.
		itemAll = null;
		RootElement root  = new  RootElement( "getpackageresponse");

		root.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				itemAll= new ItemAll();
				
				// The content id and main category are copied from the request bundle, not read
				// from the reply.
				if(bundle!=null) {
					itemAll.setSpcontentid(bundle.getString(Parameters.SP_CONTENT_ID));
					itemAll.setMaincategoryid(bundle.getString(Parameters.MAINCATEGORY_ID));
				}
				
				itemAll.setSpid(spId);
				pkgItemList = null;
			}
		});
		
		root.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				responseCount = 1;
				if(pkgItemList != null) {
					pkgItemList.trimToSize();
				}
				// If no package element appeared, the list is still null and null is stored.
				itemAll.setPkgItemList(pkgItemList);
			}
		});
		
		//package
		Element packageEle = root.getChild("package");
		packageEle.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// containsPackage turns true only when a package element is seen; a later parse
				// failure sets it back to false.
				itemAll.setContainsPackage(true);
				if(pkgItemList == null) {
					pkgItemList = new ArrayList<PkgItem>();
				}
				pkgItem = new PkgItem();
				// A missing or non-numeric index attribute, e.g. "x", leaves the item's index at
				// whatever PkgItem defaults to.
				String indexStr = attributes.getValue("index");
				if(indexStr!=null) {
					try {
						pkgItem.setIndex(Integer.parseInt(indexStr.trim()));
					}catch(NumberFormatException e) {
						
					}
				}
			}
		});
		
		packageEle.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// Items are appended in document order as each package closes.
				pkgItemList.add(pkgItem);
			}
		});
		///packageid
		Element packageidEle = packageEle.getChild("packageid");
		packageidEle.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					pkgItem.setPackageid(trimStr);
				}
			}
		});
		
		//paymenturi
		Element paymenturiEle = packageEle.getChild("paymenturi");
		paymenturiEle.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				// Each paymenturi start makes a fresh UriItem; if a package has several, the last
				// one to end wins because setPaymenturi overwrites.
				uriItem = new UriItem();
				String mimetypeStr = attributes.getValue("mimetype");
				mimetypeStr = PubMethod.trimStr(mimetypeStr);
				if(mimetypeStr!=null) {
					uriItem.setMimetype(mimetypeStr);
				}
			}
		});
		
		paymenturiEle.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				// When PubMethod.trimStr returns null nothing is stored; the text fields below
				// follow the same rule.
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					uriItem.setValue(trimStr);
				}
				pkgItem.setPaymenturi(uriItem);
			}
		});
		
		//packagedesc
		packageEle.getChild("packagedesc").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					pkgItem.setPackagedesc(trimStr);
				}
			}
		});
		
		//price
		packageEle.getChild("price").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					pkgItem.setPrice(trimStr);
				}
			}
		});
		
		//currency
		packageEle.getChild("currency").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					pkgItem.setCurrency(trimStr);
				}
			}
		});
		
		//解析
		try { 
			Xml.parse(content, root.getContentHandler()); 
		} catch (Exception e) {  
			BaseInfo.log(e);
			// On a parse error the partly built ItemAll is still returned, but flagged as
			// containing no package.
			if(itemAll != null) {
				itemAll.setContainsPackage(false);
			}
		} 
		
		try {
			// Drops the references so this instance does not hold the last parse's items between
			// calls.
			uriItem = null;
			pkgItem = null;
			pkgItemList = null;
		} catch (Exception e) {
			
		}
		
		return itemAll;
	}
	
	
	/**
	 * Bundle keys; their declared fields are what setKeyValue hands to setReflectValue.
	 */
	static class Parameters {
		
		/**
		 * spcontentid
		 */
		public static final String SP_CONTENT_ID = "spcontentid";
		
		/**
		 * 主类别ID
		 */
		public static final String MAINCATEGORY_ID= "maincategory";

	}
	
	/**
	 * Adds SP_ID to the inherited keys; it is not covered by the reflection in setKeyValue.
	 */
	public static final class MetaData extends Parameters {
		
		/**
		 * SP ID
		 */
		public static final String SP_ID = "SPID";
	}
}
