/*
 * Sends team invitations to the server. sendInvitation builds a POST to the sendInvitationV2
 * endpoint with the stored user token and a JSON body made from a TemplateBundle, then hands it to
 * AppUtils.executeRequest with the caller's listener. Each contact in the bundle becomes one entry
 * of the people array. One shared instance is created lazily.
 */
package com.synomex.service;

import android.text.TextUtils;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.Contact2;
import com.synomex.model.TemplateBundle;
import com.synomex.contacts.Contact;
import com.synomex.network.PlainRequest;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationService {
	
	/**
	 * Volatile so that a thread reading a non-null value also sees a fully constructed instance
	 * under double-checked locking.
	 */
	private static volatile InvitationService instance;
	
	public static InvitationService getInstance () {
		InvitationService localInstance = instance;
		
		if (localInstance == null) {
			// Sync only the initialization of service for multi-thread
			synchronized (InvitationService.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new InvitationService();
				}
			}
		}
		
		return localInstance;
	}
	
	private ArrayList <Contact2> pendingInvitations = new ArrayList <> ();
	private ArrayList <Contact2> failedInvitations = new ArrayList <> ();
	
	/**
	 * A JSONException is printed and the object built so far is returned, so a failure gives a
	 * partial body rather than an exception.
	 */
	private String buildInvitationJson (TemplateBundle data) {
		JSONObject invitation = new JSONObject();
		try {
			
			invitation.put("currentLanguage", data.getUrl());
			invitation.put("name", data.getLabel());
			invitation.put("action", data.getValue());
			invitation.put("organizationID", data.getName());
			invitation.put("people", buildPeopleArray(data.getFields()));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return invitation.toString();	
	}
	
	private String getCountryCode (String phoneNumber) {
		if (phoneNumber.startsWith("+")) {
			
		}
		return "";
	}
	
	private JSONArray buildPeopleArray(ArrayList <Contact> contacts) throws JSONException {
		JSONArray people = new JSONArray ();
		JSONObject person;
		for (Contact contact : contacts) {
			person = new JSONObject();

			// Email takes precedence over phone. A contact with neither still adds an empty object
			// to people.
			if (!TextUtils.isEmpty(contact.getPrimaryEmail())) {
				person.put("email", contact.getPrimaryEmail());
			} else if (!TextUtils.isEmpty(contact.getPrimaryName())) {
				JSONObject phoneNumber = new JSONObject();
				// The value of getPrimaryName is what is sent as the phone.
				String phone = contact.getPrimaryName();
				phoneNumber.put("countryCode", getCountryCode(phone));
				phoneNumber.put("phoneNumber", getPhoneNumber(phone));

				person.put("phone", phoneNumber);
			}

			people.put(person);
		}
		
		return people;
	}

	private Request createInvitationRequest(TemplateBundle data, final CreateTeamListener listener) {

		Request request = new PlainRequest ();
		request.setUrl(Constants.ApiEndpoints.loginUrl + "/sendInvitationV2");
		request.setContentType("application/json");
		request.setListener(listener);
		request.setMethod("POST");
		request.addHeader("token".toString(), new PreferenceStore(App.getInstance().getApplicationContext()).getUserToken());
		request.setBody(buildInvitationJson(data));

		return request;
	}

	/**
	 * Keeps only trailing characters. Values of up to 10 characters pass unchanged, 11 to 13 are
	 * cut to the last 10, and longer ones to the last 13. For example, the 12-character
	 * "+12345678901" becomes "2345678901".
	 */
	private String getPhoneNumber (String phoneNumber) {
		if (phoneNumber.length() <= 13 && phoneNumber.length() <= 10) {
			return phoneNumber;
		} else {
			if (phoneNumber.length() > 13) return phoneNumber.substring(phoneNumber.length() - 13);
			return phoneNumber.substring(phoneNumber.length() - 10);
		}
	}
	
	public void sendInvitation(TemplateBundle data, CreateTeamListener listener) {
		try {
			// Serializes request creation and hand-off across threads. Exceptions are printed, not
			// rethrown.
			synchronized (InvitationService.class) {
				AppUtils.executeRequest(createInvitationRequest(data, listener));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
