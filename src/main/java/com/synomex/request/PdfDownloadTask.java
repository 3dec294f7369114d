/*
 * Downloads a file by POSTing a JSON payload to a URL with OkHttp on an AsyncTask background
 * thread. The response body is saved into the "pdf" storage folder under the payload's "fileName".
 * send stores the callback in a static field and then executes the task. onPreExecute makes sure
 * the payload is non-null, doInBackground writes the file and returns its path or null, and
 * onPostExecute passes a non-null path to the callback. Because the callback is static, all tasks
 * share it, and a later send replaces it for tasks still running.
 */
package com.synomex.request;

import android.content.Context;
import android.os.AsyncTask;

import com.synomex.App;
import com.synomex.imagecrop.ImageCropUtils;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.synomex.utils.KinsisLogger;

public class PdfDownloadTask extends AsyncTask {
    private Context context;
    private String url;
    /**
     * The constructor overwrites this initial object, so a null argument leaves payload null until
     * preparePayload runs.
     */
    private JSONObject payload = new JSONObject();

    public PdfDownloadTask(Context context, String url, JSONObject payload) {
        this.context = context;
        this.url = url;
        this.payload = payload;

    }

    private static DownloadCallback callback;



    private Request.Builder addHeaders( Request.Builder reqBuilder) throws JSONException {
        // Reads an optional "headers" array of objects, each with a "name" and a "value". For
        // example, one entry with name "X-Id" and value "7" adds that single header.
        if( reqBuilder != null && payload != null && payload.has("headers")) {
            final JSONArray headers = (JSONArray) AppUtils.getJsonValue(payload, "headers");
            for( int i=0; i<headers.length(); i++) {
                final JSONObject header = headers.getJSONObject(i);
                if (header != null) {
                    reqBuilder.addHeader(AppUtils.getJsonString(header, "name"),
                            AppUtils.getJsonString(header, "value"));
                }
            }
        }

        return reqBuilder;
    }

    public static void send(Context context,String url, DownloadCallback callback, JSONObject payload ) {
        setCallback(callback);
        PdfDownloadTask task = new PdfDownloadTask(context,url,payload);
        task.execute(new Void[0]);
    }

    public static void setCallback(DownloadCallback callback) {
        PdfDownloadTask.callback = callback;
    }

    protected String downloadPdf(Void... params) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // A new client is created for each download.
        OkHttpClient httpClient =new OkHttpClient();

        final String url = this.url;
        KinsisLogger.logEmit("Request URL = " + url);

        // The whole payload is sent as the body, including its "headers" and "fileName" keys.
        final RequestBody requestBody = RequestBody.create(JSON,payload.toString());
        final Request.Builder reqBuilder = new Request.Builder()
                .url(url)
                .post(requestBody);

        try {
            // A malformed header list is only printed, and the request still goes out with the
            // headers added before the error.
            addHeaders(reqBuilder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Request request = reqBuilder.build();

        Response response = null;

        try {
            // An IOException leaves response null, so no file is written, null is returned, and no
            // callback runs.
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream input;
        if (response != null && response.isSuccessful() && response.body() != null){

            input = response.body().byteStream();
        }else {
            input = null;
        }

        if( input != null) {
            FileOutputStream fos = null;
            try {
                // Stream the response body into the pdf storage folder
                final File pdf = new File(FileUtils.getStorageDir("pdf", false), AppUtils.getJsonString(payload, "fileName"));
                final File pdfDir = new File(FileUtils.getStorageDir("pdf", false), "");
                // Canonical paths resolve ".." and links, so a fileName such as "../x.pdf"
                // resolves outside the folder and is rejected with a null result.
                if (!isInsideDir(pdfDir, pdf)) {
                    input.close();
                    return null;
                }
                fos = new FileOutputStream(pdf);

                if (input != null) {
                    byte[] buffer = new byte[32768];
                    int read;
                    // read returns -1 at end of stream, and the loop also stops on a read of 0.
                    while ((read = input.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                    fos.close();
                    input.close();

                    // Returns the saved path; the finally block then closes the already closed
                    // streams again, quietly.
                    return pdf.getPath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ImageCropUtils.closeQuietly(fos);
                ImageCropUtils.closeQuietly(input);
            }
        }

        return null;

    }
    private static boolean isInsideDir(File dir, File file) throws IOException {
        final String base = dir.getCanonicalPath();
        final String path = file.getCanonicalPath();
        // A separator is appended before comparing, so a folder "/a/pdf" does not accept
        // "/a/pdfx/f.pdf" by a bare prefix match.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    protected JSONObject preparePayload() {
        try {
            new PreferenceStore(App.getInstance().getApplicationContext());

            // This runs on the UI thread before doInBackground, so a null payload becomes an empty
            // object before downloadPdf calls toString on it.
            if(payload == null){
                payload = new JSONObject();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload;
    }

    protected void deliverResult(final String result) {
        super.onPostExecute(result);
        // A null result means the download failed, and the callback is then not called at all;
        // when it is called, success is always true.
        if (callback != null && result!=null) {
                callback.onResult(true , result);
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast works because send passes a Void[] as the execute argument, and that same array
        // arrives here.
        return downloadPdf((Void[])params );

    }

    @Override
    protected void onPostExecute(Object result) {

        deliverResult((String)result );

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        preparePayload();
    }

    public interface DownloadCallback {
        public void onResult(boolean success, String result);
    }
}
