/*
 * Accepts a broadcast and takes no action on it, since onReceive has an empty body.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReloadConfigReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
