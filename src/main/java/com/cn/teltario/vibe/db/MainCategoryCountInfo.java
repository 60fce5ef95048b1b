/*
 * Adds a main category name and id to the inherited counts, both null until set; the class is
 * final, so it cannot be extended.
 */
package com.cn.teltario.vibe.db;

public final class MainCategoryCountInfo extends CategoryCountInfo {
	private String mainCategoryName = null;
	private String mainCategoryId = null;
	
	protected void setMainCategoryName(String mainCategoryName) {
		this.mainCategoryName = mainCategoryName;
	}
	public String getMainCategoryId() {
		return mainCategoryId;
	}
	protected void setMainCategoryId(String mainCategoryId) {
		this.mainCategoryId = mainCategoryId;
	}
	public String getMainCategoryName() {
		return mainCategoryName;
	}
}
