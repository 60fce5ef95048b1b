/*
 * Mutable pair of a variable id and its value. Both start null, and nothing here checks or
 * converts them.
 */
package com.cn.teltario.vibe.net.data;

/**
 * One variable of the configurations response: its id and its value.
 */
public final class VariableItem {

	private String variableid = null;
	private String value = null;

	public String getVariableid() {
		return variableid;
	}

	public void setVariableid(String variableid) {
		this.variableid = variableid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
