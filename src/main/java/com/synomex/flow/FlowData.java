package com.synomex.flow;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Text and items for one flow screen. Each field stays null until it is set.
 */
public class FlowData {

	public ArrayList<JSONObject> items;

	private String heading;
	private String body;
	private String hint;
	private String buttonLabel;
	private String errorMessage;
	private String helpText;
	private String extra;

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show here.
	 */
	public void setItems(ArrayList<JSONObject> items) {
		this.items = items;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getButtonLabel() {
		return buttonLabel;
	}

	public void setErrorMessage(String m) {
		this.errorMessage = m;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setHelpText(String h) {
		this.helpText = h;
	}

	public String getHelpText() {
		return this.helpText;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getExtra() {
		return this.extra;
	}

	public ArrayList<JSONObject> getItems() {
		return this.items;
	}

}
