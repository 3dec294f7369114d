package com.synomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alphabiov3.R;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.auth.GoogleSignInHelper;
import com.synomex.fragments.ConfirmDialogFragment;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.RecentChat;
import com.synomex.settings.AppSettings;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.CreateGroupClientEvent;
import com.synomex.scroll.RequestListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.LogUtils;
import com.synomex.utils.MediaLauncher;
import com.synomex.wechat.WeChatLogin;
import com.synomex.youtube.VideoUploader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements RequestListener, LocationClient.LocationListener {
    static int activeInstances = 0;

    PreferenceStore offlineStorage;

    /**
     * Location setup
     */
    public LocationClient locationProvider;

    private AppSettings fileUploadRequest;
    private VideoUploader activityResultDelegate;
    private CameraManager dataHelper;
    private WebView webView;

    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
    String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";

    public String currentUrl = null;
    public String currentPageUrl = "";
    private String currentTitle = "";
    private String currentPageName;
    private String pageAction;
    private boolean hasLoaded;
    private boolean isErrorDisplay = false;
    private String authSecretKey = "";
    private int step = 0;
    private String pendingUrl = null;
    private String notificationData = null;
    private boolean isEditButtonShown = false;


    /**
     * Menu buttons
     */
    private MenuItem editProfileMenuItem = null;
    private MenuItem addMenuItem = null;

    private MenuItem searchMenuItem = null;
    private MenuItem shareMenuItem = null;
    private MenuItem logoutMenuItem = null;
    private boolean needsLogin = false;
    private ConfirmDialogFragment dialog;
    private ValueCallback<Uri[]> filePathCallback;
    private Uri cameraImageUri;
    private CallbackManager callbackManager;
    private ValueCallback filePathCallback2;
    private transient Context activityContext;
    private JSONObject locationCancelData;
    private String locationCallback;
    private String facebookCallback = null;

    BroadcastReceiver noopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    public class WebAppJavascriptInterface {
        Context context;
        int imageIndex = 0;

        WebAppJavascriptInterface(Context ctx) {
            context = ctx;
        }

        /******************************************************************
         * @NativeFunction
         * Handle all the native function call from web view client
         ********************************************************************/

        @JavascriptInterface
        public void DownloadFileUrl(final String url) {

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new TedPermission(WebAppActivity.this)
                                .setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        downloadFile(url);
                                    }

                                    @Override
                                    public void onPermissionDenied(ArrayList<String> arrayList) {

                                    }
                                })
                                .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                                .check();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void DisplaySavedReports(String url) {

            openDownloadedFiles(url);

        }

        @JavascriptInterface
        public void ShowProfilePreview(String dataDictionary) {

            try {

                JSONObject fBData = new JSONObject(dataDictionary);

                String id = AppUtils.getJsonString(fBData, "userId");
                boolean isSelf = AppUtils.getJsonBoolean(fBData, "self");

                if (TextUtils.isEmpty(id)) {
                    return;
                }

                openUserProfile(id, isSelf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void SetPassKey(String passKey) {
            try {
                JSONObject data = new JSONObject(passKey);
                offlineStorage.putString2("passKey", AppUtils.getJsonString(data, "passKey"));
                offlineStorage.putString2("pageName", AppUtils.getJsonString(data, "pageName"));
                offlineStorage.putString2("queryMode", AppUtils.getJsonString(data, "queryMode"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void addNewLocation(String dataDictionary) {
            try {
                JSONObject jsonObject = new JSONObject(dataDictionary);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void LoadMapView(final String dataDictionary) {

            handleLocationPage(dataDictionary);
        }


        @JavascriptInterface
        public void GetAllUnreadCount(String dataDictionary) {


            try {
                AuthenticatedUser user = AuthenticatedUser.getInstance();

                if (user == null) {
                    return;
                }

                JSONObject jsonObject = new JSONObject(dataDictionary);
                String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");

                JSONObject response = new JSONObject();
                response.put("dataDictionay", jsonObject);

                long count = RecentChat.getTotalUnreadCount(WebAppActivity.this, user.getOrgId(), false);
                response.put("userUnreadCount", count);

                AppUtils.callWebViewFunction(WebAppActivity.this, webView, nextButtonCallback, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void GetUnreadCountFromNativeForUsers(String dataDictionary) {

            try {

                AuthenticatedUser user = AuthenticatedUser.getInstance();

                if (user == null) {
                    return;
                }

                JSONObject json = new JSONObject(dataDictionary);
                String nextButtonCallback = AppUtils.getJsonString(json, "nextButtonCallback");

                JSONArray jArray = (JSONArray) AppUtils.getJsonValue(json, "users");

                JSONObject response = new JSONObject();

                response.put("dataDictionay", json);
                JSONArray countJson = RecentChat.getUnreadCountsJson(WebAppActivity.this, jArray, user.getOrgId(), false);

                response.put("userUnreadCount", countJson);

                AppUtils.callWebViewFunction(WebAppActivity.this, webView, nextButtonCallback, response);
                PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
                preferenceStore.putString2("userTreeList", (jArray != null) ? jArray.toString() : new JSONArray().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void AddOrRemoveMemberFromGroup(String dataDictionary) {

            try {
                updateGroupMember(dataDictionary);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void CreateGroupFromNative(String dataDictionary) {
            try {
                createGroupOrBroadcast(dataDictionary);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void LoadNativeFileFormatUpload(String dataDictionary) {

            openMediaActivity(dataDictionary);

            if (fileUploadRequest.isUpdated()) {
                showUploadTypeDialog(fileUploadRequest);
                return;
            }

            handleFileUpload(dataDictionary);
        }

        @JavascriptInterface
        public void LoadNativeFileUpload(String dataDictionary) {
            handleFileUpload(dataDictionary);
        }

        @JavascriptInterface
        public void LoadNativeFileUploadV2(String dataDictionary) {
            handleFileUpload(dataDictionary);
        }

        public void handleFileUpload(String dataDictionary) {

            openMediaActivity(dataDictionary);

            if (fileUploadRequest == null) {
                return;
            }

            JSONObject json = null;

            try {
                json = new JSONObject(dataDictionary);

                if (AppUtils.getJsonBoolean(json, "isYoutubeUpload")) {
                    recordVideo(json);
                    return;
                }

                if (AppUtils.getJsonBoolean(json, "isScanText")) {
                    startTextScan(json);
                    return;
                }

                if (AppUtils.getJsonBoolean(json, "isScanDocument")) {
                    handleSyncEvent(json);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (AppUtils.getJsonBoolean(json, "isSelectVideo")) {
                MediaLauncher.openPictureEditor(WebAppActivity.this, "Select Video", fileUploadRequest.getDeviceId(), 369);
                return;
            }

            if (fileUploadRequest.isBlocked()) {
                requestRecordPermission(fileUploadRequest);
                return;
            }


            if (fileUploadRequest.isChooserEnabled()) {
                showUploadTypeDialog(fileUploadRequest);
                return;
            }

            if (fileUploadRequest.isNotifyEnabled()) {
                MediaLauncher.pickImage(WebAppActivity.this, null, fileUploadRequest.getDeviceId(), 7002);
                return;
            }

            MediaLauncher.launchSandriosCamera(WebAppActivity.this,
                    !fileUploadRequest.isTrackingEnabled(), fileUploadRequest.getStreet(),
                    false, false, fileUploadRequest.isReady(),
                    AppUtils.getDeviceInfo(), fileUploadRequest.isVisible(),
                    fileUploadRequest.getCity());
        }

        @JavascriptInterface
        public void CreateGroupWithUserFromNative(String dataDictionary) {
            try {
                JSONObject reqObj = new JSONObject(dataDictionary);
                String callback = AppUtils.getJsonString(reqObj, "nextButtonCallback");
                boolean isPublic = AppUtils.getJsonBoolean(reqObj, "isPublic");
                createGroup(reqObj, isPublic, callback);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void createGroup(JSONObject dataDictionary, final boolean isBroadcast, final String callback) {
            try {
                dataDictionary.put("action", "createGroupV3");
                dataDictionary.put("adminUserID", AuthenticatedUser.getInstance().getUserId());
                dataDictionary.put("senderName", AuthenticatedUser.getInstance().getName());
                dataDictionary.put("groupID", AppUtils.generateGroupId());


                final JSONObject finalDataDictionary = dataDictionary;

                final CreateGroupClientEvent event = new CreateGroupClientEvent(WebAppActivity.this, dataDictionary);

                event.setRequestListener(new RequestListener() {
                    @Override
                    public void onRequestComplete(final ApiError error, final Object response, ClientEvent clientEvent) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject data = new JSONObject();

                                    if (error != null) {
                                        AppUtils.showToast(WebAppActivity.this, isBroadcast ? getString(R.string.could_not_create_broadcast) : getString(R.string.could_not_create_group));
                                        data.put("groupId", "");
                                        data.put("dataDictionary", finalDataDictionary);

                                        AppUtils.callWebViewFunction(WebAppActivity.this, webView, callback, data);

                                        return;
                                    }

                                    if (response == null) {
                                        return;
                                    }

                                    JSONObject o = new JSONObject(response.toString());
                                    String groupId = (String) AppUtils.getJsonValue(o, "groupID");

                                    data.put("groupId", groupId);
                                    data.put("dataDictionary", finalDataDictionary);

                                    AppUtils.callWebViewFunction(WebAppActivity.this, webView, callback, data);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                });

                event.setLooper(Looper.getMainLooper());
                event.fire();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void handleLocationRequest(String dataDictionary) {
            try {

                JSONObject json = new JSONObject(dataDictionary);
                locationCancelData = json;
                locationCallback = AppUtils.getJsonString(json, "nextButtonCallback");


                if (isGpsEnabled()) {

                    if (checkPlayServices()) {
                        locationProvider = new LocationClient(WebAppActivity.this, WebAppActivity.this);
                        locationProvider.setPriority(0);
                        locationProvider.connect();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showProgressDialog(false, "Getting current location");
                        }
                    });

                    return;
                }

                checkLocationSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void logoutSocialAccounts(JSONObject json) {

            try {
                int socialType = AppUtils.getJsonInt(json, "socialMediaType");

                if (socialType == 1) {
                    GoogleSignInHelper.signOut();
                }

                LoginManager.getInstance().logOut();

                WeChatLogin.getInstance(WebAppActivity.this).logout();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void sendStatusCallback(String callback, JSONObject input, int errorCode) {
            try {
                input.put("status", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AppUtils.callWebViewFunction(WebAppActivity.this, webView, callback, input);
        }

        private JSONObject buildFacebookProfile(JSONObject data) {

            try {

                JSONObject profile = new JSONObject();

                String id = data.getString("id");
                URL profileUrl = null;
                try {
                    profileUrl = new URL("https://graph.facebook.com/" + id + "/picture?width=200&height=150");
                    profile.put("photoUrl", profileUrl.toString());

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }

                if (data.has("first_name")) {
                    profile.put("name", data.getString("first_name"));
                }

                if (data.has("last_name")) {
                    profile.put("last_name", data.getString("last_name"));
                }

                if (data.has("email")) {
                    profile.put("email", data.getString("email"));
                }

                if (data.has("gender")) {
                    profile.put("gender", data.getString("gender"));
                }

                if (data.has("birthday")) {
                    profile.put("birthday", data.getString("birthday"));
                }

                if (data.has("location")) {
                    profile.put("location", data.getJSONObject("location").getString("name"));
                }

                return profile;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Load the public profile from FB
         *
         * @param loginResult result of the Facebook login
         */
        public void fetchFacebookProfile(LoginResult loginResult) {

            final String token = loginResult.getAccessToken().getToken();


            final GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {

                            JSONObject profile = buildFacebookProfile(object);

                            if (profile != null) {
                                try {
                                    profile.put("fbIdToken", object.getString("id"));
                                    profile.put("token", token);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (!TextUtils.isEmpty(facebookCallback)) {

                                if (profile != null) {

                                    AppUtils.callWebViewFunction(WebAppActivity.this, webView, facebookCallback, profile);

                                } else {

                                    JSONObject responseError = new JSONObject();

                                    try {
                                        responseError.put("errorCode", 500);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    AppUtils.callWebViewFunction(WebAppActivity.this, webView, facebookCallback, responseError);
                                }
                            }


                        }
                    }
            );

            Bundle parameters = new Bundle();

            parameters.putString("fields", "id, first_name, last_name, email");
            graphRequest.setParameters(parameters);
            graphRequest.executeAsync();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable progress in the window
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        activityContext = this;

        callbackManager = CallbackManager.Factory.create();
        offlineStorage = new PreferenceStore(App.getInstance().getApplicationContext());

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        locationProvider = new LocationClient(this, this);

        //Check Phone permission
        new TedPermission(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                    }
                })
                .setPermissions("android.permission.READ_PHONE_STATE")
                .check();

        GoogleSignInHelper.launchSignIn(this);

        activityResultDelegate = new VideoUploader(this);

        setupWebView();

        findViewById(R.id.buttonTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TedPermission(WebAppActivity.this)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {

                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                            }
                        })
                        .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                        .check();
            }
        });

        // Load extras from intent
        readIntentExtras(getIntent());

        registerReceiver(localNotificationReceiver, new
                IntentFilter("${applicationId}.LOCAL_NOTIFICATION_RECEIVER"));

        // Load target from intent extras
        String targetId = "";
        if (getIntent().getExtras().containsKey("targetId")) {
            targetId = getIntent().getExtras().getString("targetId");
        }
        boolean isGroup = false;
        if (getIntent().getExtras().containsKey("isGroup")) {
            isGroup = getIntent().getExtras().getBoolean("isGroup", false);
        }
        clearAndRestart();
        dispatchUrlAction(targetId, isGroup);


        setupLocation();
        setupToolbar();
        updateToolbarVisibility();

        dataHelper = new CameraManager(this);

        //Verify, if this activity was launched to show error screen
        if (checkErrorDisplay()) {
            return;
        }

        if (handleIntentExtras(getIntent())) {
            return;
        }

        if (loadDlPageIfRequested()) {
            return;
        }

        if (handleIntentUrl()) {
            return;
        }

        toggleLoadingWheel(true);

        //authentication required
        if (needsLogin) {

            checkAuthAndRefresh();

        } else {
            refreshUrl();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_app, menu);

        editProfileMenuItem = menu.findItem(R.id.action_edit_profile);
        addMenuItem = menu.findItem(R.id.action_add_prediction);

        searchMenuItem = menu.findItem(R.id.menu_search);
        shareMenuItem = menu.findItem(R.id.menu_share);
        logoutMenuItem = menu.findItem(R.id.menu_send);

        editProfileMenuItem.setVisible(false);
        addMenuItem.setVisible(false);
        updateMenuVisibility2();
        updateEditMenuTitle(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterOptionalReceivers();
        cancelCountDown();

        PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
        preferenceStore.putString2("lastUrl", "");

        if (locationProvider != null) {
            try {
                locationProvider.pauseLocationUpdates();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        notificationData = intent.getExtras().containsKey("extra_notification_data") ? intent.getExtras().getString("extra_notification_data") : null;

        String targetId = "";

        if (intent.getExtras().containsKey("targetId")) {
            targetId = intent.getExtras().getString("targetId");
        }

        boolean isGroup = false;
        if (intent.getExtras().containsKey("isGroup")) {
            isGroup = intent.getExtras().getBoolean("isGroup", false);
        }

        if (!TextUtils.isEmpty(targetId)) {
            dispatchUrlAction(targetId, isGroup);
        } else {
            readIntentExtras(intent);
            handleIntentExtras(intent);
        }

        clearAndRestart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogUtils.trackAction("WebAppActivity, onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));

        switch (item.getItemId()) {

            case android.R.id.home:
                return handleMenuItem(item);

            case R.id.action_edit_profile:

                try {

                    // Edit profile button has been clicked
                    if (editProfileMenuItem != null && editProfileMenuItem.getTitle().toString().equalsIgnoreCase(AppUtils.getStringRes(R.string.edit))) {
                        AppUtils.callWebViewFunction(WebAppActivity.this, webView, "editUserDetail", buildUserInfo());

                        updateEditMenuTitle(false);
                        break;
                    } else if (editProfileMenuItem != null && editProfileMenuItem.getTitle().toString().equalsIgnoreCase(AppUtils.getStringRes(R.string.save))) {
                        AppUtils.callWebViewFunction(WebAppActivity.this, webView, "saveProfileData", new JSONObject());
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_add_prediction:
                try {
                    AppUtils.callWebViewFunction(WebAppActivity.this, webView, "clickOnAddPrediction", new JSONObject());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.menu_search: {
                AppUtils.callWebViewFunction(WebAppActivity.this, webView, "triggerSearchClick");
                break;
            }

            case R.id.menu_share: {
                AppUtils.callWebViewFunction(WebAppActivity.this, webView, "triggerShareClick");

                break;
            }

            case R.id.menu_send: {
                AppUtils.callWebViewFunction(WebAppActivity.this, webView, "triggerSendClick");
            }
            break;

        }

        return true;
    }

    @Override
    protected void onPause() {
        unregisterReceivers();
        super.onPause();

        PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
        preferenceStore.putString2("lastUrl", currentPageUrl);

        closeIfSpecialUrl();
        ConfirmDialogFragment.dismiss(dialog);
    }

    @Override
    protected void onResume() {
        handleResume();
        clearAndRestart();
        super.onResume();

        if (AppUtils.isWakeupRequired()) {
            AppUtils.callWebViewFunction(this, webView, "callWakeupApp", new JSONObject());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
