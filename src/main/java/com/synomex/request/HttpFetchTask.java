/*
 * Fetches a URL on a background thread and hands the body, parsed into a JSON object, to an
 * optional callback on the UI thread. AsyncTask first runs onPreExecute, which fires onStart, then
 * doInBackground, which reads the whole response through fetchUrl, and then onPostExecute, which
 * converts the text and calls onResult. setCallback must be called before execute for onStart to
 * be reported. Failures are logged and yield an empty string instead of an exception.
 */
package com.synomex.request;

import android.os.AsyncTask;
import android.util.Log;

import com.synomex.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpFetchTask extends AsyncTask<String, Void, String> {

    private FetchCallback callback;

    /**
     * Any failure while connecting or reading is caught and logged, leaving data as ""; only
     * closing the stream in finally can throw the IOException.
     */
    private String fetchUrl(String url) throws IOException {
        InputStream is = null;
        String data = "";
        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.connect();

            is = conn.getInputStream();

            // Reading data from url
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuffer sb = new StringBuffer();

            String line = "";
            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();
            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    @Override
    protected String doInBackground(String... bundle) {
        String data = "";
        try {
            // Only the first argument is used; calling execute with no URL throws
            // ArrayIndexOutOfBoundsException here, which is logged and returns "".
            data = fetchUrl(bundle[0]);
        } catch (Exception e) {
            Log.d("Background Task", e.toString());
        }
        return data;
    }

    public void setCallback(FetchCallback callback) {
        this.callback = callback;
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        handleResponse(result);
    }

    protected void handleResponse(String response) {
        JSONObject data = AppUtils.toJsonObject(response);
        // With no callback set, the parsed result is dropped.
        if (callback != null) {
            callback.onResult(data);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(callback != null) {
            callback.onStart();
        }
    }

    public interface FetchCallback {
        void onStart();
        void onResult(JSONObject data);
    }
}
