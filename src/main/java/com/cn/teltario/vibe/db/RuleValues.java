/*
 * Defines eighteen rule codes and the tests that sort them: whether a rule needs an HTTP request,
 * a detail fetch, a download or SSO. getRuleForDB turns a stored string into a code, falling back
 * to getDefaultRuleForDB. convertRuleDBToUser folds each variant into the base handler code that
 * RuleInfo records.
 */
package com.cn.teltario.vibe.db;

/**
 * RuleValue 取值 1~18
 */
public final class RuleValues {

	/**
	 * Each handler has four codes. The base code is even, the SSO form is the base minus 2, and
	 * each DETAIL form is one less than its non-detail form: DM is 16, DETAIL_DM 15, SSO_DM 14 and
	 * DETAIL_SSO_DM 13.
	 */
	protected static final int DETAIL_SYSBROWSER = 3;
	protected static final int DETAIL_SSO_SYSBROWSER = 1;
	protected static final int DETAIL_INNERBROWSER = 7;
	protected static final int DETAIL_SSO_INNERBROWSER = 5;
	protected static final int DETAIL_MUSICPLAYER = 11;
	protected static final int DETAIL_SSO_MUSICPLAYER = 9;
	protected static final int DETAIL_DM = 15;
	protected static final int DETAIL_SSO_DM = 13;
	
	public static final int SYSBROWSER = 4;
	protected static final int SSO_SYSBROWSER = 2;
	public static final int DM = 16;
	protected static final int SSO_DM = 14;
	public static final int MUSICPLAYER = 12;
	protected static final int SSO_MUSICPLAYER = 10;
	public static final int INNERBROWSER = 8;
	protected static final int SSO_INNERBROWSER = 6;
	public static final int APKINTENT = 17;
	/**
	 * 用viva下载
	 */
	public static final int VIVA = 18;
	
	/**
	 * 是否需要发送http请求
	 */
	protected static final boolean needHttpRequest(int rule){
		// Only the listed codes return false; every other value returns true, including each
		// DETAIL code and any value outside 1 to 18.
		switch(rule){
		case SYSBROWSER:
		case INNERBROWSER:
		case SSO_INNERBROWSER:
		case MUSICPLAYER:
		case DM:
		case APKINTENT:
		case VIVA:
			return false;
		default:
			return true;
		}
	}
	
	/**
	 * 是否需要先取得detail
	 */
	protected static final boolean needGetDetail(int rule){
		// Returns true exactly for the eight odd codes from 1 to 15.
		switch(rule){
		case DETAIL_SYSBROWSER:
		case DETAIL_SSO_SYSBROWSER:
		case DETAIL_INNERBROWSER:
		case DETAIL_SSO_INNERBROWSER:
		case DETAIL_MUSICPLAYER:
		case DETAIL_SSO_MUSICPLAYER:
		case DETAIL_DM:
		case DETAIL_SSO_DM:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Only the four DM codes, 13 to 16, return true; every other case, listed or not, falls
	 * through to false.
	 */
	protected static final boolean needDownload(int rule){
		switch(rule){

		case DETAIL_SSO_DM:
		case SSO_DM:
		case DETAIL_DM:
		case DM:
			return true;
		case DETAIL_INNERBROWSER:
		case DETAIL_MUSICPLAYER:
		case DETAIL_SSO_INNERBROWSER:
		case DETAIL_SSO_MUSICPLAYER:
		case DETAIL_SSO_SYSBROWSER:
		case DETAIL_SYSBROWSER:
			
		case SYSBROWSER:
		case SSO_SYSBROWSER:
		case INNERBROWSER:
		case SSO_INNERBROWSER:
		case MUSICPLAYER:
		case SSO_MUSICPLAYER:
		case APKINTENT:
			
		case VIVA:
		default:
			return false;
		}
	}
	
	/**
	 * Returns true only for codes 1, 2, 9, 10, 13 and 14; all other values, including 5 and 6,
	 * return false.
	 */
	protected static final boolean needSSO(int rule){
		switch(rule){
		case DETAIL_SSO_DM:
		case DETAIL_SSO_MUSICPLAYER:
		case DETAIL_SSO_SYSBROWSER:
		case SSO_DM:
		case SSO_MUSICPLAYER:
		case SSO_SYSBROWSER:
			return true;
		case DETAIL_SSO_INNERBROWSER:
		case SSO_INNERBROWSER:
		case DETAIL_DM:
		case DETAIL_INNERBROWSER:
		case DETAIL_MUSICPLAYER:
		case DETAIL_SYSBROWSER:
		default://SYSBROWSER/INNERBROWSER/MUSICPLAYER/DM/APKINTENT/VIVA
			return false;
		}
	}
	
	
	/**
	 * Trims and parses the string. A null, blank, non-numeric or out-of-range value falls back to
	 * the default for the uri type: " 7 " gives 7, while "20" or "abc" gives DM for a download uri
	 * and SYSBROWSER otherwise.
	 */
	static int getRuleForDB(String value, int uriType) {
		int rule;
		if(value == null || value.trim().length() == 0){
			rule = getDefaultRuleForDB(uriType);
		}
		else{
			try{
			  rule = Integer.parseInt(value.trim());
			  
			  if(rule >18 || rule <1){
				  rule = getDefaultRuleForDB(uriType);
			  }
			}
			catch(Exception e){
				rule = getDefaultRuleForDB(uriType);
			}
		}
		return rule;
	}
	// uri type 3 (download uri) defaults to DM
	protected static int getDefaultRuleForDB(int uriType) {
		return (uriType == UrlType.DOWNLOAD)?
				  RuleValues.DM
				  : RuleValues.SYSBROWSER;
	}
	
	/**
	 * For a download uri the rule is ignored and DM is returned. Otherwise each DETAIL and SSO
	 * variant folds to its base code, so 13 becomes 16, and unmatched values become SYSBROWSER,
	 * which means the initial -1 is never returned.
	 */
	protected static int convertRuleDBToUser(int uriType, int rule){
		int value = -1;
		if(uriType == UrlType.DOWNLOAD){
			value = RuleValues.DM;
		}
		else{
			switch(rule){
			case DETAIL_DM:
			case SSO_DM:
			case DETAIL_SSO_DM:
			case DM:
				value = RuleValues.DM;
				break;
				
			case APKINTENT:
				value = RuleValues.APKINTENT;
				break;
			case VIVA:
				value = RuleValues.VIVA;
				break;
			case MUSICPLAYER:
			case DETAIL_MUSICPLAYER:
			case SSO_MUSICPLAYER:
			case DETAIL_SSO_MUSICPLAYER:
				value = RuleValues.MUSICPLAYER;
				break;
				
			case INNERBROWSER:
			case DETAIL_INNERBROWSER:
			case SSO_INNERBROWSER:
			case DETAIL_SSO_INNERBROWSER:
				value = RuleValues.INNERBROWSER;
				break;
			
			case SYSBROWSER:
			case DETAIL_SYSBROWSER:
			case SSO_SYSBROWSER:
			case DETAIL_SSO_SYSBROWSER:
			default:
				value = RuleValues.SYSBROWSER;
				break;
			}

		}
		return value;
	}
	
}
