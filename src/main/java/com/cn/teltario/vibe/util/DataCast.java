/*
 * Fills an AsyncTaskFactory.AsyncResult with item lists for the browsing, personal-content and
 * shopping screens, fetches item details and recommendations, and logs the user in. Callers pass a
 * Bundle keyed by the TAG_* constants. The content methods turn those keys into server parameters
 * and call GeneralRequest or DataBaseAdapter. They then write items, responseStatus, responseCount
 * and size into the result, where a size of -1 means there is no list. Login stores the account
 * through DataBaseAdapter after a successful APILogInOut call, and autoLogin reads the credentials
 * ExternalIntent publishes in static fields, clearing them when done.
 */
package com.cn.teltario.vibe.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.cn.teltario.vibe.bean.SP2Subcategory;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.APILogInOut;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.api.SearchAllContent;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.log.UserInfo;
import com.cn.teltario.vibe.net.pubclass.PubSPRequest;
import com.cn.teltario.vibe.net.resp.RespAll;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.Base64;

import java.net.HttpURLConnection;

public final class DataCast {
  private static final String TAG = "DataCast";

  /**
   * Bundle keys read by the item methods below: TAG_MODE 1 selects a server category request,
   * TAG_THIRD marks a featured subcategory, TAG_SORT is passed on as an int sort order, and
   * TAG_SHOPPING picks cart or history.
   */
  public static final String TAG_SEARCH = "tag_search";
  public static final String TAG_MODE = "tag_mode";
  public static final String TAG_FIRST = "tag_first";
  public static final String TAG_CURRENT = "tag_current";
  public static final String TAG_SECOND = "tag_second";
  public static final String TAG_THIRD = "tag_third";
  public static final String TAG_SORT = "tag_sort";
  public static final String TAG_SHOPPING = "tag_shopping";
  
  
  /**
   * Handles three request kinds chosen from the bundle: a keyword search when TAG_SEARCH is
   * present, a server content request when TAG_MODE is 1, and otherwise a locally built list of
   * service providers and subcategories. A null result makes the call do nothing. bd must be
   * non-null, and in category mode the caller's bundle gains the server id and contenttype keys.
   */
  public static final void itemsForAll(final AsyncTaskFactory.AsyncResult result, final Bundle bd) {
    if(result!=null) {
      BaseInfo.log(TAG, "bd = " + bd.toString());
      
      if(bd.containsKey(TAG_SEARCH)) {
        BaseInfo.log(TAG, "itemsForAll searching CONTENT_TYPE = " + bd.getString("contenttype") +
          ", SEARCH_KEY = " + bd.getString(TAG_SEARCH));
        
        RespAll resp = SearchAllContent.getInstance().
          extractRespDataObj(bd.getString(TAG_SEARCH), bd.getString("contenttype"));
        
        
        // The search branch reports CODE_OK even when resp is null; items is then null and size is
        // -1, which is how callers see an empty or failed search.
        result.responseStatus = InitData.CODE_OK;
        result.responseCount = SearchAllContent.getInstance().getResponseCount();
        result.items = resp==null ? null : resp.getItemList();
        result.size = result.items==null ? -1 : result.items.size();
      } else {
        // getInt returns 0 for a missing key, so a bundle without TAG_MODE takes the local
        // subcategory branch.
        boolean isRequestByCategory = 1 == bd.getInt(TAG_MODE);
        if(isRequestByCategory) {
          String maincategory = bd.getString(TAG_CURRENT);
          String sp = bd.getString(TAG_FIRST);
          String sub = null;
          boolean isFeatured = false;
          // A third-level name means a featured subcategory: contenttype is forced to the type at
          // index 0 and getIdArray is told isFeatured; otherwise TAG_SECOND names the subcategory.
          if(bd.containsKey(TAG_THIRD)) {
            sub = bd.getString(TAG_THIRD);
            bd.putString("contenttype", 
              GeneralRequest.getContentType(0));
            isFeatured = true;
          } else {
            sub = bd.getString(TAG_SECOND);
          }
          
          BaseInfo.log(TAG, "maincategory = " + maincategory + ", sp = " + sp + ", sub = " + sub);
          
          // Display names are mapped to server ids. Only a three-element array overwrites
          // maincategory, SPID and subcategoryid; otherwise the request goes out with whatever
          // those keys already held.
          String[] ids = RespVibeAuthDB.getIdArray(maincategory, sp, sub, isFeatured);
          if(ids!=null && ids.length==3) {
            bd.putString("maincategory", ids[0]);
            bd.putString("SPID", ids[1]);
            bd.putString("subcategoryid", ids[2]);
          }
          
          PubSPRequest request = GeneralRequest.create(GeneralRequest.ClassName.API_Content, bd);
          HttpResponser resp = request==null ? null : request.getHttpResponser();
          
          // Only an HTTP 200 response touches the result. On any other code, or when create
          // returns null, the fields keep their prior values, so callers cannot assume
          // responseStatus was set.
          if(resp!=null && resp.getCode()==HttpURLConnection.HTTP_OK) {
            RespAll respall = (RespAll)request.extractRespDataObj(resp);
            
            result.responseStatus = InitData.CODE_OK;
            result.responseCount = request.getResponseCount();
            result.items = respall==null ? null : respall.getItemList();
            result.size = result.items==null ? -1 : result.items.size();
          }
        } else {
          String maincategory = bd.getString(TAG_CURRENT);
          BaseInfo.log(TAG, "maincategory = " + maincategory);
          
          // No network request here: the list comes from SP2Subcategory using the caller's request
          // id, and responseCount is the list length rather than a server total.
          result.items = SP2Subcategory.maincategory2sp2sub(
            bd.getInt(InitData.TAG_REQUEST_ID), maincategory);
          
          result.responseStatus = InitData.CODE_OK;
          result.responseCount = result.items==null ? -1 : result.items.size();
          result.size = result.responseCount;
        }
      }
    }
  }
  
  /**
   * Reads the user's stored items from the local database, sorted by the int under TAG_SORT. A
   * search keyword takes priority. Otherwise the TAG_CURRENT name is mapped to a main category id,
   * and a name with no id falls back to the favorites list.
   */
  public static final void itemForMycontent(final AsyncTaskFactory.AsyncResult result, Bundle bd) {
    if(result!=null) {
      BaseInfo.log(TAG, "bd = " + bd.toString());
      
      try {
        if(bd.containsKey(TAG_SEARCH)) {
          result.items = DataBaseAdapter.getInstance().searchMyContent(
            bd.getString(TAG_SEARCH), bd.getInt(TAG_SORT));
        } else {
          String maincategory = RespVibeAuthDB.getMainCategoryId(bd.getString(TAG_CURRENT));
          
          if(maincategory==null) {
            result.items = DataBaseAdapter.getInstance().getMyFavorite(bd.getInt(TAG_SORT));
          } else {
            result.items = DataBaseAdapter.getInstance().getMyContent(
              maincategory, bd.getInt(TAG_SORT));
          }
        }
        
        // Reached only if the database call did not throw; an exception leaves responseStatus,
        // responseCount and size unwritten.
        result.responseStatus = InitData.CODE_OK;
        result.responseCount = result.items==null ? -1 : result.items.size();
        result.size = result.responseCount;
      } catch (Exception e) {
        
      }
    }
  }
  
  public static final void itemForShopping(final AsyncTaskFactory.AsyncResult result, Bundle bd) {
    if(result!=null) {
      BaseInfo.log(TAG, "bd = " + bd.toString());
      
      try {
        // TAG_SHOPPING equal to ID_SHOPLIST_CART reads the cart; any other value, including a
        // missing key read as 0, reads the history. A missing TAG_SEARCH passes null as the
        // filter.
        if(bd.getInt(TAG_SHOPPING) == InitData.ID_SHOPLIST_CART) {
          result.items = DataBaseAdapter.getInstance().getShoppingCart(
            bd.containsKey(TAG_SEARCH) ? bd.getString(TAG_SEARCH) : null);
        } else {
          result.items = DataBaseAdapter.getInstance().getHistory(
            bd.containsKey(TAG_SEARCH) ? bd.getString(TAG_SEARCH) : null);
        }
        
        result.responseStatus = InitData.CODE_OK;
        result.responseCount = result.items==null ? -1 : result.items.size();
        result.size = result.responseCount;
      } catch (Exception e) {
        
      }
    }
  }
  
  

  /**
   * Builds a request from the item's four ids and the API class named by method, then returns the
   * parsed item. It returns null when GeneralRequest.create returns null. Unlike itemsForAll, the
   * HTTP status is not checked before parsing.
   */
  public static final ItemAll detailsForItem(final String method, final ItemAll item) {
    Bundle bd = new Bundle();
    bd.putString("maincategory", item.getMaincategoryid());
    bd.putString("SPID", item.getSpid());
    bd.putString("subcategoryid", item.getSubcategoryid());
    bd.putString("spcontentid", item.getSpcontentid());
    
    PubSPRequest request = GeneralRequest.create(method, bd);
    
    return request==null ? null : 
      (ItemAll)request.extractRespDataObj(request.getHttpResponser());
  }
  
  /**
   * Passes bd straight to the recommendation API. responseStatus is always set to CODE_OK, so a
   * failed request shows only as null items with responseCount and size of -1.
   */
  public static final void recommendForItem(final AsyncTaskFactory.AsyncResult result, Bundle bd) {
    if(result!=null) {
      PubSPRequest request = GeneralRequest.create(GeneralRequest.ClassName.API_Recommended, bd);
      
      RespAll respall = request==null ? null : (RespAll)request.extractRespDataObj(request.getHttpResponser());

      result.responseStatus = InitData.CODE_OK;
      result.items = respall==null ? null : respall.getItemList();
      result.responseCount = result.items==null ? -1 : result.items.size();
      result.size = result.responseCount;
    }
  }
  
  
  /**
   * Converts the flags to 1 or 0 because the account table columns, and autoLogin when it reads
   * them back, use ints.
   */
  public static final boolean userLogin(final String name, final String pwd, final boolean saveId, final boolean autoLogin) {
    return userLogin(name, pwd, saveId?1:0, autoLogin?1:0);
  }
  
  /**
   * Returns true only when the server login succeeds and the account row is inserted; a failed
   * insert returns false even after a successful server login. The password is saved
   * Base64-encoded so autoLogin can decode it. The UserInfo LOGIN report runs on its own thread so
   * the caller does not wait for it.
   */
  public static final boolean userLogin(final String name, final String pwd, final int saveId, final int autoLogin) {
    APILogInOut logInOut = new APILogInOut(name, pwd);
    if (logInOut.logIn()) {
      
      ContentValues cv = new ContentValues();
      cv.put("username", name);
      cv.put("password", Base64.encode(pwd));
      cv.put("autologin", autoLogin);
      cv.put("saveid", saveId);
      if (DataBaseAdapter.getInstance().insertAccount(cv)) {
        (new Thread() {
          @Override
          public void run() {
            new UserInfo(UserInfo.LOGIN, name, pwd).delivery();
          }
        }).start();
        return true;
      }
    }
    
    return false;
  }
  
  public static final void autoLogin() {
    String name = ExternalIntent.Username;
    String pwd = ExternalIntent.Password;
    
    // wait until external credentials arrive or the service is connected
    int i = 0;
    // With a 150 ms step and a 3000 ms limit the loop runs at most 21 times, about 3.15 s. It
    // stops early once both credentials are set or myCloudServiceConnected is true.
    while((name == null || pwd == null) && i <= ExternalIntent.INTERVAL_CHECK_TIMEOUT) {
      try {
        Thread.sleep(ExternalIntent.INTERVAL_CHECK_BIND_SERVICE);
      } catch (InterruptedException e) {
        BaseInfo.log(e);
      }
      
      i += ExternalIntent.INTERVAL_CHECK_BIND_SERVICE;
      name = ExternalIntent.Username;
      pwd = ExternalIntent.Password;
      if(ExternalIntent.myCloudServiceConnected){
        break;
      }
    }
    
    // A half-filled pair is discarded so a username is never paired with a missing password.
    if(name == null || pwd == null) name = pwd = null;
    
    Cursor cur = null;
    int autoLogin = 0;
    int saveId = 0;
    try {
      cur = DataBaseAdapter.getInstance(null).getLastLoginAccount();
      if(cur!=null && cur.getCount() > 0) {
        cur.moveToFirst();
        // Stored flags are used only when the last account had auto-login on; otherwise autoLogin
        // and saveId stay 0 and the account is saved again without them.
        if(cur.getInt(cur.getColumnIndexOrThrow("autologin")) == 1) {
          autoLogin = cur.getInt(cur.getColumnIndex("autologin"));
          saveId = cur.getInt(cur.getColumnIndex("saveid"));
          
          String tmpName = cur.getString(cur.getColumnIndexOrThrow("username"));
          // Without external credentials the stored account is used, with the password saved by
          // userLogin decoded. If external credentials name a different user (compared
          // case-insensitively), the stored flags are dropped so they do not carry over to that
          // account.
          if(name == null) {
            name = tmpName;
            pwd = Base64.decode(cur.getString(cur.getColumnIndexOrThrow("password")));
          } else if(tmpName==null || !name.equalsIgnoreCase(tmpName)) {
            autoLogin = 0;
            saveId = 0;
          }
        }
      }
    } catch (Exception e) {
      ;
    }

    // Closed outside the try so the cursor is released even when a column lookup throws.
    Tools.closeCursor(cur);
    
    if(Tools.strAvailable(name) && Tools.strAvailable(pwd)) {
      userLogin(name, pwd, saveId, autoLogin);
    }
    
    // The external credentials are used once. Clearing them lets ExternalIntent.extractIntentData
    // accept a new pair, since it only writes while either field is null.
    ExternalIntent.Username = null;
    ExternalIntent.Password = null;
  }
}
