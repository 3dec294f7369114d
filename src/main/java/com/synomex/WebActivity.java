package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alphabiov3.R;
import com.synomex.config.Constants;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

/**
 * Loads a URL given in the extras, and closes itself when the page navigates to a configuration
 * result URL.
 */
public class WebActivity extends BaseActivity2 {

    private Toolbar toolbar;
    /**
     * readIntentExtras replaces this before anything is loaded.
     */
    private String url = Constants.ServerUrls.socketUrl;
    private final static String TAG = "WebActivity";
    private String currentUrl = "";

    public static void start(String url,String screenTitle, Activity activity) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("userURL", url);
        intent.putExtra("extra_screen_title", screenTitle);
        activity.startActivity(intent);
    }

    /**
     * Expects the two extras that start() puts in the intent.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        url = extras.getString("userURL");
        setTitle(extras.getString("extra_screen_title"));
    }

    private void initViews() {
        setupToolbar();
        setupWebView();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyToolbarColor(toolbar);
    }

    class UrlWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.info(TAG + ":: URL =" + url);
            Uri uri = Uri.parse(url);
            if (currentUrl.equals(url)) {
                return false;
            } else if (url.indexOf("Callback?error=") != -1
                    || url.indexOf("platform.example/configuration/403") != -1
                    || url.indexOf("platform.example/nonauthconfig/403") != -1) {
                // Failed configuration: close the screen without a message
            } else if (url.indexOf("platform.example/configuration/0") != -1
                    || url.indexOf("platform.example/nonauthconfig/0") != -1) {
                AppUtils.showToast(getApplicationContext(), "Configuration saved successfully");
            } else {
                return false;
            }
            // Reached only from the error and success branches. Returning true keeps the WebView
            // from loading the result URL.
            finish();
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // The decision on the certificate error is left to the dialog, which receives the
            // handler.
            AppUtils.handleSslError(WebActivity.this, handler);
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebView webView = (WebView) findViewById(R.id.webkitWebView1);
        // The cache is cleared here and the cookies just before the load, so each visit starts
        // without earlier web session state.
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only in debuggable builds, and only on
            // KitKat or later where the call exists.
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))){
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new UrlWebViewClient());
        clearCookies(this);
        webView.loadUrl(url);
    }

    public void clearCookies(Context context) {
        // Older platforms need the sync manager created before CookieManager is used. On Lollipop
        // and later the removal runs asynchronously and no callback is passed.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            //noinspection deprecation
            cookieManager.removeAllCookie();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        readIntentExtras();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return true;
    }
}
