/*
 * Asks the server, over the socket, to remove the current user from a group. fire requires a
 * listener, builds the payload and sends "resignFromGroupV2" with this object as the response
 * callback. On success the group is removed locally first, and then the listener is told, on the
 * set looper if there is one. A failure, or an exception in any of these steps, goes through
 * handleError. There, status 1101 triggers refreshToken instead of a listener call.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;
import com.synomex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class ResignFromGroupEvent extends ClientEvent implements ChatManager.ResponseCallback {

    private Context context;
    private Group groupRecord;

    public ResignFromGroupEvent(Context context, Group group) {
        super.init();
        this.context = context;
        this.groupRecord = group;
    }

    /**
     * Every exception inside is caught, so the method returns whatever emitedData holds at that
     * point: an empty object, or a payload without token or members.
     */
    protected JSONObject buildParams() throws JSONException {
        JSONObject emitedData = new JSONObject();
        try {
            //members
            GroupMember member = GroupService.getInstance().createCreatorMember(groupRecord);


            //activity payload

            emitedData = GroupService.getInstance().buildActivityPayload(5, groupRecord, member);

            //members array
            JSONArray members = new JSONArray();
            // The members array holds only the member created from the group's creator data.
            members.put(member.memberId);


            //token
            PreferenceStore preferenceStore = new PreferenceStore(context);
            String token = preferenceStore.getUserToken();
            // The user token comes from preferences and is added to the activity payload returned
            // by GroupService.
            emitedData.put("token", token);
            emitedData.put("groupMembers", members);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return emitedData;
    }

    @Override
    public void onSuccess(Object data) {
        // The cast sits outside handleSuccess's try, so a response that isn't a JSONObject throws
        // here instead of reaching handleError.
        handleSuccess((JSONObject) data);
    }

    public void handleSuccess(final JSONObject data) {

        try {
            // The local removal runs before the listener is called. If it throws, the listener
            // gets a -1 error even though the server call succeeded.
            removeGroupLocally(data);
            if (looper != null) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onResponse(null, data, ResignFromGroupEvent.this);
                    }
                });
            } else {
                getListener().onResponse(null, data, ResignFromGroupEvent.this);
            }
        } catch (Exception e) {
            this.handleError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("ResignFromGroupClientEvent :: onSuccess : Exception = " + e.getMessage());
        }
    }

    /**
     * The response data isn't used. The group is removed by the groupId of the Group given at
     * construction, using the application context.
     */
    protected void removeGroupLocally(JSONObject data) {
        Context context = App.getInstance().getApplicationContext();
        Group.removeGroupOrLeave(context, groupRecord.groupId);
    }

    @Override
    public void onFailure(Object data) {
        this.handleError((JSONObject) data);
    }

    protected String getEventName() {
        return "resignFromGroupV2";
    }

    /**
     * send group resign request.
     */
    @Override
    public void fire() {
        // Without a listener nothing is sent and nothing is reported; the error object is only
        // logged.
        if (getListener() == null) {
            ApiError error = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
            return;
        }

        try {
            JSONObject emitData = buildParams();
            // Passing this as the callback routes the server's answer to onSuccess or onFailure
            // above.
            sendEvent(getEventName(), emitData, this);
        } catch (Exception e) {
            LogUtils.logThrowable(ResignFromGroupEvent.class.getSimpleName(), e);
            this.handleError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("ResignFromGroupClientEvent :: fire : Exception = " + e.getMessage());
        }

    }

    public void handleError(final JSONObject object) {

        if (object != null) {
            KinsisLogger.logInfo( "ResignFromGroupClientEvent :: onError : " + object.toString() );
        }

        // Unlike SocketEventRequest, the listener here receives the original error JSON as its
        // data, along with the parsed error.
        final ApiError error = ApiError.parse(object);
        // Status 1101 calls refreshToken, and the listener is not notified.
        if (error.getStatusCode() == 1101) {
            refreshToken(context);
        } else {
            if (looper != null) {
                // When a looper is set, errors are posted to the main looper, not to that looper
                // as in handleSuccess.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        getListener().onResponse(error, object, ResignFromGroupEvent.this);
                    }
                });
            } else {
                getListener().onResponse(error, object, ResignFromGroupEvent.this);
            }
        }
    }
}
