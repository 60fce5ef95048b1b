/*
 * Holds credentials handed over by another component, plus a flag for the account service
 * connection, in volatile static fields that DataCast.autoLogin polls from another thread.
 */
package com.cn.teltario.vibe.util;

import android.os.Bundle;

public final class ExternalIntent {
  public static volatile boolean myCloudServiceConnected = false;
  public static volatile String Username = null;
  public static volatile String Password = null;
  
  public static final String KEY_USERNAME = "external_username";
  public static final String KEY_PASSWORD = "external_pwd";
  public static final String KEY_MAINCATEGORY = "external_main_categoty_id";
  public static final String KEY_SPID = "external_spid";
  public static final String KEY_SUBID = "external_subid";
  public static final String KEY_CLICKEDID = "external_clicked_id";
  
  public static final String SPID_AUPEO = "10210";
  public static final String MAINCATEGORYID_MUSIC = "music";
  
  /**
   * Milliseconds: autoLogin sleeps 150 ms per check and gives up once its counter passes 3000.
   */
  public static final int INTERVAL_CHECK_BIND_SERVICE = 150;
  public static final int INTERVAL_CHECK_TIMEOUT = 3000;

  /**
   * Accepts a pair only while either field is empty, so an earlier pair is kept until autoLogin or
   * resetToDefault clears it. Both values are trimmed, and if either ends up empty both are stored
   * as null.
   */
  public static final void extractIntentData(final Bundle bundle) {
    if(bundle!=null && !bundle.isEmpty() && (Username==null || Password==null)) {
      String name = bundle.getString(KEY_USERNAME);
      String pwd = bundle.getString(KEY_PASSWORD);
      
      if(name != null) name = name.trim();
      if(pwd != null) pwd = pwd.trim();
      
      if(name == null || name.length()<=0 || pwd==null || pwd.length()<=0) {
        name = pwd = null;
      }

      Username = name;
      Password = pwd;
    }
  }
 
  public static final void resetToDefault() {
    Username = null;
    Password = null;
  }
}
