/*
 * Fetches a rules list over HTTP, parses its XML into rows that replace the rules table, and then
 * answers rule lookups for content items. getRuleResponser posts the request, and storeRulesIntoDB
 * parses the reply with SAX listeners. Those listeners share parse state through instance fields,
 * and the synchronized method keeps two parses from mixing it. loadRuleInfo reads one stored rule
 * and either calls back at once or does detail, cookie or ticket requests on a worker thread. In
 * the second case it delivers the result through a Handler made on the calling thread.
 * getErrorData reports the request headers left in the shared property map.
 */
package com.cn.teltario.vibe.db;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.UriItem;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.log.ActionLog;
import com.cn.teltario.vibe.net.log.ErrorData;
import com.cn.teltario.vibe.net.log.ErrorLog;
import com.cn.teltario.vibe.net.pubclass.IErrorLog;
import com.cn.teltario.vibe.net.pubclass.PubSPRequest;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.xml.sax.Attributes;

final public class RulesNetAdapter implements IErrorLog
{
	/**
	 * Eagerly created single instance, reached through getInstance because the constructor is
	 * private.
	 */
	private static final RulesNetAdapter rules = new RulesNetAdapter();

	/**
	 * Receives the resolved rule, either directly on the thread that called loadRuleInfo or
	 * through that thread's Handler after network work.
	 */
	public interface IRuleInfoCallback
	{
		void ruleInfoLoaded(Activity activity, int urlType, ItemAll item, RuleInfo ruleInfo);
	}

	/**
	 * Becomes true after a successful store or an empty reply, after which storeRulesIntoDB
	 * returns true without parsing again; it is volatile so isInitialResult sees updates from
	 * other threads.
	 */
	private volatile boolean initialResult = false;
	/**
	 * Reused header map, cleared and refilled by each getRuleResponser call and read by
	 * getErrorData.
	 */
	private Map<String, String> property = new HashMap<String, String>(1);
	private volatile DataBaseAdapter dbAdapter;

	/**
	 * Rows gathered during one parse; it holds a list only while storeRulesIntoDB is parsing and
	 * is null otherwise.
	 */
	ArrayList<ContentValues> list = null;
	/**
	 * State of the current maincategory element, kept so that its item children can inherit its id
	 * and fallback value.
	 */
	private String mainId;
	private String mainIdDefault;
	/**
	 * Default of the current actionitem, inherited by any maincategory that has no default of its
	 * own.
	 */
	private String urlDefault;
	private int value;
	private int urlType;
	/**
	 * Starts at 1 and rises by one for each row added, so a value above 1 means at least one row
	 * was parsed.
	 */
	private long recordIndex;
	/**
	 * Attributes of the current item, set when its start tag is read and used when its text ends.
	 */
	private String spId;
	private String mimeType;
	private String suffix;
	private String pkgName;
	private String action;
	private String apkDownloadURL;
	private String extraKeyForIntent;
	private String keyFromURL;

	private RulesNetAdapter() { }

	public static RulesNetAdapter getInstance() { return rules; }

	public boolean isInitialResult() { return initialResult; }

	/**
	 * Posts the devosSet header to the rule URL and returns the HttpRequester reply unchanged.
	 */
	public HttpResponser getRuleResponser()
	{
		property.clear();
		property.put("devosSet", NewHeader.DEV_OS_SET);

		return new HttpRequester().sendPost(BaseInfo.getInstance().getRuleUrl(), property, null);
	}

	/**
	 * Returns false for a null adapter, a null reply or a non-200 code, and leaves initialResult
	 * unchanged in those cases; a null or blank body counts as success without touching the
	 * database.
	 */
	public synchronized boolean storeRulesIntoDB(DataBaseAdapter rulesDBAdapter, HttpResponser ruleResponse)
	{
		if (initialResult)
			return true;

		if (rulesDBAdapter == null || ruleResponse == null || ruleResponse.getCode() != 200)
			return false;

		dbAdapter = rulesDBAdapter;

		String response = ruleResponse.getContent();
		if (response == null)
			initialResult = true;
		else
		{
			response = response.trim();
			if (response.length() == 0)
				initialResult = true;
			else
			{
				try
				{
					// Row numbering restarts for each parse.
					list = new ArrayList<ContentValues>();
					recordIndex = 1;

					// Expects rules > actionitem > maincategory > item, and each element adds a
					// row. For example, one actionitem holding one maincategory with one item
					// yields three rows and leaves recordIndex at 4.
					RootElement root = new RootElement(XmlTags.RULES);
					Element actionItem = root.getChild(XmlTags.ACTION_ITEM);
					actionItem.setStartElementListener(new StartElementListener()
					{
						public void start(Attributes attributes)
						{
							// A missing, blank or unknown type falls back to PREVIEW.
							urlType = UrlType.getUrlType(attributes.getValue(XmlTags.TYPE));
							urlDefault = PubMethod.trimStr(attributes.getValue(XmlTags.DEFAULT));
							if (urlDefault == null)
								urlDefault = XmlItemValueString.getDefaultValue(urlType);

							// The actionitem row carries only the URL type and its default rule
							// value.
							list.add(getContentValue(urlType, null, null, null, null, RuleValues.getRuleForDB(urlDefault, urlType), null, null, null, null, null));
							recordIndex++;
						}
					});

					Element maincategory = actionItem.getChild(XmlTags.MAINCATEGORY);
					maincategory.setStartElementListener(new StartElementListener()
					{
						public void start(Attributes attributes)
						{
							mainId = attributes.getValue(XmlTags.ID);
							// A value falls back in order: item text, then the maincategory
							// default, then the actionitem default, then the per-type default.
							mainIdDefault = PubMethod.trimStr(attributes.getValue(XmlTags.DEFAULT));
							if (mainIdDefault == null)
								mainIdDefault = urlDefault;

							list.add(getContentValue(urlType, mainId, null, null, null, RuleValues.getRuleForDB(mainIdDefault, urlType), null, null, null, null, null));
							recordIndex++;
						}
					});

					Element item = maincategory.getChild(XmlTags.ITEM);
					item.setStartElementListener(new StartElementListener()
					{
						public void start(Attributes attributes)
						{
							// spId, mimeType and suffix are not trimmed here; getContentValue
							// lower-cases them. The remaining attributes are trimmed.
							spId = attributes.getValue(XmlTags.SP_ID);
							mimeType = attributes.getValue(XmlTags.MIME_TYPE);
							suffix = attributes.getValue(XmlTags.SUFFIX);
							pkgName = attributes.getValue(XmlTags.PKG_NAME);
							action = attributes.getValue(XmlTags.ACTION);
							apkDownloadURL = attributes.getValue(XmlTags.APK_DOWNLOAD_URL);
							extraKeyForIntent = attributes.getValue(XmlTags.EXTRA_KEY_FOR_INTENT);
							keyFromURL = attributes.getValue(XmlTags.KEY_FROM_URL);

							pkgName = PubMethod.trimStr(pkgName);
							action = PubMethod.trimStr(action);
							apkDownloadURL = PubMethod.trimStr(apkDownloadURL);
							extraKeyForIntent = PubMethod.trimStr(extraKeyForIntent);
							keyFromURL = PubMethod.trimStr(keyFromURL);
						}
					});

					item.setEndTextElementListener(new EndTextElementListener()
					{
						public void end(String body)
						{
							// An item with empty text takes the default of its maincategory.
							String xmlValue = PubMethod.trimStr(body);
							if (xmlValue == null)
								xmlValue = mainIdDefault;

							value = RuleValues.getRuleForDB(xmlValue, urlType);
							list.add(getContentValue(urlType, mainId, spId, mimeType, suffix, value, pkgName, action, apkDownloadURL, extraKeyForIntent, keyFromURL));
							recordIndex++;
						}
					});

					// If parsing throws, the catch runs before storeNewInfo, so the stored rules
					// stay as they were.
					Xml.parse(response, root.getContentHandler());
					list.trimToSize();

					// only replace the stored rules when at least one record was parsed
					if (recordIndex > 1)
					{
						// The result of the delete-and-store call becomes initialResult.
						initialResult = dbAdapter.storeNewInfo(DataBaseAdapter.Rules.DELETE_ALL_RECORDS, DataBaseAdapter.Rules.TABLE_NAME, list);
					}
					else
						initialResult = false;
				}
				catch (Exception e)
				{
					BaseInfo.log(e);
					// Leaving the flag false lets a later call try the parse again.
					initialResult = false;
				}
				finally
				{
					list = null;
				}
			}
		}

		return initialResult;
	}

	/**
	 * Picks the preview, premium or download URI of the item to match the URL type, with any other
	 * type treated as download; exceptions are swallowed so that logging cannot stop rule loading.
	 */
	private void sendActionLog(int urlType, ItemAll item)
	{
		if (item == null)
			return;

		try
		{
			int logFlag;
			UriItem uriitem;
			switch (urlType)
			{
				case UrlType.PREVIEW:
					logFlag = ActionLog.ActionType.PREVIEW;
					uriitem = item.getPreviewuri();
					break;
				case UrlType.PREMIUM:
					logFlag = ActionLog.ActionType.PREMIUM;
					uriitem = item.getPremiumuri();
					break;
				default:
					logFlag = ActionLog.ActionType.DOWNLOAD;
					uriitem = item.getDownloaduri();
					break;
			}

			// With no URI for that type, the action is logged without a URL or MIME type.
			if (uriitem == null)
				new ActionLog(item.createClone(), null, null, null, logFlag).delivery();
			else
				new ActionLog(item.createClone(), uriitem.getValue(), uriitem.getMimetype(), null, logFlag).delivery();
		}
		catch (Exception e) {}
	}

	/**
	 * Builds one row of eleven columns. maincategoryid, spid, mimetype and suffix are lower-cased,
	 * and the other values are stored as given.
	 */
	private ContentValues getContentValue(int urlType, String maincategoryId, String spid, String mimeType, String suffix, int value, String pkgName, String action, String apkDownloadURL, String extraKeyForIntent, String keyFromURL)
	{
		ContentValues rtnValue = new ContentValues(11);
		rtnValue.put("urltype", urlType);
		rtnValue.put("maincategoryid", maincategoryId == null ? null : maincategoryId.toLowerCase());
		rtnValue.put("spid", spid == null ? null : spid.toLowerCase());
		rtnValue.put("mimetype", mimeType == null ? null : mimeType.toLowerCase());
		rtnValue.put("suffix", suffix == null ? null : suffix.toLowerCase());
		rtnValue.put("value", value);
		rtnValue.put("pkgname", pkgName);
		rtnValue.put("action", action);
		rtnValue.put("apkdownloadurl", apkDownloadURL);
		rtnValue.put("keyfromurl", keyFromURL);
		rtnValue.put("extrakeyforintent", extraKeyForIntent);
		return rtnValue;
	}

	/**
	 * Logs the action, looks up the stored rule, and reports a RuleInfo to the callback by one of
	 * three routes, depending on the row and its rule value.
	 */
	public void loadRuleInfo(final Activity activity, final int urlType, final ItemAll item, final IRuleInfoCallback callback)
	{
		sendActionLog(urlType, item);

		RuleInfoFromDB temp = null;
		try
		{
			// A failed lookup is treated the same as a missing row.
			temp = DataBaseAdapter.getInstance(activity).getRuleDBInfo(urlType, item);
		}
		catch (Exception e) { }

		// Without a row, the rule value is the default for the URL type.
		final int ruleDBValue = temp == null ? RuleValues.getDefaultRuleForDB(urlType) : temp.getRuleValue();

		if (temp == null)
		{
			if (callback != null)
			{
				try
				{
					// Without a stored row, the callback gets an error RuleInfo built from the
					// default rule value.
					RuleInfo ruleInfo = RuleInfo.getErrorRuleInfo(urlType, ruleDBValue, null, item, null, null, null, null, null);
					callback.ruleInfoLoaded(activity, urlType, item, ruleInfo);
				}
				catch (Exception e) { }
			}
		}
		else if (RuleValues.needHttpRequest(ruleDBValue) == false)
		{
			if (callback != null)
			{
				try
				{
					// Rules that need no network are answered from the stored row on the calling
					// thread.
					RuleInfo ruleInfo = new RuleInfo();
					ruleInfo.setRuleValue(RuleValues.convertRuleDBToUser(urlType, ruleDBValue));
					ruleInfo.setUrl(temp.getUrl());
					ruleInfo.setSuffix(temp.getSuffix());
					ruleInfo.setDealMethod(RuleInfo.getDefaultDealMethod(urlType, ruleDBValue));
					ruleInfo.setPkgName(temp.getPkgName());
					ruleInfo.setAction(temp.getAction());
					ruleInfo.setApkDownloadURL(temp.getApkDownloadURL());
					ruleInfo.setKeyFromURL(temp.getKeyFromURL());
					ruleInfo.setExtraKeyForIntent(temp.getExtraKeyForIntent());
					callback.ruleInfoLoaded(activity, urlType, item, ruleInfo);
				}
				catch (Exception e) { }
			}
		}
		else
		{
			// Copied into a final local so the worker thread can read it.
			final RuleInfoFromDB infoDB = temp;

			// The no-argument Handler binds to the calling thread's Looper, so the callback runs
			// on that thread; a thread without a Looper cannot create it.
			final Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					try { if (callback != null) callback.ruleInfoLoaded(activity, urlType, item, (RuleInfo) msg.obj); }
					catch (Exception e) { }
				}
			};

			new Thread()
			{
				public void run()
				{
					RuleInfo ruleInfo = null;

					// The URL starts as the stored one and may be replaced, first by the detail
					// URL and then by a one-time ticket URL.
					String url = infoDB.getUrl();
					List<Cookie> cookie = null;

					BaseInfo baseInfo = BaseInfo.getInstance();

					try
					{
						boolean getSSO = false;
						boolean getCookie = false;
						boolean getDetailInfo = RuleValues.needGetDetail(ruleDBValue);

						boolean isFree = false;
						// A null isfree value counts as free, and so does the value 1.
						if (item.getIsfree() == null || item.getIsfree().equalsIgnoreCase("1"))
							isFree = true;

						getSSO = RuleValues.needSSO(ruleDBValue);
						// these two rules log in with a cookie instead of a one time ticket url
						if (getSSO && (ruleDBValue == RuleValues.SSO_DM || ruleDBValue == RuleValues.DETAIL_SSO_DM))
							getCookie = true;

						if (getDetailInfo)
						{
							// For premium and download URLs, paid content needs a logged-in user;
							// preview URLs skip this check.
							if (UrlType.PREVIEW != urlType)
							{
								if (isFree == false && baseInfo.isLogin() == false)
									throw new Exception("No user login, get content detail error for premium and download url!");
							}

							Bundle pb = new Bundle();
							pb.putString("spcontentid", item.getSpcontentid());
							pb.putString("maincategory", item.getMaincategoryid());
							pb.putString("SPID", item.getSpid());
							PubSPRequest request = GeneralRequest.create(GeneralRequest.ClassName.API_Content_Detail, pb);
							pb.putString("logF", LogFlag.getLogFlag(false));

							if (request == null)
								throw new Exception("Send content detail request error!");
							else
							{
								// A null reply, or one without detail data, fails the whole
								// lookup.
								ItemAll detailItem = (ItemAll) request.extractRespDataObj(request.getHttpResponser());

								if (detailItem == null || detailItem.isContainsDetail() == false)
									throw new Exception("Send content detail request error!");

								url = RuleInfo.getUrlFromItem(urlType, detailItem);
								if (url == null)
									throw new Exception("No url info in detail!");
							}
						}

						if (getSSO)
						{
							// The cookie route posts login form data built from the stored
							// credentials and the current URL; the URL itself stays as it is.
							if (getCookie)
							{
								if (UrlType.PREVIEW != urlType)
								{
									if (isFree == false && baseInfo.isLogin() == false)
										throw new Exception("No user login, get cookie error for premium and download url!");
								}

								String postData = PubMethod.getLoginPostData(baseInfo.getUserName(), baseInfo.getPassWord(), url);

								HttpRequester requester = new HttpRequester();
								Map<String, String> property = new HashMap<String, String>();
								property.put("Content-Type", "application/x-www-form-urlencoded");
								cookie = requester.getCookies("https://sp.vendor-store.example/access/requestticket/", 1, property, postData);

								if (cookie == null)
									throw new Exception("No cookie info!");
							}
							else
							{
								if (UrlType.PREVIEW != urlType)
								{
									if (isFree == false && baseInfo.isLogin() == false)
										throw new Exception("No user login, get one time ticket url error for premium and download url!");
								}

								// The ticket route swaps the URL for one built from the item's SP
								// id.
								url = PubMethod.getSPBrowserUrl(item.getSpid(), url);
								if (url == null)
									throw new Exception("Get one time ticket url error!");
							}
						}

						// Cookies stay null unless the cookie route ran.
						ruleInfo = new RuleInfo();
						ruleInfo.setSuffix(infoDB.getSuffix());
						ruleInfo.setCookies(cookie);
						ruleInfo.setDealMethod(RuleInfo.getDefaultDealMethod(urlType, ruleDBValue));
						ruleInfo.setUrl(url);
						ruleInfo.setRuleValue(RuleValues.convertRuleDBToUser(urlType, ruleDBValue));
						ruleInfo.setPkgName(infoDB.getPkgName());
						ruleInfo.setAction(infoDB.getAction());
						ruleInfo.setApkDownloadURL(infoDB.getApkDownloadURL());
						ruleInfo.setKeyFromURL(infoDB.getKeyFromURL());
						ruleInfo.setExtraKeyForIntent(infoDB.getExtraKeyForIntent());
					}
					catch (Exception e1)
					{
						BaseInfo.log(e1);
						// Any failure above yields an error RuleInfo that still carries the stored
						// row's suffix, package, action, APK URL and keys.
						ruleInfo = RuleInfo.getErrorRuleInfo(urlType, ruleDBValue, infoDB.getSuffix(), item, infoDB.getPkgName(), infoDB.getAction(), infoDB.getApkDownloadURL(), infoDB.getExtraKeyForIntent(), infoDB.getKeyFromURL());
					}
					finally
					{
						// The result goes to the handler's thread whether the work succeeded or
						// failed.
						try { handler.obtainMessage(0, ruleInfo).sendToTarget(); }
						catch (Exception e1) { }
					}
				}
			}.start();
		}
	}

	public void sendErrorLog(String apiName, HttpResponser httpResponser)
	{
		ErrorLog.send(getErrorData(apiName, httpResponser));
	}

	/**
	 * The headers come from the shared property map, so they show whatever the last
	 * getRuleResponser call put there.
	 */
	public String getErrorData(String apiName, HttpResponser httpResponser)
	{
		ErrorData errorData = new ErrorData();
		errorData.setApiName(apiName);
		errorData.setRequestHeaders(property);
		errorData.setRequestUrl(BaseInfo.getInstance().getRuleUrl());
		errorData.setResponser(httpResponser);
		return new ErrorLog(errorData).getErrorDataString();
	}
}
