/*
 * On every broadcast it receives, this receiver starts a session sync through SessionManager and
 * then tells the static service listener, if one is set, that the network changed.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synomex.service.SynomexService;
import com.synomex.service.SessionManager;
import com.synomex.utils.LogUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	public static final String TAG = "NetworkChangeReceiver";
	/**
	 * Shared by all instances; when it is null, only the sync runs.
	 */
	private static SynomexService.ServiceListener listener;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtils.info(TAG + ": NetworkChangeReceiver :: onReceive :: START");
        SessionManager.getInstance().startSync(context);

		if(listener != null){
			listener.onNetworkChanged();
		}
	}
}
