package com.synomex.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.alphabiov3.R;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

/**
 * Hands a screen's result back to the web page: a successful result that names a page function in
 * its "callback" extra calls that function with the result's other extras as JSON.
 */
public class ActivityResultHandler {

    private final Activity activity;

    private ActivityResultHandler(Activity activity) {
        this.activity = activity;
    }

    public static ActivityResultHandler getInstance(Activity activity) {
        return new ActivityResultHandler(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        Bundle extras = data.getExtras();
        String callback = extras.getString("callback");
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("requestCode", requestCode);
        for (String key : extras.keySet()) {
            if (!"callback".equals(key)) {
                result.put(key, JSONObject.wrap(extras.get(key)));
            }
        }
        WebView webView = (WebView) activity.findViewById(R.id.webkitWebView1);
        AppUtils.callJsFunction(activity, webView, callback, result);
    }
}
