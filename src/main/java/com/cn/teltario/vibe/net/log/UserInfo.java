/*
 * Sends login, logout, application-end and configuration information about the current user and
 * device to the server. The action code given to the constructor picks the path in delivery(). The
 * logout and application-end actions make a GET to the validate URL carrying the device id.
 * CONFIGURATIONS and LOGIN instead post an XML userinfo document that convertToXml builds from a
 * map of device, platform and locale values, and LOGIN first posts the credentials as form data to
 * an authentication endpoint. Everything runs on the caller's thread; no background thread is
 * started here.
 */
package com.cn.teltario.vibe.net.log;

import android.text.TextUtils;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.http.HttpRequester;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * user info to server.
 * 
 */
public final class UserInfo {

    /**
     * Action codes for the constructor; a value outside 0 to 4 makes delivery() send nothing.
     */
    public static final int CONFIGURATIONS = 0;
    public static final int LOGIN = 1;
    public static final int LOGOUT = 2;
    public static final int ENDAPPLICATION_LOGIN = 3;
    public static final int ENDAPPLICATION_LOGOUT = 4;

    private static final String ROOT_VERSION = "1.0";
    private static final String ROOT_TAG = "userinfo";
    /**
     * Element names of the userinfo XML document. DEVICE_ID is also a query parameter of the
     * validate URL, and TYPE is used only as a query parameter.
     */
    private static final String USER_ID = "userid";
    private static final String PASSWORD = "password";
    private static final String DEVICE_ID = "deviceid";
    private static final String TYPE = "type";
    private static final String MODEL_NAME = "modelname";
    private static final String PLATFORM_VERSION = "platformversion";
    private static final String PLATFORM_ID = "platformid";
    private static final String MANIFEST_VERSION = "manifestversion";
    private static final String WORKING_DIRECTORY = "workingdirectory";
    private static final String IS_ONLINE = "isonline";
    private static final String IS_CONNECTED = "isconnected";
    private static final String DETECTED_IP = "detectedip";
    private static final String DETECTED_LOCALE = "detectedlocale";
    private static final String DETECTED_REGION = "detectedregion";

    private BaseInfo baseInfo = BaseInfo.getInstance();

    private NewHeader newHeader = NewHeader.getInstance();

    private int action = 0;

    private String userName = null;

    /**
     * Held as given; LOGIN sends it raw in the form post and as its MD5 digest in the XML
     * document.
     */
    private String password = null;

    /**
     * 
     * @param action
     *            action
     * @param userName
     *            user name
     * @param password
     *            password
     */
    public UserInfo(int action, String userName, String password) {
        this.action = action;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Builds an XML document from the declaration with the given version, the root element, one
     * element per value of each set in valueSetMap, one element per entry of valueMap, and the
     * closing root tag. Values are escaped with TextUtils.htmlEncode but names are not. Null keys
     * are skipped, null values give an empty element, and an empty or null set gives one empty
     * element. For example, {userid="a&b"} with root userinfo and version 1.0 gives <?xml
     * version="1.0" encoding="utf-8"?><userinfo><userid>a&amp;b</userid></userinfo>. Returns null
     * when rootTag is null or building fails.
     */
    private static String convertToXml(Map<String, String> valueMap,
            HashMap<String, HashSet<String>> valueSetMap, String rootTag,
            String version) {
        StringBuffer sb = new StringBuffer(512);
        String xml = null;
        if (null != rootTag) {
            try {
                sb.append("<?xml version=\"").append(version).append(
                        "\" encoding=\"utf-8\"?>");
                sb.append("<").append(rootTag).append(">");
                String name = null;
                String value = null;
                // handle HashMap<String, HashSet<String>> map
                if (null != valueSetMap) {
                    // Set entries come before plain entries, and within each map the element order
                    // follows HashMap iteration and is not fixed.
                    for (Map.Entry<String, HashSet<String>> set : valueSetMap
                            .entrySet()) {
                        name = set.getKey();
                        if (null != name) {
                            Set<String> hashSet = set.getValue();
                            if (null != hashSet && !hashSet.isEmpty()) {
                                Iterator<String> iterator = hashSet.iterator();
                                if (null != iterator) {
                                    while (iterator.hasNext()) {
                                        value = iterator.next();
                                        sb.append("<").append(name).append(">");
                                        if (null != value) {
                                            sb.append(TextUtils.htmlEncode(value));
                                        }
                                        sb.append("</").append(name).append(">");
                                    }
                                } else {
                                    sb.append("<").append(name).append("></")
                                            .append(name).append(">");
                                }
                            } else {
                                sb.append("<").append(name).append("></" + name).append(">");
                            }
                        }
                    }
                }
                // handle HashMap<String, String> map
                if (null != valueMap) {
                    for (Map.Entry<String, String> set : valueMap.entrySet()) {
                        name = set.getKey();
                        if (null != name) {
                            sb.append("<").append(name).append(">");
                            value = set.getValue();
                            if (null != value) {
                                sb.append(TextUtils.htmlEncode(value));
                            }
                            sb.append("</").append(name).append(">");
                        }
                    }
                }
                sb.append("</").append(rootTag).append(">");
                xml = sb.toString();
            } catch (Exception e) {
                xml = null;
            }
        }
        return xml;
    }

    /**
     * send the user info for the current action to the server.
     */
    public void delivery() {
        // These three actions only need a GET to the validate URL. The device id is appended to
        // the query string as it is, without URL encoding.
        if (action == ENDAPPLICATION_LOGIN || action == ENDAPPLICATION_LOGOUT
                || action == LOGOUT) {
            String location = null;
            // LOGOUT sends type=1 and ENDAPPLICATION_LOGIN sends type=2, and both URLs pass
            // through getLogOutRedirectUrl. ENDAPPLICATION_LOGOUT sends only the device id, with
            // no type and no redirect step.
            if (this.action == LOGOUT) {
                location = baseInfo.getUserInfoValidateUrl() + "?"
                        + DEVICE_ID + "=" + newHeader.getDevID() + "&" + TYPE
                        + "=1";
                location = BaseInfo.getLogOutRedirectUrl(location);
            } else if (this.action == ENDAPPLICATION_LOGIN) {
                location = baseInfo.getUserInfoValidateUrl() + "?"
                        + DEVICE_ID + "=" + newHeader.getDevID() + "&" + TYPE
                        + "=2";
                location = BaseInfo.getLogOutRedirectUrl(location);
            } else {
                location = baseInfo.getUserInfoValidateUrl() + "?"
                        + DEVICE_ID + "=" + newHeader.getDevID();
            }

            HttpRequester httpRequester = new HttpRequester();
            httpRequester.sendGet(location, null, null);
        } else if (action == CONFIGURATIONS || action == LOGIN) {
            if (action == LOGIN) {
                HttpRequester httpRequester = new HttpRequester();
                HashMap<String, String> httpPropertys = new HashMap<String, String>(
                        1);
                httpPropertys.put("Content-Type",
                        "application/x-www-form-urlencoded");
                // Posted before the XML document below, with form-encoded data built from the user
                // name, password and validate URL; the result of this call is not used here.
                httpRequester
                        .sendPost(
                                "https://auth.example/access/requestticket/",
                                httpPropertys,
                                PubMethod.getLoginPostData(userName, password,
                                        baseInfo.getUserInfoValidateUrl()));
            }

            HttpRequester httpRequester = new HttpRequester();
            HashMap<String, String> map = new HashMap<String, String>(13);
            // CONFIGURATIONS sends empty credentials; LOGIN sends the user name and the MD5 digest
            // of the password.
            if (this.action == CONFIGURATIONS) {
                map.put(USER_ID, "");
                map.put(PASSWORD, "");
            } else {
                map.put(USER_ID, userName);
                map.put(PASSWORD, PubMethod.toMD5(password));
            }
            map.put(DEVICE_ID, newHeader.getDevID());
            map.put(MODEL_NAME, NewHeader.MODEL);
            map.put(PLATFORM_VERSION, NewHeader.PLATFORM_VERSION);
            map.put(PLATFORM_ID, baseInfo.getProduct());
            map.put(MANIFEST_VERSION, newHeader.getManiVer());
            map.put(WORKING_DIRECTORY, newHeader.getWorkingDir());
            // The two flags are set in opposite ways: CONFIGURATIONS reports isonline 0 and
            // isconnected 1, and LOGIN reports the reverse.
            if (this.action == CONFIGURATIONS) {
                map.put(IS_ONLINE, "0");
                map.put(IS_CONNECTED, "1");
            } else {
                map.put(IS_ONLINE, "1");
                map.put(IS_CONNECTED, "0");
            }
            map.put(DETECTED_IP, baseInfo.getCurrentIP());
            map.put(DETECTED_LOCALE, baseInfo.getLocale());
            map.put(DETECTED_REGION, baseInfo.getRealRegion());
            // No set-valued elements are needed, so valueSetMap is null. If building failed, xml
            // is null and is posted as it is.
            String xml = convertToXml(map, null, ROOT_TAG, ROOT_VERSION);
            httpRequester.sendPost(baseInfo.getUserInfoUrl(), null, xml);
        }
    }
}
