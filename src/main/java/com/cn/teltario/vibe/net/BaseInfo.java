/*
 * Holds process-wide network settings in one eagerly created singleton: service hosts, the
 * endpoint URLs built from them, region, locale, login identity and the flags that track start-up.
 * URLs start from built-in defaults. initialDebug may rebuild them once from a signature-checked
 * settings provider, and the configurations call inside initial then overwrites some of them with
 * server values. initial runs three stages in order (configurations, auth, content rules) and sets
 * a flag after the first two, so a later call skips any stage that already succeeded. Getters that
 * add locale, region or platform parameters build the string on every call rather than storing it.
 */
package com.cn.teltario.vibe.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.RulesNetAdapter;
import com.cn.teltario.vibe.net.api.APIConfigurations;
import com.cn.teltario.vibe.net.api.APIVibeAuth;
import com.cn.teltario.vibe.net.data.VariableItem;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.log.UserInfo;
import com.cn.teltario.vibe.net.pubclass.Iterator;
import com.cn.teltario.vibe.net.resp.RespConfigurations;
import com.cn.teltario.vibe.util.ExternalIntent;
import com.cn.teltario.vibe.util.InitData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Callers share the single instance from getInstance. Fields are volatile so values written on the
 * start-up thread are visible to readers on other threads without taking the lock.
 */
public final class BaseInfo {
	/**
	 * Gates every log overload. It starts true, and initialDebug in this class only ever sets it
	 * to true, never back to false.
	 */
	public static volatile boolean TODEBUG = true;
	//---------------------------------------------Varibles In Content Provider---------------------------------------------//
	public static final String COL_REGION="REGION";
	public static final String COL_LOCALE="LOCALE";
	public static final String COL_DEBUG_LOG="DEBUG_LOG";
	public static final String COL_VIBE_HOST="VIBE_HOST";
	public static final String COL_USERNAME="USERNAME";
	public static final String COL_PASSWORD="PASSWORD";
	/**
	 * The authority of this URI is resolved first for the signature check, and only then is the
	 * same URI queried.
	 */
	private static final Uri DEBUG_CONTENT_URI=Uri.parse("content://com.hz.test.SettingProvider");
	private static final BaseInfo baseInfo=new BaseInfo();
	/**
	 * Names of the columns whose provider values must not be overwritten by initial. It stays null
	 * when no override was found, and initial treats null as no overrides.
	 */
	private List<String> debugList;
	/**
	 * Instance fields initialize in textual order, so this default host must stay above
	 * headQuarterHost, member_Host and every URL built from it. The suffix constants used below
	 * are declared later, but as static final compile-time constants they are already usable here.
	 */
	private volatile String API_HOST = "http://content.vendor.example";
	private volatile String headQuarterHost = this.API_HOST;
	//-----------------------------------------Global Api URL---------------------------------//
	private final String m_Client="/client/";
	private final String m_Folder="/client/webmethod/";
	private volatile String ruleUrl=API_HOST+m_Folder+RULE_URL_STR;
	/**
	 * Stays null unless the configurations response gives an http-prefixed promotionpageurl and
	 * also sets promotionpage to 1.
	 */
	private volatile String promotionPageUrl=null;
	private volatile String userInfoUrl=API_HOST+m_Client+USER_INFO_STR;
	private volatile String actionLogUrl=API_HOST+m_Folder+ACTION_LOG_STR;
	private volatile String adInfoUrl=API_HOST+m_Client+AD_INFO_STR;
	/**
	 * Built from userInfoUrl, so it must be declared after it.
	 */
	private volatile String userInfoValidateUrl=userInfoUrl+VALIDATE_TICKET_STR;
	private volatile String buyNowInfoUrl=API_HOST+m_Client+BUY_NOW_INFO_STR;
	private volatile String vibeAuthUrl=API_HOST+m_Folder+VIBE_AUTH_STR;
	private volatile String configurationsUrl=API_HOST+m_Folder+CONFIGURE_STR;
	private volatile String bp_RecommendedURL=API_HOST+m_Folder+RECOMMENDED_STR;
	private volatile String bp_ContentUrl=API_HOST+m_Folder+CONTENT_STR;
	private volatile String bp_ContentDetailUrl=API_HOST+m_Folder+DETAIL_STR;
	private volatile String bp_PackagesUrl=API_HOST+m_Folder+PKG_STR;
	private volatile boolean initialDebugOK=false;
	private volatile boolean debugLocale=false;
	//----------------------------------------Access API URL----------------------------//
	public static final String DESKTOP_USERAGENT="Mozilla/5.0 (Linux; U; Linux Ventana; en-US) AppleWebKit/533.1 (KHTML, like Gecko) Chrome/8.0 Safari/533.1";
	/**
	 * Host of the account pages (register, remind and change password, redirect). It starts as
	 * API_HOST and is replaced by a memberhost configuration entry or by the provider's VIBE_HOST.
	 */
	private volatile String member_Host=API_HOST;
	public static final String ACCESS_URL="https://sp.portal.example/access/requestticket/";
	private static final String ACCESS_FOLDER="https://sp.portal.example/access/";
	public static final String ONE_TIME_TICKET_URL=ACCESS_FOLDER+"apprequestticket/";
	public static final String VALIDATE_TICKET_URL=ACCESS_FOLDER+"appvalidateticket/";
	private volatile String redirectUrl=member_Host+REDIRECT_STR;
	/**
	 * Appends redirectUrl as-is after "?redirecturl=", so redirectUrl must already be initialized
	 * above this line.
	 */
	private volatile String registerUrl=member_Host+ACCOUNT_FOLDER+REGISTER_PHP+REDIRECT_REGISTER_STR+redirectUrl;
	private volatile String remindPwdUrl=member_Host+ACCOUNT_FOLDER+REMIND_PHP;
	private volatile String changePwdUrl=member_Host+ACCOUNT_FOLDER+CHANGE_PWD_PHP;
	public static final String LOG_OUT_URL=ACCESS_FOLDER+"logout/?si=access1&l=http://access.vendor.example/logout.htm";
	private static final String REDIRECT_REGISTER_STR="?redirecturl=";
	private static final String REDIRECT_STR="/client/webmethod/PromotionEnd.php";
	private static final String CHANGE_PWD_PHP="changepassword.php";
	private static final String REMIND_PHP="RemindPassword.php";
	private static final String REGISTER_PHP="register.php";
	private static final String ACCOUNT_FOLDER="/portal/";
	private static final String AD_INFO_STR="/ads/AdRotator/";
	private static final String LOCALE_STR="locale=";
	//---------------------------------------Store version info of basic data------------------------//
	private final String basicApiVersion = "2.0";
	private volatile String currentApiVersion=null;
	//flash url
	public static final String FLASH_PLUGIN_PKG_NAME="com.adobe.flashplayer";
	public static final String PLUGIN_BROWSER_URL="https://market.android.com/details?id=";
	public static final String PLUGIN_MARKET_URL="market://details?id=";
	public static final String PLUGIN_DIALOG_TAG="flashplugin";
	/**
	 * Holds a Locale.toString form such as "en_US". initial fills it from the device default
	 * unless the provider supplied one.
	 */
	private volatile String locale=null;
	/**
	 * realRegion comes from the server or from the provider. changedRegion is the region actually
	 * sent in ad and promotion URLs; initial defaults it to realRegion, and setRegion replaces it.
	 */
	private volatile String realRegion=null;
	private volatile String changedRegion=null;
	/**
	 * Kept within 0..3. It starts at 1 and is set from the "bypass" configuration entry.
	 */
	private volatile int switcher=1;
	private volatile String currentIP=null;
	private volatile String userName=null;
	private volatile String passWord=null;
	private static final String ACTION_LOG_STR="actionlog/";
	private volatile boolean configurationFlag=false;
	private volatile boolean vibeAuthFlag=false;
	private final String X_PRODUCT="android";
	/**
	 * -1 until a setter stores a real id.
	 */
	private volatile long userId=-1L;
	private volatile long guestId=-1L;
	private volatile boolean isLogin=false;
	private volatile boolean initialOk=false;
	private volatile String initialErrorText=null;
	private static final String RULE_URL_STR="getcontentrule/";
	private static final String USER_INFO_STR="userinfo/";
	private static final String CONTENT_STR="bypass/getcontent/";
	private static final String RECOMMENDED_STR="bypass/getrecommended/";
	private static final String CONFIGURE_STR="getconfigurations/";
	private static final String VIBE_AUTH_STR="vibeauth/";
	private static final String VALIDATE_TICKET_STR="validateticket.php/";
	private static final String DETAIL_STR="bypass/getcontentdetail/";
	private static final String PKG_STR="bypass/getpackages/";
	private static final String BUY_NOW_INFO_STR="buynowinfo/";
	private volatile long allTotalCount=0L;

	public String getInitialErrorText(){
		return this.initialErrorText;
	}

	public long getAllTotalCount(){
		return this.allTotalCount;
	}

	public void setAllTotalCount(long atc){
		this.allTotalCount=atc;
	}

	public String getAPI_HOST(){
		return API_HOST;
	}

	/**
	 * Replaces only the host. The URLs already built from the old host keep their values, although
	 * initial later builds the four bypass URLs from configuration entries with whatever host is
	 * current at that time.
	 */
	public void setAPI_HOST(String api){
		this.API_HOST=api;
	}

	public String getAdInfoUrl(){
		return adInfoUrl;
	}

	public void setAdInfoUrl(String aiu){
		this.adInfoUrl=aiu;
	}

	public String getBp_RecommendedURL(){
		return this.bp_RecommendedURL;
	}

	public void setBp_RecommendedURL(String bp_RecommendedURL){
		this.bp_RecommendedURL=bp_RecommendedURL;
	}

	public String getBp_ContentUrl(){
		return this.bp_ContentUrl;
	}

	public void setBp_ContentUrl(String bp_ContentUrl){
		this.bp_ContentUrl=bp_ContentUrl;
	}

	public String getBp_ContentDetailUrl(){
		return this.bp_ContentDetailUrl;
	}

	public void setBp_ContentDetailUrl(String bp_ContentDetailUrl){
		this.bp_ContentDetailUrl=bp_ContentDetailUrl;
	}

	public String getBp_PackagesUrl(){
		return bp_PackagesUrl;
	}

	public void setBp_PackagesUrl(String bp_PackagesUrl){
		this.bp_PackagesUrl=bp_PackagesUrl;
	}

	public boolean isInitialDebugOK(){
		return initialDebugOK;
	}

	public void setInitialDebugOK(boolean initialDebugOK){
		this.initialDebugOK=initialDebugOK;
	}

	public boolean isDebugLocale(){
		return this.debugLocale;
	}

	public void setDebugLocale(boolean debugLocale){
		this.debugLocale=debugLocale;
	}

	public String getMember_Host(){
		return this.member_Host;
	}

	public void setMember_Host(String member_Host){
		this.member_Host=member_Host;
	}

	public boolean isConfigurationFlag() {
		return configurationFlag;
	}

	public void setConfigurationFlag(boolean configurationFlag) {
		this.configurationFlag = configurationFlag;
	}

	public boolean isVibeAuthFlag() {
		return vibeAuthFlag;
	}

	public void setVibeAuthFlag(boolean vibeAuthFlag) {
		this.vibeAuthFlag = vibeAuthFlag;
	}

	public void setHeadQuarterHost(String headQuarterHost) {
		this.headQuarterHost = headQuarterHost;
	}

	public void setRuleUrl(String ruleUrl) {
		this.ruleUrl = ruleUrl;
	}

	public void setPromotionPageUrl(String promotionPageUrl) {
		this.promotionPageUrl = promotionPageUrl;
	}

	public void setUserInfoUrl(String userInfoUrl) {
		this.userInfoUrl = userInfoUrl;
	}

	public void setActionLogUrl(String actionLogUrl) {
		this.actionLogUrl = actionLogUrl;
	}

	public void setUserInfoValidateUrl(String userInfoValidateUrl) {
		this.userInfoValidateUrl = userInfoValidateUrl;
	}

	public void setBuyNowInfoUrl(String buyNowInfoUrl) {
		this.buyNowInfoUrl = buyNowInfoUrl;
	}

	public void setVibeAuthUrl(String vibeAuthUrl) {
		this.vibeAuthUrl = vibeAuthUrl;
	}

	public void setConfigurationsUrl(String configurationsUrl) {
		this.configurationsUrl = configurationsUrl;
	}

	public void setRegisterUrl(String registerUrl) {
		this.registerUrl = registerUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public void setRemindPwdUrl(String remindPwdUrl) {
		this.remindPwdUrl = remindPwdUrl;
	}

	public void setChangePwdUrl(String changePwdUrl) {
		this.changePwdUrl = changePwdUrl;
	}

	public void setCurrentApiVersion(String currentApiVersion) {
		this.currentApiVersion = currentApiVersion;
	}

	public void setRealRegion(String realRegion) {
		this.realRegion = realRegion;
	}

	public void setChangedRegion(String changedRegion) {
		this.changedRegion = changedRegion;
	}
	public void setInitialOk(boolean initialOk) {
		this.initialOk = initialOk;
	}

	public String getRuleUrl() {
		return ruleUrl;
	}

	/**
	 * Appends region and platform on each call. For example, with changedRegion "WW" the result
	 * ends in "?region=WW&platform=android". It returns null while no promotion page is enabled.
	 */
	public String getPromotionPageUrl() {
		return promotionPageUrl==null?null:(promotionPageUrl+"?region="+changedRegion
				+"&platform="+X_PRODUCT);
	}

	/**
	 * Returns the stored value without the query parameters that getPromotionPageUrl adds.
	 */
	public String getPromotionPageUrl_DB() {
		return promotionPageUrl;
	}

	public String getActionLogUrl(){
		return this.actionLogUrl;
	}

	/**
	 * The device id is trimmed and added only when non-empty. For example, id 5 with device id "
	 * ab " gives "?id=a5&platform=android&region=WW&spid=ab"; with a null or blank id, the spid
	 * part is left off.
	 */
	public String getAdInfoUrl(int id,String deviceId){
		if(deviceId!=null){
			String ad=deviceId.trim();
			if(ad.length()>0){
				return this.adInfoUrl+"?id=a"+String.valueOf(id)+"&platform="+this.X_PRODUCT+"&region="+this.changedRegion+"&spid="+ad;
			}
		}
		return this.adInfoUrl+"?id=a"+String.valueOf(id)+"&platform="+this.X_PRODUCT+"&region="+this.changedRegion;
	}

	/**
	 * The page address is URL-encoded so that its own '?', '&' and '/' stay inside the l
	 * parameter. A null address returns null.
	 */
	public static final String getLogOutRedirectUrl(String currentUrl){
		if(currentUrl==null){
			return null;
		}
		return ACCESS_FOLDER+"logout/?si=access1&l="+URLEncoder.encode(currentUrl);
	}

	public synchronized String getRedirectUrl(){
		return redirectUrl;
	}

	public String getUserInfoUrl(){
		return userInfoUrl;
	}

	public String getUserInfoValidateUrl(){
		return userInfoValidateUrl;
	}

	public synchronized String getCurrentIP(){
		return currentIP;
	}

	public synchronized void setCurrentIP(String ip){
		currentIP=ip;
	}

	public String getAPIHost(){
		return this.API_HOST;
	}

	public String getHeadQuarterHost(){
		return this.headQuarterHost;
	}

	public boolean isInitialOk() {
		return initialOk;
	}

	public boolean isLogin(){
		return isLogin;
	}

	public synchronized void setLogin(boolean isLog){
		isLogin=isLog;
	}

	public long getGuestId(){
		return this.guestId;
	}

	public synchronized void setGuestId(long gi){
		guestId=gi;
	}

	public long getUserId(){
		return this.userId;
	}

	public synchronized void setUserId(long uid){
		userId=uid;
	}

	/**
	 * The locale parameter is taken from Locale.getDefault at call time, so a change made by
	 * setAPLocale shows up on the next call.
	 */
	public synchronized String getRegisterUrl(){
		return addLocaleToUrl(registerUrl);
	}

	public String getRegisterUrl_DB(){
		return registerUrl;
	}

	public synchronized String getRemindPwdUrl(){
		return addLocaleToUrl(remindPwdUrl);
	}

	public String getRemindPwdUrl_DB(){
		return remindPwdUrl;
	}

	public synchronized String getChangePwdUrl(){
		return addLocaleToUrl(changePwdUrl);
	}

	public String getChangePwdUrl_DB(){
		return changePwdUrl;
	}

	/**
	 * Chooses '&' when the URL already has a query. registerUrl contains "?redirecturl=" and so
	 * gets "&locale=en_US", while remindPwdUrl has no '?' and gets "?locale=en_US". A null URL
	 * returns null.
	 */
	private String addLocaleToUrl(String url){
		if(url!=null){
			if(url.indexOf("?")>0){
				return url+"&"+LOCALE_STR+Locale.getDefault().toString();
			}else{
				return url+"?"+LOCALE_STR+Locale.getDefault().toString();
			}
		}
		return null;
	}

	public String getCurrentApiVersion(){
		return currentApiVersion;
	}

	public String getChangedRegion(){
		return this.changedRegion;
	}

	public synchronized void setRegion(String region){
		this.changedRegion=region;
	}

	/**
	 * All log overloads print only while TODEBUG is set and swallow any exception, so logging can
	 * never interrupt the caller.
	 */
	public static void log(String tag,String msg){
		try{
			if(TODEBUG && msg!=null){
				android.util.Log.e(tag, msg);
			}
		}catch(Exception e){}
	}

	public static void log(Exception e){
		try{
			if(TODEBUG && e!=null){
				e.printStackTrace();
			}
		}catch(Exception ec){}
	}

	public static void log(String tag,int msg){
		try{
			if(TODEBUG){
				android.util.Log.e(tag, String.valueOf(msg));
			}
		}catch(Exception e){}
	}

	public static void log(String tag,boolean msg){
		try{
			if(TODEBUG){
				android.util.Log.e(tag, String.valueOf(msg));
			}
		}catch(Exception e){}
	}

	public static void log(String tag,long msg){
		try{
			if(TODEBUG){
				android.util.Log.e(tag, String.valueOf(msg));
			}
		}catch(Exception e){}
	}

	public static void log(String tag,double msg){
		try{
			if(TODEBUG){
				android.util.Log.e(tag, String.valueOf(msg));
			}
		}catch(Exception e){}
	}

	public static BaseInfo getInstance(){
		return baseInfo;
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Clears debugLocale, so setAPLocale stops forcing the provider's locale once a locale is set
	 * explicitly.
	 */
	public synchronized void setLocale(String locale) {
		this.debugLocale=false;
		this.locale = locale;
	}

	public String getRealRegion(){
		return realRegion;
	}

	public String getUserName(){
		return this.userName;
	}

	public synchronized void setUserName(String userName){
		this.userName=userName;
	}

	public String getVibeAuthUrl(){
		return this.vibeAuthUrl;
	}

	public String getConfigurationsUrl(){
		return this.configurationsUrl;
	}

	public String getBPRecommendedUrl(){
		return bp_RecommendedURL;
	}

	public String getBPContentUrl(){
		return bp_ContentUrl;
	}

	public String getBuyNowInfoUrl() {
		return buyNowInfoUrl;
	}

	public String getBPContentDetailUrl(){
		return bp_ContentDetailUrl;
	}

	public String getBPPackagesUrl(){
		return bp_PackagesUrl;
	}

	public String getBasicApiVersion(){
		return this.basicApiVersion;
	}

	public int getSwitcher() {
		return switcher;
	}

	/**
	 * Values outside 0..3 are ignored and the old value is kept. By contrast, initial clamps a bad
	 * "bypass" value to 3.
	 */
	public synchronized void setSwitcher(int switcher) {
		if(switcher>=0 && switcher<=3){
			this.switcher = switcher;
		}
	}

	public String getProduct(){
		return this.X_PRODUCT;
	}

	/**
	 * Returns true when every stage succeeded or was already done. It returns false after storing
	 * a message in initialErrorText at the first stage that fails. Because configurationFlag and
	 * vibeAuthFlag are set only on success, calling this again retries only the stages that
	 * failed.
	 */
	public boolean initial(){
		boolean temp=true;
		//------------------------GetConfigurations--------------------------------------//
		if(!this.configurationFlag){
			APIConfigurations ac=new APIConfigurations();
			HttpResponser hrr=ac.getHttpResponser();
			RespConfigurations re=null;
			// A null responder leaves re null, which falls into the error branch below.
			if(hrr!=null){
				re=ac.extractRespDataObj(hrr);
			}
			if(re!=null && re.size()!=0){
				boolean showPromotion=false;
				Iterator itr=re.iterator();
				while(itr.hasNext()){
					VariableItem v=(VariableItem)itr.next();
					// Entries with a null or blank id or value are skipped, so a blank value never
					// clears an existing setting.
					if(v!=null){
						String vid=v.getVariableid();
						String value=v.getValue();
						if(vid!=null && value!=null){
							vid=vid.trim();
							if(vid.length()==0){
								continue;
							}
							value=value.trim();
							if(value.length()==0){
								continue;
							}
							// A region forced by the provider (recorded in debugList) wins over
							// the server's region.
							if(vid.equalsIgnoreCase("region")){
								if(debugList==null || !debugList.contains(COL_REGION)){
									this.realRegion=value;
								}
							}else if(vid.equalsIgnoreCase("currentapi")){
								this.currentApiVersion=value;
							}else if(vid.equalsIgnoreCase("ip")){
								this.currentIP=value;
							}else if(vid.equalsIgnoreCase("promotionpage")){
								// The outcome is only applied after the loop, so promotionpage and
								// promotionpageurl may arrive in either order. A value other than
								// 1, or one that cannot be parsed, leaves the promotion off.
								showPromotion=false;
								try{
									int tmpValue=Integer.parseInt(value);
									if(tmpValue==1){
										showPromotion=true;
									}else{
										showPromotion=false;
									}
								}catch(NumberFormatException e){}
							}else if(vid.equalsIgnoreCase("getcontentcount")){
								int count=0;
								try{
									count=Integer.parseInt(value);
								}catch(NumberFormatException e){}
								// Only positive counts replace the InitData values. A zero,
								// negative or unparseable count keeps the previous value.
								if(count>0){
									InitData.ALL_COUNT=count;
								}
							}else if(vid.equalsIgnoreCase("recommendcount")){
								int count=0;
								try{
									count=Integer.parseInt(value);
								}catch(NumberFormatException e){}
								if(count>0){
									InitData.RECOMMEND_COUNT=count;
								}
							}else if(vid.equalsIgnoreCase("promotionpageurl")){
								if(value.toLowerCase().startsWith("http")){
									this.promotionPageUrl=value;
									log("promotionpageurl",value);
								}
							}else if(vid.equalsIgnoreCase("bypass")){
								// An out-of-range or unparseable value selects 3 instead of
								// keeping the default.
								try{
									int switcher=Integer.parseInt(value);
									if(switcher>=0 && switcher<=3){
										this.switcher=switcher;
									}else{
										this.switcher=3;
									}
								}catch(NumberFormatException e){
									this.switcher=3;
								}
							}else if(vid.equalsIgnoreCase("memberhost")){
								if(!value.toLowerCase().startsWith("http")){
									member_Host="http://"+value;
								}else{
									member_Host=value;
								}
								if(member_Host.endsWith("/")){
									member_Host=member_Host.substring(0, member_Host.length()-1);
								}
								this.redirectUrl=member_Host+REDIRECT_STR;
								registerUrl=member_Host+ACCOUNT_FOLDER+REGISTER_PHP+REDIRECT_REGISTER_STR+redirectUrl;
								remindPwdUrl=member_Host+ACCOUNT_FOLDER+REMIND_PHP;
								changePwdUrl=member_Host+ACCOUNT_FOLDER+CHANGE_PWD_PHP;
							}else if(vid.equalsIgnoreCase("headquarterhost")){
								// Uses the same normalization as memberhost. The user info, action
								// log and validate URLs are rebuilt from this host using the
								// "/client/webmethod/" prefix.
								if(!value.toLowerCase().startsWith("http")){
									headQuarterHost="http://"+value;
								}else{
									headQuarterHost=value;
								}
								if(headQuarterHost.endsWith("/")){
									headQuarterHost=headQuarterHost.substring(0, headQuarterHost.length()-1);
								}
								if(headQuarterHost!=null){
									userInfoUrl=headQuarterHost+m_Folder+USER_INFO_STR;
									actionLogUrl=headQuarterHost+m_Folder+ACTION_LOG_STR;
									userInfoValidateUrl=userInfoUrl+VALIDATE_TICKET_STR;
								}
							}else if(vid.equalsIgnoreCase("recommendedurl")){
								// Ensures exactly one leading slash between host and path. For
								// example, "bypass/x" becomes API_HOST + "/bypass/x". The same
								// rule applies to the three entries that follow.
								if(!value.startsWith("/")){
									value="/"+value;
								}
								bp_RecommendedURL=API_HOST+value;
							}else if(vid.equalsIgnoreCase("packagesurl")){
								if(!value.startsWith("/")){
									value="/"+value;
								}
								bp_PackagesUrl=API_HOST+value;
							}else if(vid.equalsIgnoreCase("contentdetailurl")){
								if(!value.startsWith("/")){
									value="/"+value;
								}
								bp_ContentDetailUrl=API_HOST+value;
							}else if(vid.equalsIgnoreCase("contenturl")){
								if(!value.startsWith("/")){
									value="/"+value;
								}
								bp_ContentUrl=API_HOST+value;
							}
						}
					}
				}
				if(!showPromotion){
					promotionPageUrl=null;
				}
				// A server that sends no currentapi value, or only a blank one, leaves the version
				// at basicApiVersion.
				if(currentApiVersion==null || currentApiVersion.trim().length()==0){
					currentApiVersion=this.basicApiVersion;
				}
				// Credentials and login state are copied into finals before the thread starts, so
				// the thread reports the values as of this moment. The thread is not awaited: a
				// configurations report is sent, followed by a login report if the user was logged
				// in.
				final String userNameTmp=userName;
				final String passWordTmp=passWord;
				final boolean isLoginTmp=isLogin;
				new Thread(new Runnable(){
					@Override
					public void run() {
						UserInfo ui=new UserInfo(UserInfo.CONFIGURATIONS,null,null);
						ui.delivery();
						if(isLoginTmp){
							UserInfo ui1=new UserInfo(UserInfo.LOGIN,userNameTmp,passWordTmp);
							ui1.delivery();
						}
					}
				}).start();
				// Set only when the response held at least one entry. An empty or failed response
				// leaves it false, so the next call fetches the configuration again.
				configurationFlag=true;
			}else{
				initialErrorText=ac.getErrorData("getConfigurations", hrr);
				return false;
			}
		}
		// The device locale is read on every call unless the provider forced a locale.
		if(debugList==null || !debugList.contains(COL_LOCALE)){
			this.locale=Locale.getDefault().toString();	
		}
		// "WW" is used when neither the server nor the provider supplied a region. changedRegion
		// is filled only while it is null, so a region chosen through setRegion survives later
		// calls.
		if(this.realRegion==null){
			this.realRegion="WW";
		}
		if(this.changedRegion==null){
			this.changedRegion=this.realRegion;
		}
		//------------------------VibeAuth------------------------------------------------//
		if(!this.vibeAuthFlag){
			APIVibeAuth actionVibeAuth=new APIVibeAuth();
			HttpResponser hrr=actionVibeAuth.getHttpResponser();
			// A null response and a failed store are both reported through getErrorData, and
			// vibeAuthFlag stays false.
			if(hrr==null || !actionVibeAuth.storeVibeAuth(hrr)){
				initialErrorText=actionVibeAuth.getErrorData("getVibeAuth", hrr);
				return false;
			}else{
				vibeAuthFlag=true;
			}
		}
		//-----------------------GetContentsRule------------------------------------------//
		if(RulesNetAdapter.getInstance().isInitialResult()){
			temp=true;
		}else{
			HttpResponser response=RulesNetAdapter.getInstance().getRuleResponser();
			if(RulesNetAdapter.getInstance().storeRulesIntoDB(DataBaseAdapter.getInstance(), response)){
				this.initialOk=true;
				return true;
			}else{
				initialErrorText=RulesNetAdapter.getInstance().getErrorData("getContentRule", response);
				return false;
			}
		}
		return temp;
	}

	public String getPassWord() {
		return passWord;
	}

	public synchronized void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	/**
	 * Reads at most one row of overrides from the settings provider. initialDebugOK is set only
	 * after a non-empty row is processed, so a missing provider, a failed query or an empty cursor
	 * lets a later call try again. Values read here take effect only if this runs before initial,
	 * because initial skips regions and locales listed in debugList.
	 */
	public synchronized void initialDebug(Context context){
		if(!this.initialDebugOK && context!=null){
			Cursor c=null;
			try{
				// Only a provider of a package signed as this app may set hosts and credentials.
				PackageManager pm=context.getPackageManager();
				ProviderInfo pi=pm.resolveContentProvider(DEBUG_CONTENT_URI.getAuthority(), 0);
				if(pi!=null && pm.checkSignatures(context.getPackageName(), pi.packageName)==PackageManager.SIGNATURE_MATCH){
					c=context.getContentResolver().query(DEBUG_CONTENT_URI, null, null, null, null);
				}
			}catch(Exception e){}
			if(c!=null){
				if(c.getCount()==0){
					c.close();
				}else{
					c.moveToFirst();
					debugList=new ArrayList<String>(2);
					String tmp=null;
					// Each column read is guarded because getColumnIndex returns -1 for a missing
					// column, and reading index -1 can throw. A missing column simply counts as
					// not supplied.
					try{
						tmp=c.getString(c.getColumnIndex(COL_REGION));
					}catch(Exception e){}
					if(tmp!=null){
						tmp=tmp.trim();
						if(tmp.length()>0){
							realRegion=tmp;
							log(COL_REGION,tmp);
							debugList.add(COL_REGION);
						}
					}
					tmp=null;
					try{
						tmp=c.getString(c.getColumnIndex(COL_LOCALE));
					}catch(Exception e){}
					// The provider locale is used only while no locale has been set yet. It marks
					// debugLocale so that setAPLocale applies it to the resources.
					if(this.locale==null && tmp!=null){
						tmp=tmp.trim();
						if(tmp.length()>0){
							this.debugLocale=true;
							locale=tmp;
							log(COL_LOCALE,tmp);
							debugList.add(COL_LOCALE);
						}
					}
					long debugLong=0L;
					try{
						debugLong=c.getLong(c.getColumnIndex(COL_DEBUG_LOG));
					}catch(Exception e){}
					// Only the value 1 has an effect, which is to turn logging on. Any other value
					// leaves TODEBUG unchanged.
					if(debugLong==1L){
						BaseInfo.TODEBUG=true;
					}
					tmp=null;
					try{
						tmp=c.getString(c.getColumnIndex(COL_VIBE_HOST));
					}catch(Exception e){}
					if(tmp!=null){
						tmp=tmp.trim();
						// A non-blank host rebuilds every endpoint, the head-quarter host and the
						// account host from it. If the configurations response carries member,
						// head-quarter or bypass entries, initial will later replace those
						// particular URLs again.
						if(tmp.length()>0){
							API_HOST=tmp;
							log(COL_VIBE_HOST,tmp);
							this.headQuarterHost=tmp;
							vibeAuthUrl=API_HOST+m_Folder+VIBE_AUTH_STR;
							configurationsUrl=API_HOST+m_Folder+CONFIGURE_STR;
							bp_RecommendedURL=API_HOST+m_Folder+RECOMMENDED_STR;
							bp_ContentUrl=API_HOST+m_Folder+CONTENT_STR;
							userInfoUrl=API_HOST+m_Folder+USER_INFO_STR;
							ruleUrl=API_HOST+m_Folder+RULE_URL_STR;
							actionLogUrl=API_HOST+m_Folder+ACTION_LOG_STR;
							userInfoValidateUrl=userInfoUrl+VALIDATE_TICKET_STR;
							bp_ContentDetailUrl=API_HOST+m_Folder+DETAIL_STR;
							bp_PackagesUrl=API_HOST+m_Folder+PKG_STR;
							buyNowInfoUrl=API_HOST+m_Client+BUY_NOW_INFO_STR;
							adInfoUrl=API_HOST+m_Client+AD_INFO_STR;
							member_Host=API_HOST;
							redirectUrl=member_Host+REDIRECT_STR;
							registerUrl=member_Host+ACCOUNT_FOLDER+REGISTER_PHP+REDIRECT_REGISTER_STR+redirectUrl;
							remindPwdUrl=member_Host+ACCOUNT_FOLDER+REMIND_PHP;
							changePwdUrl=member_Host+ACCOUNT_FOLDER+CHANGE_PWD_PHP;
						}
					}
					String userName=null;
					String passwd=null;
					// Both columns share one guard, so a missing username column also leaves
					// passwd null.
					try{
						userName=c.getString(c.getColumnIndex(COL_USERNAME));
						passwd=c.getString(c.getColumnIndex(COL_PASSWORD));
					}catch(Exception e){}
					// Credentials are handed on only when the user is not logged in and both the
					// trimmed name and password are non-empty. Every other case clears both fields
					// to null.
					if(!this.isLogin && userName!=null){
						userName=userName.trim();
						if(userName.length()>0){
							if(passwd!=null){
								passwd=passwd.trim();
								if(passwd.length()>0){
									ExternalIntent.Username=userName;
									ExternalIntent.Password=passwd;
								}else{
									ExternalIntent.Username=null;
									ExternalIntent.Password=null;
								}
							}else{
								ExternalIntent.Username=null;
								ExternalIntent.Password=null;
							}
						}else{
							ExternalIntent.Username=null;
							ExternalIntent.Password=null;
						}
					}else{
						ExternalIntent.Username=null;
						ExternalIntent.Password=null;
					}
					c.close();
					// An empty list is replaced by null so that initial treats it as no overrides.
					if(debugList.size()==0){
						debugList=null;
					}
					this.initialDebugOK=true;
				}
			}
		}
	}

	/**
	 * Acts only while debugLocale is set. It splits at the last underscore: "zh_CN" becomes
	 * Locale("zh","CN") and "fr" becomes Locale("fr"). It then changes the process default locale
	 * and updates the given context's resources, which also affects later addLocaleToUrl results.
	 */
	public void setAPLocale(Context act){
		if(this.debugLocale && this.locale!=null){
			int index=this.locale.lastIndexOf("_");
			Locale tmpLocale;
			if(index<0){
				tmpLocale=new Locale(this.locale);
			}else{
				tmpLocale=new Locale(this.locale.substring(0, index),this.locale.substring(index+1));
			}
			log("tmpLocale",tmpLocale.toString());
			Locale.setDefault(tmpLocale);
			Configuration config=new Configuration();
			config.locale=tmpLocale;
			act.getResources().updateConfiguration(config,act.getResources().getDisplayMetrics());
		}
	}
}
