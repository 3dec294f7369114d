package com.synomex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.alphabiov3.R;
import com.google.android.gms.maps.model.LatLng;
import com.synomex.database.DatabaseContract;
import com.synomex.database.SynomexContentProvider;
import com.synomex.integration.OfflineDataDao;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.ItemRecord;
import com.synomex.model.MapLocationModel;
import com.synomex.settings.AppSettings;
import com.synomex.scroll.ResponseListener;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.CreateGroupClientEvent;
import com.synomex.request.SyncMobileV4Request;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.widgets.ShareDialogFragment;
import com.synomex.widgets.share.ShareAdapter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements ResponseListener,
                                                             LocationClient.LocationListener {

    private WebView webView;
    private Toolbar toolbar;
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback filePathCallback2;
    private Uri cameraImageUri;
    private ProgressDialog progressDialog4;
    private CameraManager dataHelper;

    private AppSettings fileUploadRequest;

    static int activeInstances;

    /**
     * Mobile user agent
     */
    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile " +
            "Safari/537.36";

    /**
     * Desktop user agent
     */
    String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (" +
            "KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";
    public String currentUrl = null;
    private Uri currentImageUri = null;

    private int step = 0;
    private String pendingValue = null;
    private String notificationData = null;

    private boolean isEditButtonShown = false;
    private Contact2 currentUser2 = null;

    private MenuItem editProfileMenuItem = null;
    private MenuItem addMenuItem = null;
    private MenuItem searchMenuItem = null;
    private MenuItem shareMenuItem = null;
    private MenuItem logoutMenuItem = null;


    public LocationClient locationProvider;
    private int navigationChoice = 0;
    private String pendingAddress = "";

    private TwitterAuthClient twitterAuthClient;

    private void handleMapLaunch(String jsonString) {
        try {
            JSONObject config = new JSONObject(jsonString);
            MapLocationModel model = parsePageConfig(config);
            // A config that yields no model launches nothing and saves nothing.
            if (model == null) {
                return;
            }
            model.setJson(jsonString);
            MapActivity.launch(WebAppActivity.this, model);
            AppSettings payload = new AppSettings();
            payload.setJson(jsonString);
            payload.setMapLocation(model);
            // Settings are saved only after the launch call returns without throwing.
            saveSettings(payload);
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }

    private void clearCurrentState() {
        getPageState().setResult(null);
        // The result is always cleared. The item's name and value are cleared only when there is a
        // current item.
        if (getPageState().getCurrentItem() != null) {
            getPageState().getCurrentItem().setName(null);
            getPageState().getCurrentItem().setValue(null);
        }
    }

    private void openLocationFromJson(String jsonString) {
        try {
            JSONObject config = new JSONObject(jsonString);
            MapLocationModel model = parsePageConfig(config);
            if (model == null) {
                return;
            }
            model.setJson(jsonString);
            // External locations open through AppUtils.openLocation; all others open in
            // MapActivity. Both paths save the same settings.
            if (model.isExternal()) {
                AppUtils.openLocation(this, model.getLatitude(), model.getLongitude());
            } else {
                MapActivity.launch(WebAppActivity.this, model);
            }
            AppSettings payload = new AppSettings();
            payload.setJson(jsonString);
            payload.setMapLocation(model);
            saveSettings(payload);
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }

    private void updateGroupMember(String jsonString) {
        try {
            final JSONObject params = new JSONObject(jsonString);
            final String userIdJ = AppUtils.getString(params, "userID");
            final String groupIdJ = AppUtils.getString(params, "groupID");
            int isAdd = AppUtils.getInt(params, "isMemberAdd");
            // A user with no local contact gets a placeholder holding only the user id, so member
            // info can still be built.
            Contact2 contact = Contact2.findByUserId(userIdJ);
            if (contact == null) {
                contact = new Contact2();
                contact.userId = userIdJ;
            }

            GroupMember groupMember = new GroupMember();
            groupMember.userId = userIdJ;
            groupMember.groupId = groupIdJ;
            groupMember.memberInfo = contact.getMemberInfo(-1);
            final Group group = resolveGroup(groupMember, groupIdJ);
            // isMemberAdd equal to 1 adds the member. Any other value removes it.
            if (isAdd == 1) {
                GroupService.getInstance().addGroupMember(group, new GroupService.GroupCallback() {
                    @Override
                    public void onSuccess(GroupService.GroupAction action) {
                        // Only member add or remove results call the page back, with the original
                        // request under dataDictionay. Other actions do nothing.
                        switch (action) {
                            case ADD_GROUP_MEMBER:
                            case REMOVE_GROUP_MEMBER:
                            case ADD_REMOVE_GROUP_MEMBER:
                                try {
                                    String valueCallback = AppUtils.getString(params,
                                            "nextButtonCallback");
                                    JSONObject individual = new JSONObject();
                                    individual.put("dataDictionay", params);
                                    AppUtils.callWebFunction(WebAppActivity.this,
                                            webView, valueCallback, individual);
                                } catch (Exception caught) {
                                    caught.printStackTrace();
                                }
                                break;
                            case REMOVE_GROUP:
                            case LEAVE_BROADCAST:
                            case UPDATE_GROUP:
                                break;
                        }

                    }

                    // Failures are not reported to the page, so its next step does not run.
                    @Override
                    public void onFailure(GroupService.GroupAction action) {

                    }
                });
            } else {
                GroupService.getInstance().removeGroupMember(group, new GroupService.GroupCallback() {
                    @Override
                    public void onSuccess(GroupService.GroupAction action) {
                        switch (action) {
                            case ADD_GROUP_MEMBER:
                            case REMOVE_GROUP_MEMBER:
                            case ADD_REMOVE_GROUP_MEMBER:
                                try {
                                    String valueCallback = AppUtils.getString(params,
                                            "nextButtonCallback");
                                    JSONObject individual = new JSONObject();
                                    individual.put("dataDictionay", params);
                                    AppUtils.callWebFunction(WebAppActivity.this,
                                            webView, valueCallback, individual);
                                } catch (Exception caught) {
                                    caught.printStackTrace();
                                }
                                break;
                            case REMOVE_GROUP:
                            case LEAVE_BROADCAST:
                            case UPDATE_GROUP:
                                break;
                        }

                    }

                    @Override
                    public void onFailure(GroupService.GroupAction action) {

                    }
                });
            }
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }

    // Polls every two seconds until each pending record reports that it has been uploaded.
    private boolean waitForPendingUploads() {
        for (ItemRecord record : OfflineDataDao.listPending(App.getInstance().getApplicationContext(),
                getPageState().getOfflineDataId(), false)) {
            try {
                // If the lookup returns null, the previous record is kept and checked again two
                // seconds later. An exception stops waiting on that record only; the loop then
                // moves on to the next one.
                while (!record.isUploaded()) {
                    ItemRecord pendingRecord = OfflineDataDao.findPending(App.getInstance().getApplicationContext(),
                            getPageState().getOfflineDataId(), !record.isUploaded(), record.getFileName());
                    if (pendingRecord != null) {
                        record = pendingRecord;
                    }
                    Thread.sleep(2000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The result is always true, so callers always go on to build the media array.
        return true;
    }

    private JSONObject buildUploadPayload() {
        JSONObject payloadObj = null;
        try {
            payloadObj = new JSONObject();
            // The stored data JSON must parse as an object. Otherwise the catch below replaces the
            // whole payload with an empty object.
            payloadObj.put("dataDictionay", new JSONObject(getPageState().getDataJson()));
            JSONArray array = new JSONArray();
            // This blocks the calling thread, two seconds per poll, for as long as any record of
            // this offline data is not uploaded.
            if (waitForPendingUploads()) {
                ArrayList<ItemRecord> pendingRecords = OfflineDataDao.listByOfflineData(App.getInstance().getApplicationContext(), getPageState().getOfflineDataId());
                String mapMediaId = "";
                String mapFileName = "";
                String planMediaId = "";
                String planFileName = "";
                String mapFilePath = "";
                for (ItemRecord record : pendingRecords) {
                    // file type 3: map plan
                    if (record.getFileType() == 3) {
                        // If several plan records exist, the last one wins. Its S3 path is sent as
                        // mapPlanS3FilePath. Plan and map records never enter the media array.
                        planMediaId = record.getMediaId();
                        planFileName = record.getFileName();
                        mapFilePath = record.getS3FilePath();
                        continue;
                    }

                    // file type 2: map file
                    if (record.getFileType() == 2) {
                        // Like the plan record, the last map record wins, and only its media id
                        // and file name are sent.
                        mapMediaId = record.getMediaId();
                        mapFileName = record.getFileName();
                        continue;
                    }

                    JSONObject object = new JSONObject();
                    object.put("step", record.getStep());
                    object.put("fileNm", record.getFileName());
                    object.put("mediaID", record.getMediaId());
                    object.put("S3FilePath", record.getS3FilePath());
                    // putOpt leaves out a null caption instead of storing it.
                    object.putOpt("caption", record.getCaption());
                    array.put(object);
                }
                payloadObj.put("appMediaArrayForUploadArray", array);

                // Empty values are left out, so these keys are either absent or non-empty.
                if (!TextUtils.isEmpty(mapMediaId)) {
                    payloadObj.put("mapFileMediaID", mapMediaId);
                }
                if (!TextUtils.isEmpty(mapFileName)) {
                    payloadObj.put("mapFileName", mapFileName);
                }

                if (!TextUtils.isEmpty(planMediaId)) {
                    payloadObj.put("mapPlanMediaID", planMediaId);
                }
                if (!TextUtils.isEmpty(planFileName)) {
                    payloadObj.put("mapPlanFileNm", planFileName);
                }

                if (!TextUtils.isEmpty(mapFilePath)) {
                    payloadObj.put("mapPlanS3FilePath", mapFilePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns an empty object, and dataDictionay is lost along with the rest.
            payloadObj = new JSONObject();
        }
        return payloadObj;
    }

    private void createGroupOrBroadcast(String jsonString) {
        try {
            final JSONObject params = new JSONObject(jsonString);
            // isPublic equal to 1 creates a broadcast. Any other value creates a group. The error
            // toast below uses the same flag to pick its message.
            boolean createBroadcast = AppUtils.getInt(params, "isPublic") == 1;
            String groupName = AppUtils.getString(params, "groupName");
            CreateGroupClientEvent clientEvent = new CreateGroupClientEvent(App.getInstance().getApplicationContext(), createRequest(createBroadcast, groupName));
            clientEvent.setResponseListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object result, ClientEvent aCall) {
                    if (error == null) {
                        if (result == null)
                            return;
                        try {
                            JSONObject r = new JSONObject(result.toString());
                            final String groupId = (String) AppUtils.getValue(r,
                                    "groupID");

                            // A repeated response carrying the same group id is dropped, so the
                            // page callback and the download run once per group. The comparison
                            // ignores case.
                            if (lastCreatedGroupId.equalsIgnoreCase(groupId)) {
                                return;
                            }
                            lastCreatedGroupId = groupId;
                            String valueCallback = AppUtils.getString(params,
                                    "nextButtonCallback");
                            JSONObject individual = new JSONObject();
                            individual.put("dataDictionay", params);
                            individual.put("groupID", groupId);

                            AppUtils.callWebFunction(WebAppActivity.this,
                                    webView, valueCallback, individual);

                            // The name comes from the request JSON. The file is only downloaded
                            // when its canonical location stays inside the download directory.
                            File outputFile = new File(AppUtils.getDownloadDir(), AppUtils.getString(params, "customFileName"));
                            if (isInsideDirectory(new File(AppUtils.getDownloadDir(), ""), outputFile)) {
                                String outputPath = outputFile.getAbsolutePath();
                                downloadAndCacheFile(groupId, outputPath);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            AppUtils.showToast(WebAppActivity.this, AppUtils.getInt(params, "isPublic") == 1 ? getString(R.string.could_not_create_broadcast) : getString(R.string.could_not_create_group));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The looper is set before execute because the listener shows toasts and calls into
            // the WebView.
            clientEvent.setLooper(Looper.getMainLooper());
            clientEvent.execute();
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }

    /**
     * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
     * comparing. A separator is added to the base so that a sibling such as "/sdcard/Download2/x"
     * does not match the base "/sdcard/Download". The base directory itself is not counted as
     * inside it. If either path cannot be resolved, the answer is false.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Example: a base of "/data/dl" gives the prefix "/data/dl/". "/data/dl/a.pdf" passes;
            // "/data/dl" and "/data/dlx/a.pdf" fail.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void hideKeyboard() {
        try {
            // The work is posted to the UI thread, so this method can be called from any thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                }
            });
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }


    private String lastCreatedGroupId = "";

    private JSONObject buildUserInfo() {
        JSONObject data = new JSONObject();
        try {
            currentUser = AuthenticatedUser.getInstance();
            // A null currentUser2 means the signed-in user's own profile. Its fields then come
            // from AuthenticatedUser.
            data.put("self", currentUser2 == null);
            data.put("name", AppUtils.toSafeString(currentUser2 == null ? currentUser.getName() : currentUser2.name));
            data.put("userId", AppUtils.toSafeString(currentUser2 == null ? currentUser.getUserId() : currentUser2.userId));
            data.put("email", AppUtils.toSafeString(currentUser2 == null ? currentUser.getEmail() : currentUser2.email));
            // The organisation id always comes from the signed-in user, even when another contact
            // is shown.
            data.put("orgID", AppUtils.toSafeString(currentUser.getOrgId()));
            data.put("profileThumb", AppUtils.toSafeString(currentUser2 == null ? currentUser.getProfileThumb() : currentUser2.getProfileThumb()));
            JSONArray tags = getTagsArray(currentUser2 == null ? currentUser.getUserId() : currentUser2.userId);
            data.put("fieldTags", tags);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return data;
    }




    private void showChatOptionsDialog(final String a) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject b = new JSONObject(a);
                    Button btn_indivisual, btn_broadCast, btn_group, btn_cancel;
                    final Dialog dialog = new Dialog(WebAppActivity.this, R.style.MaterialDialogSheet);
                    LayoutInflater inflater = getLayoutInflater();
                    View popup_view = inflater.inflate(R.layout.popup_load_native_chat_window_layout, null);
                    btn_indivisual = (Button) popup_view.findViewById(R.id.btn_indivisual);
                    btn_broadCast = (Button) popup_view.findViewById(R.id.btn_broadCast);
                    btn_group = (Button) popup_view.findViewById(R.id.btn_group);
                    btn_cancel = (Button) popup_view.findViewById(R.id.btn_cancel);
                    // isBrodcast "1" shows the broadcast button and hides the group button; any
                    // other value does the reverse. Exactly one of the two is visible.
                    btn_broadCast.setVisibility(AppUtils.getString(b, "isBrodcast").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
                    btn_group.setVisibility(AppUtils.getString(b, "isBrodcast").equalsIgnoreCase("1") ? View.GONE : View.VISIBLE);
                    dialog.setContentView(popup_view);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    dialog.show();
                    btn_indivisual.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                String userID = AppUtils.getString(b, "userID");
                                String recordID = AppUtils.getString(b, "recordID");
                                String profileURL = AppUtils.getString(b, "profileThumb");
                                String profileTitle = AppUtils.getString(b, "message");
                                // With a user id, chat opens natively. Without one, the page is
                                // called back with selectType 1 instead.
                                if (!TextUtils.isEmpty(userID)) {
                                    openChat(userID, recordID, profileURL, profileTitle);
                                } else {
                                    String valueCallback = AppUtils.getString(b, "nextButtonCallback");
                                    // selectType tells the page which button was used: 1 for
                                    // individual, 2 for broadcast, 3 for group.
                                    b.put("selectType", 1);
                                    AppUtils.callWebFunction(WebAppActivity.this, webView, valueCallback, b);
                                }
                            } catch (Exception caught) {
                                caught.printStackTrace();
                            }
                        }
                    });
                    btn_broadCast.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                String valueCallback = AppUtils.getString(b, "nextButtonCallback");
                                b.put("selectType", 2);
                                AppUtils.callWebFunction(WebAppActivity.this, webView, valueCallback, b);
                            } catch (Exception caught) {
                                caught.printStackTrace();
                            }
                        }
                    });
                    btn_group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                String valueCallback = AppUtils.getString(b, "nextButtonCallback");
                                b.put("selectType", 3);
                                AppUtils.callWebFunction(WebAppActivity.this, webView, valueCallback, b);
                                // The group button both notifies the page and opens group chat.
                                // Here recordID is passed as the user id.
                                String groupID = AppUtils.getString(b, "groupID");
                                String userID = AppUtils.getString(b, "recordID");
                                String profileTitle = AppUtils.getString(b, "message");
                                openGroupChat(groupID, userID, profileTitle);
                            } catch (Exception caught) {
                                caught.printStackTrace();
                            }
                        }
                    });
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                } catch (Exception caught) {
                    caught.printStackTrace();
                }
            }
        });
    }


    private void syncMobileV4() {
        SyncMobileV4Request syncMobileV4Request = new SyncMobileV4Request(App.getInstance().getApplicationContext());
        syncMobileV4Request.setLooper(Looper.getMainLooper());
        syncMobileV4Request.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError err, Object data, ClientEvent event) {
                if (err != null) {
                    Toast.makeText(WebAppActivity.this, "failed sync mobile v4 on upgrade", Toast.LENGTH_SHORT).show();
                    // Error code 2001 maps to the network-unavailable message; every other error
                    // maps to the generic one. The resource id travels in the broadcast as
                    // errMessageId.
                    int msgRes = err.getCode() == 2001 ? R.string.network_connection_unavailable : R.string
                            .err_occurred_msg;
                    App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.SYNC_FAILED")
                            .putExtra("errMessageId", msgRes));
                } else if (data != null) {
                    Toast.makeText(WebAppActivity.this, "Success syncMobileV4 on upgrade", Toast.LENGTH_SHORT).show();
                    PreferenceStore store = new PreferenceStore(App.getInstance());
                    // The pending flag is cleared only on success, so a failed upgrade sync stays
                    // pending.
                    store.setUpgradeSyncPending(false);
                    App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.EVENT_EXIT_SPLASH"));
                }
            }
        });
        syncMobileV4Request.execute();
    }

    private void loginWithTwitter(final String a) {
        // A new auth client is made on each call. The tweet is shared only after authorisation
        // succeeds, using the new session.
        twitterAuthClient = new TwitterAuthClient();
        twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Toast.makeText(WebAppActivity.this, "Login successful.", Toast.LENGTH_SHORT).show();
                shareTweetFromJson(result.data, a);
            }

            @Override
            public void failure(TwitterException e) {
                Toast.makeText(WebAppActivity.this, "Failed to authenticate by Twitter. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Reads every stored "dataObject" entry from the offline data table.
    private JSONArray loadOfflineDataObjects() {
        // The result is null when offline mode is off, when the table has no rows, or on any
        // error. It is never an empty array.
        if (AppUtils.isOfflineEnabled()) {
            try {
                String query = "SELECT * FROM " + DatabaseContract.TABLE_OFFLINE_DATA;
                Cursor cursor = SynomexContentProvider.getInstance().db
                        .query(DatabaseContract.TABLE_OFFLINE_DATA, null, null, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        JSONArray array = new JSONArray();
                        do {
                            // The result holds one string per row, taken from the dataObject
                            // column in cursor order.
                            array.put(cursor.getString(cursor.getColumnIndexOrThrow("dataObject")));
                        } while (cursor.moveToNext());
                        cursor.close();
                        return array;
                    }
                    cursor.close();
                }
            } catch (Exception caught) {
                caught.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This receiver takes the WeChat result broadcasts and ignores them.
     */
    BroadcastReceiver emptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * These receivers are released in unregisterOptionalReceivers. Keep the two methods in step.
     */
    private void registerAppReceivers() {
        IntentFilter intentFilter = new IntentFilter("${applicationId}.FILE_SYNC_RECEIVER");
        registerReceiver(fileSyncReceiver, intentFilter);
        registerReceiver(termsConditionReceiver, new IntentFilter("${applicationId}.SHOW_TERM_CONDITION_RECEIVER_V1"));
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("${applicationId}.WECHAT_RESULT_OK");
        intentFilter2.addAction("${applicationId}.WECHAT_RESULT_USER_CANCEL");
        intentFilter2.addAction("${applicationId}.WECHAT_RESULT_AUTH_DENIED");
        registerReceiver(emptyReceiver, intentFilter2);
    }


    private void unregisterReceivers() {
        unregisterReceiver(unreadCountReceiver);
        unregisterReceiver(appEventReceiver);
    }

    private void emptyHook() {

    }

    private void unregisterOptionalReceivers() {
        // Null checks skip receivers that were never created. A receiver that exists but was never
        // registered is not skipped.
        if (updateReceiver != null) unregisterReceiver(updateReceiver);
        if (fileSyncReceiver != null) unregisterReceiver(fileSyncReceiver);
        if (termsConditionReceiver != null) unregisterReceiver(termsConditionReceiver);
        if (emptyReceiver != null) unregisterReceiver(emptyReceiver);

    }

    private void clearCacheAndReload() {
        webView.clearCache(true);
        webView.reload();
    }

    private void clearAndRestart() {
        AppUtils.clearSession(WebAppActivity.this);
        // The offline list stored under the app name key is reset to an empty JSON array, "[]".
        offlineStorage.putString(AppUtils.getStringRes(R.string.app_name), new JSONArray().toString());
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Nulling the timer makes a second call do nothing.
            countDownTimer = null;
        }
    }

    private void initLocationProvider() {
        locationProvider = new LocationClient(this, this);
        // The connection is attempted only when Play Services are available. The settings check
        // runs either way.
        if (checkPlayServices()) {
            locationProvider.connect();
        }
        checkLocationSettings();
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location is not considered.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    private CountDownTimer countDownTimer;
    PreferenceStore offlineStorage;

    /**
     * These receivers are released in unregisterReceivers.
     */
    private void registerMainReceivers() {
        registerReceiver(unreadCountReceiver, new IntentFilter("${applicationId}.UPDATE_UNREAD_COUNT_RECEIVER"));
        registerReceiver(appEventReceiver, AppUtils.createAppIntentFilter());
    }

    private void openNavigation() {
        try {
            if (!TextUtils.isEmpty(pendingAddress)) {
                LatLng latLng = AppUtils.parseLatLng(pendingAddress, this);
                if (lastLocation != null && latLng != null) {
                    // A choice of 1 lets the user pick the navigation app. The choice resets to 0
                    // once an item is picked. Any other value opens external navigation directly.
                    if (navigationChoice == 1) {
                        ShareDialogFragment fragment = new ShareDialogFragment();
                        fragment.setNavigationMode(true);
                        fragment.setOnShareItemListener(new ShareAdapter.OnShareItemListener() {
                            @Override
                            public void onShareItemSelected(ShareAdapter.ShareItem item) {
                                // The choice is reset before launching, so the next address goes
                                // straight to external navigation unless the choice is set again.
                                navigationChoice = 0;
                                AppUtils.launchNavigationApp(item, WebAppActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude(), latLng.latitude, latLng.longitude);
                            }
                        });
                        fragment.setTitle("Navigate via");
                        fragment.show(getSupportFragmentManager(), "navigation");
                    } else {
                        AppUtils.openExternalNavigation(this, lastLocation.getLatitude(), lastLocation.getLongitude(), latLng.latitude, latLng.longitude);
                    }
                }
                // The address is cleared even when no navigation starts, for example when there is
                // no last location or the address does not parse. Each address is therefore tried
                // once.
                pendingAddress = null;
            }
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }

    private Location lastLocation;

}
