/*
 * Base class for request events. It holds an optional Looper that subclasses use to pick the
 * delivery thread, and the ResponseListener that receives results. Subclasses implement fire to
 * send the request. refreshToken calls the inherited notifyListener and fires the request again
 * once that call reports a non-null result.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Looper;

import com.synomex.model.ApiError;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ApiService;
import com.synomex.utils.LogUtils;

public abstract class ClientEvent extends ApiService {

    protected Looper looper;

    /**
     * Package-private, so subclasses in this package read it directly when they deliver results.
     */
    ResponseListener listener;


    public void setLooper(Looper looper) {
        this.looper = looper;
    }


    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }


    public void refreshToken(Context mContext){
        notifyListener(mContext, new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent e) {
                // An error is only logged; the event's own listener is not told, and with a null
                // result no retry happens.
                if (error!=null) {
                    LogUtils.error(ClientEvent.class.getSimpleName() + ".refreshToken() :: "
                            + "Error Msg: "+error.getErrorMessage()+" : Error Code :"+error.getStatusCode());
                }
                if (result!=null) {
                    // Retries the whole request through the subclass's fire.
                    fire();
                }
            }
        });
    }
    public abstract void fire();

    public ResponseListener getListener() {
        return listener;
    }
}
