package com.synomex.flow;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Text and items for one flow screen, and the answers the sign-in and sign-up steps collect (email,
 * team name, address and domain, full name, password; items holds the user's organizations).
 * Each field stays null until it is set.
 */
public class FlowData {

	public ArrayList<JSONObject> items;

	private String email;
	private String name;
	private String password;
	private String teamName;
	private String teamUrl;
	private String domain;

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

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getTeamUrl() {
		return teamUrl;
	}

	public void setTeamUrl(String teamUrl) {
		this.teamUrl = teamUrl;
	}

	/**
	 * The team's sub-domain, typed at sign-up or picked at sign-in.
	 */
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

}
