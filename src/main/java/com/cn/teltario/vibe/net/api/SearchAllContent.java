/*
 * Runs a paged content search across all main categories and, inside each, all sp ids listed by
 * RespVibeAuthDB, sending one APIContent request per sp id until a page of InitData.ALL_COUNT
 * results is gathered. The single shared instance keeps its cursor (category index, sp index and
 * the first/last window) between calls. Calling extractRespDataObj again with the same key and
 * type therefore fetches the next page, while a new key or type starts over. stop() sets a static
 * flag that ends the loop and clears the current search so the next call starts fresh.
 */
package com.cn.teltario.vibe.net.api;

import android.os.Bundle;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.resp.RespAll;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.util.InitData;

import java.util.ArrayList;
import java.util.List;

public final class SearchAllContent {
	private static SearchAllContent instance = new SearchAllContent();
	private volatile List<String> spIdList;
	private volatile List<String> mainCategoryList;
	private volatile int firstContent = 1;
	private volatile int lastContent = InitData.ALL_COUNT;
	private volatile int spIndex = 0;
	private volatile int mainCategoryIndex = 0;
	private volatile int mainCategorySize;
	private volatile int responseCount;
	private volatile static String currentSearchKey;
	private volatile static String currentContentType;
	private volatile static boolean stopFlag;
	
	public static SearchAllContent getInstance() {
		return instance;
	}
	
	private SearchAllContent() {
		
	}
	
	/**
	 * A non-null key and type differing, ignoring case, from the current ones begin a new search:
	 * the cursor is reset and the category list reloaded, and an empty or missing list stops at
	 * once. Otherwise the current search continues, even when null is passed while a search is
	 * active, and is stopped only if no current search or category list remains; that check also
	 * refreshes mainCategorySize.
	 */
	private void validateInput(String searchKey, String contentType) {
		boolean flag = false;
		
		if(searchKey != null && contentType != null ) {
			if(currentSearchKey != null && currentContentType != null
					&& currentSearchKey.equalsIgnoreCase(searchKey)
					&& currentContentType.equalsIgnoreCase(contentType)) {
				flag = false;
			}else {
				flag = true;
				stopFlag = false;
			}
		}
		
		if(flag) {
			currentSearchKey = searchKey;
			currentContentType = contentType;
			
			reset();
						
			mainCategoryList = RespVibeAuthDB.getMainCategoryIdList();
			
			if(mainCategoryList == null) {
				stopFlag = true;	
			}else {
				mainCategorySize = mainCategoryList.size();
				
				if(mainCategorySize == 0) {
					stopFlag = true;
				}else {
					stopFlag = false;
				}
			}
		}else if(currentSearchKey == null || currentContentType == null
				|| mainCategoryList == null ||(mainCategorySize = mainCategoryList.size()) == 0) {
			stopFlag = true;
		}
	}
	
	/**
	 * responseCount restarts at zero, so it reflects only this call's requests.
	 */
	public synchronized RespAll extractRespDataObj(String key, String type) {		
		RespAll resp = null;
		
		try {
			responseCount = 0;
			
			validateInput(key, type);
			
			// A stopped or finished search clears the cursor and key, so the next call is treated
			// as new.
			if(stopFlag || mainCategoryIndex >= mainCategorySize){
				reset();
				currentSearchKey = null;
				currentContentType = null;
				
				return null;
			}
			
			// When the sp list is used up or not loaded, move to the first main category that has
			// sp ids; categories with none are skipped.
			if(spIdList == null || (spIndex >= spIdList.size())) {
				spIndex = 0;
				
				while(mainCategoryIndex < mainCategorySize) {
					spIdList = RespVibeAuthDB.getSPIdList(mainCategoryList.get(mainCategoryIndex));
					
					if(spIdList == null || spIdList.size()
							<= 0) {
						mainCategoryIndex++;
					}else {
						break;
					}					
				}			
				
				if(mainCategoryIndex >= mainCategorySize) {
					stopFlag = true;
					reset();
					currentSearchKey = null;
					currentContentType = null;
					
					return null;
				}
			}
			
			BaseInfo.log("SearchType", type);
			
			Bundle bundle = new Bundle();		
			
			bundle.putString(GeneralRequest.MetaData.SP_ID, spIdList.get(spIndex));
			bundle.putString(GeneralRequest.MetaData.CONTENT_PRICE, GeneralRequest.getContentPrice(-1));
			bundle.putString(GeneralRequest.MetaData.MAINCATEGORY_ID, mainCategoryList.get(mainCategoryIndex));				
			bundle.putString(GeneralRequest.MetaData.SEARCH_KEY, currentSearchKey);
			bundle.putString(GeneralRequest.MetaData.CONTENT_TYPE, currentContentType);
			bundle.putString(GeneralRequest.MetaData.FIRST_CONTENT, String.valueOf(firstContent));
			bundle.putString(GeneralRequest.MetaData.LAST_CONTENT, String.valueOf(lastContent));
			bundle.putString(GeneralRequest.MetaData.LOG_FLAG, LogFlag.getLogFlag(true));
			
			APIContent api = new APIContent(null);
			ArrayList<ItemAll> tmpList = null;
			int spIdSize = spIdList.size();
			
			// The flag is checked again right after each request so that a stop() arriving during
			// a network call discards that response.
			while(!stopFlag) {
				api.resetBundle(bundle);
				
				resp = api.extractRespDataObj(api.getHttpResponser());
				
				if(stopFlag) {
					break;
				}
				
				responseCount += api.getResponseCount(); 
				
				if(resp != null && resp.size() > 0) {
					if(tmpList == null) {
						tmpList = new ArrayList<ItemAll>(InitData.ALL_COUNT);
					}
					
					tmpList.addAll(resp.getItemList());
				}
				
				// The page is full, so the window moves on for the next call, which stays on this
				// sp. For example, with a page size of 20, if the previous sp gave 5 and this
				// window 1..15 filled, responseCount is 20 and the next call asks for 16..35.
				if(responseCount >= InitData.ALL_COUNT) {
					firstContent = lastContent + 1;
					lastContent += InitData.ALL_COUNT;
					break;
				}
				
				spIndex++;
				
				// The next sp only needs what is still missing: with 7 results so far and a page
				// size of 20, it asks for 1..13.
				if(spIndex < spIdSize) {
					firstContent = 1;
					lastContent = InitData.ALL_COUNT - responseCount;
					
					bundle.putString(GeneralRequest.MetaData.FIRST_CONTENT, String.valueOf(firstContent));
					bundle.putString(GeneralRequest.MetaData.LAST_CONTENT, String.valueOf(lastContent));					
					bundle.putString(GeneralRequest.MetaData.SP_ID, spIdList.get(spIndex));
				}else{
					// All sp ids of this category are done; the next non-empty category is
					// searched with the same shrunk window, or the search stops when none is left.
					spIndex = 0;
					mainCategoryIndex++;
					
					while(mainCategoryIndex < mainCategorySize) {
						spIdList = RespVibeAuthDB.getSPIdList(mainCategoryList.get(mainCategoryIndex));
						
						if(spIdList == null || (spIdSize = spIdList.size())
								<= 0) {
							mainCategoryIndex++;
						}else {
							break;
						}					
					}	
					
					if(mainCategoryIndex >= mainCategorySize || spIdSize == 0) {
						stopFlag = true;
					}else {
						firstContent = 1;
						lastContent = InitData.ALL_COUNT - responseCount;
						
						bundle.putString(GeneralRequest.MetaData.FIRST_CONTENT, String.valueOf(firstContent));
						bundle.putString(GeneralRequest.MetaData.LAST_CONTENT, String.valueOf(lastContent));					
						bundle.putString(GeneralRequest.MetaData.SP_ID, spIdList.get(spIndex));
						bundle.putString(GeneralRequest.MetaData.MAINCATEGORY_ID, mainCategoryList.get(mainCategoryIndex));
					}
				}
			}
			
			// Items from every request of this call are merged into one response; null means
			// nothing was found or an exception occurred.
			if(tmpList != null && tmpList.size() > 0) {
				tmpList.trimToSize();		
				
				resp = new RespAll();
				resp.setItemList(tmpList);					
			}else {
				resp = null;
			}			
		} catch (Exception e) {
			resp = null;			
		}		
		
		return resp;
	}
	
	/**
	 * Number of results reported by the requests of the most recent call.
	 */
	public int getResponseCount() {
		return responseCount;
	}
	
	/**
	 * Restores the window and indices and drops both lists; search key, type and stopFlag are left
	 * as they are.
	 */
	private void reset() {
		try {
			firstContent = 1;
			lastContent = InitData.ALL_COUNT;
			spIndex = 0;
			mainCategoryIndex = 0;
			mainCategorySize = 0;
			mainCategoryList = null;
			spIdList = null;
		}catch(Exception e) {
			;
		}
	}
	
	/**
	 * Being static and synchronized, this locks the class rather than the instance, so it can run
	 * while extractRespDataObj holds the instance lock; the volatile flag lets the running loop
	 * see the change.
	 */
	public synchronized static void stop() {
		try {
			currentSearchKey = null;
			currentContentType = null;
			
			if(!stopFlag) {
				BaseInfo.log(SearchAllContent.class.getName(), "stop searching");
				
				stopFlag = true;
			}
		}catch(Exception e) {
			;
		}
	}
}
