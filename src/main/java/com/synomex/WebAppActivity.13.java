package com.synomex;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.ApiError;
import com.synomex.model.AppUrlInfo;
import com.synomex.model.Contact2;
import com.synomex.model.config.AppDefaults;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.AppUrlRequest;
import com.synomex.request.ClientEvent;
import com.synomex.request.GeoListRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FileLogger;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ShareUtils;
import com.synomex.widgets.ShareDialogFragment;
import com.synomex.widgets.share.ShareAdapter;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements ResponseListener, LocationClient.LocationListener {

    static int activeInstances = 0;

    public LocationClient locationProvider;

    private ProgressDialog progressDialog4;
    private transient Context activityContext;
    private boolean stateFlag;

    public class WebAppJavascriptInterface {
        Context context;

        int imageIndex = 0;
        @JavascriptInterface
        public String shareTextToApps(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);

                final String imagePath = "";
                final String msgText = AppUtils.getJsonString(json, "msgText");
                final String subject = AppUtils.getJsonString(json, "subject");
                final String title   = AppUtils.getJsonString(json, "title");

                nextButtonCallback2 = AppUtils.getJsonString(json, "nextButtonCallback");

                if(AppUtils.getJsonBoolean(json,"showCustomShare")) {
                    ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
                    shareDialogFragment.setTitle(title);
                    shareDialogFragment.setMessage(msgText);
                    shareDialogFragment.setOnShareItemListener(new ShareAdapter.OnShareItemListener() {
                        @Override
                        public void onShareItemSelected(ShareAdapter.ShareItem shareItem) {
                            ShareUtils.shareWithApp(WebAppActivity.this, title, msgText, shareItem.subject, shareItem.text,imagePath);
                            lastShareTarget = shareItem.title;
                        }
                    });
                    shareDialogFragment.show(getSupportFragmentManager(), "");
                } else {
                    ShareUtils.shareText(WebAppActivity.this, title, msgText, subject);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return (new JSONObject()).toString();
        }

        @JavascriptInterface
        public void showAddButton(String jsonStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(addMenuItem != null) {
                        addMenuItem.setVisible(true);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showNativeCarousel(String jsonStr) {
            try {
                final JSONObject json = new JSONObject(jsonStr);
                JSONArray imageList = (JSONArray)AppUtils.getJsonValue(json,"imageList");
                int index = 0;
                if(json.has("index")) {
                    index = json.getInt("index");
                }

                if(imageList != null && imageList.length() > 0) {

                    PreferenceStore ps = new PreferenceStore(App.getInstance().getApplicationContext());
                    ps.putString2("imageList", imageList.toString());

                    ImageSliderActivity.start(WebAppActivity.this, new JSONArray(), index);
                } else {
                    Toast.makeText(WebAppActivity.this, "Image list is empty.", Toast.LENGTH_LONG).show();
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void showPlayerView(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String urlPlay = "";

                if(json.has("urlPlay")) {
                    urlPlay = json.getString("urlPlay");
                }

                if(AppUtils.usePlayUrlArray()) {
                    urlPlay = json.getJSONArray("urlPlayArray").getString(0);
                }

                if(!TextUtils.isEmpty(urlPlay)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_url_play", urlPlay);
                    PlayerViewActivity.launch(WebAppActivity.this, bundle);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showMessage(WebAppActivity.this, "Url is empty.");
                        }
                    });
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showProfileDetails(final String jsonStr) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            String tagID = AppUtils.getJsonString(json,"tagID");

                            AppDefaults.defaultUserId = TextUtils.isEmpty(tagID)?AppDefaults.defaultUserId:tagID;

                            UserProfileActivity.openForProfileResult(WebAppActivity.this,null);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showTermsAndConditions(final String jsonStr) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(TextUtils.isEmpty(jsonStr)) {
                                TermsAndConditionAppCompactActivity.startForFile(WebAppActivity.this, true, "");
                            } else {
                                JSONObject json = new JSONObject(jsonStr);
                                TermsAndConditionAppCompactActivity.startWithLocalJson(WebAppActivity.this, true, true, json);
                            }

                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void startOrStopCurrentLocationUpdate(String jsonStr) {
            try {
                final JSONObject json = new JSONObject(jsonStr);
                locationAction = AppUtils.getJsonString(json,"apiName");

                boolean start = AppUtils.getJsonBoolean(json,"isOnline");

                locationUpdateInterval = AppUtils.getJsonInt(json, "timerInterval");
                if(locationUpdateInterval == 0) {
                    locationUpdateInterval = 5;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceStore ps = new PreferenceStore(App.getInstance());
                        String backgroundlocation = ps.getBackgroundLocations();
                        if(!backgroundlocation.equals("[]")) {                  // Send the stored background locations first
                            GeoListRequest.start(activityContext, 0.0, 0.0, locationAction, endAddress, new ResponseListener() {
                                @Override
                                public void onRequestComplete(ApiError error, Object responseObject, ClientEvent sender) {
                                    if (error == null) {
                                        if(responseObject != null) {
                                            System.out.println("SENDING PAST LOCATION WEBAPPACTIVITY onFinish(), process: " + responseObject.toString());
                                            PreferenceStore ps = new PreferenceStore(App.getInstance());
                                            ps.addBackgroundLocation((LatLng) null, true);
                                        }
                                    } else {
                                        System.out.println("SENDING PAST LOCATION WEBAPPACTIVITY onFinish(), error: " + error.getErrorMessage());
                                    }
                                }
                            }, true, json);
                        }
                    }
                });

                endAddress = AppUtils.getJsonString(json,"status");
                isPageLoaded = false;

                if(!start || !isPageLoaded) {

                    if(start) {
                        isPageLoaded = start;

                        locationUpdatesEnabled = true;

                        boolean hasGPSEnabled = isGpsEnabled();
                        if (hasGPSEnabled) {
                            if (checkPlayServices()) {
                                if (AppUtils.isLocationCallbackEnabled()) {
                                    locationProvider.setUseCallback(true);
                                    locationProvider.setAddress(json.toString());
                                    locationProvider.setPriority(300);
                                }

                                locationProvider.connect();
                            }


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebAppActivity.this.showProgressDialog(false, "Getting current location");
                                }
                            });
                        } else {
                            checkLocationSettings();
                        }
                    } else {
                        isPageLoaded = start;

                        cancelCountDown();

                        locationUpdatesEnabled = false;
                        if(locationProvider != null) {
                            locationProvider.pauseLocationUpdates();
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void syncMobileOnUpgradeApp(String jsonStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncMobileV4();
                }
            });
        }

        @JavascriptInterface
        public void writeToFile(final String jsonStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject json       = new JSONObject(jsonStr);
                        final String fileName       = AppUtils.getJsonString(json,"fileName");
                        final String data           = AppUtils.getJsonString(json,"data");
                        final String responseNext   = AppUtils.getJsonString(json,"nextButtonCallback");

                        File file = new File(AppUtils.getAppDirectory() + File.separator + fileName);

                        if(!isInsideAppDirectory(file)) {
                            return;
                        }

                        int status = AppUtils.writeToFile(file, data, false);
                        JSONObject result = new JSONObject();

                        AppUtils.callJavascript(WebAppActivity.this, webView, responseNext, (new JSONObject()).put("status",status));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        private boolean isInsideAppDirectory(File file) {
            try {
                String basePath = new File(String.valueOf(AppUtils.getAppDirectory())).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return filePath.startsWith(prefix);
            } catch(IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
    private WebView webView;
    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
    String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";
    public String currentUrl = null;

    private String currentPageName;

    public String currentPageUrl = "";
    private String appUrl = "";
    private String appUrl2 = "";

    private String authToken = "";

    private int step = 0;

    private Contact2 currentUser2 = null;

    private MenuItem addMenuItem = null;
    private MenuItem shareMenuItem = null;

    private String lastShareTarget = "";
    private String nextButtonCallback2 = "";

    private boolean isPageLoaded = false;

    private String locationAction = "";

    private int locationUpdateInterval = 5;
    private boolean locationUpdatesEnabled = true;
    private String endAddress = "";

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private boolean needsReload = false;
    private boolean hasNativeBackHandler = false;

    class GetAppUrlTask extends AsyncTask {
        private Context context;

        public GetAppUrlTask(Context context) {
            this.context = context;
        }

        protected AppUrlInfo fetchAppUrl(String... params) {
            AppUrlInfo appUrlInfo = null;
            try {
                a.ac response = new AppUrlRequest(context, params[0]).execute();
                if(response != null && response.c()) {
                    JSONObject json = new JSONObject(response.g().g());
                    int statusCode = json.has("statusCode") ? json.getInt("statusCode") : -1;
                    if(statusCode == 0) {
                        appUrlInfo = new AppUrlInfo();
                        appUrlInfo.setAppUrl((String) AppUtils.getJsonValue(json, "appUrl"));
                        appUrlInfo.setHeaderLabel((String) AppUtils.getJsonValue(json, "headerLabel"));
                        appUrlInfo.setOpenNewUrl(AppUtils.getJsonInt(json, "isOpenNewUrl"));
                        return appUrlInfo;
                    }
                }
                return null;
            } catch(JSONException e) {
                e.printStackTrace();
                FileLogger.log("WebAppActivity:: GetAppURLForSynomexApp ::" + e.getMessage());
                return appUrlInfo;
            } catch(Exception e) {
                e.printStackTrace();
                return appUrlInfo;
            }
        }

        protected void onAppUrlLoaded(AppUrlInfo appUrlInfo) {
            if(!AppUtils.isActivityAlive(WebAppActivity.this)) {
                return;
            }

            if(appUrlInfo != null && !TextUtils.isEmpty(appUrlInfo.getAppUrl())) {
                if(appUrlInfo.getOpenNewUrl() == 1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrlInfo.getAppUrl())));
                    finish();
                    return;
                }

                getSupportActionBar().setTitle(appUrlInfo.getHeaderLabel());

                if(currentUser != null) {
                    // Urls with a secret key are used as they are, others get the user and organization filled in
                    if(appUrlInfo.getAppUrl().indexOf(":secretKey") != -1) {
                        appUrl = appUrlInfo.getAppUrl();
                    } else {
                        appUrl = AppUtils.getBaseUrl(11) + appUrlInfo.getAppUrl().replace(":userID", currentUser.getUserId())
                                .replace(":orgID", currentUser.getOrgId());
                    }
                }

                appUrl2 = AppUtils.getBaseUrl(11) + appUrlInfo.getAppUrl();
                loadNextPage();
                return;
            }

            initWebView();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAppUrl((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAppUrlLoaded((AppUrlInfo) result);
        }
    }

    class WebViewPageClient extends WebViewClient {

        /**
         * {@inheritDoc}
         */

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                checkSession();

                focusWebView(view);

                updateMenuVisibility();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setFileSyncProgressVisible(needsReload);

                if(needsReload) {
                    hideKeyboard();
                }

                toggleLoadingWheel(false);
            }
        }

        /**
         * {@inheritDoc}
         */

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                super.onPageStarted(view, url, favicon);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * {@inheritDoc}
         */

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                super.onReceivedError(view, errorCode, description, failingUrl);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                super.onReceivedError(view, request, error);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * {@inheritDoc}
         */

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            try {
                LogUtils.error("WebAppActivity::onReceivedSslError : ERROR = " + error);
                AppUtils.handleSslError(WebAppActivity.this, handler);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * {@inheritDoc}
         */

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            LogUtils.info("WebAppActivity:: URL ="+url);

            try {

                if(url.contains("facebook_logout.html")) {

                    File indexFile = new File(AppUtils.getAppDirectory() + File.separator + "index.html");
                    String indexFileUrl = indexFile != null? Uri.fromFile(indexFile).toString() : "";

                    view.loadUrl(indexFileUrl);
                    return true;
                } else if(url.equalsIgnoreCase("https://m.facebook.com/")) {
                    File indexFile = new File(AppUtils.getAppDirectory() + File.separator + "index.html");
                    String indexFileUrl = indexFile != null? Uri.fromFile(indexFile).toString() : "";

                    view.loadUrl(indexFileUrl);
                    return true;
                } else if(url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                if(url != null && url.startsWith("mailto:") || url.contains("mailto:")) {
                    final String emailAddress = url.substring("mailto:".length());

                    ShareUtils.sendEmail(WebAppActivity.this, "", emailAddress);
                    return true;
                }

                if(!url.toLowerCase().contains("wvjbscheme://__BRIDGE_LOADED__".toLowerCase())) {
                    hasNativeBackHandler = !AppUtils.isMainPageUrl(url);
                }

                if(url.toLowerCase().contains("paypalsuccess.html")) {
                    String paramStr = Uri.parse(url).getQuery();
                    String successFinal  = buildWebUrl(AppUtils.getConfigValue("successPage"), (TextUtils.isEmpty(paramStr) ? "" : paramStr));

                    view.loadUrl(successFinal);
                    return true;

                } else if(url.toLowerCase().contains("senangresponse.html")) {
                    String paramStr = Uri.parse(url).getQuery();
                    String successFinal  = buildWebUrl(AppUtils.getConfigValue("successPage"), paramStr);
                    view.loadUrl(successFinal);
                    return true;

                } else if(url.toLowerCase().contains("paypalfailure.html")) {
                    String failureFinal = resolveUrl(AppUtils.getConfigValue("failurePage"));
                    view.loadUrl(failureFinal);
                    return true;

                } else if(url.toLowerCase().contains("paypalcancel.html")) {
                    String cancelPage = resolveUrl(AppUtils.getConfigValue("cancelPage"));
                    view.loadUrl(cancelPage);
                    return true;
                }

                if (handleNativeUrl(url)) {
                    return true;
                }

                if(url.indexOf("Cancel/status/1") != -1) {
                    finish();

                } else if(url.indexOf("https://ap2.salesforce.com/") != -1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if(url.toLowerCase().contains("wvjbscheme://__BRIDGE_LOADED__".toLowerCase())) {
                    hasNativeBackHandler = false;
                    return true;

                } else {
                    currentPageUrl  = url;
                    view.loadUrl(url);
                }

                resetSession();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    }
}
