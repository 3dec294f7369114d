package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GraphRequestAsyncTask of Facebook core 4.42.0, which sends a batch of Graph requests
 * to Facebook's Graph host (a service not rebuilt here; GraphRequest, GraphResponse and the rest
 * stay the real library). It answers the "me" request with the profile of the device's Facebook
 * account (type com.facebook.auth.login) that the request's access token was made for, in the
 * fields the request asks for; any other request gets an error response.
 */
public class GraphRequestAsyncTask extends AsyncTask<Void, Void, List<GraphResponse>> {

    private final GraphRequestBatch requests;

    public GraphRequestAsyncTask(GraphRequestBatch requests) {
        this.requests = requests;
    }

    @Override
    protected List<GraphResponse> doInBackground(Void... params) {
        List<GraphResponse> responses = new ArrayList<>();
        for (GraphRequest request : requests) {
            JSONObject me = null;
            try {
                me = "me".equals(request.getGraphPath()) && request.getAccessToken() != null ? profile(request) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            responses.add(me != null ? new GraphResponse(request, null, me.toString(), me) : new GraphResponse(request, null,
                    new FacebookRequestError(null, new FacebookException("no answer on this machine for " + request.getGraphPath()))));
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<GraphResponse> responses) {
        GraphRequest.runCallbacks(requests, responses);
    }

    /** The token's account on this device, in the fields asked for (id and name by default). */
    private static JSONObject profile(GraphRequest request) throws JSONException {
        String userId = request.getAccessToken().getUserId();
        for (Account account : AccountManager.get(FacebookSdk.getApplicationContext()).getAccountsByType("com.facebook.auth.login")) {
            if (String.valueOf(account.name.hashCode() & 0x7fffffffL).equals(userId)) {
                String name = account.name.indexOf('@') < 0 ? account.name : account.name.substring(0, account.name.indexOf('@'));
                JSONObject all = new JSONObject().put("id", userId).put("name", name).put("first_name", name).put("email", account.name);
                JSONObject asked = new JSONObject();
                for (String field : request.getParameters().getString("fields", "id,name").split(",")) {
                    asked.putOpt(field.trim(), all.opt(field.trim()));
                }
                return asked;
            }
        }
        return null;
    }
}
