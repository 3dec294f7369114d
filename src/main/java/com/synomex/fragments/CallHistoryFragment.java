/*
 * Shows the call history as a local HTML page inside a WebView and lets that page start calls
 * through native code. initViews binds the WebView and calls loadHistoryUrl, which configures the
 * view and then loads a file URL built from the app directory. The URL's query string carries a
 * query mode and two values read from PreferenceStore. configureWebView installs a JavaScript
 * bridge, a Chrome client and a CallHistoryWebClient. The bridge turns a JSON message from the
 * page into ChatMessageFragment2.startCall, and the web client keeps file: links inside the view
 * while handing other links to external activities.
 */
package com.synomex.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alphabiov3.R;
import com.synomex.model.Contact2;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.io.File;

import org.json.JSONObject;

public class CallHistoryFragment extends BaseSearchFragment {

    /**
     * Null until initViews runs, and every configuration and load step dereferences it, so
     * initViews must run before loadHistoryUrl or reload.
     */
    WebView webView;

    public static final BaseSearchFragment newInstance(Context context) {
        return new CallHistoryFragment();
    }
    private void onConfigured(){}

    @SuppressLint("SetJavaScriptEnabled")
    private void loadHistoryUrl(){
        // Configuration runs on every load, so each reload installs the bridge and clients again
        // before the new URL is requested.
        configureWebView();

        PreferenceStore store = new PreferenceStore(getActivity());

        String url = Uri.fromFile(new File(AppUtils.getAppDirectory() + File.separator + "callhistory_5b641c648597751469bdc640.html")).toString();
        // An empty or missing queryMode falls back to "mylist", giving
        // "...html?queryMode=mylist&tokenKey=<authToken>&secretKey=<authSecretKey>".
        url += "?queryMode="+(TextUtils.isEmpty(AppUtils.getQueryValue("queryMode"))?
                "mylist":
                AppUtils.getQueryValue("queryMode"));
        url += "&tokenKey="+store.getString("authToken");
        url += "&secretKey="+store.getString("authSecretKey");

        webView.loadUrl(url);
    }
    /**
     * Has to run before loadUrl so the bridge and clients are in place when the page's scripts
     * start.
     */
    private void configureWebView(){

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);  // enable javascript
        if (Build.VERSION.SDK_INT >= 21) {
            // The mixed-content setter exists only from API 21, so older devices keep the WebView
            // default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        onConfigured();

        // The page sees this object as window.Android and calls
        // Android.callUserFromNative(jsonString).
        webView.addJavascriptInterface(new JavascriptBridge(getActivity()), "Android");

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The page itself is a file: URL and needs setAllowFileAccess, but from API 16 its scripts
        // are kept from reading other file URLs or other origins.
        if(Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAllowFileAccess(true);

        webView.setWebViewClient(new CallHistoryWebClient());
        webView.setWebChromeClient(chromeClient);

        if (Build.VERSION.SDK_INT >= 19) {
            // enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT > 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }
    /**
     * Returning true from onShowFileChooser and onConsoleMessage tells WebView that both requests
     * are handled here.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }
    };

    public class JavascriptBridge {
        Context context;
        JavascriptBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void callUserFromNative(String userJSONObject) {
            try {
                JSONObject jsonObject = new JSONObject(userJSONObject);
                String targetId = (String) AppUtils.getJsonValue(jsonObject, "targetID");
                boolean isVideo = AppUtils.getJsonBoolean(jsonObject, "isVideo");
                final Contact2 contact = Contact2.findByUserId(targetId);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessageFragment2.startCall(getActivity(), contact, isVideo);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    public void reload(){
        loadHistoryUrl();
    }
    public class CallHistoryWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Both sides are lowercased, so the bridge-loaded marker matches in any letter case
            // and is swallowed without navigation.
            if (url.toLowerCase().contains("wvjbscheme://__BRIDGE_LOADED__".toLowerCase().toString())) {
                return true;
            }
            // Every branch returns true, so WebView never navigates by itself. file: links reload
            // in this view and any other scheme goes to ACTION_VIEW, where a missing handler is
            // caught.
            if (url.toLowerCase().startsWith("file:")) {
                view.loadUrl(url);
                return true;
            }
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }



        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtils.error("Term and condition activity::onReceivedSslError : ERROR = " + error);
            // The decision to proceed or cancel is left to AppUtils.handleSslError with the host
            // activity.
            AppUtils.handleSslError(getActivity(), handler);
        }
    }

    public void initViews(View view){
        webView = (WebView) view.findViewById(R.id.webViewCallHistory);
        loadHistoryUrl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on configuration change, but onCreateView still
        // runs and reloads the page through initViews.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        initViews(view);
        return view;
    }
}
