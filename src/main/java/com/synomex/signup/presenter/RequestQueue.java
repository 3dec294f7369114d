/*
 * Runs the invitation sign-up steps one at a time, in a fixed order, over one shared
 * InviteSession. start builds six requests and fires the head. Each request reports back through
 * onComplete, which on success drops the head and fires the next, and on error re-sends the same
 * head. The order matters because each step's buildParams reads session fields that earlier steps'
 * handleResponse filled in.
 */
package com.synomex.signup.presenter;

import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue implements ResponseListener {
    private List<SocketRequest> pending;
    private List<SocketRequest> completed;
    private SocketRequest.Listener listener;
    protected InviteSession session;

    public RequestQueue(InviteSession session) {
        this.session = session;
        // Preset before any request is built; the create-user, sync and accept steps send it as
        // roleID.
        this.session.roleId = "5513ef90540b17f2d9634755";
    }

    @SuppressWarnings("WeakerAccess")
    private SocketRequest createRequest(int type) throws Exception {
        // Maps the step codes used in buildQueue to their factories; an unknown code yields null.
        switch (type) {

            case 100:
                return createAuthenticationRequest();
            case 101:
                return createProcessInviteRequest();
            case 102:
                return createCreateUserRequest();
            case 103:
                return createSyncOrganizationRequest();
            case 104:
                return createAcceptInvitationRequest();
            case 105:
                return createUpdateProfileRequest();
        }

        return null;
    }


    @SuppressWarnings("WeakerAccess")
    private void addCompleted(SocketRequest r) {
        if (completed == null) {
            completed = new ArrayList<>();
        }
        completed.add(r);
    }

    @SuppressWarnings("WeakerAccess")
    private GetAuthenticationMethodRequest createAuthenticationRequest() throws Exception {
        GetAuthenticationMethodRequest auth =  new GetAuthenticationMethodRequest(session);
        auth.requestType = 100;
        auth.setListener(this);
        return auth;
    }

    private SyncOrganizationRequest createSyncOrganizationRequest() throws Exception {
        SyncOrganizationRequest r =  new SyncOrganizationRequest(session);
        r.requestType = 103;
        r.setListener(this);
        return r;
    }

    private ProcessInviteRequest createProcessInviteRequest() throws Exception {
        ProcessInviteRequest r =  new ProcessInviteRequest(session);
        r.requestType = 101;
        r.setListener(this);
        return r;
    }

    private CreateInvitationUserRequest createCreateUserRequest() throws Exception {
        CreateInvitationUserRequest r =  new CreateInvitationUserRequest(session);
        r.requestType = 102;
        r.setListener(this);
        return r;
    }

    private AcceptInvitationRequest createAcceptInvitationRequest() throws Exception {
        AcceptInvitationRequest r =  new AcceptInvitationRequest(session);
        r.requestType = 104;
        r.setListener(this);
        return r;
    }

    private UpdateProfileRequest createUpdateProfileRequest() throws Exception {
        UpdateProfileRequest r =  new UpdateProfileRequest(session);
        r.requestType = 105;
        r.setListener(this);
        return r;
    }

    private void executeWithCallback() {
        // Unlike onComplete, a failure here is reported to the listener at once with the head's
        // type and is not retried; on success the head is fired only if it is the profile update.
        AppUtils.executeWithListener(new ResponseListener() {
            @Override
            public void onComplete(ApiError error, Object response, ClientEvent event) {
                if (error != null || response == null) {
                    if (listener != null) {
                        listener.onRequestFailed(error != null ? error.getErrorMessage() : null, pending.get(0).requestType);
                    }
                    return;
                }

                if (response != null) {
                    SocketRequest next = pending.get(0);

                    if (next != null && next instanceof UpdateProfileRequest) {
                        next.fire();
                    }

                }
            }
        });

    }

    public void buildQueue() {
        try{
            pending = new ArrayList<>();
            // The order sets the data flow: 100 stores validationKey and invitationId, 101 uses
            // them and stores personId, 102 stores userId, 103 stores the organization, and 104
            // and 105 send what was gathered. If a constructor throws, the later steps are never
            // added.
            pending.add(createRequest(100));
            pending.add(createRequest(101));
            pending.add(createRequest(102));
            pending.add(createRequest(103));
            pending.add(createRequest(104));
            pending.add(createRequest(105));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete(ApiError error, Object model, ClientEvent request) {
        // Failures are retried on the same head: attempts goes from 0 to 1 and from 1 to 2 with a
        // re-send each time. The third failure, seen with attempts at 2, is reported, and the
        // request stays at the head.
        if(error != null) {
            SocketRequest req = pending.get(0);
            if (req.attempts > 1) {
                listener.onRequestFailed(error.getErrorMessage(), req.requestType);
            } else {
                req.attempts++;
                runNext();
            }
            return;
        }

        // On success the head leaves pending before runNext, which then fires the following step.
        addCompleted(pending.get(0));
        pending.remove(0);
        runNext();
    }

    public void setListener(SocketRequest.Listener listener) {
        this.listener = listener;
    }

    public void start() {
        buildQueue();
        runNext();
    }

    public void runNext() {
        if (pending.size() == 0) {
            if (listener != null) {
                listener.onQueueEmpty();
            }
            return;
        }

        SocketRequest request = pending.get(0);
        // the profile update is fired from a callback instead of directly
        if (request instanceof UpdateProfileRequest) {
            executeWithCallback();
        } else {
            request.fire();
        }

        // onRequestComplete is called as soon as the request is fired, before any reply arrives,
        // so it marks the start of a step rather than its end.
        if (listener != null) {
            listener.onRequestComplete(request);
        }
    }
}
