/*
 * Receives a BaseRequest back when it succeeds, fails or completes.
 */
package com.synomex.request;

public interface ResultCallback {

    public void onSuccess(BaseRequest request);
    public void onFailure(BaseRequest request);
    public void onComplete(BaseRequest request);
}
