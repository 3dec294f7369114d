/*
 * Looks up the device's public IP address from a configured URL, stores it in preferences and
 * reports it to the listener. fire posts the blocking lookup onto ChatManager.syncQueue.
 * fetchPublicIp reports success or an HTTP error to the listener itself and returns null only when
 * an exception is thrown; in that case fire sends a generic server error instead.
 */
package com.synomex.request;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.ApiError;
import com.synomex.network.RequestTask;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class PublicIpRequest extends ClientEvent {

    private String fetchPublicIp() {
        String publicIp = null;
        Response response;
        Exception error;
        try {
            final String GET_IP_URL = Constants.ServerUrls.publicIpUrl;
            response = new OkHttpClient().newCall(new Request.Builder().url(GET_IP_URL).get().build()).execute();
            // The body is read before the status check, so the text of an error response can
            // become the ApiError message.
            publicIp = response.body().string();
            if (response.isSuccessful()) {
                // Newlines become spaces, and only the stored copy is trimmed: a body of "ip\n" is
                // saved as "ip" but is passed on and returned as "ip ".
                publicIp = publicIp.replace('\n', ' ');
                new PreferenceStore(App.getInstance().getApplicationContext()).setPublicIp(publicIp.trim());
                if (listener != null) listener.onResult(null, publicIp, PublicIpRequest.this);
            } else {
                if (listener != null) {
                    ApiError apiError = new ApiError(response.code(), publicIp);
                    listener.onResult(apiError, null, PublicIpRequest.this);
                }
            }
            return publicIp;
        } catch (IOException e) {
            error = e;
            e.printStackTrace();
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        LogUtils.logThrowable("GetPublicIPFromNetworkServer", error);
        return null;
    }

    @Override
    public void fire() {
        ChatManager.syncQueue.post(new Runnable() {
            @Override
            public void run() {
                if (fetchPublicIp() == null) {
                    if (listener != null) {
                        ApiError apiError = new ApiError(RequestTask.serverErrorMessage);
                        listener.onResult(apiError, null, PublicIpRequest.this);
                    }
                }
            }
        });
    }
}
