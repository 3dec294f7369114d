package com.synomex.scroll;

import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;

/**
 * Result of a request: the error (null on success), the result and the request itself.
 * Implementors name the callback after their own use; each default hands on to the next name,
 * round to the first, so whichever one a request fires reaches the one the implementor overrides.
 */
public interface ResponseListener {

    default void onResponse(ApiError error, Object result, ClientEvent event) { onRequestComplete(error, result, event); }

    default void onRequestComplete(ApiError error, Object result, ClientEvent event) { onFinish(error, result, event); }

    default void onFinish(ApiError error, Object result, ClientEvent event) { onComplete(error, result, event); }

    default void onComplete(ApiError error, Object result, ClientEvent event) { onRequestFinished(error, result, event); }

    default void onRequestFinished(ApiError error, Object result, ClientEvent event) { onResult(error, result, event); }

    default void onResult(ApiError error, Object result, ClientEvent event) { onEvent(error, result, event); }

    default void onEvent(ApiError error, Object result, ClientEvent event) { onItemsUpdated(error, result, event); }

    default void onItemsUpdated(ApiError error, Object result, ClientEvent event) { onGroupAction(error, result, event); }

    default void onGroupAction(ApiError error, Object result, ClientEvent event) { onGroupCreateResult(error, result, event); }

    default void onGroupCreateResult(ApiError error, Object result, ClientEvent event) { onResponse(error, result, event); }
}
