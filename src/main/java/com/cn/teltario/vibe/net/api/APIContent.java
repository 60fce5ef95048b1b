/*
 * Builds the content-list request and turns its XML reply into a RespAll holding ItemAll entries.
 * initial, setProperty and setKeyValue fill baseRequest with the tag name, the logging and mode
 * properties, and key values taken from the bundle. extractRespDataObj then reads the range,
 * category and content-type arguments from the same bundle and looks up sub-category and name data
 * through RespVibeAuthDB. It runs an android.sax parse whose listeners share the instance fields.
 * The parse keeps at most the requested number of items and ignores the rest through the stop
 * flag.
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

final class APIContent extends PubSPRequest{
	/**
	 * Inherits every Parameters constant and adds keys outside the reflected set, because
	 * setKeyValue passes only the fields declared in Parameters itself to setReflectValue.
	 */
	public final static class MetaData extends Parameters {
		public final static String CONTENT_TYPE = "contenttype";
        public static final String SP_ID = "SPID";
	}

	/**
	 * Bundle keys for the request; setKeyValue hands exactly these declared fields to
	 * setReflectValue.
	 */
	static class Parameters {
		public final static String MAINCATEGORY_ID = "maincategory";
		public final static String SUBCATEGORY_ID = "subcategoryid";
		public final static String SEARCH_KEY = "searchkey";
		public final static String FIRST_CONTENT = "firstcontent";
		public final static String LAST_CONTENT = "lastcontent";
        public static final String SUBSCRIBED = "subscribed";
	}
	/**
	 * Parse state shared by the SAX listeners below, reset by extractRespDataObj around each
	 * parse.
	 */
	private RespAll respAll = null;
	private ArrayList<ItemAll> itemAllList = null;
	private ItemAll itemAll = null;
	private String subCategoryId;
	private String mainCategoryId;
	private String contentType;
	private String spname;
	/**
	 * Set once the list holds needCount items; every listener then ignores the rest of the
	 * document.
	 */
	private boolean stop = false;
	/**
	 * Number of items asked for: LAST_CONTENT - FIRST_CONTENT + 1.
	 */
	private int needCount = 0;
	/**
	 * Allowed sub-category ids, used only when the bundle gives no SUBCATEGORY_ID.
	 */
	private List<String> subIdList;
	/**
	 * Only setKeyValue assigns this, so parsed items carry 0 unless setKeyValue ran on this
	 * instance first.
	 */
	private int categoryId;

	public APIContent() {
		super();
	}

    public APIContent(Bundle bundle) {
        super(bundle);
    }

	@Override
	protected void initial() {
		this.baseRequest.setRequestTagName("getcontentrequest");
		this.requestUrlType = RequestUrlType.CONTENT;

	}

	@Override
	protected void setProperty() {
		super.setProperty();
		// logF is 1 with no bundle, or when the bundle's logF value, trimmed and compared ignoring
		// case, matches LogFlag.getLogFlag(false); it is 0 when the key is missing or holds
		// another value.
		int logF = 1;
        if (bundle != null) {
            String tmp = bundle.getString("logF");
            if (tmp != null && tmp.trim().equalsIgnoreCase(LogFlag.getLogFlag(false))) {
                logF = 1;
            } else {
                logF = 0;
            }
        }
        baseRequest.addProperty("logF", String.valueOf(logF));

        // The same variable is reused for mID: 5 when the bundle carries a search key, 7
        // otherwise.
        if (bundle != null && bundle.containsKey(Parameters.SEARCH_KEY)) {
            logF = 5;
        } else {
            logF = 7;
        }
        baseRequest.addProperty("mID", String.valueOf(logF));
	}

	@Override
	protected void setKeyValue() {
		try {
			// Any reflection failure is swallowed, so the content type, user name and product keys
			// are still added.
			Field[] field = Parameters.class.getDeclaredFields();
			super.setReflectValue(field);
		} catch (SecurityException e) {
		} catch (Exception e) {
		}

		BaseInfo.log("APIVersion", baseRequest.getApiVersion() + "--");
		String tmpType = bundle == null || bundle.isEmpty() ? null : bundle.getString(MetaData.CONTENT_TYPE);
		// When the request's API version differs from the basic one, the content type is mapped
		// with replaceContentTypeToHigher and contentprice=all is sent; otherwise it is mapped to
		// the lower form.
		if (!this.baseInfo.getBasicApiVersion().equalsIgnoreCase(this.baseRequest.getApiVersion())) {
			tmpType = GeneralRequest.replaceContentTypeToHigher(tmpType);

			this.baseRequest.addKeyValue("contentprice", "all");
			BaseInfo.log("CONTENT_PRICE", "all");
		} else {
			tmpType = GeneralRequest.replaceContentTypeToLower(tmpType);
		}
		// categoryId comes from the mapped type, not the raw bundle value, and is later copied
		// onto each parsed item.
		this.categoryId = GeneralRequest.getCategoryId(tmpType);

		BaseInfo.log("ContentType", tmpType);
		baseRequest.addKeyValue(MetaData.CONTENT_TYPE, tmpType);
		String userName = baseInfo.getUserName();
		// The name is HTML-encoded so characters such as < and & are escaped; a null name is
		// passed on as null.
		baseRequest.addKeyValue("username", userName == null ? null : TextUtils.htmlEncode(userName));
		baseRequest.addKeyValue("product", "");

		super.setKeyValue();
	}

	@Override
	public RespAll extractRespDataObj(HttpResponser response) {
		// responseCount is zeroed first, so every early return leaves it at 0.
		responseCount = 0;
		if (response != null) {
			String content = response.getContent();
			if (content != null) {
				subCategoryId = null;
				contentType = null;
				needCount = 0;
                if (bundle != null) {
					subCategoryId = bundle.getString(APIContent.Parameters.SUBCATEGORY_ID);
					mainCategoryId = bundle.getString(APIContent.Parameters.MAINCATEGORY_ID);
					contentType = bundle.getString(APIContent.MetaData.CONTENT_TYPE);
					try {
						// For example, firstcontent 1 and lastcontent 20 give needCount 20; a
						// missing or non-numeric bound makes the whole call return null.
						needCount = Integer.parseInt(bundle.getString(Parameters.LAST_CONTENT))
								- Integer.parseInt(bundle.getString(Parameters.FIRST_CONTENT)) + 1;
					} catch (Exception e) {
						return null;
					}
				}

				// A needCount of zero or less, including the no-bundle case, skips parsing, and
				// the method returns null.
				if (needCount > 0) {
					// Without a sub-category, the reply is filtered against all sub-category ids
					// of the main category, SP and content type; if none are found, nothing could
					// be accepted, so null is returned.
					if (subCategoryId == null) {
						subIdList = RespVibeAuthDB.getSubCategoryIdList(mainCategoryId,
								super.spId, contentType);
						if (subIdList == null || subIdList.size() == 0) {
							return null;
						}
					}

					String[] nameList = RespVibeAuthDB.getNameList(mainCategoryId, super.spId, subCategoryId);
					int nameLength = 0;

					if (nameList != null) {
						nameLength = nameList.length;
					}

					// A name list of two or three entries supplies its second entry as the SP
					// name; any other length, or no list, leaves spname null.
					if (nameLength == 2) {
						spname = nameList[1];
					} else if (nameLength == 3) {
						spname = nameList[1];
					} else {
						spname = null;
					}

					// These fields outlive a call, so the cutoff flag and the result must be cleared
					// before each parse.
					stop = false;
					respAll = null;
					RootElement root = new RootElement("getcontentresponse");
					// Unless already stopped, a root start opens a fresh RespAll and drops any
					// earlier item list.
					root.setStartElementListener(new StartElementListener() {
						@Override
						public void start(Attributes attributes) {
							if (!stop) {
								respAll = new RespAll();
								itemAllList = null;
							}
						}

					});

					root.setEndElementListener(new EndElementListener() {

						@Override
						public void end() {
							// The item list is attached only when the root element closes, so a
							// parse that throws before the closing tag returns a RespAll without
							// items, or null.
							if (itemAllList != null) {
								itemAllList.trimToSize();
								if (respAll == null) {
									respAll = new RespAll();
								}
								respAll.setItemList(itemAllList);
							}
						}
					});

					/* Listen for some content inside an element */
					Element e = root.getChild("content");

					// Each content element before the cutoff counts toward responseCount, even if
					// its end listener later drops it, and gets a new ItemAll seeded with the
					// category, main category, SP id and SP name.
					e.setStartElementListener(new StartElementListener() {
						@Override
						public void start(Attributes attributes) {
							if (!stop) {
								if (itemAllList == null) {
									itemAllList = new ArrayList<ItemAll>();
								}
								responseCount++;
								itemAll = new ItemAll();

								itemAll.setCategoryId(categoryId);
								itemAll.setMaincategoryid(mainCategoryId);
								itemAll.setSpid(spId);
								itemAll.setSpname(spname);
							}
						}
					});
					e.setEndElementListener(new EndElementListener() {

						@Override
						public void end() {
							if (!stop) {
								// An item lacking its main category, SP id or spcontentid is
								// dropped but stays counted in responseCount.
								if (itemAll.getMaincategoryid() == null || itemAll.getSpid() == null
										|| itemAll.getSpcontentid() == null) {
									return;
								}

								if (subCategoryId != null) {
									itemAll.setCategoryId(categoryId);
									itemAllList.add(itemAll);
									// Reaching needCount sets stop, so with needCount 20 the
									// twentieth accepted item is the last one kept.
									if (itemAllList.size() >= needCount) {
										stop = true;
									}
								} else {
									// In the filtered case, an item with no subcategoryid is kept,
									// and one with an id is kept only if subIdList holds it.
									if (itemAll.getSubcategoryid() == null
											|| subIdList.contains(itemAll.getSubcategoryid())) {
										itemAll.setCategoryId(categoryId);
										itemAllList.add(itemAll);
										if (itemAllList.size() >= needCount) {
											stop = true;
										}
									}
								}
							}
						}

					});

					// Each text listener trims the body and ignores a null result from trimStr,
					// leaving that field unset.
					e.getChild("subcategoryid").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							if (!stop) {
								body = PubMethod.trimStr(body);
								if (body != null) {
									itemAll.setSubcategoryid(body);
								}
							}
						}

					});

					e.getChild("spcontentid").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							if (!stop) {
								body = PubMethod.trimStr(body);
								if (body != null) {
									itemAll.setSpcontentid(body);
								}
							}
						}

					});

					e.getChild("contentname").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							if (!stop) {
								body = PubMethod.trimStr(body);
								if (body != null) {
									// removeCdata runs before Html.fromHtml, so markup and
									// entities in the name become plain text; if the conversion
									// yields null or throws, the raw text is kept.
									body = removeCdata(body);
									try {
										Spanned spann = Html.fromHtml(body);
										if (spann != null) {
											itemAll.setContentname(spann.toString());
										} else {
											itemAll.setContentname(body);
										}
									} catch (Exception e1) {
										itemAll.setContentname(body);
									}
								}
							}
						}
					});

					e.getChild("coverpicuri").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							if (!stop) {
								body = PubMethod.trimStr(body);
								if (body != null) {
									// The list stores the cover as the small picture, after
									// changeURLChineseCharacter has rewritten the URL.
									body = PubMethod.changeURLChineseCharacter(body);
									itemAll.setCoverpicuri_small(body);
								}
							}
						}

					});
					e.getChild("isfree").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							if (!stop) {
								body = PubMethod.trimStr(body);
								if (body != null) {
									itemAll.setIsfree(body);
								}
							}
						}

					});

					e.getChild("paid").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							if (!stop) {
								body = PubMethod.trimStr(body);
								if (body != null) {
									itemAll.setPaid(body);
								}
							}
						}

					});

					e.getChild("tag2").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								if (!stop) {
									body = PubMethod.trimStr(body);
									if (body != null) {
										// A non-numeric tag2 is recorded as 0 rather than left
										// unset.
										itemAll.setTag2(Integer.parseInt(body));
									}
								}
							} catch (NumberFormatException ex) {
								itemAll.setTag2(0);
							}
						}

					});

					// Parse errors are only logged; whatever respAll holds at that point is still
					// returned.
					try {
						/* Parse the XML */
						Xml.parse(content, root.getContentHandler());
					} catch (Exception e1) {
						BaseInfo.log(e1);
					}

					// Per-call fields are cleared so the next call cannot see this reply's items
					// or filter; respAll and stop are reset at the start of the next parse
					// instead.
					try {
						itemAll = null;
						itemAllList = null;
						mainCategoryId = null;
						subCategoryId = null;
						subIdList = null;
						spname = null;
						contentType = null;
					} catch (Exception e2) {
					}

					// responseCount also counts dropped elements, so it can exceed needCount: with
					// needCount 3 and four elements seen, one rejected, it is 4 and is clamped to
					// 3.
					if (responseCount >= needCount) {
						responseCount = needCount;
					}
					return respAll;
				}
			}
		}
		return null;
	}

}
