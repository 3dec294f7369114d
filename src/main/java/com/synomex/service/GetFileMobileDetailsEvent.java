package com.synomex.service;

import a.aa;
import a.ab;
import a.ac;
import a.v;
import a.x;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.RestClientRequest;
import com.synomex.utils.AppUtils;
import com.synomex.utils.EventLogger;
import com.synomex.utils.LogUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFileMobileDetailsEvent extends RestClientRequest {

    private JSONArray sourceIds = null;
    private JSONArray intIds = null;
    private boolean fromDatabase;

    public GetFileMobileDetailsEvent(Context context, JSONArray intIds) {
        super(context);
        this.intIds =intIds;

    }

    public GetFileMobileDetailsEvent(Context context,  boolean fromDatabase, JSONArray ids) {
        super(context);
        this.fromDatabase = fromDatabase;
        this.sourceIds = ids;
        this.intIds = null;
    }

    @Override
    protected ac sendRequest(String endpoint, JSONObject payload) throws IOException {
        // The ids are written to preferences before the request is built, so they are stored even
        // if the request later throws.
        LogUtils.info(logTag + " : fireEvent :: " + endpoint + " REQUEST ");
        cacheArrIntIds(payload);
        v JSON = v.a("application/json; charset=utf-8");

        x httpClient = new x();

        // The endpoint is appended to a fixed base, so getEventName() decides the final path
        // segment.
        String sendAllUrl = "https://service.example/api/" + endpoint;
        EventLogger.logEmit("Request URL = " + sendAllUrl);
        ab requestBody = ab.a(JSON, payload.toString());
        aa request = new aa.a_2()
                .a(sendAllUrl)
                .a(requestBody)
                .b();
        // Returns the call result directly; any IOException goes to the caller.
        return httpClient.a(request).a();
    }

    // Uses the ids given to the constructor unless they are to be read from the database
    private JSONArray loadIds() {

        // With the first constructor fromDatabase stays false, but loadIds is only reached when
        // intIds is null.
        if(!fromDatabase){
            return sourceIds;
        }
        JSONArray ids = new JSONArray();
        IntegrationDao dao = new IntegrationDao(getContext());

        // This line is only reached when fromDatabase is true, so the argument passed here is
        // always false.
        List<NotificationRecord> records = dao.getCustomIntegrations(!fromDatabase);

        if(records != null){
            for(NotificationRecord n : records){
                // Each record contributes its subtitle as an id; a null record list yields an
                // empty array.
                ids.put(n.getSubtitle());
            }
        }

        return ids;
    }

    @Override
    protected JSONObject buildParams() {

        try{

            JSONObject ob =  new JSONObject();
            // Stores the loaded ids back into intIds, so later builds reuse them instead of
            // reading the database again.
            intIds = intIds != null?intIds:loadIds();
            // A null array removes the key, so the payload then has no "arrIntID" and the cached
            // value becomes null.
            ob.put("arrIntID", intIds);
            ob.put("userID", AuthenticatedUser.getInstance().getUserId());
            ob.put("isZip", 1);

            return ob;

        }catch(Exception e){
            e.printStackTrace();
        }

        // Reached only if building the object above throws.
        return super.buildParams();
    }


    @Override
    protected void parseResponse(JSONObject response) {

        try{

            JSONArray fList = (JSONArray) AppUtils.getValue(response, "filesList");

            if(fList != null){

                for(int i = 0 ; i < fList.length() ; i++){

                    JSONObject fObj = fList.getJSONObject(i);

                    if(fObj != null){

                        String fName =  (String) AppUtils.getValue(fObj, "fNm");
                        String fUrl = (String) AppUtils.getValue(fObj, "fUrl");

                    }

                }

            }


        }catch(Exception e){
            e.printStackTrace();
            EventLogger.logInfo("GetFileMobileDetailsClientEvent :: parseResponse : Exception = " + e.getMessage());
        }

    }

    @Override
    protected String getEventName() {
        return "getFileMobileDetails";
    }

    @Override
    public void fire() {

        // When offline, the request is never sent; the caller gets an error with code -1 through
        // onError instead.
        if(!AppUtils.isNetworkAvailable(context)){
            try{
                int responseCode = -1;
                ApiError apiError = new ApiError(responseCode, getContext().getString(R.string.network_connection_unavailable));
                String debugTAg = getClass().getSimpleName();
                LogUtils.error(debugTAg + " = " + apiError.toString());
                JSONObject eventJSONObject = apiError.toJson();
                onError(eventJSONObject);
            }catch(Exception e){
                e.printStackTrace();
            }
            return;
        }
        super.fire();

    }

    private void cacheArrIntIds(JSONObject payload){
        try{

            // The file sync flag is set even when the payload carries no ids.
            new PreferenceStore(App.getInstance().getApplicationContext()).setFileSync(true);

            JSONArray integrationArrayIds = (JSONArray) AppUtils.getValue(payload, "arrIntID");

            // A missing "arrIntID" stores null rather than an empty array string.
            String data = integrationArrayIds == null ? null : integrationArrayIds.toString();
            new PreferenceStore(App.getInstance().getApplicationContext()).putString("arrIntID", data);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
