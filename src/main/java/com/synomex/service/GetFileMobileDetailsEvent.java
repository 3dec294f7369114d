/*
 * Asks the file service which bundle files belong to a set of integration ids, then downloads each
 * listed file into the app directory and unpacks zips in place. buildParams gathers the ids,
 * either from the constructor or from stored custom integrations. sendRequest saves those ids and
 * a sync flag to preferences, then POSTs the payload. parseResponse walks "filesList" and passes
 * each name and URL to saveBundle. Each path is checked through canonical paths, so no file is
 * written outside the app directory.
 */
package com.synomex.service;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.RestClientRequest;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class GetFileMobileDetailsEvent extends RestClientRequest {

    /**
     * Read by loadIds only when fromDatabase is false; only the second constructor sets it.
     */
    private JSONArray sourceIds = null;
    /**
     * Once buildParams resolves the ids they are kept here, so later builds reuse the same array.
     */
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
    protected Response sendRequest(String endpoint, JSONObject payload) throws IOException {
        LogUtils.info(logTag + " : fireEvent :: " + endpoint + " REQUEST ");
        cacheArrIntIds(payload);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient httpClient = new OkHttpClient();

        // The endpoint is appended to the file service's base, so getEventName() decides the
        // final path segment.
        String sendAllUrl = Constants.ServerUrls.fileServiceUrl + "/" + endpoint;
        KinsisLogger.logEmit("Request URL = " + sendAllUrl);
        RequestBody requestBody = RequestBody.create(JSON, payload.toString());
        Request request = new Request.Builder()
                .url(sendAllUrl)
                .post(requestBody)
                .build();
        return httpClient.newCall(request).execute();
    }

    // Uses the ids given to the constructor unless they are to be read from the database
    private JSONArray loadIds() {

        if(!fromDatabase){
            return sourceIds;
        }
        JSONArray ids = new JSONArray();
        IntegrationDao dao = new IntegrationDao(getContext());

        // fromDatabase is true in this branch, so false is passed. A null record list yields an
        // empty array.
        List<NotificationRecord> records = dao.getCustomIntegrations(!fromDatabase);

        if(records != null){
            for(NotificationRecord n : records){
                ids.put(n.getSubtitle());
            }
        }

        return ids;
    }

    @Override
    protected JSONObject buildParams() {

        // "isZip" is always 1. Any exception, such as one raised while reading the authenticated
        // user, falls back to the base class's params.
        try{

            JSONObject ob =  new JSONObject();
            // If both intIds and the loaded ids are null, org.json's put with a null value leaves
            // "arrIntID" out of the payload.
            intIds = intIds != null?intIds:loadIds();
            ob.put("arrIntID", intIds);
            ob.put("userID", AuthenticatedUser.getInstance().getUserId());
            ob.put("isZip", 1);

            return ob;

        }catch(Exception e){
            e.printStackTrace();
        }

        return super.buildParams();
    }


    @Override
    protected void parseResponse(JSONObject response) {

        try{

            JSONArray fList = (JSONArray) AppUtils.getJsonValue(response, "filesList");

            if(fList != null){

                for(int i = 0 ; i < fList.length() ; i++){

                    JSONObject fObj = fList.getJSONObject(i);

                    if(fObj != null){

                        String fName =  (String) AppUtils.getJsonValue(fObj, "fNm");
                        String fUrl = (String) AppUtils.getJsonValue(fObj, "fUrl");
                        saveBundle(fName, fUrl);

                    }

                }

            }


        }catch(Exception e){
            e.printStackTrace();
            KinsisLogger.logInfo("GetFileMobileDetailsClientEvent :: parseResponse : Exception = " + e.getMessage());
        }

    }

    /**
     * Fetches one of the web apps' files into their storage folder; a zip is unpacked there.
     */
    private void saveBundle(String fileName, String fileUrl) throws IOException {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileUrl)) {
            return;
        }
        // fileName may contain subfolders: "web/app.zip" gives appDir/web/app.zip, with folder
        // appDir/web.
        File target = new File(AppUtils.getAppDirectory(), fileName);
        if (!isInside(new File(String.valueOf(AppUtils.getAppDirectory())), target)) {
            return;
        }
        File folder = target.getParentFile();
        folder.mkdirs();
        Response response = executeRequest(fileUrl);
        // The finally closes the response on every path, including non-success codes and stream
        // failures.
        try {
            if (!response.isSuccessful()) {
                return;
            }
            InputStream in = response.body().byteStream();
            // The check ignores case. "App.ZIP" is unpacked into folder, and the target file
            // itself is never written. Any other name is copied byte for byte to target.
            if (fileName.toLowerCase().endsWith(".zip")) {
                ZipInputStream zip = new ZipInputStream(in);
                try {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        File out = new File(folder, entry.getName());
                        // An entry name such as "../../x" resolves outside folder and is skipped.
                        if (!isInside(folder, out)) {
                            continue;
                        }
                        if (entry.isDirectory()) {
                            out.mkdirs();
                        } else {
                            // A file entry may come before its directory entry, so its parents are
                            // created here.
                            out.getParentFile().mkdirs();
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // each copy writes exactly one entry.
                            copy(zip, out);
                        }
                    }
                } finally {
                    zip.close();
                }
            } else {
                copy(in, target);
                in.close();
            }
        } finally {
            response.close();
        }
    }

    /**
     * The trailing separator makes this a true directory-prefix test. With dir /a/b, /a/b/c
     * passes, while /a/bc and /a/b itself fail. Canonical paths resolve "..", so /a/b/../c becomes
     * /a/c and fails.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Truncates any existing file and copies in 8192-byte chunks. The input stream is left open.
     */
    private static void copy(InputStream in, File out) throws IOException {
        FileOutputStream stream = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                stream.write(buffer, 0, n);
            }
        } finally {
            stream.close();
        }
    }

    @Override
    protected String getEventName() {
        return "getFileMobileDetails";
    }

    @Override
    public void fire() {

        // When offline, nothing is sent. An ApiError with code -1 and the network-unavailable text
        // goes to onError as JSON, and super.fire is skipped.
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

    /**
     * Sets the file sync flag and stores the payload's "arrIntID" as JSON text, or null when the
     * payload has none. Errors are printed and ignored.
     */
    private void cacheArrIntIds(JSONObject payload){
        try{

            new PreferenceStore(App.getInstance().getApplicationContext()).setFileSync(true);

            JSONArray integrationArrayIds = (JSONArray) AppUtils.getJsonValue(payload, "arrIntID");

            String data = integrationArrayIds == null ? null : integrationArrayIds.toString();
            new PreferenceStore(App.getInstance().getApplicationContext()).putString("arrIntID", data);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
