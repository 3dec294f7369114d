package com.synomex.signup.presenter;

import org.json.JSONObject;

/**
 * Creates the organization from the session's team name and domain. Its response supplies
 * organization and organizationId for acceptance and the profile update.
 */
public class SyncOrganizationRequest extends SocketRequest {
    public SyncOrganizationRequest(InviteSession session) throws Exception {
        super(session);
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("personID", session.personId);
            params.put("invitationID", session.personId);
            params.put("userID", session.userId);
            params.put("roleID", session.roleId);
            params.put("authorizationID", false);

            JSONObject org = new JSONObject();
            org.put("name", session.getTeamName());
            org.put("subdomain", session.getDomain());
            org.put("invitationsOnlyFlag", 0);
            org.put("organizationID", "");
            params.put("organization", org);

            params.put("action", getAction());
            params.put("token", "abc");
        }catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);
        try {
            // If "organization" or its "_id" is missing, neither field changes and the step
            // fails, so the later steps never send a stale or missing organization id.
            JSONObject organization = response.getJSONObject("organization");
            String organizationId = organization.getString("_id");
            session.organization = organization;
            session.organizationId = organizationId;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected String getAction() {
        return "syncOrganizationV2";
    }

}
