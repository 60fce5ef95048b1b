/*
 * Reports one user action on a content item to the action-log server. The constructor captures the
 * item and the action details. delivery() then starts a background thread that builds a version
 * 2.0 actionrequest from the shared BaseInfo and NewHeader singletons plus the item's fields, and
 * sends it. The item's category decides the selectedfrom code, and the action type decides whether
 * the URI and MIME type come from the item or from the constructor arguments. String values are
 * wrapped in CDATA sections before being added.
 */
package com.cn.teltario.vibe.net.log;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.data.UriItem;
import com.cn.teltario.vibe.net.pubclass.BasicRequest;
import com.cn.teltario.vibe.util.InitData;

/**
 *  logging the user's action.
 *
 */
public final class ActionLog {

    private BaseInfo baseInfo = BaseInfo.getInstance();
    private NewHeader header = NewHeader.getInstance();
    /**
     * Cleared in the delivery thread's finally block, so once one delivery thread has finished,
     * later delivery() calls on this instance return without sending anything.
     */
    private ActionItemAll item = null;
    private String actionUri = null;
    private String mimeType = null;
    /**
     * Sent only for action types other than PREVIEW, PREMIUM and DOWNLOAD; for those three the
     * request carries a null price.
     */
    private String price = null;
    private int actionType = 0;

    /**
     * constructor.
     * */
    public ActionLog(ActionItemAll item, String actionUri, String mimeType, String price, int actionType) {
        this.item = item;
        this.actionUri = actionUri;
        this.mimeType = mimeType;
        this.price = price;
        this.actionType = actionType;
    }
    /**
     * deliver action.
     * */
    public void delivery() {
        // Runs off the caller's thread, so delivery() returns at once and exceptions never reach
        // the caller; they are passed to BaseInfo.log instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	if (item == null){
                		return;
                	}
                    BasicRequest request = new BasicRequest(baseInfo.getActionLogUrl(), "2.0");
                    request.setRequestTagName("actionrequest");
                    request.addProperty("x-product", baseInfo.getProduct());
                    request.addKeyValue("locale", addCData(baseInfo.getLocale()));
                    request.addKeyValue("region", addCData(baseInfo.getChangedRegion()));
                    request.addKeyValue("deviceid", addCData(header.getDevID()));
                    request.addKeyValue("sequenceid", header.getSequenceID());
                    request.addKeyValue("userid", addCData(baseInfo.getUserName()));
                    // map the item's category to the place it was selected from
                    int selectedFrom = SelectedFrom.ALL;
                    switch(item.getCategoryId()) {
                    case InitData.ID_FEATURED:
                        selectedFrom = SelectedFrom.FEATURED;
                        break;
                    case InitData.ID_ALL:
                        selectedFrom = SelectedFrom.ALL;
                        break;
                    case InitData.ID_SHOPLIST:
                    case InitData.ID_SHOPLIST_CART:
                    case InitData.ID_SHOPLIST_HISTORY:
                    	// The three shopping-list ids share one case; only the history id is
                    	// reported as HISTORY, while the list and cart ids are reported as
                    	// SHOPPING_LIST.
                    	if (item.getCategoryId() == InitData.ID_SHOPLIST_HISTORY){
                    		selectedFrom = SelectedFrom.HISTORY;
                    	} else {
                    		selectedFrom = SelectedFrom.SHOPPING_LIST;
                    	}
                        break;
                    default:
                        // Any category not matched above, including the favorites id, lands here:
                        // favorites map to FAVORITE and every other value maps to MY_COLLECTION.
                        // PLAY_LIST is never chosen by this switch.
                        if (item.getCategoryId() == InitData.ID_MYFAVORITE) {
                            selectedFrom = SelectedFrom.FAVORITE;
                        } else {
                            selectedFrom = SelectedFrom.MY_COLLECTION;
                        }
                        break;
                    }
                    request.addKeyValue("selectedfrom", String.valueOf(selectedFrom));
                    request.addKeyValue("manifestversion", addCData(header.getManiVer()));
                    String uri = null;
                    String mime = null;
                    // Shadows the outer price field, which the default branch reads explicitly as
                    // ActionLog.this.price.
                    String price = null;
                    request.addKeyValue("actiontype", String.valueOf(actionType));
                    switch(actionType) {
                    case ActionType.PREVIEW:
                    case ActionType.PREMIUM:
                    case ActionType.DOWNLOAD:
                        UriItem uriItem = null;
                        if (actionType == ActionType.PREVIEW) {
                            uriItem = item.getPreviewuri();
                        } else if (actionType == ActionType.PREMIUM) {
                            uriItem = item.getPremiumuri();
                        } else {
                            uriItem = item.getDownloaduri();
                        } 
                        // If the item has no URI stored for this action type, uri and mime stay
                        // null.
                        if (null != uriItem) {
                        	uri = uriItem.getValue();
                        	mime = uriItem.getMimetype();
                        }
                        break;
                    default:
                    	// BUY, OFFLINE_CONTENT and any other type take the URI, MIME type and
                    	// price that were given to the constructor.
                    	uri = actionUri;
                    	mime = mimeType;
                    	price = ActionLog.this.price;
                        break;
                    }
                    request.addKeyValue("actionuri", addCData(uri));
                    request.addKeyValue("mimetype", addCData(mime));
                    request.addKeyValue("price", addCData(price));
                    request.addKeyValue("maincategoryid", addCData(item.getMaincategoryid()));
                    request.addKeyValue("spid", addCData(item.getSpid()));
                    request.addKeyValue("subcategoryid", addCData(item.getSubcategoryid()));
                    request.addKeyValue("spcontentid", addCData(item.getSpcontentid()));
                    request.addKeyValue("spcontentname", addCData(item.getContentname()));
                    request.addKeyValue("isfree", addCData(item.getIsfree()));
                    request.addKeyValue("ispaid", addCData(item.getPaid()));
                    request.getHttpResponser(1);
                } catch (Exception e) {
                    BaseInfo.log(e);
                } finally {
                	item = null;
                }
            }
        }).start();
    }
    
    /**
     * Wraps a value in a CDATA section; for example, "a&b" becomes <![CDATA[a&b]]>. A null value
     * stays null rather than becoming an empty section.
     */
    private String addCData(String s){
        return null==s ? null : "<![CDATA[" + s + "]]>";
    }
    /**
     * action type.
     * */
    public static class ActionType {
        /**
         * Public codes passed to the constructor and sent unchanged as actiontype; the first three
         * select a URI stored on the item.
         */
        public static final int PREVIEW = 1;
        public static final int PREMIUM = 2;
        public static final int DOWNLOAD = 3;
        public static final int BUY = 4;
        public static final int OFFLINE_CONTENT = 5;
    }
    /**
     * select from .
     * */
    private static class SelectedFrom {
        /**
         * Codes sent as selectedfrom, derived from the item's category in delivery().
         */
        public static final int FEATURED = 1;
        public static final int ALL = 2;
        public static final int MY_COLLECTION = 3;
        public static final int FAVORITE = 4;
        public static final int PLAY_LIST = 5;
        public static final int HISTORY = 6;
        public static final int SHOPPING_LIST = 7;
    }
}
