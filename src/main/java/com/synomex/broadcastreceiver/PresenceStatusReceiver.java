/*
 * Forwards typing-status and online-status broadcasts to the Handler given at construction. Each
 * becomes a message whose what is SHOW_TYPING_STATUS or SHOW_ONLINE_STATUS and whose data is the
 * intent's extras bundle. Null intents and other actions are dropped.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PresenceStatusReceiver extends BroadcastReceiver {
	
	public Handler handler;
	
	public static final int SHOW_TYPING_STATUS = 1;
	public static final int SHOW_ONLINE_STATUS = 2;

    public PresenceStatusReceiver(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Public, so a caller can post a status message without sending a broadcast. The handler must
     * be non-null.
     */
    public void dispatchStatus(int eventType, Bundle extras) {
    	Message message = new Message();
		message.what = eventType;
	    message.setData(extras);
	    
		handler.sendMessage(message);
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null) {
            return;
        }
		
		String action = intent.getAction();
		if(action.equals("${applicationId}.ACTION_SHOW_TYPING_STATUS")) {
			dispatchStatus(SHOW_TYPING_STATUS, intent.getExtras());
		}
		
		else if(action.equals("${applicationId}.ACTION_SHOW_ONLINE_STATUS")) {
			dispatchStatus(SHOW_ONLINE_STATUS, intent.getExtras());
		}
	}
}
