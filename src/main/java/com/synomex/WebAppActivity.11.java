package com.synomex;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.auth.GoogleSignInHelper;
import com.synomex.barcodereader.BarcodeCaptureActivity;
import com.synomex.fragments.ConfirmDialogFragment;
import com.synomex.locationProvider.LocationClient;
import com.synomex.messaging.PushRegistrar;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.FieldTagSync;
import com.synomex.model.upload.FileUploadRequest;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.AuthTokenEvent;
import com.synomex.request.ClientEvent;
import com.synomex.scroll.RequestListener;
import com.synomex.service.ApiService;
import com.synomex.service.ChatManager;
import com.synomex.service.UserService;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.PrefsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements RequestListener, LocationClient.LocationListener {
    static int requestCode;
    private String startUrl;
    private WebView webView;
    private Toolbar toolbar;
    private Uri imageUri;
    private FileUploadRequest fileUploadRequest;
    private String lastCallbackName;
    private ConfirmDialogFragment dialog;
    private CallbackManager callbackManager;
    public LocationClient locationClient;
    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
    String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";
    public String currentUrl = null;
    private String pageName = "";
    private String authToken = "";
    private String authSecretKey = "";
    private String appId = "";
    private String filePath = null;
    private MenuItem addMenuItem = null;
    private int retryCount = 0;
    private long lastBackPressTime = 0L;
    private String lastGoogleCallback = null;
    private String defaultCallback = null;
    private String facebookCallback = null;
    private boolean isFromNotification = false;
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {}
    };

    // Bridge exposed to the JavaScript of the loaded web page.
    public class WebAppJavascriptInterface {
        Context context;
        int imageIndex = 0;

        @JavascriptInterface
        public void handleNativeBack(String str) {
            try {
                if (TextUtils.isEmpty(str)) {
                    finish();
                }
                JSONObject jsonObject = new JSONObject(str);
                boolean isLogoutAction = PrefsUtil.getBoolean(jsonObject, "isLogoutAction");
                if (PrefsUtil.getBoolean(jsonObject, "isFinishDelay")) {
                    lastBackPressTime = ChatUtils.now();
                    Toast.makeText(App.getInstance().getApplicationContext(),
                            TextUtils.isEmpty(PrefsUtil.getString(jsonObject, "finishDelayMsg"))
                                    ? PrefsUtil.getResString(com.alphabiov3.R.string.msg_press_again_to_exit)
                                    : PrefsUtil.getString(jsonObject, "finishDelayMsg"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (PrefsUtil.getBoolean(jsonObject, "isShowDialog")) {
                    String dialogMessage = PrefsUtil.getString(jsonObject, "dialogMessage");
                    String yesLabel = PrefsUtil.getString(jsonObject, "yesTxt");
                    String noLabel = PrefsUtil.getString(jsonObject, "noTxt");
                    dialog = ConfirmDialogFragment.showDialog(WebAppActivity.this, dialogMessage, yesLabel, noLabel, new ConfirmDialogFragment.ConfirmDialogListener() {
                        @Override
                        public void onYes(ConfirmDialogFragment dialog, View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                                if (isLogoutAction) {
                                    BaseActivity.performLogout(true);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    return;
                                }
                                finish();
                            }
                        }

                        @Override
                        public void onNo(ConfirmDialogFragment dialog, View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    return;
                }
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void hideAddButton(String str) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (addMenuItem != null) {
                        addMenuItem.setVisible(false);
                        refreshActionBar();
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean isGuideLinesAlreadyShown() {
            return new PreferenceStore(App.getInstance().getApplicationContext()).getBoolean("isGuideLinesAlreadyShown");
        }

        @JavascriptInterface
        public void launchApplication(String str) {

        }

        @JavascriptInterface
        public void launchExternalCall(String str) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TedPermission(WebAppActivity.this).setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            try {
                                JSONObject jSONObject = new JSONObject(str);
                                PrefsUtil.getString(jSONObject, "nextButtonCallback");
                                new JSONObject();
                                startVideoChat(jSONObject);
                            } catch (JSONException jSONException) {
                                jSONException.printStackTrace();
                            }
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> arrayList) {

                        }
                    }).setPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE").check();
                }
            });
        }

        @JavascriptInterface
        public void launchMapView(String str) {
            openLocationFromJson(str);
        }

        @JavascriptInterface
        public void loadCustomMap(String str) {
            handleMapLaunch(str);
        }

        @JavascriptInterface
        public void loadMapExtra(String str) {
            handleMapLaunch(str);
        }

        @JavascriptInterface
        public void loadMapViewByConfig(String str) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFromNotification) {
                        return;
                    }
                    openMapOrNavigation(str);
                }
            });
        }

        @JavascriptInterface
        public void loadNativeChatIndivisualWindow(String str) {
            try {
                JSONObject jSONObject = new JSONObject(str);
                String userId = PrefsUtil.getString(jSONObject, "userID");
                String recordId = PrefsUtil.getString(jSONObject, "recordID");
                String profileThumb = PrefsUtil.getString(jSONObject, "profileThumb");
                openChat(userId, recordId, profileThumb, PrefsUtil.getString(jSONObject, "message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void loadNativeChatWindow(String str) {
            try {
                showChatOptionsDialog(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void loadNativeQRCodeScannerUpload(String str) {
            try {
                if (TextUtils.isEmpty(PrefsUtil.getString(new JSONObject(str), "nextButtonCallback"))) {
                    return;
                }
                BarcodeCaptureActivity.start(WebAppActivity.this, true, false, str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void loginNativeCall(String str) {
            loginNativeCallV2(str);
        }

        @JavascriptInterface
        public void loginNativeCallPartiStaff(String str) {
            loginNativeCallV2(str);
        }

        @JavascriptInterface
        public void loginNativeCallV2(final String str) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jSONObject = new JSONObject(str);
                            if (jSONObject == null) {
                                return;
                            }
                            webView.getSettings().setUserAgentString(mobileUserAgent);
                            String nextButtonCallback = PrefsUtil.getString(jSONObject, "nextButtonCallback");
                            authToken = PrefsUtil.getString(jSONObject, "authToken");
                            authSecretKey = PrefsUtil.getString(jSONObject, "authSecretKey");
                            AuthTokenEvent.saveAuthCredentials(jSONObject);
                            int appVersion = PrefsUtil.getInt(jSONObject, "appVersion");
                            PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
                            if (appVersion == 0) {
                                prefs.putInt("appVersion", appVersion);
                            }
                            boolean launchNative = PrefsUtil.getBoolean(jSONObject, "launchNative");
                            JSONObject response = (JSONObject) PrefsUtil.getValue(jSONObject, "response");
                            boolean isFromSocialMedia = PrefsUtil.getBoolean(jSONObject, "isFromSocialMedia");
                            String launchNextpage = PrefsUtil.getString(jSONObject, "launchNextpage");
                            String querystring = PrefsUtil.getString(jSONObject, "querystring");
                            PrefsUtil.processUserData(jSONObject);
                            if (!launchNative) {
                                saveUserSession(WebAppActivity.this, response);
                                SignupAppCompActivity.logoutAndGoToMain(WebAppActivity.this);
                                jSONObject.put("userDeviceObj", PrefsUtil.getUserDeviceObject());
                                if (isFromSocialMedia && !TextUtils.isEmpty(launchNextpage)) {
                                    webView.loadUrl(buildWebUrl(launchNextpage, querystring));
                                }
                                PrefsUtil.invokeJsCallback(WebAppActivity.this, webView, nextButtonCallback, jSONObject);
                                if (!TextUtils.isEmpty(filePath)) {
                                    uploadFile(filePath);
                                    uploadMediaFile(filePath, AuthenticatedUser.getInstance().getUserId(), fileUploadRequest.getUserName(), AuthenticatedUser.getInstance().getUserId() + ".png", 5);
                                }
                                new PreferenceStore(App.getInstance().getApplicationContext()).putBoolean("isGuideLinesAlreadyShown", true);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void loginNativeCallV3(String str) {
            loginNativeCallV2(str);
        }

        @JavascriptInterface
        public void loginWithFB(String str) {
            try {
                facebookCallback = PrefsUtil.getString(new JSONObject(str), "nextButtonCallback");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException exception) {
                                PrefsUtil.showToast((Context) WebAppActivity.this, exception.getMessage());
                                JSONObject jSONObject = new JSONObject();
                                try {
                                    jSONObject.put("errorCode", 500);
                                    jSONObject.put("errorMessage", exception.getMessage());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PrefsUtil.invokeJsCallback(WebAppActivity.this, webView, facebookCallback, jSONObject);
                            }

                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                new Bundle().putString("fields", "name,id,email,picture.type(large)");
                                WebAppJavascriptInterface.this.fetchFacebookProfile(loginResult);
                            }
                        });
                        LoginManager.getInstance().a(WebAppActivity.this, Arrays.asList(new String[]{"email", "public_profile"}));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void loginWithGoogle(String str) {
            try {
                defaultCallback = PrefsUtil.getString(new JSONObject(str), "nextButtonCallback");
                lastGoogleCallback = defaultCallback;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new JSONObject();
                        GoogleSignInHelper.signOut();
                        GoogleSignInHelper.launchSignIn((Activity) WebAppActivity.this);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void loginWithWechat(final String str) {
            try {
                lastCallbackName = PrefsUtil.getString(new JSONObject(str), "nextButtonCallback");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openWeChatLogin(str);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void logoutNativeCall(final String str) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jSONObject = new JSONObject(str);
                            String nextButtonCallback = PrefsUtil.getString(jSONObject, "nextButtonCallback");
                            jSONObject.put("userDeviceObj", PrefsUtil.getUserDeviceObject());
                            PrefsUtil.processUserData(jSONObject);
                            WebAppJavascriptInterface.this.logoutSocialAccounts(jSONObject);
                            PrefsUtil.invokeJsCallback(WebAppActivity.this, webView, nextButtonCallback, jSONObject);
                            BaseActivity.forceLogoutAndClear();
                            webView.clearCache(true);
                            if (Build.VERSION.SDK_INT >= 21) {
                                CookieManager.getInstance().removeAllCookies(null);
                            } else {
                                CookieManager.getInstance().removeAllCookie();
                            }
                            webView.clearHistory();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void messageAction(final String str) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jSONObject = new JSONObject(str);
                            Uri parse = Uri.parse("tel:" + PrefsUtil.getString(jSONObject, "phone"));
                            Intent intent = new Intent("android.intent.action.VIEW", parse);
                            intent.putExtra("sms_body", PrefsUtil.getString(jSONObject, "smsBody"));
                            intent.setType("vnd.android-dir/mms-sms");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openChatWindow(String str) {
            try {
                openChatTab(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openUrlInAppBrowser(final String str) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jSONObject = new JSONObject(str);
                            TermsAndConditionAppCompactActivity.startWithJson(WebAppActivity.this, true, jSONObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void postSocialIntegrationDetails(String str) {
            try {
                JSONObject jSONObject = new JSONObject(str);
                String page = PrefsUtil.getString(jSONObject, "page");
                final String querystring = PrefsUtil.getString(jSONObject, "querystring");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String appDirectory = PrefsUtil.getAppDirectory() + File.separator;
                        File file = new File(appDirectory + page);
                        if (!isWithinDirectory(new File(appDirectory), file)) {
                            return;
                        }
                        String url = "";
                        if (file != null) {
                            url = Uri.fromFile(file).toString();
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(url);
                        sb.append("?");
                        sb.append(querystring);
                        webView.loadUrl(sb.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private boolean isWithinDirectory(File directory, File file) {
            try {
                String directoryPath = directory.getCanonicalPath();
                if (!directoryPath.endsWith(File.separator)) {
                    directoryPath += File.separator;
                }
                return file.getCanonicalPath().startsWith(directoryPath);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @JavascriptInterface
        public void refreshCognitoToken(String str) {
            try {
                final String nextButtonCallback = PrefsUtil.getString(new JSONObject(str), "nextButtonCallback");
                ApiService.dispatchEvent(WebAppActivity.this, new RequestListener() {
                    @Override
                    public void onRequestComplete(ApiError error, Object obj, ClientEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(nextButtonCallback)) {
                                    PrefsUtil.invokeJsCallback(WebAppActivity.this, webView, nextButtonCallback, new JSONObject());
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void refreshHokuToken(String str) {
            try {
                final String nextButtonCallback = PrefsUtil.getString(new JSONObject(str), "nextButtonCallback");
                ApiService.dispatchEvent(WebAppActivity.this, new RequestListener() {
                    @Override
                    public void onRequestComplete(ApiError error, Object obj, ClientEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(nextButtonCallback)) {
                                    PrefsUtil.invokeJsCallback(WebAppActivity.this, webView, nextButtonCallback, new JSONObject());
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void registerpushnotification(String str) {
            try {
                JSONObject jSONObject = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("pushServiceID", PushRegistrar.getRegistrationId(WebAppActivity.this));
                jSONObject.put("data", data);
                PrefsUtil.invokeJsCallback(WebAppActivity.this, webView, "getPushServiceID", jSONObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void remoteWipeAllData(String str) {
            try {
                final String nextButtonCallback = PrefsUtil.getString(new JSONObject(str), "nextButtonCallback");
                PrefsUtil.wipeAllData(WebAppActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PrefsUtil.invokeJsCallback(WebAppActivity.this, webView, nextButtonCallback, new JSONObject());
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void requestLocationPermission(String str) {
            try {
                initLocationProvider();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void retryFile(String str) {
            try {
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                JSONObject jSONObject = new JSONObject(str);
                uploadFileToServer(PrefsUtil.getString(jSONObject, "appID"), PrefsUtil.getString(jSONObject, "fileNm"), PrefsUtil.getString(jSONObject, "offlineDataID"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void saveAuthTokenSecretKey(String str) {
            try {
                AuthTokenEvent.saveAuthCredentials(new JSONObject(str));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void saveFinalProfileData(String str) {
            try {
                final JSONObject jSONObject = new JSONObject(str);
                final String userId = PrefsUtil.getString(jSONObject, "userId");
                final String userName = PrefsUtil.getString(jSONObject, "userName");
                UserService buildDeviceParams = UserService.buildDeviceParams(WebAppActivity.this);
                if (!buildDeviceParams.isConnected()) {
                    buildDeviceParams.connect();
                    PrefsUtil.showMessage(WebAppActivity.this, com.alphabiov3.R.string.error_msg_server_connection_error);
                    return;
                }
                buildDeviceParams.updateContact((JSONArray) PrefsUtil.getValue(jSONObject, "fieldTags"), userName, new ChatManager.ResponseCallback() {
                    @Override
                    public void onFailure(Object obj) {
                        handleError((JSONObject) obj);
                    }

                    public void handleSuccess(JSONObject obj) {
                        FieldTagSync.syncFieldTags(WebAppActivity.this, userId, jSONObject);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateEditMenuTitle(true);
                                if (currentUser != null && !TextUtils.isEmpty(userName)) {
                                    currentUser.setName(userName);
                                }
                                if (!TextUtils.isEmpty(filePath)) {
                                    uploadFile(filePath);
                                }
                                Toast.makeText(WebAppActivity.this, PrefsUtil.getResString(com.alphabiov3.R.string.msg_profile_updated), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        handleSuccess((JSONObject) obj);
                    }

                    public void handleError(JSONObject jSONObject) {
                        PrefsUtil.showMessage(WebAppActivity.this, com.alphabiov3.R.string.error_msg_server_connection_error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
