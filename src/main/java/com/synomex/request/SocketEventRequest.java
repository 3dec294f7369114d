/*
 * Base class for socket events. fire requires a listener. It takes the subclass's buildParams,
 * adds the user token and sends under getEventName, with this object as the callback. A success
 * runs the handleResponse hook and then notifies the listener, on the set looper if there is one.
 * A failure, or an exception in fire or handleSuccess, goes through handleError.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.model.ApiError;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class SocketEventRequest extends ClientEvent implements ChatManager.ResponseCallback {
	/**
	 * Read by fire for the token, by handleError for refreshToken, and by subclasses through
	 * getContext.
	 */
	protected Context context;
    public SocketEventRequest(Context context){
    	super.init();
    	this.context = context;
    }

    /**
     * Default empty payload; subclasses override it. fire always puts "token" into whatever this
     * returns, so a subclass's own "token" value is overwritten.
     */
    protected JSONObject buildParams()
    {
        return new JSONObject();
    }

    @Override
    public void onFailure(Object data) {
    	this.handleError((JSONObject) data);
    }
    
    /**
     * Empty hook that runs before the listener on success; an exception from an override becomes a
     * -1 error in handleError.
     */
    protected void handleResponse(JSONObject data)
    {
    	
    }
   
    /**
     * Subclasses override this; the empty default is also used in the log lines.
     */
    protected String getEventName()
    {
        return "";
    }
    
    @Override
    public void onSuccess(Object data) {
    	// The cast sits outside handleSuccess's try, so data that isn't a JSONObject throws here.
    	handleSuccess((JSONObject) data);
    }
    public void handleSuccess(final JSONObject data){
    	try {
    		handleResponse(data);
    		
    		if(looper != null){
    			new Handler(looper).post(new Runnable() {
					@Override
					public void run() {
						getListener().onResponse(null, data, SocketEventRequest.this);

					}
				});
    		}else{
    			// On this direct path, an exception thrown by the listener is caught below and
    			// passed to handleError, which calls the listener again with an error.
    			getListener().onResponse(null, data, SocketEventRequest.this);		
    		}

    	} catch (Exception e) {
    		LogUtils.error("SocketClientEventRequest.onSuccess() :: Exception : "+e.getMessage());
    		this.handleError(new ApiError(-1, e.getMessage()).toJson());
    		KinsisLogger.logEmit("SocketClientEventRequest :: onSuccess : Exception = " + e.getMessage() + ", Event :" + getEventName());
    	}
    }
    
    @Override
    public void fire() {
    	// Without a listener nothing is sent; the error is only logged, not passed on.
    	if(getListener() == null){
    		ApiError error = new ApiError(-1, "Web socket should not be null");
    		LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
    		return;
    	}    	
    	try {
            JSONObject emitData = buildParams();
            // A new PreferenceStore is created on each fire to read the current user token.
            emitData.put("token",new PreferenceStore(context).getUserToken());
            sendEvent(getEventName(), emitData, this);

    	} catch (Exception e) {
    		LogUtils.logThrowable("SocketClientEventRequest.fire() :: Exception  " , e);
    		this.handleError(new ApiError(-1, e.getMessage()).toJson());
    		KinsisLogger.logDebug("SocketClientEventRequest :: fire : Exception = " + e.getMessage() + ", Event :" + getEventName());
    	}
        
    }
    
    public void handleError(final JSONObject object) {
    	if(object!= null) {
    		KinsisLogger.logInfo("SocketClientEventRequest :: onError :" + object.toString() + ", Event :" + getEventName());
    	}
    	// The listener receives the parsed error and null data. Status 1101 is logged as an
    	// invalid token and calls refreshToken without notifying the listener.
    	final ApiError error = ApiError.parse(object);
    	if (error.getStatusCode() == 1101) {
    		LogUtils.error("SocketClientEventRequest.onError() :: Invalid Token : code : " + error.getStatusCode());
    		refreshToken(this.context);
		} else {
    		if(looper!=null) {
    			// Errors go to the main looper whenever a looper is set, even if it is a different
    			// one from the looper used for success.
    			new Handler(Looper.getMainLooper()).post(new Runnable() {

    				@Override
    				public void run() {
    					getListener().onResponse(error, null, SocketEventRequest.this);
    				}
    			});
    		}else {
    			getListener().onResponse(error, null, this);
    		}
		}
    }

	/**
	 * Used by subclasses, for example to build an auth object from this context.
	 */
	protected Context getContext(){
		return context;
	}
}
