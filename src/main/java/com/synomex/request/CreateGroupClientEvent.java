/*
 * Sends a "createGroupV3" socket event. Its parameters come from a Group through GroupService, or
 * from a prebuilt JSON payload when the second constructor is used. On success, the reply is
 * handled on ChatManager.storageQueue: ChatManager records the new group first, then the listener
 * gets the payload, on the looper's thread if one is set. A failure in that step becomes an
 * ApiError with a localized message that is passed to handleError.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.model.Group;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class CreateGroupClientEvent extends SocketEventRequest implements ChatManager.ResponseCallback {

    private Context context;
    private Group group;

    public CreateGroupClientEvent(Context context,Group group) throws Exception {
        super(context);
        if (context == null)
            throw new IllegalArgumentException("Invalid context");

        // Only the Group constructor requires a non-null value; the payload constructor accepts
        // whatever payload it is given.
        if (group == null)
            throw new NullPointerException("Group instance is null");

        this.context = context;
        this.group = group;
    }

    /**
     * Set only by the second constructor, where group stays null; buildParams relies on that to
     * choose its source.
     */
    JSONObject payload;

    public CreateGroupClientEvent(Context context, JSONObject payload) throws Exception {

        super(context);
        if (context == null)
            throw new IllegalArgumentException("Invalid context");

        this.context = context;
        this.payload = payload;
    }

    @Override
    protected JSONObject buildParams(){
        try {
            // With no group, the stored payload is returned as is, even if it is null.
            if (group==null) return payload;
            return GroupService.getInstance().buildCreateGroupPayload(group);
        } catch (Exception e) {
            e.printStackTrace();
            // If building from the group throws, the superclass parameters are used instead.
            return super.buildParams();
        }
    }

    @Override
    public void handleSuccess(final JSONObject payload) {
        // The work runs on the storage queue, so handleGroupCreated finishes before the listener
        // is notified.
        ChatManager.storageQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatManager.getInstance(context).handleGroupCreated(payload);

                    if(looper != null){
                        new Handler(looper).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponse(null,payload,CreateGroupClientEvent.this);
                            }
                        });
                    }else{
                        listener.onResponse(null,payload,CreateGroupClientEvent.this);
                    }
                }catch (Exception e){
                    // This catches failures in handleGroupCreated and in a direct listener call.
                    // With a looper set, a listener exception happens later on that thread and is
                    // not caught here.
                    ApiError error = new ApiError(-1,context.getResources().getString(R.string.could_not_create_group));
                    handleError(error.toJson());
                    KinsisLogger.logDebug("CreateNewGroupV3ClientEvent :: parseResponse : Exception = "+e.getMessage());
                }
            }
        });
    }

    @Override
    protected String getEventName() {
        return "createGroupV3";
    }




}
