/*
 * Sends a feedback comment and category for the signed-in user under the action sendUserFeedback.
 * The body adds the user name, the organization display name and the contact count to the auth
 * object. The constructor rejects a null context or blank comment, and the category is not
 * checked.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserContact;
import com.synomex.model.integration.UserProfile;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

public class UserFeedbackEvent extends RestClientRequest
        implements ChatManager.ResponseCallback {
    private String comment;
    private String category;


    public UserFeedbackEvent(Context context, String comment, String category) throws Exception {
        super(context);

        // super(context) has already run with the context before this null check.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        if (AppUtils.isBlank(comment)) {
            throw new IllegalArgumentException("comment is null");
        }

        this.comment = comment;
        this.category = category;


    }

    @Override
    protected JSONObject buildRequestBody() {
        try {
            JSONObject root = buildAuthObject(context);

            root.put("category", category);
            root.put("comment", comment);
            // Failures loading the name or profile are contained here, so the feedback is still
            // sent without those fields.
            try {
                root.put("userName", AuthenticatedUser.getInstance().getName());
                root.put("organizationName", UserProfile.loadCurrent(context).getDisplayName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reaches the outer catch on failure, which drops the whole body.
            root.put("contactCount", UserContact.getCount());

            return root;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any other exception while building drops the whole body, comment included, and falls back to
        // the base body.
        return super.buildRequestBody();
    }


    @Override
    protected String getActionName() {
        return "sendUserFeedback";
    }


}
