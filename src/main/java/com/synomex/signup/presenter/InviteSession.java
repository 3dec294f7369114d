/*
 * Carries the ids that each request in the invitation queue stores from its reply for the requests
 * after it.
 */
package com.synomex.signup.presenter;

import com.synomex.flow.FlowData;

import org.json.JSONObject;

public class InviteSession extends FlowData {
    public String validationKey;
    public String invitationId;
    public String personId;
    public String roleId;
    public String organizationId;
    public JSONObject organization;
    public String userId;
}
