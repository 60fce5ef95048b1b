/*
 * Requests the configuration variables and turns the XML reply into a RespConfigurations. The
 * constructor points the inherited request at the configurations URL and tag name, setKeyValue and
 * setProperty fill its body and headers, and extractRespDataObj parses the reply with android.sax
 * listeners. Those listeners share the fields below as parse state: the root start creates the
 * response object, each variable element creates an item that its child tags fill and its end
 * appends, and the root end attaches the list.
 */
package com.cn.teltario.vibe.net.api;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.VariableItem;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.pubclass.PubVibeRequest;
import com.cn.teltario.vibe.net.pubenum.LogFlag;
import com.cn.teltario.vibe.net.resp.RespConfigurations;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public final class APIConfigurations extends PubVibeRequest {
	private RespConfigurations configurationsResp = null;
	private ArrayList<VariableItem> variableItemList = null;
	private VariableItem variableItem = null;

	public APIConfigurations() {
		super(null);
		baseRequest.setUrl(baseInfo.getConfigurationsUrl());
		baseRequest.setRequestTagName("getconfigurationrequest");
	}

	@Override
	public RespConfigurations extractRespDataObj(HttpResponser httpResponser) {
		RespConfigurations result = null;
		if (PubMethod.isValidResponser(httpResponser)) {
			String str = httpResponser.getContent();
			if (str != null) {
				// Cleared first so a reply whose root element never matches returns null instead
				// of an earlier result.
				configurationsResp = null;
				// 1.set root
				RootElement root = new RootElement("getconfigurationresponse");
				root.setStartElementListener(new StartElementListener() {

					@Override
					public void start(Attributes attributes) {
						configurationsResp = new RespConfigurations();
						// Reset at each root start so items from a previous parse are not carried
						// over.
						variableItemList = null;
					}
				});
				root.setEndElementListener(new EndElementListener() {

					@Override
					public void end() {
						if (variableItemList != null)
							variableItemList.trimToSize();
						// The list stays null when the reply holds no variable elements.
						configurationsResp.setItemList(variableItemList);
					}
				});
				// 2.set total
				Element totalTag = root.getChild("total");
				totalTag.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String s) {
						// A blank or non-numeric total is ignored and leaves the total unset.
						s = PubMethod.trimStr(s);
						if (s != null) {
							try {
								configurationsResp.setTotal(Integer.parseInt(s));
							} catch (NumberFormatException e) {
							}
						}
					}
				});
				// set variable item
				Element variable = root.getChild("variable");
				variable.setStartElementListener(new StartElementListener() {

					@Override
					public void start(Attributes attributes) {
						if (variableItemList == null) {
							variableItemList = new ArrayList<VariableItem>();
						}
						// Child text listeners below write into this current item until the
						// variable end adds it.
						variableItem = new VariableItem();
					}
				});
				variable.setEndElementListener(new EndElementListener() {

					@Override
					public void end() {
						variableItemList.add(variableItem);
					}
				});
				Element itemValue = variable.getChild("variableid");
				itemValue.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String s) {
						s = PubMethod.trimStr(s);
						if (s != null)
							variableItem.setVariableid(s);
					}
				});
				itemValue = variable.getChild("value");
				itemValue.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String s) {
						s = PubMethod.trimStr(s);
						if (s != null)
							variableItem.setValue(s);
					}
				});

				try {
					// Parse errors are only logged; if the root had already started, the partly
					// filled response is still returned, lacking its list when the root end was
					// not reached.
					Xml.parse(str, root.getContentHandler());
				} catch (Exception e) {
					com.cn.teltario.vibe.net.BaseInfo.log(e);
				}
				try {
					// Drops per-parse state so the next call starts fresh.
					variableItem = null;
					variableItemList = null;
				} catch (Exception ex) {
				}
				result = configurationsResp;
			}
		}
		return result;
	}

	@Override
	protected void setKeyValue() {
		baseRequest.addKeyValue("variableid", "all");
	}

	@Override
	protected void setProperty() {
		super.setProperty();
		// Advances the session id before sending it, so each configurations request carries a new
		// sID, then resets idxO to 1; later getIdxO calls send 2, 3 and so on.
		header.indexsID();
		baseRequest.addProperty("sID", String.valueOf(header.getsID()));
		header.setIdxO(1);
		baseRequest.addProperty("idxO", "1");
		baseRequest.addProperty("logF", LogFlag.getLogFlag(true));
		baseRequest.addProperty("mID", "1");
	}
}
