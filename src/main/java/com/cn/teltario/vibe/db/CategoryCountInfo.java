/*
 * Holds a new count and a total count, both zero until this package or a subclass sets them.
 */
package com.cn.teltario.vibe.db;

public class CategoryCountInfo {
	private long newCount = 0;
	private long totalCount =0;
	public CategoryCountInfo(){}
	public long getNewCount() {
		return newCount;
	}
	protected void setNewCount(long newCount) {
		this.newCount = newCount;
	}
	public long getTotalCount() {
		return totalCount;
	}
	protected void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
