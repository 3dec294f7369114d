/*
 * Builds a link entry from JSON: url, description, header label, an int value, an int open-new-url
 * flag and a local path.
 */
package com.synomex.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.synomex.utils.AppUtils;

public class LinkItem {

	private String url;
	private String description;
	private String headerLabel;
	private String localUrlPath;
	private int value;
	/**
	 * Holds the flag as the int read from JSON, with no conversion to boolean.
	 */
	private int openNewUrl;
	
	// Reads the short numeric keys when present, otherwise the full key names
	public static LinkItem parse(JSONObject json) throws JSONException {
		
		// A null object gives a null item rather than an empty one.
		if(json == null) return null;
		
		LinkItem item = new LinkItem();
		
		// Each field picks its key on its own, so mixed objects work: {"0":"u","description":"d"}
		// gives url "u" and description "d".
		item.setUrl((String) AppUtils.getJsonValue(json, ((json.has("0")) ? "0" : "appUrl")));
		
		item.setDescription((String) AppUtils.getJsonValue(json, ((json.has("1")) ? "1" : "description")));
		
		item.setHeaderLabel((String) AppUtils.getJsonValue(json, ((json.has("3")) ? "3" : "headerLabel")));
		
		// The value comes from "2" and the header label from "3", so the numeric keys do not
		// follow the field order.
		item.setValue(AppUtils.getJsonInt(json, ((json.has("2")) ? "2" : "value")));
		
		item.setOpenNewUrl(AppUtils.getJsonInt(json, ((json.has("5")) ? "5" : "isOpenNewUrl")));
		
		item.setLocalUrlPath((String) AppUtils.getJsonValue(json, ((json.has("4")) ? "4" : "localUrlPath")));
		
		return item;
	}

	public String getUrl() {
		return url;
	}
	
	public void setValue(int value) {
		this.value = value;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHeaderLabel() {
		return headerLabel;
	}

	public void setOpenNewUrl(int isOpenNewUrl) {
		this.openNewUrl = isOpenNewUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getOpenNewUrl() {
		return openNewUrl;
	}

	public void setHeaderLabel(String headerLabel) {
		this.headerLabel = headerLabel;
	}

	public String getLocalUrlPath() {
		return localUrlPath;
	}

	public void setLocalUrlPath(String localUrlPath) {
		this.localUrlPath = localUrlPath;
	}
}
