package com.synomex.twiliovideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.synomex.model.ApiError;
import com.synomex.model.Contact2;
import com.synomex.request.ClientEvent;
import com.synomex.request.SocketEventRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.twiliovideo.params.CallParams;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.twilio.video.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One video or voice call at a time. The call is signalled through the app's backend: each step is
 * the socket event "videoCall", whose emitData the server hands to the other party as the server
 * event "videoCall" (callEvent ring, accept, reject, cancel or hangup), and the other party's
 * steps come back through ChatManager into handleCallEvent. The call's audio and video streams
 * belong to the video SDK's native media engine, which this build does not hold: the views here
 * show where they would play, mirrored and hidden as the camera and video settings say.
 */
public class CallManager {

    private static final String TAG = "CallManager";
    private static final String EVENT = "videoCall";

    public enum CallDirection {
        OUTGOING, INCOMING
    }

    public enum CallState {
        IDLE, CONNECTING, CONNECTED, OUTGOING_RINGING, INCOMING_RINGING, HANGING, MUTE, UNMUTE
    }

    /**
     * Told of every change of the call, on the main thread.
     */
    public interface CallListener {
        void onCallStateChanged(CallState newState);
    }

    private static CallManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CallListener callListener;
    private CallParams callParams;
    private Contact2 userDetails;
    private VideoView primaryVideo;
    private VideoView thumbnailVideo;
    /** The call in progress, null when there is none. */
    private String callId;
    private CallState state;
    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean frontCamera = true;
    private boolean muted;
    private boolean paused;
    private long connectedAt;

    private CallManager(Context context) {
        this.context = context;
    }

    public static synchronized CallManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    public void setCallParams(CallParams callParams) {
        this.callParams = callParams;
    }

    public void setUserDetails(Contact2 userDetails) {
        this.userDetails = userDetails;
    }

    public void setPrimaryVideo(VideoView primaryVideo) {
        this.primaryVideo = primaryVideo;
    }

    public void setThumbnailVideo(VideoView thumbnailVideo) {
        this.thumbnailVideo = thumbnailVideo;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        applyViews();
    }

    /**
     * Readies the call: an outgoing one waits to be placed (acceptCall), an incoming one rings.
     */
    public void connect() {
        if (callParams == null) {
            return;
        }
        if (callParams.isIncoming()) {
            // The caller may have given up before the screen came up.
            setState(callId != null ? CallState.INCOMING_RINGING : CallState.HANGING);
        } else if (state == null) {
            setState(CallState.IDLE);
        }
    }

    /**
     * Places an outgoing call (rings the other party) or answers the incoming one.
     */
    public void acceptCall() {
        paused = false;
        applyViews();
        if (callParams == null) {
            return;
        }
        if (!callParams.isIncoming()) {
            if (state == CallState.IDLE) {
                callId = AppUtils.generateId();
                send("ring");
                setState(CallState.OUTGOING_RINGING);
            }
        } else if (state == CallState.INCOMING_RINGING) {
            send("accept");
            setState(CallState.CONNECTING);
        }
    }

    /**
     * Joins the two parties' room; the call is then connected and its time runs.
     */
    public void joinRoom() {
        if (callId == null || state == CallState.HANGING) {
            return;
        }
        connectedAt = ChatUtils.now();
        setState(CallState.CONNECTED);
    }

    /**
     * Ends the call: a ringing incoming call is rejected, a ringing outgoing one cancelled.
     */
    public void hangUp() {
        if (callId != null) {
            if (state == CallState.INCOMING_RINGING) {
                send("reject");
            } else if (state == CallState.OUTGOING_RINGING || state == CallState.IDLE) {
                send("cancel");
            } else {
                send("hangup");
            }
        }
        endCall();
    }

    public void toggleMute() {
        muted = !muted;
        notifyState(muted ? CallState.MUTE : CallState.UNMUTE);
    }

    /**
     * Turns between the front camera (mirrored preview) and the back one.
     */
    public void switchCamera() {
        frontCamera = !frontCamera;
        applyViews();
    }

    /**
     * Turns the local video off when it is on and on when it is off; true when it is now on.
     */
    public boolean toggleLocalVideo() {
        localVideoEnabled = !localVideoEnabled;
        applyViews();
        return localVideoEnabled;
    }

    /**
     * The camera is given up while the call screen is in the background; placing or answering
     * the call takes it back.
     */
    public void pause() {
        paused = true;
        applyViews();
    }

    /**
     * The call screen is gone: a call still going is ended, and the views and listener let go.
     */
    public void release() {
        if (callId != null && state != CallState.HANGING) {
            hangUp();
        }
        callListener = null;
        primaryVideo = null;
        thumbnailVideo = null;
        userDetails = null;
        callParams = null;
        state = null;
        muted = false;
        paused = false;
        localVideoEnabled = true;
        frontCamera = true;
    }

    /**
     * The other party's step, as ChatManager receives it from the server. A ring while no call is
     * going opens the call screen to answer it; a ring during a call is rejected.
     */
    public void handleCallEvent(final JSONObject data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String event = data.optString("callEvent");
                String id = data.optString("callID");
                if ("ring".equals(event)) {
                    if (callId == null) {
                        callId = id;
                        showIncomingCall(data.optString("callerID"), data.optBoolean("isVideo"));
                    } else if (!callId.equals(id)) {
                        new CallEvent("reject", id, data.optString("callerID"), true).fire();
                    }
                    return;
                }
                if (callId == null || !callId.equals(id)) {
                    return;
                }
                if ("accept".equals(event)) {
                    joinRoom();
                } else {
                    endCall();
                }
            }
        });
    }

    private void showIncomingCall(String callerId, boolean isVideo) {
        Contact2 caller = Contact2.findByUserId(callerId);
        if (caller == null) {
            new CallEvent("reject", callId, callerId, true).fire();
            callId = null;
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_call_params", new CallParams(callerId, isVideo, true));
        bundle.putParcelable("extra_user_details", caller);
        Intent intent = new Intent(context, VideoSessionActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void endCall() {
        callId = null;
        connectedAt = 0;
        setState(CallState.HANGING);
    }

    private void send(String callEvent) {
        new CallEvent(callEvent, callId, callParams.getTargetId(), callParams.isIncoming()).fire();
    }

    private void setState(CallState newState) {
        state = newState;
        applyViews();
        notifyState(newState);
    }

    private void notifyState(final CallState newState) {
        if (callListener != null) {
            callListener.onCallStateChanged(newState);
        }
    }

    /**
     * The local preview shows while the call has video, the camera is on and the screen is in
     * front; the other party's video once the call is connected.
     */
    private void applyViews() {
        if (thumbnailVideo != null) {
            thumbnailVideo.setMirror(frontCamera);
            thumbnailVideo.setVisibility(videoEnabled && localVideoEnabled && !paused ? View.VISIBLE : View.GONE);
        }
        if (primaryVideo != null) {
            primaryVideo.setVisibility(videoEnabled && state == CallState.CONNECTED ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One step of a call, sent to the other party. A ring the server cannot deliver ends the call.
     */
    private class CallEvent extends SocketEventRequest {

        private final String callEvent;
        private final String id;
        private final String targetId;
        private final boolean incoming;
        private final boolean isVideo;
        private final long duration;

        CallEvent(String callEvent, String id, String targetId, boolean incoming) {
            super(CallManager.this.context);
            this.callEvent = callEvent;
            this.id = id;
            this.targetId = targetId;
            this.incoming = incoming;
            this.isVideo = videoEnabled;
            this.duration = connectedAt > 0 ? ChatUtils.now() - connectedAt : 0;
            setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object response, ClientEvent clientEvent) {
                    if (error != null) {
                        LogUtils.error(TAG + " : " + CallEvent.this.callEvent + " not delivered : " + error.getErrorMessage());
                        if ("ring".equals(CallEvent.this.callEvent) && id.equals(callId)) {
                            endCall();
                        }
                    }
                }
            });
            setLooper(Looper.getMainLooper());
        }

        @Override
        protected JSONObject buildParams() {
            try {
                String me = ChatUtils.getCurrentUserId();
                JSONObject emitData = new JSONObject();
                emitData.put("serverEvent", EVENT);
                emitData.put("callEvent", callEvent);
                emitData.put("callID", id);
                emitData.put("callerID", incoming ? targetId : me);
                emitData.put("calleeID", incoming ? me : targetId);
                emitData.put("senderUserID", me);
                emitData.put("isVideo", isVideo);
                emitData.put("duration", duration);
                emitData.put("createdDate", AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                return buildEmitPayload(context, new JSONArray().put(targetId), emitData);
            } catch (Exception e) {
                LogUtils.logThrowable(TAG, e);
            }
            return super.buildParams();
        }

        @Override
        protected String getEventName() {
            return EVENT;
        }
    }
}
