/*
 * Holds the descriptive fields of one content item that ActionLog reads when it reports a user
 * action. The numeric category decides where the item was selected from. The string identifiers
 * and flags are copied into the request as they are. Of the three URIs, one is chosen according to
 * the action type. Every field is volatile, so values set on one thread are visible to the
 * delivery thread that ActionLog starts. The URI setters store copies rather than the caller's
 * objects.
 */
package com.cn.teltario.vibe.net.log;

import com.cn.teltario.vibe.net.data.UriItem;

/**
 * action item entity. 
 *
 */
public class ActionItemAll {
    
	/**
	 * Defaults to 1 when never set. ActionLog matches this value against the InitData category
	 * ids, and a value matching none of its cases falls to the favorite-or-collection branch.
	 */
	private volatile int categoryId = 1;
    private volatile String maincategoryid;
    private volatile String spid;
    private volatile String subcategoryid;
    private volatile String spcontentid;
    private volatile String contentname;
    private volatile String isfree;
    private volatile String paid;
    /**
     * Each UriItem is a private copy built by its setter, but the getters hand out that copy
     * itself, so changes made through a returned object do reach this item.
     */
    private volatile UriItem premiumuri;
    private volatile UriItem previewuri;
    private volatile UriItem downloaduri;
    
    /**
     * get category id. 
     * */
    public int getCategoryId() {
        return categoryId;
    }
    /**
     * set category id.
     * */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
    /**
     * get main category id.
     * */
    public String getMaincategoryid() {
        return maincategoryid;
    }
    /**
     * set main category id.
     * */
    public void setMaincategoryid(String maincategoryid) {
        this.maincategoryid = maincategoryid;
    }
    /**
     * get sp id.
     * */
    public String getSpid() {
        return spid;
    }
    /**
     * set sp id. 
     * */
    public void setSpid(String spid) {
        this.spid = spid;
    }
    /**
     * get sub category id.
     * */
    public String getSubcategoryid() {
        return subcategoryid;
    }
    /** 
     * set sub category id. 
     * */
    public void setSubcategoryid(String subcategoryid) {
        this.subcategoryid = subcategoryid;
    }
    /**
     * get sp content id.
     * */
    public String getSpcontentid() {
        return spcontentid;
    }
    /** 
     * set sp content id. 
     * */
    public void setSpcontentid(String spcontentid) {
        this.spcontentid = spcontentid;
    }
    /**
     * get content name. 
     * */
    public String getContentname() {
        return contentname;
    }
    /** 
     * set content name. 
     * */
    public void setContentname(String contentname) {
        this.contentname = contentname;
    }
    /** 
     * get item free.
     * */
    public String getIsfree() {
        return isfree;
    }
    /**
     * set item free. 
     * */
    public void setIsfree(String isfree) {
        this.isfree = isfree;
    }
    /**
     * get paid. 
     * */
    public String getPaid() {
        return paid;
    }
    /** 
     * set paid. 
     * */
    public void setPaid(String paid) {
        this.paid = paid;
    }
    /**
     * get premium uri. 
     * */
    public UriItem getPremiumuri() {
        return premiumuri;
    }
    /**
     * set premium uri. 
     * */
    public void setPremiumuri(UriItem premiumuri) {
        // A null argument is ignored and keeps whatever URI was stored before, so this setter can
        // never clear the field back to null. Only mimetype and value are copied into the new
        // object.
        if (null != premiumuri) {
            this.premiumuri = new UriItem();
            this.premiumuri.setMimetype(premiumuri.getMimetype());
            this.premiumuri.setValue(premiumuri.getValue());
        }
    }
    /**
     * get preview uri.
     * */
    public UriItem getPreviewuri() {
        return previewuri;
    }
    /**
     * set preview uri. 
     * */
    public void setPreviewuri(UriItem previewuri) {
        // Follows the same copy rule as the premium URI; ActionLog reads this one for the PREVIEW
        // action type.
        if (null != previewuri) {
            this.previewuri = new UriItem();
            this.previewuri.setMimetype(previewuri.getMimetype());
            this.previewuri.setValue(previewuri.getValue());
        }
    }
    /**
     * get download uri.
     * */
    public UriItem getDownloaduri() {
        return downloaduri;
    }
    /**
     * set download uri. 
     * */
    public void setDownloaduri(UriItem downloaduri) {
        // Follows the same copy rule; ActionLog reads this one for the DOWNLOAD action type.
        if (null != downloaduri) {
            this.downloaduri = new UriItem();
            this.downloaduri.setMimetype(downloaduri.getMimetype());
            this.downloaduri.setValue(downloaduri.getValue());
        }
    }

    
}
