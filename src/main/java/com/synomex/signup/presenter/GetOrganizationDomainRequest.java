/*
 * Builds a plain HTTP POST, not a socket event, asking the login service about an organization
 * domain. buildBody stores the JSON body on the request and configure sets the URL, content type
 * and method. reset calls only configure and does not rebuild the body.
 */
package com.synomex.signup.presenter;

import com.synomex.config.Constants;
import com.synomex.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrganizationDomainRequest extends Request {
    String domain;

    public GetOrganizationDomainRequest(String domain) {
        this.domain = domain;
    }

    // Builds the JSON body and stores it on the request.
    public JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "getOrganizationDomain");
        body.put("OrganizationDomain", this.domain);
        body.put("token", "abc");
        setBody(body.toString());

        return body;
    }

    public void configure() {
        setUrl(Constants.ApiEndpoints.loginUrl + "/getOrganizationDomain");
        setContentType("application/json");
        setMethod("POST");
    }

    @Override
    public void reset() {
        configure();
    }
}
