/*
 * Restores the real-time sync connection for a user whose id is stored. When the network is
 * available it reconnects the shared SocketManager and requests a heavy sync. Otherwise it marks
 * every contact offline and cycles any existing socket.
 */
package com.synomex.service;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.AuthManager;
import com.synomex.model.UserContact;
import com.synomex.prefs.PreferenceStore;
import com.synomex.socket.SocketManager;
import com.synomex.utils.AppUtils;

public class SessionManager {

	private static SessionManager instance;
	
	private SessionManager() {}
	
	public static synchronized SessionManager getInstance () {
		if (instance == null)
			instance = new SessionManager ();
		return instance;
	}
	
	public SocketManager syncClient;
	
	public void startSync( Context context) {
		String userId = new PreferenceStore(context).getUserId();
		
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		
		// Nothing is done when AuthManager already reports the user as authenticated.
		if (AuthManager.getInstance().isAuthenticated()) {
			return;
		}
		
		if (AppUtils.isNetworkAvailable(context)) {
			reconnect();
			App.requestHeavySync();
		} else {
			UserContact.setAllOffline();
			syncClient = SocketManager.getInstance();
			// Disconnecting before connecting restarts an existing socket. Without one, nothing is
			// attempted.
			if (syncClient.socket != null) {
				syncClient.socket.disconnect();
				syncClient.socket.connect();
			}
		}
	}
	
	public void reconnect() {
		syncClient = SocketManager.getInstance();
		// Connecting only when not connected avoids opening a second connection.
		if (!syncClient.isConnected()) {
			syncClient.connect(); // Re-connect if client connection is lost.
		}
	}

}
