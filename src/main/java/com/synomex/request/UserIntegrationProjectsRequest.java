/*
 * Requests projects for one integration from the getUserIntegrationProjects endpoint, using a
 * message template to supply the query.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.MessageTemplate;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class UserIntegrationProjectsRequest extends RestClientRequest implements
        ChatManager.ResponseCallback {
    private MessageTemplate command;

    /**
     * Construction fails for a null context or a null command, so buildParams can read the command
     * without checks.
     */
    public UserIntegrationProjectsRequest(Context context, MessageTemplate command) throws Exception {
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        if (command == null) {
            throw new NullPointerException("Command object is null");
        }

        this.command = command;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject json = buildAuthObject(context);
            // The template's integration ID, description and title are added to the auth object;
            // the description becomes the search field and the title becomes the default field.
            json.put("integrationID", command.getIntegrationId());
            json.put("searchField", command.getDescription());
            json.put("defaultField", command.getTitle());
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    protected String getEndpoint() {
        return "getUserIntegrationProjects";
    }
}
