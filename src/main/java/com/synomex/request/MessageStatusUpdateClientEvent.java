/*
 * Reports the delivered, read and deleted state of chat messages to the server and, on success,
 * records locally when each state was notified and stores the scores the server returns. Messages
 * come either from the pending receipts in the database or from a single supplied message. fire
 * builds one emitData entry per message and sends it through ChatManager.sendMessageStatusUpdate
 * with this object as the callback. Success processing runs on ChatManager.resetPwdQueue, writes
 * all messages in one content-provider batch and then notifies the listener, through looper when
 * set. Error status 1101 goes to notifyListener and re-fires when that returns a response; other
 * errors go to the listener.
 */
package com.synomex.request;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Handler;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class MessageStatusUpdateClientEvent extends ClientEvent implements ChatManager.ResponseCallback {

    private Context context;
    private List<ChatMessage> messages;
    public MessageStatusUpdateClientEvent(Context context) throws Exception {
        super.init();
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        // loadMessages uses the application context, so it can run before this.context is
        // assigned.
        this.messages = loadMessages();
        this.context = context;
    }



    public MessageStatusUpdateClientEvent(Context context, ChatMessage message) throws Exception {
        super.init();
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        this.messages = new ArrayList<>();
        messages.add(message);
        this.context = context;
    }

    private List<ChatMessage> loadMessages() {
        return ChatMessage.getPendingReceipts(App.getInstance().getApplicationContext());
    }

    /**
     * The request is the auth object plus "emitData", an array holding one status object per
     * message, in list order.
     */
    private JSONObject buildRequest() throws JSONException {
        JSONArray array = buildStatusPayload();
        JSONObject request = this.buildAuthObject(context);
        request.put("emitData", array);
        return request;
    }

    private JSONArray buildStatusPayload() throws JSONException {
        JSONArray resultArray = new JSONArray();
        String timeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        for( ChatMessage message : messages) {
            JSONObject messageObject = new JSONObject();
            messageObject.put("serverEvent", "messageStatusUpdate");
            messageObject.put("targetID", message.targetId);
            messageObject.put("senderUserID", message.senderId);
            messageObject.put("targetType", message.getTargetType());
            messageObject.put("messageID", message.messageId);
            // Delete fields are sent when deleteDate is positive or the message is flagged
            // deleted; deletedBy is always the current user, not the message's sender.
            if (message.deleteDate > 0 || message.isMessageDeleted()) {
                messageObject.put("deleteDate", AppUtils.formatDate(message.deleteDate, timeFormat));
                messageObject.put("deletedBy", AuthenticatedUser.getInstance().getUserId());
            }
            // A zero or negative date counts as not set, so deliveredDate and readDate are omitted
            // rather than sent as empty.
            if (message.deliveryDate > 0) {
                messageObject.put("deliveredDate", AppUtils.formatDate(message.deliveryDate, timeFormat));
            }
            if (message.readDate > 0) {
                messageObject.put("readDate", AppUtils.formatDate(message.readDate, timeFormat));
            }
            messageObject.put("messageScore", message.messageScore);
            // emitUsers always starts with the sender. For a group, every member of the locally
            // known group is added, so the sender may appear twice. If the group or its members are
            // not found, only the sender is listed.
            JSONArray users = new JSONArray();
            users.put(message.senderId);
            if (message.isGroupChat()) {
                Group group = Group.findByGroupId(message.targetId);
                if (group != null && group.members != null) {
                    for (GroupMember member : group.members) {
                        users.put(member.memberId);
                    }
                }
            } else {
                // For a direct chat, emitUsers is exactly [senderId, targetId].
                users.put(message.targetId);
            }
            messageObject.put("emitUsers", users);
            resultArray.put(messageObject);
        }
        return resultArray;
    }

    @Override
    public void onError(Object data) {
        handleUpdateError((JSONObject)data);
    }

    @Override
    public void onSuccess(Object data) {
        handleUpdateSuccess((JSONObject)data);
    }

    /**
     * Work is posted to resetPwdQueue, so this returns at once and the listener is called later
     * from that queue or from looper.
     */
    public void handleUpdateSuccess(final JSONObject response) {
        ChatManager.resetPwdQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ContentProviderOperation> messagesToUpdate = new ArrayList<>();
                    JSONArray array = (JSONArray) AppUtils.getJsonValue(response, "messages");
                    Map<String, Long> resultMap = new HashMap<>();
                    // Without a "messages" array no local row is updated, but the listener is
                    // still told of success.
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject messageObject = array.getJSONObject(i);
                            String messageId = (String) AppUtils.getJsonValue(messageObject, "messageID");
                            Number score = (Number) AppUtils.getJsonValue(messageObject, "messageScore");
                            // A missing messageScore maps to null, and because the key is still
                            // present, null is then passed to setMessageScore for that message.
                            Long messageScore = score != null ? Long.valueOf(score.longValue()) : null;
                            resultMap.put(messageId, messageScore);
                        }
                        // Every message that was sent is updated, not only those named in the
                        // reply; each status that has a date gets its notified date set to the
                        // current time.
                        for (ChatMessage message: messages) {
                            if (message.readDate != 0) {
                                message.readNotifiedDate = ChatUtils.now();
                            }
                            if (message.deliveryDate != 0) {
                                message.deliveryNotifiedDate = ChatUtils.now();
                            }
                            if (message.deleted) {
                                message.deleteNotifiedDate = ChatUtils.now();
                            }
                            // Example: a reply entry {"messageID":"m1","messageScore":7} gives the
                            // local message m1 a score of 7.
                            if (resultMap.containsKey(message.getMessageId())) {
                                message.setMessageScore(resultMap.get(message.getMessageId()));
                            }
                            messagesToUpdate.add(message.buildUpdateOperation());
                        }
                        // All update operations go in one batch to the "com.alphabiov3.database"
                        // authority; if it throws, the catch below runs and the listener is not
                        // called.
                        context.getContentResolver().applyBatch("com.alphabiov3.database", messagesToUpdate);
                    }
                    if (looper != null) {
                        new Handler(looper).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponse(null, response, MessageStatusUpdateClientEvent.this);
                            }
                        });
                    } else {
                        listener.onResponse(null, response, MessageStatusUpdateClientEvent.this);
                    }
                } catch(Exception e) {
                    // Exceptions here are only logged; the listener gets no callback for this
                    // request.
                    KinsisLogger.logDebug("MessageStatusUpdateClientEvent :: onSuccess : Exception : " + e.getMessage());
                    e.printStackTrace();
                }
            }});
    }

    public void handleUpdateError(final JSONObject json) {
        if (json != null) {
            KinsisLogger.logInfo("MessageStatusUpdateClientEvent :: onError : " + json.toString());
        }
        final ApiError error = ApiError.parse(json);
        // On status 1101, notifyListener is called with a one-off listener; the request fires
        // again only if that returns a non-null response, and the original listener is not told of
        // this error.
        if (error.getStatusCode() == 1101) {
            this.notifyListener(context, new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object response, ClientEvent clientEvent) {
                    if (response != null) {
                        MessageStatusUpdateClientEvent.this.fire();
                    }
                }});
        } else if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(error, null, MessageStatusUpdateClientEvent.this);
                }
            });
        } else {
            this.listener.onResponse(error, null, this);
        }
    }

    @Override
    public void fire() {
        if (listener == null) {
            ApiError error = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(LoginClientEvent.class.getSimpleName() + " = " + error.toString());
            return;
        }
        try {
            // An empty or null message list returns without sending and without any callback.
            if (messages == null || messages.isEmpty()) { // invalid state
                return;
            }
            JSONObject object = buildRequest();
            ChatManager service = ChatManager.getInstance(context);
            service.sendMessageStatusUpdate(object, this);
        } catch (Exception e) {
            LogUtils.logThrowable(MessageStatusUpdateClientEvent.class.getSimpleName(), e);
            // Build or send failures reach the listener as the unable-to-login string with status
            // -1.
            handleUpdateError(new ApiError(-1, context.getResources().getString(R.string.unable_to_login)).toJson());
            KinsisLogger.logInfo("MessageStatusUpdateClientEvent :: fire : Exception : " + e.getMessage());
        }
    }
}
