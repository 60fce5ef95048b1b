/*
 * Builds the content-detail request and parses its XML reply into a single ItemAll with URIs and
 * an attribute list. setProperty and setKeyValue fill baseRequest from the bundle.
 * extractRespDataObj registers android.sax listeners that share the attrItem, uriItem,
 * attrItemList and itemAll fields: the root start creates the item, the child listeners fill it,
 * and the root end attaches the collected attributes. The scratch fields are cleared after
 * parsing, while itemAll is kept and returned.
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
import com.cn.teltario.vibe.net.data.AttrItem;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.UriItem;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubclass.PubSPRequest;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.pubenum.RequestUrlType;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.xml.sax.Attributes;

final class APIContentDetail extends PubSPRequest {
	/**
	 * Inherits the Parameters keys and adds SP_ID, which the reflection over Parameters in
	 * setKeyValue does not pick up.
	 */
	public final static class MetaData extends Parameters {
		public static final String SP_ID = "SPID";
	}

	/**
	 * Bundle keys passed to setReflectValue and read back again when the reply's item is created.
	 */
	static class Parameters {
		public final static String MAINCATEGORY_ID = "maincategory";
		public static final String SP_CONTENT_ID = "spcontentid";
	}

	/**
	 * Parse scratch state; uriItem is reused for whichever of the three URI elements is currently
	 * open.
	 */
	private ArrayList<AttrItem> attrItemList = null;
	private UriItem uriItem = null;
	private AttrItem attrItem = null;
	private ItemAll itemAll = null;

	public APIContentDetail() {
		super();
	}

	public APIContentDetail(Bundle b) {
		super(b);
	}

	@Override
	protected void initial() {
		this.baseRequest.setRequestTagName("getcontentdetailrequest");
		this.requestUrlType = RequestUrlType.CONTENT_DETAIL;
	}

	@Override
	protected void setProperty() {
		super.setProperty();
		// Same logF rule as the content-list request: 1 with no bundle or a matching flag,
		// otherwise 0.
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
		// mID is fixed at 6 for this request, whatever the bundle holds.
		baseRequest.addProperty("mID", "6");
	}

	@Override
	protected void setKeyValue() {
		// The user name and the superclass keys are added before the reflected Parameters values,
		// the reverse of the content-list request's order.
		String userName = baseInfo.getUserName();
		baseRequest.addKeyValue("username", userName == null ? null : TextUtils.htmlEncode(userName));
		super.setKeyValue();
		try {
			Field[] field = Parameters.class.getDeclaredFields();
			super.setReflectValue(field);
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
	}

	@Override
	public ItemAll extractRespDataObj(HttpResponser response) {
		// responseCount stays 0 unless the root end tag is reached.
		responseCount = 0;
		if (response != null) {
			String content = response.getContent();
			if (content != null) {
				// The item of an earlier parse must not come back from this one.
				itemAll = null;

				RootElement root = new RootElement("getcontentdetailresponse");
				root.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// The item is created only at the root start, so a reply with another root
						// tag, or one that fails before it, leaves itemAll null and null is
						// returned.
						itemAll = new ItemAll();
						if (bundle != null) {
							// The main category and spcontentid come from the request bundle, not
							// from the reply.
							itemAll.setMaincategoryid(bundle.getString(Parameters.MAINCATEGORY_ID));
							itemAll.setSpcontentid(bundle.getString(Parameters.SP_CONTENT_ID));

						}
						itemAll.setSpid(spId);
						attrItemList = null;
					}
				});

				root.setEndElementListener(new EndElementListener() {

					@Override
					public void end() {
						// Reaching the root end marks one response; the attribute list, which is
						// null when no attr element appeared, is attached only here.
						responseCount = 1;
						if (attrItemList != null) {
							attrItemList.trimToSize();
						}
						itemAll.setAttrItemList(attrItemList);
					}
				});

				root.getChild("contentname").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							body = removeCdata(body);
							try {
								Spanned spann = Html.fromHtml(body);
								if (spann != null) {
									itemAll.setContentname(spann.toString());
								} else {
									itemAll.setContentname(body);
								}
							} catch (Exception ex) {
								itemAll.setContentname(body);
							}
						}
					}
				});

				root.getChild("coverpicuri").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							body = PubMethod.changeURLChineseCharacter(body);
							// The detail stores the cover as the big picture, whereas the list
							// request stores it as the small one.
							itemAll.setCoverpicuri_big(body);
						}
					}

				});

				Element e = root.getChild("previewuri");
				e.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// Each URI element gets a new UriItem; a missing or blank mimetype
						// attribute leaves the mimetype unset.
						uriItem = new UriItem();

						String mimetype = attributes.getValue("mimetype");
						if (mimetype != null) {
							mimetype = mimetype.trim();
							if (mimetype.length() != 0) {
								uriItem.setMimetype(mimetype);
							}
						}
					}
				});

				e.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							uriItem.setValue(PubMethod.changeURLChineseCharacter(body));
						}
						// The UriItem is attached even when its text trims to null, so the item
						// can hold a URI with a mimetype but no value.
						itemAll.setPreviewuri(uriItem);
					}
				});

				e = root.getChild("premiumuri");
				e.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						uriItem = new UriItem();

						String mimetype = attributes.getValue("mimetype");
						mimetype = PubMethod.trimStr(mimetype);
						if (mimetype != null) {
							uriItem.setMimetype(mimetype);
						}
					}
				});

				e.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							uriItem.setValue(PubMethod.changeURLChineseCharacter(body));
						}
						itemAll.setPremiumuri(uriItem);
					}
				});

				e = root.getChild("downloaduri");
				e.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						uriItem = new UriItem();

						String mimetype = attributes.getValue("mimetype");
						mimetype = PubMethod.trimStr(mimetype);
						if (mimetype != null) {
							uriItem.setMimetype(mimetype);
						}
					}
				});

				e.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							uriItem.setValue(PubMethod.changeURLChineseCharacter(body));
						}
						itemAll.setDownloaduri(uriItem);
					}
				});

				root.getChild("isfree").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						// containsDetail becomes true once an isfree element closes, and is set
						// back to false if parsing later throws.
						itemAll.setContainsDetail(true);
						body = PubMethod.trimStr(body);
						if (body != null) {
							itemAll.setIsfree(body);
						}
					}
				});

				root.getChild("paid").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							itemAll.setPaid(body);
						}
					}
				});

				root.getChild("tag2").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							body = PubMethod.trimStr(body);
							if (body != null) {
								itemAll.setTag2(Integer.parseInt(body));
							}
						} catch (NumberFormatException ex) {
							// A non-numeric tag2 is recorded as 0.
							itemAll.setTag2(0);
						}
					}
				});

				e = root.getChild("attr");
				e.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// A missing or non-integer index is ignored, and the AttrItem keeps its
						// default index; the list is created lazily on the first attr.
						attrItem = new AttrItem();

						String tmp = attributes.getValue("index");
						if (tmp != null) {
							try {
								attrItem.setIndex(Integer.parseInt(tmp.trim()));
							} catch (Exception ex) {
							}
						}

						if (attrItemList == null) {
							attrItemList = new ArrayList<AttrItem>();
						}
					}
				});

				e.setEndElementListener(new EndElementListener() {

					@Override
					public void end() {
						// Attributes are appended in document order as each attr element closes.
						attrItemList.add(attrItem);
					}
				});

				e.getChild("attrname").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							attrItem.setAttrname(body);
						}
					}
				});

				e.getChild("attrvalue").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						body = PubMethod.trimStr(body);
						if (body != null) {
							// The value gets the same CDATA removal and HTML-to-text conversion as
							// the content name, falling back to the raw text.
							body = removeCdata(body);
							try {
								Spanned spann = Html.fromHtml(body);
								if (spann != null) {
									attrItem.setAttrvalue(spann.toString());
								} else {
									attrItem.setAttrvalue(body);
								}
							} catch (Exception e) {
								attrItem.setAttrvalue(body);
							}
						}
					}
				});

				// Parse errors are logged, and a partly filled item is still returned, flagged as
				// not containing detail.
				try {
					/* Parse the XML */
					Xml.parse(content, root.getContentHandler());
				} catch (Exception e2) {
					BaseInfo.log(e2);
					if (itemAll != null) {
						itemAll.setContainsDetail(false);
					}
				}

				// Scratch fields are cleared; itemAll stays set until the next call replaces it.
				try {
					attrItem = null;
					uriItem = null;
					attrItemList = null;
				} catch (Exception e2) {
				}

				return itemAll;
			}
		}
		return null;

	}
}
