/*
 * Turns two broadcast actions into messages on the Handler passed to the constructor. The navigate
 * action sends what=100 carrying the group key, and the closed-window action sends an empty
 * what=101. Any other action sends nothing.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.synomex.utils.LogUtils;

public class GroupUpdateEventReceiver extends BroadcastReceiver {

	Handler handler;
	/**
	 * Kept between broadcasts, so an intent without the key extra forwards the key from an earlier
	 * one.
	 */
	String groupKey = null;
	

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtils.debug("GroupUpdateEventReceiver :: onReceive :: START");
		if (intent == null) {
			return;
		}
		
		LogUtils.debug("GroupUpdateEventReceiver :: onReceive :: intent action : " + intent.getAction());
		if(intent.hasExtra("extra_group_unikey"))
		{
			groupKey = intent.getStringExtra("extra_group_unikey");
		}
		if (intent.getAction().equalsIgnoreCase(
				"${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT")) {
			Message message = new Message();
			message.what = 100;
			message.obj = groupKey;
			handler.sendMessage(message);
		}
		else if (intent.getAction().equalsIgnoreCase(
				"${applicationId}.ACTION_CLOSED_WINDOW")) {
			handler.sendEmptyMessage(101);
		}
	}

	public GroupUpdateEventReceiver(Handler handler) {
		this.handler = handler;
	}
}
