package com.synomex.scroll;

import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;

/**
 * Told of the server's answer to a change of a group's members.
 */
public interface MemberChangeListener {
    void onGroupAction(ApiError error, Object response, ClientEvent event);
}
