package com.synomex;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.image.FileDownloadTask;
import com.synomex.image.FileUploader;
import com.synomex.integration.OfflineDataDao;
import com.synomex.scroll.ResponseListener;
import com.synomex.fragments.ProfilePhotoFragment;
import com.synomex.model.RecentChat;
import com.synomex.model.Contact2;
import com.synomex.model.ChatMessage;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.ItemRecord;
import com.synomex.model.MapLocationModel;
import com.synomex.settings.AppSettings;
import com.synomex.network.Request;
import com.synomex.request.AuthTokenEvent;
import com.synomex.utils.LogUtils;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.locationProvider.LocationClient;
import com.synomex.payment2.PaymentLauncher;
import com.synomex.widgets.AudioRecordDialog;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements ResponseListener, LocationClient.LocationListener {

    static int activeInstances;
    public LocationClient locationProvider;
    public String currentUrl = null;
    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
    String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";
    boolean isLoadLocalHtml;
    private WebView webView;
    private Toolbar toolbar;
    private Class<? extends Context> activityClass = null;
    private String appUrl = "";
    private String baseUrl = "";
    private ProgressDialog progressDialog4;
    private String integrationId = "";
    private boolean chatEnabled;
    private boolean locationEnabled;
    private boolean isFromAuth = false;
    private AppSettings fileUploadRequest;
    private String authToken = "";
    private String authSecretKey = "";
    private String caption;
    private int step = 0;
    private ProgressDialog downloadDialog;
    private String pendingUrl = null;
    private Contact2 currentUser2 = null;
    private int leftIconType = -1;
    private boolean needsLogin = false;
    private boolean hasCachedUrl;
    private String encodedKey;
    private String cachedUrl;
    private String shareCallbackFunction = null;
    private String nextButtonCallback = null;
    BroadcastReceiver emptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private void shareTweetFromJson(TwitterSession session, String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray imageArray = json.optJSONArray("imageURLs");
            shareCallbackFunction = json.optString("callbackFunction");
            Uri imageUri = null;
            // Only the last image URL in the list is used.
            if (imageArray != null && imageArray.length() > 0) {
                for (int i = 0; i < imageArray.length(); ++i) {
                    imageUri = Uri.parse(imageArray.getString(i));
                }
            }
            if (imageUri == null || TextUtils.isEmpty(imageUri.toString())) {
                launchTweetComposer(session, json, imageUri);
                return;
            }
            downloadAndShareImage(session, json, imageUri.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void launchTweetComposer(TwitterSession session, JSONObject json, Uri imageUri) {
        Intent intent = new ComposerActivity.Builder(WebAppActivity.this)
                .session(session)
                .image(imageUri)
                .text(AppUtils.getJsonString(json, "message"))
                .createIntent();
        startActivity(intent);
    }

    private void downloadAndShareImage(TwitterSession session, JSONObject json, String imageUrl) {
        final FileDownloadTask downloader = new FileDownloadTask();
        if (!AppUtils.ensureDirectory(AppUtils.getDownloadDirectory())) {
            return;
        }
        downloader.setDirectory(AppUtils.getDownloadDirectory().getPath());
        downloader.setUrl(imageUrl);
        downloader.setListener(new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(String message) {
                try {
                    downloadDialog.setProgress(Integer.parseInt(message));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(boolean success, String result) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
                if (success) {
                    Uri shareable = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeFile(result), "IMG_" + Calendar.getInstance().getTime(), "image"));
                    launchTweetComposer(session, json, shareable);
                }
            }

            @Override
            public void onStart(String message) {
                downloadDialog = new ProgressDialog(WebAppActivity.this);
                downloadDialog.setMessage(AppUtils.getString(R.string.lbl_donwloading_file));
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if (downloader != null) {
                                downloader.cancel(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                downloadDialog.show();
            }
        });

        downloader.execute();
    }

    private void shareImageFile(File file) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.setType("image/*");
        Uri uri = FileProvider.getUriForFile(WebAppActivity.this, getPackageName() + ".provider", file);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share Image Using"));
    }

    private void handleIntegrationResponse(Object response) {
        try {
            JSONObject jObj = (JSONObject) response;
            JSONObject resJson = (JSONObject) AppUtils.getJsonValue(jObj, "data");
            if (resJson == null) {
                showErrorDialog(null);
                return;
            }
            integrationId = (String) AppUtils.getJsonValue(resJson, "integrationID");
            String msgId = (String) AppUtils.getJsonValue(resJson, "msgId");
            if (!TextUtils.isEmpty(integrationId)) {
                if (msgId.equalsIgnoreCase(baseUrl)) {
                    ChatMessage.updateIntegrationId(WebAppActivity.this, msgId, integrationId);
                }
                checkAuthAndRefresh();
            } else {
                showErrorDialog(null);
            }
        } catch (Exception e) {
            LogUtils.logThrowable("WebAppActivity", e);
            showErrorDialog(null);
        }
    }

    private void sendLocationToWebView(String msgId, String filePath, MapLocationModel locationModel) {

        JSONObject json = createFileJson(msgId, filePath);
        try {
            json.put("Latitude", locationModel.getLatitude());
            json.put("Longitude", locationModel.getLongitude());
            json.put("mapFileName", locationModel.getMapFileName());
            json.put("mapFileMediaID", locationModel.getMapFileMediaId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("javascript:" + locationModel.getCallbackFunction()
                    + "(%s)", json), null);
        } else {
            webView.loadUrl(String.format("javascript:" + locationModel.getCallbackFunction()
                    + "(%s)", json));
        }
    }

    private void uploadFileToServer(String uploadUrl, String msgId, String filePath) {
        File file = new File(AppUtils.getAppDirectory() + File.separator + msgId);
        ItemRecord record = OfflineDataDao.findByDataAndName(WebAppActivity.this, filePath, msgId);
        record.setStatus(2);
        record.setNote(caption);
        record.save(WebAppActivity.this);
        step = record.getPriority();

        if (record == null) return;
        FileUploader uploader = FileUploader.create(record);
        uploader.setFilePath(file.getPath());
        uploader.setUploadUrl(uploadUrl);
        uploader.setListener(new FileUploader.FileUploadListener() {
            @Override
            public void onUploadSuccess(Request request) {
                if (request == null || request.getTask() == null) return;
                sendFileStatusCallback(request.getTask().getId());
            }

            @Override
            public void onUploadFailed(Request request) {
                if (request == null || request.getTask() == null) return;
                sendFileStatusCallback(request.getTask().getId());
            }
        });
        uploader.start();
    }

    private void sendImageDataToWebView(String filePath, String msgId, String originalFilePath, String imageData) {
        try {
            JSONObject json = createFileJson(msgId, originalFilePath);
            json.put("imageData", imageData);
            json.put("filePath", filePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(String.format("javascript:" + getPageState().getImageCallback()
                        + "(%s)", json), null);
            } else {
                webView.loadUrl(String.format("javascript:" + getPageState().getImageCallback()
                        + "(%s)", json));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadMediaFile(String originalFilePath, String recordName, String url, String title, int cmd) {
        if (TextUtils.isEmpty(url)) return;

        File file = new File(originalFilePath);
        String fileName = FileUtils.getFileName(originalFilePath);

        ItemRecord record = buildMediaRecord(file, recordName, step, TextUtils.isEmpty(title) ? fileName : title, cmd, caption);
        step = record.getPriority();

        if (record == null) return;
        FileUploader uploader = FileUploader.create(record);
        uploader.setFilePath(file.getPath());
        uploader.setUploadUrl(url);
        uploader.setAuthToken(authToken);
        uploader.setListener(new FileUploader.FileUploadListener() {
            @Override
            public void onUploadSuccess(final Request response) {
                try {
                    if (response == null || response.getTask() == null) return;

                    sendFileStatusCallback(response.getTask().getId());

                    if (fileUploadRequest != null && fileUploadRequest.isNotifyEnabled()) {
                        notifyUploadResult(response.getTask(), fileUploadRequest.getCallbackName());
                    }

                    if (!TextUtils.isEmpty(pendingUrl) && fileUploadRequest.isPendingNotifyEnabled()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyUploadResult(response.getTask(), fileUploadRequest.getCallbackName());
                                pendingUrl = "";
                            }
                        });
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onUploadFailed(Request response) {
                if (response == null || response.getTask() == null) return;
                sendFileStatusCallback(response.getTask().getId());
            }
        });
        uploader.start();
    }

    private void callWebViewFunction(final String callbackFunction, final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                AppUtils.callJsFunctionWithData(WebAppActivity.this, webView, callbackFunction, json);
                clearCurrentState();
            }
        });
    }

    private void openUserProfile(String userId, boolean isCurrentUserProfile) {
        try {
            Bundle b;
            String url;
            if (isCurrentUserProfile) {
                b = ProfilePhotoFragment.createArguments(
                        currentUser.getChatId(), currentUser.getUserId(),
                        currentUser.getName(), currentUser.getStatusText(),
                        currentUser.getProfileImageUrl(), false, false, null);
                url = currentUser.getProfileImageUrl();


            } else {
                Contact2 contact = (currentUser2 != null) ? currentUser2 : Contact2.findByUserId(userId);

                b = ProfilePhotoFragment.createArguments(
                        contact.getChatId(),
                        contact.getUserId(),
                        contact.name,
                        contact.getStatusText(),
                        contact.getProfileImageUrl(), false, false, null);
                url = contact.getProfileImageUrl();
            }
            if (TextUtils.isEmpty(url)) return;
            UserProfileActivity.openForResultCode(this, b, 9010);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading(boolean show) {
        showProgressDialog(show, getResources().getString(R.string.label_loading));
    }

    private void showProgressDialog(boolean show, String message) {
        if (progressDialog4 == null) {
            progressDialog4 = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                progressDialog4.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog4.setMessage(message);
        }
        if (show) {
            progressDialog4.show();
        } else {
            if (progressDialog4 != null) {
                progressDialog4.dismiss();
            }
            progressDialog4 = null;
        }
    }

    private boolean handleMenuItem(MenuItem item) {
        switch (leftIconType) {
            case 1:
                AppUtils.callJsFunction(WebAppActivity.this, webView, "triggerMenuClick");
                break;
            case 0:
                break;
            case -1:
            default:
                onBackPressed();
                break;
        }

        return true;
    }

    private boolean copyFile(File sourceFile, File destinationFile) throws IOException {
        FileChannel src = null;
        FileChannel dst = null;
        boolean retry = true;
        try {
            dst = new FileOutputStream(destinationFile).getChannel();
            src = new FileInputStream(sourceFile).getChannel();
            src.transferTo(0, src.size(), dst);
            src.close();
        } catch (Exception e) {
            retry = false;
            e.printStackTrace();
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
        return retry;
    }

    private Group createGroup(boolean isPublic, String newGroupName) {
        Group group = new Group();
        group.groupName = newGroupName;
        group.isPublic = isPublic;
        group.groupId = AppUtils.generateId();
        group.createdAt = AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        group.adminUserId = AuthenticatedUser.getInstance().getUserId();
        group.orgId = AuthenticatedUser.getInstance().getOrgId();
        group.members = new ArrayList<>();
        return group;
    }

    private String getPageName(WebView view) {
        if (view == null) return "";
        return AppUtils.extractPageName(view.getUrl(), "htm");
    }

    private void showAudioRecorder(AppSettings fileUploadRequest) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new TedPermission(WebAppActivity.this)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {

                                AudioRecordDialog dialog = new AudioRecordDialog();
                                dialog.setTitleText("Record");
                                dialog.setMessageText("");
                                dialog.setListener(new AudioRecordDialog.RecordListener() {
                                    @Override
                                    public void onRecordStarted() {

                                    }

                                    @Override
                                    public void onRecordSaved(String filePath) {
                                        handleUploadResult(filePath);
                                    }

                                    @Override
                                    public void onRecordCancelled() {

                                    }
                                });
                                dialog.show(getSupportFragmentManager(), "");

                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                Toast.makeText(WebAppActivity.this, "Audio recording permission need's to enable to record.", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                                , Manifest.permission.RECORD_AUDIO)
                        .check();
            }
        });
    }

    private void uploadRecordedAudio(String fileName, String filePath) {
        uploadMediaFile(fileName, filePath, getPageState().getUploadUrl(), getPageState().getFileTitle(), 1);
    }

    private void sendFileJsonToWebView(String fileName, String filePath, String callbackFunction) {
        JSONObject json = createFileJson(fileName, filePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("javascript:" + callbackFunction + "(%s)", json), null);
        } else {
            webView.loadUrl(String.format("javascript:" + callbackFunction + "(%s)", json));
        }
    }

    private void openUserChat(String userId, String name, String mobile, String statusMessage) {

        try {

            if (TextUtils.isEmpty(userId)) return;

            Contact2 contact = Contact2.findByUserId(userId);
            if (contact != null) {
                contact.setSecondaryName(name);
                contact.setStatusMessage(statusMessage);
                contact.setExtraInfo(mobile);
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", contact);
                bundle.putInt("extra_unread_msg_count"
                        , RecentChat.getUnreadCount(App.getInstance().getApplicationContext()
                                , userId, AuthenticatedUser.getInstance().getOrgId(), false));
                UserCommunicationActivity.open(this, bundle);
            } else {
                openChatWithUser(userId, name, statusMessage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchUrlAction(String url, boolean simpleUrl) {
        if (!TextUtils.isEmpty(url)) {
            if (simpleUrl) {
                openChatSimple(url, null, null);
            } else {
                openChatWithUserDetails(url, null, null, null);
            }
        }
    }

    private void handleNextButton(JSONObject resJson) {
        try {

            nextButtonCallback = AppUtils.getJsonString(resJson, "nextButtonCallback");
            PaymentLauncher.startPayment(this  ,resJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleLoadingWheel(boolean toggle) {
        try {

            if (!AppUtils.isActivityRunning((Activity) this)) return;
            findViewById(R.id.loading_wheel).setVisibility(toggle ? View.VISIBLE : View.GONE);
            findViewById(R.id.webkitWebView1).setVisibility(!toggle ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean handleIntentExtras(Intent intent) {

        toggleLoadingWheel(true);
        String fileName = intent.getExtras().containsKey("extra_filename_url") ? intent.getExtras().getString("extra_filename_url") : null;
        isLoadLocalHtml = intent.getExtras().containsKey("isLoadLocalHtml") ? intent.getExtras().getBoolean("isLoadLocalHtml") : false;
        hasCachedUrl = intent.getExtras().containsKey("isLoadFromDeepLink") && intent.getExtras().getBoolean("isLoadFromDeepLink");
        activityClass = intent.getExtras().containsKey("Extra_Class_Activity") ? (Class) intent.getExtras().getSerializable("Extra_Class_Activity") : null;
        isFromAuth = intent.getExtras().containsKey("isFromAuth") ? intent.getExtras().getBoolean("isFromAuth") : false;
        String url = isLoadLocalHtml ? (Uri.fromFile(new File(AppUtils.getAppDirectory() + File.separator + fileName)).toString()) : fileName;
        if (!TextUtils.isEmpty(url) && AppUtils.isUrlParamsEnabled()) {
            url = appendCountryParams(url);
        }
        if (!TextUtils.isEmpty(url)) {
            if (isFromAuth) {
                encodedKey = fileName;
                chatEnabled = true;
                if (!isLoadLocalHtml) {
                    appUrl = url + "?" + (TextUtils.isEmpty(cachedUrl) ? "mylist" : cachedUrl);
                }
                if (isLoadLocalHtml && hasCachedUrl) {
                    appUrl = url + "?" + (TextUtils.isEmpty(cachedUrl) ? "mylist" : cachedUrl);
                }
                if (needsLogin) {
                    checkAuthAndRefresh();
                } else {
                    refreshUrl();
                }
            } else {
                loadWebUrl(url);
            }
            return true;
        }
        return false;
    }

    private boolean handleAuthResponse(Object response) {
        try {
            JSONObject json = (JSONObject) response;
            authToken = (String) AppUtils.getJsonValue(json, "authToken");
            authSecretKey = (String) AppUtils.getJsonValue(json, "authSecretKey");
            long expiredTime = json.has("expiredTime") ? json.getLong("expiredTime") : 0L;
            JSONArray cmdArray = (JSONArray) AppUtils.getJsonValue(json, "cmdArray");
            String error = (String) AppUtils.getJsonValue(json, "error");

            if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(authSecretKey)) {
                showErrorDialog(null);
                return false;
            } else if (!AppUtils.isNullOrEmpty(error)) {
                showErrorDialog(error);
                return false;
            }
            AuthTokenEvent.saveAuthCredentials(json);
            encodedKey = TextUtils.isEmpty(encodedKey) ? "index.html" : encodedKey;
            return true;
        } catch (Exception e) {
            LogUtils.logThrowable("WebAppActivity", e);
            showErrorDialog(null);
        }
        return false;
    }

    private JSONObject createFileJson(String fileName, String filePath) {
        try {
            JSONObject json = null;
            json = new JSONObject(getPageState().getExtraJson());
            json.put("fileName", fileName);
            json.put("offlineDataID", filePath);
            json.putOpt("caption", caption);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
}
