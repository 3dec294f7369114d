package com.synomex.scroll;

import com.synomex.network.Response;

/**
 * Outcome of a plain HTTP request (network.Request run by RequestTask, FileUploadTask or a search
 * task). Success and failure each go by several names; each default hands on to the next name of
 * its kind, so whichever one a task fires reaches the one the implementor overrides. The last
 * of each kind ends the chain for an implementor that takes no interest in that outcome.
 */
public interface CreateTeamListener {

    default void onSuccess(Response response) { onResponse(response); }

    default void onResponse(Response response) { onSearchResult(response); }

    default void onSearchResult(Response response) { onContactEvent(response); }

    default void onContactEvent(Response response) { onSyncCallback(response); }

    default void onSyncCallback(Response response) { onGroupImageUpdated(response); }

    default void onGroupImageUpdated(Response response) { onGroupIconUploaded(response); }

    default void onGroupIconUploaded(Response response) { }

    default void onFailure(Response response) { onError(response); }

    default void onError(Response response) { onSearchError(response); }

    default void onSearchError(Response response) { onContactEventDone(response); }

    default void onContactEventDone(Response response) { onIconUpdateFailed(response); }

    default void onIconUpdateFailed(Response response) { }
}
