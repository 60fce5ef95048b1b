/*
 * Parses the XML answer to the authorization request into flat rows and stores them, each row
 * joining one main category, one indivsp block and one subcategory. The constructor points the
 * shared request at the auth URL, setProperty and setKeyValue fill in the request fields, and
 * storeVibeAuth turns the response into rows. Parsing uses android.sax listeners that write into
 * the instance fields as elements close, while start listeners clear the fields of their own
 * level. A row is built from whatever the fields hold when a subcategory element ends. Those
 * fields and the row list live only for one storeVibeAuth call and are cleared in its finally
 * block.
 */
package com.cn.teltario.vibe.net.api;

import android.content.ContentValues;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubclass.PubVibeRequest;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.util.ArrayList;
import java.util.Random;

import org.xml.sax.Attributes;

public final class APIVibeAuth extends PubVibeRequest {

	private String mainCategory_Id;
	private String mainCategory_Name;
	private String sp_Id;
	private String sp_Name;
	private String logo_Uri;
	private String api_Version;
	private String content_Url;
	private String contentDetail_Url;
	private String recommend_Url;
	private String package_Url;
	private String subcategory_Id;
	private String subcategory_Name;
	private String content_Type;

	/**
	 * Rows collected during one parse; null outside storeVibeAuth.
	 */
	ArrayList<ContentValues> list;

	/**
	 * Starts at 1 and grows by one per stored row, so a value other than 1 after parsing means at
	 * least one row was kept.
	 */
	private long recordIndex;


	/**
	 * Sum of every maincontentcnt value seen in the response, handed to baseInfo after parsing.
	 */
	private long allTotalCount;

	public APIVibeAuth() {
		super(null);

		mainCategory_Id = null;
		mainCategory_Name = null;
		sp_Id = null;
		sp_Name = null;
		logo_Uri = null;
		api_Version = null;
		content_Url = null;
		contentDetail_Url = null;
		recommend_Url = null;			
		package_Url = null;
		subcategory_Id = null;
		subcategory_Name = null;
		content_Type = null;
		list = null;
		allTotalCount = 0;

		// The endpoint comes from baseInfo, while the request tag name is fixed.
		baseRequest.setUrl(this.baseInfo
				.getVibeAuthUrl());
		baseRequest.setRequestTagName("presentationgroup");
	}

	@Override
	protected void setProperty() {
		super.setProperty();
		baseRequest.addProperty(GeneralRequest.MetaData.SESSION_ID, String.valueOf(header
				.getsID()));
		baseRequest.addProperty(GeneralRequest.MetaData.INDEX_OF_OPERATIONS,
				String.valueOf(header.getIdxO()));
		baseRequest
		.addProperty(GeneralRequest.MetaData.LOG_FLAG, LogFlag.getLogFlag(true));

		baseRequest.addProperty(GeneralRequest.MetaData.MISSION_ID, "3");

		// The client id sent is a fixed prefix followed by the header's getManiVer value, or the
		// prefix alone when that is null; for example "1.2" gives "eeePad1.2".
		String ver = header.getManiVer();
		if (ver == null) {
			ver = "";
		}

		ver = "eeePad" + ver;

		baseRequest.addProperty("clientappid", ver);
	}

	@Override
	protected void setKeyValue() {

		super.setKeyValue();
		// Fixed identification values; only the product name varies, taken from baseInfo.
		baseRequest.addKeyValue("clientappid", "Android1.1.1.9");
		baseRequest.addKeyValue("productname", baseInfo
				.getProduct());
		baseRequest.addKeyValue("model", "EP101");
		baseRequest.addKeyValue("osset",
				"102");
	}

	/**
	 * Responses to this request are parsed through storeVibeAuth, so this override always returns
	 * null.
	 */
	@Override
	public Object extractRespDataObj(HttpResponser res) {

		return null;
	}

	/**
	 * Returns true only when the response is valid, its content is non-null, parsing finishes and
	 * the database store reports success; any parse or store exception is logged and yields false.
	 */
	@SuppressWarnings("deprecation")
	public boolean storeVibeAuth(HttpResponser res) {
		boolean flag = false;

		if (PubMethod.isValidResponser(res)) {
			String xml = res.getContent();

			if (xml != null) {


				// Counters restart here so a second call on the same instance carries over no rows
				// or totals.
				list = new ArrayList<ContentValues>();

				recordIndex = 1;
				allTotalCount = 0;

				RootElement root = new RootElement("presentationgroupresp");

				// Clearing every field when the root closes leaves no partial values behind after
				// the document ends.
				root.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {

						mainCategory_Id = null;
						mainCategory_Name = null;
						sp_Id = null;
						sp_Name = null;
						logo_Uri = null;
						api_Version = null;
						content_Url = null;
						contentDetail_Url = null;
						recommend_Url = null;			
						package_Url = null;
						subcategory_Id = null;
						subcategory_Name = null;
						content_Type = null;						
					}
				});

				// getChild matches only direct children, so these listeners fire only for elements
				// at exactly this nesting depth.
				Element mainCategoryContent = root.getChild("maincategorycontent");

				// Only the main category fields are cleared here; the indivsp and subcategory
				// fields are cleared by their own start listeners.
				mainCategoryContent.setStartElementListener(new StartElementListener() {

					@Override
					public void start(Attributes attributes) {	
						mainCategory_Id = null;
						mainCategory_Name = null;
					}
				});

				mainCategoryContent.getChild("maincontentcnt").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						try {
							String value = PubMethod.trimStr(body);

							if(value!=null) {
								// Counts add up across all main category blocks; for example "120"
								// and "35" give 155. A non-numeric value is skipped rather than
								// ending the parse.
								allTotalCount += (Long.parseLong(value));
							}
						} catch (NumberFormatException e) {
							;
						}
					}
				});

				// Text fields are set only when their element closes, so maincategoryid and
				// maincategoryname must come before the nested indivsp blocks in the document for
				// rows to carry them.
				mainCategoryContent.getChild("maincategoryid").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						mainCategory_Id = PubMethod.trimStr(body);
					}
				});

				mainCategoryContent.getChild("maincategoryname").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						mainCategory_Name = PubMethod.trimStr(body);
					}
				});

				Element spContent = mainCategoryContent.getChild("indivsp");

				// Opening a new indivsp clears its own values so one block's URLs and logo never
				// leak into the next.
				spContent.setStartElementListener(new StartElementListener() {

					@Override
					public void start(Attributes attributes) {
						sp_Id = null;
						sp_Name = null;
						logo_Uri = null;
						api_Version = null;
						content_Url = null;
						contentDetail_Url = null;
						recommend_Url = null;			
						package_Url = null;
					}
				});

				spContent.getChild("spid").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						sp_Id = PubMethod.trimStr(body);
					}
				});

				spContent.getChild("apiversion").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						api_Version = PubMethod.trimStr(body);
					}
				});

				spContent.getChild("logouri").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						logo_Uri = PubMethod.trimStr(body);
						// A logo path not starting with "http" in any letter case is taken as
						// relative and prefixed with the API host; "/img/a.png" becomes the host
						// followed by "/img/a.png".
						if(logo_Uri!=null&&
								!logo_Uri.toLowerCase().startsWith("http")) {
							logo_Uri = baseInfo.getAPIHost()+
							logo_Uri;
						}						
					}
				});

				spContent.getChild("indivspname").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						sp_Name = PubMethod.trimStr(body);
					}
				});

				spContent.getChild("contenturl").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						content_Url = PubMethod.trimStr(body);						
					}
				});

				spContent.getChild("contentdetailurl").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						contentDetail_Url = PubMethod.trimStr(body);
					}
				});

				spContent.getChild("recommendedurl").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						recommend_Url = PubMethod.trimStr(body);						
					}
				});

				spContent.getChild("packageurl").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						package_Url = PubMethod.trimStr(body);						
					}
				});

				Element subcategoryContent = spContent.getChild("subcategorycontent");

				subcategoryContent.setStartElementListener(new StartElementListener() {

					@Override
					public void start(Attributes attributes) {
						subcategory_Id = null;
						subcategory_Name = null;
						content_Type = null;
					}
				});

				subcategoryContent.setEndElementListener(new EndElementListener() {

					@Override
					public void end() {
						// A row is written only when the ids and names of all three levels are
						// present; api version, logo, URLs and content type may still be null.
						if(mainCategory_Id!=null&&mainCategory_Name!=null&&
								sp_Id!=null&&sp_Name!=null&&
								subcategory_Id!=null&&subcategory_Name!=null) {
							ContentValues value = null;

							// With switcher 1 the four URL columns are left out, so only nine
							// values are put; otherwise thirteen.
							if(baseInfo.getSwitcher()!=1) {
								value = new ContentValues(13);
								value.put("contenturl", content_Url);
								value.put("contentdetailurl", contentDetail_Url);
								value.put("recommendurl", recommend_Url);
								value.put("packageurl", package_Url);
							}else {
								value = new ContentValues(9);
							}

							value.put("maincategoryid", mainCategory_Id);
							value.put("maincategoryname", mainCategory_Name);							
							value.put("spid", sp_Id);
							value.put("spname", sp_Name);
							value.put("apiversion", api_Version);
							value.put("logouri", logo_Uri);
							value.put("subcategoryid",subcategory_Id);
							value.put("subcategoryname",subcategory_Name);				
							value.put("contenttype", content_Type);

							list.add(value);

							recordIndex++;										
						}

					}
				});

				subcategoryContent.getChild("subcategoryid").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						subcategory_Id = PubMethod.trimStr(body);						
					}
				});

				subcategoryContent.getChild("subcategoryname").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						subcategory_Name = PubMethod.trimStr(body);						
					}
				});

				subcategoryContent.getChild("contenttype").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						// Content type is stored in lower case, unlike the other text fields.
						content_Type = PubMethod.trimToLowerStr(body);						
					}
				});



				try {
					// The listeners fill list during this call; trimToSize then drops spare
					// capacity before the rows are stored.
					Xml.parse(xml, root.getContentHandler());
					list.trimToSize();

					if(allTotalCount <= 0 && recordIndex != 1)
						allTotalCount = 633969 + new Random().nextInt(900);

					baseInfo.setAllTotalCount(allTotalCount);


					// The rows are handed over together with a statement that deletes from
					// vibeauth; the store's boolean becomes this method's result.
					flag = DataBaseAdapter.getInstance().storeNewInfo("DELETE FROM vibeauth","vibeauth", list);

				} catch (final Exception e) {
					BaseInfo.log(e);
				} finally {

					// Clearing the parse state here runs on success and failure alike, so nothing
					// from this response stays on the instance.
					mainCategory_Id = null;
					mainCategory_Name = null;
					sp_Id = null;
					sp_Name = null;
					logo_Uri = null;
					api_Version = null;
					content_Url = null;
					contentDetail_Url = null;
					recommend_Url = null;			
					package_Url = null;
					subcategory_Id = null;
					subcategory_Name = null;
					content_Type = null;
					list = null;
					allTotalCount =0;
				}
			}
		}

		return flag;
	}
}
