/*
 * Copies the app's shared runtime state into a single database row and reads it back: service
 * URLs, locale and region, credentials, counters and flags from the BaseInfo singleton and
 * InitData statics. save posts a message to a Handler, and saveInfo runs only when that message is
 * processed, after save has returned. restore reads the row synchronously and runs only while
 * BaseInfo reports initialization as not done; clear empties the table. Column names are repeated
 * as string literals in saveInfo and restore, so a field added to one must be added to the other
 * with the same name and type.
 */
package com.cn.teltario.vibe.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.Base64;
import com.cn.teltario.vibe.util.InitData;

public final class BackUp {

    /**
     * Booleans are stored as these integers. On reading, any value other than 1 counts as false.
     */
    private final static int TRUE = 1;
    private final static int FALSE = 0;

    /**
     * Captured once when the class loads; every read and write in this class goes through this
     * instance.
     */
    private static BaseInfo baseInfo = BaseInfo.getInstance();

    /**
     * Returns at once. The snapshot is taken when the Handler processes the message, so values
     * changed in the meantime are the ones saved.
     */
    public final static void save(Context context) {
        try {
            handler.obtainMessage(0, context).sendToTarget();
        } catch (Exception e) {
        }
    }

    public final static void restore(Context context) {
        Cursor cursor = null;
        try {
            // Restoring is skipped when BaseInfo already reports finished initialization, so live
            // values are not overwritten by the stored copy.
            if (!baseInfo.isInitialOk()) {
                DataBaseAdapter dba = DataBaseAdapter.getInstance(context);
                // Only the first row is read. saveInfo stores with the DELETE_ALL_RECORDS mode.
                cursor = dba.query(true, DataBaseAdapter.BackUpTable.TABLE_NAME, null, null, null, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                	baseInfo.setAPI_HOST(cursor.getString(cursor.getColumnIndex("API_HOST")));
                	baseInfo.setHeadQuarterHost(cursor.getString(cursor.getColumnIndex("headQuarterHost")));
                	baseInfo.setRuleUrl(cursor.getString(cursor.getColumnIndex("ruleUrl")));
                	baseInfo.setPromotionPageUrl(cursor.getString(cursor.getColumnIndex("promotionPageUrl")));
                	baseInfo.setUserInfoUrl(cursor.getString(cursor.getColumnIndex("userInfoUrl")));
                	baseInfo.setActionLogUrl(cursor.getString(cursor.getColumnIndex("actionLogUrl")));
                	baseInfo.setAdInfoUrl(cursor.getString(cursor.getColumnIndex("adInfoUrl")));
                	baseInfo.setUserInfoValidateUrl(cursor.getString(cursor.getColumnIndex("userInfoValidateUrl")));
                	baseInfo.setBuyNowInfoUrl(cursor.getString(cursor.getColumnIndex("buyNowInfoUrl")));
                	baseInfo.setVibeAuthUrl(cursor.getString(cursor.getColumnIndex("vibeAuthUrl")));
                	baseInfo.setConfigurationsUrl(cursor.getString(cursor.getColumnIndex("configurationsUrl")));
                	baseInfo.setBp_RecommendedURL(cursor.getString(cursor.getColumnIndex("bp_RecommendedURL")));
                	baseInfo.setBp_ContentUrl(cursor.getString(cursor.getColumnIndex("bp_ContentUrl")));
                	baseInfo.setBp_ContentDetailUrl(cursor.getString(cursor.getColumnIndex("bp_ContentDetailUrl")));
                	baseInfo.setBp_PackagesUrl(cursor.getString(cursor.getColumnIndex("bp_PackagesUrl")));
                	baseInfo.setMember_Host(cursor.getString(cursor.getColumnIndex("member_Host")));
                	baseInfo.setRegisterUrl(cursor.getString(cursor.getColumnIndex("registerUrl")));
                	baseInfo.setRedirectUrl(cursor.getString(cursor.getColumnIndex("redirectUrl")));
                	baseInfo.setRemindPwdUrl(cursor.getString(cursor.getColumnIndex("remindPwdUrl")));
                	baseInfo.setChangePwdUrl(cursor.getString(cursor.getColumnIndex("changePwdUrl")));

                	baseInfo.setCurrentApiVersion(cursor.getString(cursor.getColumnIndex("currentApiVersion")));
                	baseInfo.setLocale(cursor.getString(cursor.getColumnIndex("locale")));
                	baseInfo.setRealRegion(cursor.getString(cursor.getColumnIndex("realRegion")));
                	baseInfo.setChangedRegion(cursor.getString(cursor.getColumnIndex("changedRegion")));
                	baseInfo.setCurrentIP(cursor.getString(cursor.getColumnIndex("currentIP")));

                	baseInfo.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
                	// The password is stored Base64-encoded by saveInfo and decoded here.
                	baseInfo.setPassWord(Base64.decode(cursor.getString(cursor.getColumnIndex("passWord"))));

                	InitData.Featured = cursor.getString(cursor.getColumnIndex("Featured"));
                	InitData.setPathDownload(cursor.getString(cursor.getColumnIndex("PathDownload")));
                	InitData.setPathCache(cursor.getString(cursor.getColumnIndex("PathCache")));

                	// guestId, userId and alltotalcount are read as longs, matching the long
                	// values saveInfo puts.
                	baseInfo.setGuestId(cursor.getLong(cursor.getColumnIndex("guestId")));
                	baseInfo.setUserId(cursor.getLong(cursor.getColumnIndex("userId")));
                	baseInfo.setAllTotalCount(cursor.getLong(cursor.getColumnIndex("alltotalcount")));
                	baseInfo.setSwitcher(cursor.getInt(cursor.getColumnIndex("switcher")));
                	InitData.ALL_COUNT = cursor.getInt(cursor.getColumnIndex("ALL_COUNT"));
                	InitData.RECOMMEND_COUNT = cursor.getInt(cursor.getColumnIndex("RECOMMEND_COUNT"));

                	baseInfo.setInitialDebugOK(getBoolFromInt(cursor.getInt(cursor.getColumnIndex("initialDebugOK"))));
                	baseInfo.setDebugLocale(getBoolFromInt(cursor.getInt(cursor.getColumnIndex("debugLocale"))));
                	baseInfo.setConfigurationFlag(getBoolFromInt(cursor.getInt(cursor.getColumnIndex("configurationFlag"))));
                	baseInfo.setVibeAuthFlag(getBoolFromInt(cursor.getInt(cursor.getColumnIndex("vibeAuthFlag"))));
                	baseInfo.setLogin(getBoolFromInt(cursor.getInt(cursor.getColumnIndex("isLogin"))));
                	// After this line, initialOk comes from the stored row, so a later restore
                	// call is skipped if true was saved.
                	baseInfo.setInitialOk(getBoolFromInt(cursor.getInt(cursor.getColumnIndex("initialOk"))));
                	InitData.ClearPathCacheFlag = getBoolFromInt(cursor.getInt(cursor.getColumnIndex("ClearPathCacheFlag")));
                	InitData.MyCloudLogout = getBoolFromInt(cursor.getInt(cursor.getColumnIndex("MyCloudLogout")));
                	BaseInfo.log("application", "restore");
                }
            }
        } catch (Exception e) {
        } finally {
        	// The cursor is closed on every path. If a column lookup throws partway through,
        	// fields set before it keep their restored values and later fields keep their live
        	// ones.
        	DataBaseAdapter.closeCursor(cursor);
        }
    }

    /**
     * Removes the stored snapshot. Failures are ignored, so callers get no signal when the row
     * remains.
     */
    public final static void clear(Context context) {
        try {
            DataBaseAdapter dba = DataBaseAdapter.getInstance(context);
            dba.clearBackUp();
            BaseInfo.log("application", "clear");
        } catch (Exception e) {
        }
    }

    private final static int getIntFromBool(boolean bool) {
        return bool ? TRUE : FALSE;
    }

    /**
     * Only exactly 1 maps to true; for example, a stored 2 reads back as false.
     */
    private final static boolean getBoolFromInt(int value) {
        return value == TRUE;
    }

    /**
     * Builds one ContentValues from the current state and stores it as the backup row. Several
     * URLs are read through getters ending in _DB and through getBPPackagesUrl, while restore
     * writes them back through the plain setters.
     */
    private static void saveInfo(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("API_HOST", baseInfo.getAPI_HOST());
            values.put("headQuarterHost", baseInfo.getHeadQuarterHost());
            values.put("ruleUrl", baseInfo.getRuleUrl());
            values.put("promotionPageUrl", baseInfo.getPromotionPageUrl_DB());
            values.put("userInfoUrl", baseInfo.getUserInfoUrl());
            values.put("actionLogUrl", baseInfo.getActionLogUrl());
            values.put("adInfoUrl", baseInfo.getAdInfoUrl());
            values.put("userInfoValidateUrl", baseInfo.getUserInfoValidateUrl());
            values.put("buyNowInfoUrl", baseInfo.getBuyNowInfoUrl());
            values.put("vibeAuthUrl", baseInfo.getVibeAuthUrl());
            values.put("configurationsUrl", baseInfo.getConfigurationsUrl());
            values.put("bp_RecommendedURL", baseInfo.getBp_RecommendedURL());
            values.put("bp_ContentUrl", baseInfo.getBp_ContentUrl());
            values.put("bp_ContentDetailUrl", baseInfo.getBp_ContentDetailUrl());
            values.put("bp_PackagesUrl", baseInfo.getBPPackagesUrl());
            values.put("member_Host", baseInfo.getMember_Host());
            values.put("registerUrl", baseInfo.getRegisterUrl_DB());
            values.put("redirectUrl", baseInfo.getRedirectUrl());
            values.put("remindPwdUrl", baseInfo.getRemindPwdUrl_DB());
            values.put("changePwdUrl", baseInfo.getChangePwdUrl_DB());
            values.put("currentApiVersion", baseInfo.getCurrentApiVersion());
            values.put("locale", baseInfo.getLocale());
            values.put("realRegion", baseInfo.getRealRegion());
            values.put("changedRegion", baseInfo.getChangedRegion());
            values.put("currentIP", baseInfo.getCurrentIP());
            values.put("userName", baseInfo.getUserName());
            // Encoded so that restore can reverse it with Base64.decode.
            values.put("passWord", Base64.encode(baseInfo.getPassWord()));
            values.put("Featured", InitData.Featured);
            values.put("PathDownload", InitData.getPathDownload());
            values.put("PathCache", InitData.getPathCache());
            values.put("userId", baseInfo.getUserId());
            values.put("guestId", baseInfo.getGuestId());
            values.put("alltotalcount", baseInfo.getAllTotalCount());
            values.put("switcher", baseInfo.getSwitcher());
            values.put("ALL_COUNT", InitData.ALL_COUNT);
            values.put("RECOMMEND_COUNT", InitData.RECOMMEND_COUNT);
            values.put("initialDebugOK", getIntFromBool(baseInfo.isInitialDebugOK()));
            values.put("debugLocale", getIntFromBool(baseInfo.isDebugLocale()));
            values.put("configurationFlag", getIntFromBool(baseInfo.isConfigurationFlag()));
            values.put("vibeAuthFlag", getIntFromBool(baseInfo.isVibeAuthFlag()));
            values.put("isLogin", getIntFromBool(baseInfo.isLogin()));
            values.put("initialOk", getIntFromBool(baseInfo.isInitialOk()));
            values.put("ClearPathCacheFlag", getIntFromBool(InitData.ClearPathCacheFlag)); 
            values.put("MyCloudLogout", getIntFromBool(InitData.MyCloudLogout));

        	// The row is stored with the BackUpTable.DELETE_ALL_RECORDS mode. restore later reads
        	// only the first row of this table.
        	DataBaseAdapter.getInstance(context).storeARecord(DataBaseAdapter.BackUpTable.DELETE_ALL_RECORDS, DataBaseAdapter.BackUpTable.TABLE_NAME, values);
            BaseInfo.log("application", "save");
        } catch (Exception e) {
        }
    }

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that first loads
     * BackUp, so saveInfo runs there, one message at a time. msg.obj must be a Context, as save
     * supplies.
     */
    private final static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                saveInfo((Context) msg.obj);
            } catch (Exception e) {
            }
        }
    };
}
