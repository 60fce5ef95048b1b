/*
 * Requests recommended content for one SP and turns the XML reply into a RespAll holding a capped
 * list of ItemAll entries. setKeyValue adds the content type, adjusted to the request's API
 * version, plus the user name. It also records the category id used later when items are placed.
 * extractRespDataObj first loads the allowed subcategory ids and the SP name from RespVibeAuthDB,
 * then parses with android.sax listeners that share state through instance fields. Items are
 * filtered and assigned a category as each content element closes, and collecting stops once
 * InitData.RECOMMEND_COUNT items are kept.
 */
package com.cn.teltario.vibe.net.api;

import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Xml;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubclass.PubSPRequest;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.pubenum.RequestUrlType;
import com.cn.teltario.vibe.net.resp.RespAll;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.InitData;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * 获取指定SP下推荐内容
 */
final class APIRecommended
		extends PubSPRequest {

	
	/**
	 * Per-parse state shared by the listener callbacks; all of it except respAll and categoryId is
	 * cleared after parsing.
	 */
	private RespAll respAll = null;
	private ArrayList<ItemAll> itemAllList = null;
	private ItemAll itemAll = null;
	private String spname = null;
	private String maincategoryId = null;
	private String subcategoryId = null;
	private String contentType = null;
	/**
	 * Assigned only in setKeyValue, so it stays 0 unless setKeyValue ran on this instance before
	 * parsing.
	 */
	private int categoryId;
	private List<String> subIdList;

	/**
	 * Once true, every listener ignores further elements, so later content neither creates nor
	 * changes items.
	 */
	private boolean stop = false;

    public APIRecommended() {
    }

    public APIRecommended(Bundle bundle) {
		super(bundle);
    }

	@Override
	protected void initial() {
		baseRequest.setRequestTagName("getrecommendedrequest");
		requestUrlType = RequestUrlType.RECOMMENDED;
	}

	@Override
	protected void setProperty() {
		super.setProperty();
		
		baseRequest.addProperty("logF", LogFlag.getLogFlag(true));
		baseRequest.addProperty("mID", "8");
	}


	@Override
	protected void setKeyValue() {

		try {
			// Fields declared in Parameters are handed to setReflectValue; exceptions are
			// swallowed.
			super.setReflectValue(Parameters.class.getDeclaredFields());
		} catch (SecurityException e) {
		} catch (Exception e) {
		}

		BaseInfo.log("APIVersion", baseRequest.getApiVersion() + "--");

		// An empty bundle is treated like a missing one and gives a null content type.
		boolean flag = bundle == null || bundle.isEmpty();

		// A local variable, separate from the contentType field that extractRespDataObj fills.
		String contentType = flag ? null : bundle.getString(MetaData.CONTENT_TYPE);

		// When the request's API version differs (ignoring case) from the basic version, the
		// content type is mapped to its higher form and all prices are requested; otherwise it is
		// mapped to its lower form.
		if (!baseInfo.getBasicApiVersion().equalsIgnoreCase(baseRequest.getApiVersion())) {
			contentType = GeneralRequest.replaceContentTypeToHigher(contentType);
			baseRequest.addKeyValue("contentprice", "all");
			BaseInfo.log("CONTENT_PRICE", "all");
		} else {
			contentType = GeneralRequest.replaceContentTypeToLower(contentType);
		}

		// Derived from the mapped content type and used later to tag each kept item.
		categoryId = GeneralRequest.getCategoryId(contentType);
		
		BaseInfo.log("ContentType", contentType);
		baseRequest.addKeyValue("contenttype", contentType);
				
		String userName = baseInfo.getUserName();
		// The user name is HTML-encoded before it goes into the request; a null name is passed as
		// null.
		baseRequest.addKeyValue("username", userName == null ? null : TextUtils.htmlEncode(userName));
		baseRequest.addKeyValue("product", "");

		 // Unlike APIPkg, the base key values are added after this class's own.
		 super.setKeyValue();

	}

	@Override
	public RespAll extractRespDataObj(HttpResponser httpResponser) {
		
		responseCount = 0;
		
		if(httpResponser == null) {
			return null;
		}

		String content = httpResponser.getContent();
		
		if (content == null) {
			return null;
		}
		
		// Without a bundle these three stay null, because they are cleared after every parse.
		if(bundle != null) {
			subcategoryId = bundle.getString(Parameters.SUBCATEGORY_ID);
			
			maincategoryId = bundle.getString(Parameters.MAINCATEGORY_ID);
			contentType = bundle.getString(MetaData.CONTENT_TYPE);
		
		}

		// With no known subcategories nothing can be filed, so the reply is not parsed and null is
		// returned with responseCount at 0.
		subIdList = RespVibeAuthDB.getSubCategoryIdList(maincategoryId, spId, contentType);
		if(subIdList == null || subIdList.size() == 0) {
			return null;
		}
		
		final String[] subCategory = RespVibeAuthDB.getNameList(maincategoryId, spId, subcategoryId);
		final int len = subCategory == null? 0 : subCategory.length;
		// The SP name is the second entry when getNameList returns two or three names, e.g.
		// {"a","b"} gives "b"; any other length, or null, leaves it null.
		if (len == 2) {
			spname = subCategory[1];
		} else if (len == 3) {
			spname = subCategory[1];
		} else {
			spname = null;
		}
		
		stop = false;
		respAll = null;

	
		RootElement root  = new  RootElement( "getrecommendedresponse");
		
		root.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				if(!stop) {
					respAll = new RespAll();
					itemAllList = null;
				}
			}
		});
		
		root.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				if(itemAllList != null) {
					itemAllList.trimToSize();
					if(respAll == null) {
						respAll = new RespAll();
					}
					respAll.setItemList(itemAllList);
				}
			}
		});
		
		//content
		Element  contentEle = root.getChild( "content");
		contentEle.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				if(!stop) {
					// Counts every content element started before the cap, including ones later
					// dropped for lacking an spcontentid or a known subcategory.
					responseCount ++;
					if(itemAllList == null) {
						itemAllList = new ArrayList<ItemAll>();
					}
					itemAll = new ItemAll();
					itemAll.setMaincategoryid(maincategoryId);
					itemAll.setSpid(spId);
					itemAll.setSpname(spname);
				}
			}
		});
		
		contentEle.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				if(stop) {
					return;
				}
				
				// Items without an spcontentid are dropped.
				if(itemAll.getSpcontentid()==null) {
					return;
				}
				
				// An item from a subcategory outside the loaded list is kept only if
				// RespVibeAuthDB knows that subcategory. It then goes to the other category:
				// ID_ALL when the request's category is ID_FEATURED, otherwise ID_FEATURED. Items
				// with no subcategory, or a listed one, get the request's categoryId.
				if (itemAll.getSubcategoryid() != null && !subIdList.contains(itemAll.getSubcategoryid())) {
					if (!RespVibeAuthDB.isSubcategoryExist(itemAll.getMaincategoryid(), itemAll.getSpid(), itemAll.getSubcategoryid())) {
						return;
					}
					// 子类不在当前列表中时，归入另一类别
					if (categoryId == InitData.ID_FEATURED) {
						itemAll.setCategoryId(InitData.ID_ALL);
					} else {
						itemAll.setCategoryId(InitData.ID_FEATURED);
					}
				} else {
					itemAll.setCategoryId(categoryId);
				}
				itemAllList.add(itemAll);
				// Once RECOMMEND_COUNT items are kept, stop is set and the remaining content
				// elements are skipped.
				if(itemAllList.size() >= InitData.RECOMMEND_COUNT) {
					stop = true;
				}
				
			}
		});
		
		//subcategoryid
		contentEle.getChild("subcategoryid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(stop) {
					return;
				}
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					itemAll.setSubcategoryid(trimStr);
				}
			}
		});
		
		//spcontentid
		contentEle.getChild("spcontentid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(stop) {
					return;
				}
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					itemAll.setSpcontentid(trimStr);
				}
			}
		});
		
		//contentname
		contentEle.getChild("contentname").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				if(stop) {
					return;
				}
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					// CDATA markers are removed and Html.fromHtml turns entities and tags into
					// plain text; if that throws or returns null, the trimmed text is stored
					// instead.
					trimStr = removeCdata(trimStr);
					try {
						Spanned spanned = Html.fromHtml(trimStr);
						if(spanned != null) {
							itemAll.setContentname(spanned.toString());
						}else {
							itemAll.setContentname(trimStr);
						}
					}catch(Exception e) {
						itemAll.setContentname(trimStr);
					}
				}
			}
		});
		
		//coverpicuri
		contentEle.getChild("coverpicuri").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if(stop) {
					return;
				}
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					// The cover URL goes through PubMethod.changeURLChineseCharacter before it is
					// stored as the small cover.
					itemAll.setCoverpicuri_small(PubMethod.changeURLChineseCharacter(trimStr));
				}
			}
		});

		//isfree
		contentEle.getChild("isfree").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(stop) {
					return;
				}
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					itemAll.setIsfree(trimStr);
				}
			}
		});
		
		//paid
		contentEle.getChild("paid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(stop) {
					return;
				}
				String trimStr = PubMethod.trimStr(body);
				if(trimStr!=null) {
					itemAll.setPaid(trimStr);
				}
			}
		});
		
		//tag2
		contentEle.getChild("tag2").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A non-numeric tag2 such as "x" sets 0, while blank text leaves it unset.
				try {
					if(stop) {
						return;
					}
					String trimStr = PubMethod.trimStr(body);
					if(trimStr!=null) {
						itemAll.setTag2(Integer.parseInt(trimStr));
					}
				}catch(NumberFormatException e) {
					itemAll.setTag2(0);
				}
			}
		});
		
		//解析
		try { 
			// Parse errors are only logged. If the root had started, respAll is still returned,
			// but the item list is attached only when the root end is reached.
			Xml.parse(content, root.getContentHandler()); 
		} catch (Exception e) {  
			BaseInfo.log(e);
		} 
		
		try {
			// Clears per-parse state so the next call starts fresh; respAll is kept and returned.
			itemAll = null;
			spname = null;
			itemAllList = null;
			maincategoryId = null;
			subcategoryId = null;
			contentType = null;
			subIdList = null;
			
			stop = false;
			
		} catch (Exception e) {
			
		}
		
		return respAll;
	}
	
	/**
	 * Bundle keys; SUBCATEGORY_ID and MAINCATEGORY_ID also select the subcategory list and the SP
	 * name during parsing.
	 */
	static class Parameters {
		
		/**
		 * spcontentid
		 */
		public static final String SP_CONTENT_ID = "spcontentid";
		
		/**
		 * maincategory
		 */
		public static final String MAINCATEGORY_ID= "maincategory";
		
		/**
		 * subcategoryid
		 */
		public static final String SUBCATEGORY_ID = "subcategoryid";

	}
	
	/**
	 * CONTENT_TYPE is read straight from the bundle in setKeyValue and extractRespDataObj, not
	 * through the reflected Parameters fields.
	 */
	public static final class MetaData extends Parameters {
		
		/**
		 * SP ID
		 */
		public static final String SP_ID = "SPID";
		/**
		 * ContentType
		 */
		public static final String CONTENT_TYPE = "contenttype";

	}
}
