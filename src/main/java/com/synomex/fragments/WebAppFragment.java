/*
 * Hosts a WebView that shows an integration page and links it to native camera, gallery, map,
 * upload, login and sharing features. onActivityCreated first tries loads driven by the fragment
 * arguments. Failing those, it walks a chain of requests: app URL lookup, app key, auth token and
 * an optional local page query. Each response arrives in AppUrlTask or onRequestComplete and calls
 * back into loadNextStep, loadWebPage or loadFormUrl until a URL is loaded. Page scripts call
 * JsBridge, exposed as "Android"; those calls store settings in pageConfig, offlineDataId and
 * stepCounter and launch activities. The results come back through onActivityResult request codes,
 * become offline media records and uploads, and are reported to the page by calling named
 * JavaScript functions.
 */
package com.synomex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.BaseActivity;
import com.synomex.BaseActivity2;
import com.synomex.IPRectangleAnnotationActivity;
import com.synomex.LocationServiceActivity;
import com.synomex.MainActivity;
import com.synomex.SettingCompatActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.WebAppCompActivity;
import com.synomex.image.FileDownloadTask;
import com.synomex.image.FileUploader;
import com.synomex.image.ProfileUploadManager;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.IntegrationDao;
import com.synomex.integration.IntegrationFilterDao;
import com.synomex.integration.OfflineDataDao;
import com.synomex.integration.Organization;
import com.synomex.integration.UserTagStore;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.CategoryRecord;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.FieldTagSync;
import com.synomex.model.ItemRecord;
import com.synomex.model.LinkItem;
import com.synomex.model.MapLocationModel;
import com.synomex.model.MessageTemplate;
import com.synomex.model.RecentChat;
import com.synomex.model.SyncItem;
import com.synomex.model.SyncRecord;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.model.integration.UserProfile;
import com.synomex.settings.AppSettings;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.AuthTokenEvent;
import com.synomex.request.ClientEvent;
import com.synomex.request.GetAppMessageQueryModeEvent;
import com.synomex.request.MessageAppKeyRequest;
import com.synomex.request.MessageAppUrlRequest;
import com.synomex.request.SetAppsTokenEvent;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.scroll.UploadListener2;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.service.UserService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.MediaLauncher;
import com.synomex.utils.PathResolver;
import com.synomex.utils.ShareUtils;

import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class WebAppFragment extends BaseSearchFragment implements ResponseListener {

    /**
     * Created in onActivityCreated before any early return, because onActivityResult reads the
     * camera photo URI from it for request code 100 and stores the gallery URI in it for 103.
     */
    private CameraManager imagePicker;
    /**
     * Shared by both WebView setup paths. Console messages are consumed by returning true, and
     * progress is ignored. On API 21+ a file chooser request keeps the WebView callback in
     * filePathCallback and opens the native chooser; onActivityResult with request code 1 later
     * completes that callback.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCb, WebChromeClient.FileChooserParams fileChooserParams) {
            if (Build.VERSION.SDK_INT >= 21) {
                WebAppFragment.this.filePathCallback = filePathCb;
                WebAppFragment.this.openFileChooser();
            }
            return true;
        }
    };
    /**
     * Groups the media records of one form. It is null until resetPageState sets it to the current
     * millisecond clock, and openNativeUploadForm overwrites it when the page sends offlineDataID.
     * Capture results use it as the key for records, uploads and the JSON sent back to the page.
     */
    public String offlineDataId = null;
    /**
     * Read from the "extra_user_details" argument. When it is null, buildProfilePayload describes
     * the signed-in user and sets "self" to true.
     */
    private Contact2 userDetails = null;

    /**
     * The lookup runs on the thread pool with messageId as its only parameter;
     * AppUrlTask.onPostExecute continues the load chain on the main thread.
     */
    private void fetchAppUrl() {
        new AppUrlTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageId);
    }

    /**
     * Called on the bridge thread from openFormPage, so the blocking wait inside
     * buildUploadPayload does not hold the UI thread. The JS callback name travels in the phone
     * field that openFormPage filled from "nextButtonCallback".
     */
    private void sendFormData() {
        JSONObject uploadData = buildUploadPayload();
        dispatchToWeb(getPageConfig().getPhone(), uploadData);
    }

    /**
     * Runs after each dispatch so that a later result cannot reuse the same callbacks. The profile
     * field holds the MapLocationModel that handleDirectDownload stored, and both of its button
     * callbacks are cleared. When pageConfig is null these writes go to the throwaway object from
     * getPageConfig.
     */
    private void clearFormState() {
        getPageConfig().setPhone(null);
        if (getPageConfig().getProfile() != null) {
            getPageConfig().getProfile().setNextButtonCallback(null);
            getPageConfig().getProfile().setCancelButtonCallback(null);
        }
    }

    /**
     * Blocks the calling thread until every pending record stored under the zip field (the offline
     * data ID) reports active. The loop polls every two seconds and has no time limit. The method
     * returns true in every case, so its caller always goes on to build the media list.
     */
    private boolean waitForMediaUploads() {
        for (ItemRecord pending : OfflineDataDao.listPending(App.getInstance().getApplicationContext(), getPageConfig().getZip(), false)) {
            try {
                // Inside the loop pending is inactive, so findPending is asked for the inactive
                // record with the same file name. A fresh copy replaces the stale object when one
                // is found, so the next isActive check sees stored state.
                while (!pending.isActive()) {
                    ItemRecord next = OfflineDataDao.findPending(App.getInstance().getApplicationContext(),
                            getPageConfig().getZip(),
                            !pending.isActive(),
                            pending.getSubtitle());
                    if (next != null) {
                        pending = next;
                    }
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Builds the final form payload: the page's own JSON under "dataDictionay" plus the upload
     * results of the form's media records. Records are grouped by the position set in
     * uploadMediaFile: 3 is the map plan, 2 is the map file and anything else is a step entry. For
     * example, records with positions 1, 1 and 2 give a two-entry "appMediaArrayForUploadArray"
     * plus "mapFileMediaID" and "mapFileName". Any exception, including an unparsable form JSON,
     * yields an empty object.
     */
    private JSONObject buildUploadPayload() {
        try {
            JSONObject result = new JSONObject();
            result.put("dataDictionay", new JSONObject(getPageConfig().getCity()));

            JSONArray features = new JSONArray();
            if (waitForMediaUploads()) {
                ArrayList<ItemRecord> items = OfflineDataDao.listByOfflineData(App.getInstance().getApplicationContext(), getPageConfig().getZip());
                // When several records share position 2 or 3, the last one in list order wins,
                // because each match overwrites these strings.
                String mapFileId = "";
                String mapFileName = "";
                String mapPlanId = "";
                String mapPlanName = "";
                String mapPlanS3 = "";

                for (ItemRecord item : items) {
                    if (item.getPosition() == 3) {
                        mapPlanId = item.getLink();
                        mapPlanName = item.getSubtitle();
                        mapPlanS3 = item.getFooter();
                    } else if (item.getPosition() == 2) {
                        mapFileId = item.getLink();
                        mapFileName = item.getSubtitle();
                    } else {
                        // Each step entry carries the record priority as "step", which
                        // createMediaItem set to the page's step number.
                        JSONObject f = new JSONObject();
                        f.put("step", item.getPriority());
                        f.put("fileNm", item.getSubtitle());
                        f.put("mediaID", item.getLink());
                        f.put("S3FilePath", item.getFooter());
                        features.put(f);
                    }
                }

                result.put("appMediaArrayForUploadArray", features);
                // The map keys are added only when a record supplied a non-empty value, so a form
                // without a map omits them entirely.
                if (!TextUtils.isEmpty(mapFileId)) {
                    result.put("mapFileMediaID", mapFileId);
                }
                if (!TextUtils.isEmpty(mapFileName)) {
                    result.put("mapFileName", mapFileName);
                }
                if (!TextUtils.isEmpty(mapPlanId)) {
                    result.put("mapPlanMediaID", mapPlanId);
                }
                if (!TextUtils.isEmpty(mapPlanName)) {
                    result.put("mapPlanFileNm", mapPlanName);
                }
                if (!TextUtils.isEmpty(mapPlanS3)) {
                    result.put("mapPlanS3FilePath", mapPlanS3);
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Every field except orgID comes from userDetails when a contact was passed in, and from the
     * session otherwise; orgID always comes from the session. An exception part way leaves the
     * keys added so far, and the partly filled object is still returned.
     */
    private JSONObject buildProfilePayload() {
        JSONObject profile = new JSONObject();
        try {
            profile.put("self", userDetails == null);
            profile.put("name", AppUtils.emptyIfNull(userDetails == null ? userSession.getName() : userDetails.name));
            profile.put("userId", AppUtils.emptyIfNull(userDetails == null ? userSession.getUserId() : userDetails.userId));
            profile.put("email", AppUtils.emptyIfNull(userDetails == null ? userSession.getEmail() : userDetails.emailAddress));
            profile.put("orgID", AppUtils.emptyIfNull(userSession.getOrgId()));
            profile.put("profileThumb", AppUtils.emptyIfNull(userDetails == null ? userSession.getProfileThumbUrl() : userDetails.getProfileThumbUrl()));
            // Field tags are looked up for the same user whose name and email are sent, so the
            // page edits one consistent profile.
            profile.put("fieldTags", buildTagsArray(userDetails == null ? userSession.getUserId() : userDetails.userId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return profile;
    }

    /**
     * Arguments must be set through this factory, because onCreateView reads every setting from
     * getArguments.
     */
    public static WebAppFragment newInstance(Bundle bundle) {
        WebAppFragment f = new WebAppFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Looks up the record for the current step first. A new record gets priority step + 1, so step
     * 0 gives priority 1; Integer.MAX_VALUE leaves the default priority. An existing record has
     * its old local file deleted and its upload cancelled before it is reused, so retaking a step
     * replaces rather than adds. The record is always saved with status 2. It returns the record,
     * or whatever was built before an exception, which may be null.
     */
    public static ItemRecord createMediaItem(File file, String offlineDataId, int step, String filename, int pos) {
        ItemRecord itemRecord = null;
        try {
            OfflineDataDao dao = new OfflineDataDao(App.getInstance().getApplicationContext());
            itemRecord = dao.findByInstruction(App.getInstance().getApplicationContext(), step);
            if (itemRecord == null) {
                itemRecord = new ItemRecord();
                if (step != Integer.MAX_VALUE) {
                    itemRecord.setPriority(step + 1);
                }
            } else {
                deleteMediaFile(itemRecord);
            }
            itemRecord.setTitle(offlineDataId);
            itemRecord.setSubtitle(file.getName());
            itemRecord.setPosition(pos);
            itemRecord.setDescription(String.valueOf(file.length()));
            itemRecord.setPriority(itemRecord.getPriority());
            itemRecord.setStatus(2);
            itemRecord.save(App.getInstance().getApplicationContext());
            return itemRecord;
        } catch (Exception e) {
            e.printStackTrace();
            return itemRecord;
        }
    }

    /**
     * Copies the map request JSON into a model with these defaults: latitude and longitude 0.0,
     * colour "#448aff", map type 2 when "mapType" is absent, and snapshot enabled unless
     * "getMapSnapShot" is present and false. An exception stops the copying but still returns the
     * partly filled model, never null.
     */
    private MapLocationModel parsePageConfig(JSONObject json) {
        MapLocationModel model = new MapLocationModel();
        try {
            model.setPageTitle((String) AppUtils.getJsonValue(json, "pageTitle"));
            model.setNextButtonTitle((String) AppUtils.getJsonValue(json, "nextButtonTitle"));
            model.setNextRedirectionUrl((String) AppUtils.getJsonValue(json, "nextRedirectionURL"));
            model.setNextButtonCallback((String) AppUtils.getJsonValue(json, "nextButtonCallback"));
            model.setOfflineDataId(AppUtils.getJsonString(json, "offlineDataID"));
            model.setAppId(AppUtils.getJsonString(json, "appID"));
            model.setReadOnly(AppUtils.getJsonBoolean(json, "isReadOnly"));
            model.setLatitude(json.has("Latitude") ? json.getDouble("Latitude") : 0.0d);
            model.setLongitude(json.has("Longitude") ? json.getDouble("Longitude") : 0.0d);
            model.setColorCode(json.has("colorCode") ? json.getString("colorCode") : "#448aff");
            model.setCancelButtonCallback((String) AppUtils.getJsonValue(json, "cancelButtonCallback"));
            model.setAddress((String) AppUtils.getJsonValue(json, "addressString"));
            model.setMapType(MapLocationModel.mapTypeFor(!json.has("mapType") ? 2 : AppUtils.getJsonInt(json, "mapType")));
            model.setMapSnapshotEnabled(!json.has("getMapSnapShot") || AppUtils.getJsonBoolean(json, "getMapSnapShot"));
            model.setOpenMapApp(AppUtils.getJsonBoolean(json, "openMapApp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Stores the login result that the page passes through loginNativeCall. It returns silently
     * when "user" is missing. Otherwise it saves the organization, user, login data and database
     * row in that order. Any exception is rethrown unchecked, and the caller's Runnable catches
     * it.
     */
    private void handleLoginResponse(Context context, JSONObject data) {
        try {
            PreferenceStore ps = new PreferenceStore(context);
            JSONObject userData = (JSONObject) AppUtils.getJsonValue(data, "user");
            if (userData == null) {
                return;
            }
            long serverDate = AppUtils.parseDateToMillis(AppUtils.getJsonString(data, "serverDate"));
            JSONObject orgData = userData.getJSONObject("organization");
            Organization organization = new Organization(context, orgData);
            organization.getProfile().sync(context);
            AppUtils.saveOrganization(context, organization.getProfile());
            String userId = AppUtils.getJsonString(userData, "userId");
            boolean isOtherUser;
            // The user ID comparison runs before saveUser below. It is true only when someone
            // logged in before and the incoming user is not the current one; contacts are then
            // refreshed, and recent chats are refreshed after saving when a token exists.
            if (!TextUtils.isEmpty(ps.getLastLoggedInUserId()) && !ChatUtils.isCurrentUser(userId)) {
                AuthenticatedUser.refreshContacts();
                isOtherUser = true;
            } else {
                isOtherUser = false;
            }
            AppUtils.saveUser(userData, organization.getProfile().getEmail(), serverDate);
            AppUtils.saveLoginData(data);
            AuthenticatedUser.getInstance().setFirstLogin(0);
            AuthenticatedUser.getInstance().saveToDatabase(context);
            if (!AppUtils.isEmpty(organization.getProfile().getEmail())
                    && !AppUtils.isEmpty(AuthenticatedUser.getInstance().getUserId())
                    && AuthenticatedUser.getInstance().getRoleId() != 0) {
                // With a stored org email, user ID and non-zero role, an empty token ends the
                // method. A different user then triggers the recent chat refresh.
                if (AppUtils.isEmpty(ps.getUserToken())) {
                    return;
                }
                if (isOtherUser) {
                    RecentChat.refreshAll();
                    return;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies a picked or captured file into the app directory under a generated name and tells the
     * page about it at once through sendMediaToWeb. It then either keeps the source path for a
     * later profile upload or starts the offline upload. A null URI shows a toast; a failed copy
     * does nothing more.
     */
    private void handlePickedImage(Uri uri) {
        try {
            if (uri == null) {
                Toast.makeText(getActivity(), "image capture error.", Toast.LENGTH_SHORT).show();
                return;
            }
            String src = PathResolver.getPath(App.getInstance().getApplicationContext(), uri);
            String fileName = buildMediaFileName(FileUtils.getExtension(src));
            if (!TextUtils.isEmpty(src)) {
                File srcFile = new File(src);
                File dstFile = new File(AppUtils.getAppDirectory() + File.separator + fileName);
                if (copyFile(srcFile, dstFile)) {
                    AppUtils.processImageFile(dstFile);
                    sendMediaToWeb(fileName, offlineDataId);
                    // True only when pageConfig exists and its vibrate flag, filled from
                    // "isProfileImage", is set. Profile images skip the offline upload;
                    // saveFinalProfileData or loginNativeCall later uploads pendingImagePath.
                    if (!(pageConfig == null || !pageConfig.isVibrate())) {
                        pendingImagePath = src;
                        return;
                    }
                    saveMediaFile(fileName, offlineDataId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after each page load. Pages whose name is in IntegrationLoader.loginIds get WebView
     * focus, a call to the page's setFocus function and a forced soft keyboard. The work is posted
     * to the UI thread, since WebView calls must run there.
     */
    private void focusWebView(WebView webView) {
        try {
            if (IntegrationLoader.loginIds.contains(currentPageName(webView).toLowerCase())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.requestFocus();
                        if (Build.VERSION.SDK_INT >= 19) {
                            webView.evaluateJavascript("javascript:setFocus()", null);
                        } else {
                            webView.loadUrl("javascript:setFocus()");
                        }
                        AppUtils.toggleSoftKeyboard(getActivity(), InputMethodManager.SHOW_FORCED, 0);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static because the static createMediaItem calls it when a step is retaken. It deletes the
     * local copy, named by the record subtitle, and cancels any upload for that record.
     */
    private static void deleteMediaFile(ItemRecord itemRecord) {
        try {
            FileUploader uploader = FileUploader.create(itemRecord);
            new File(AppUtils.getAppDirectory() + File.separator + itemRecord.getSubtitle()).delete();
            uploader.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the MessageAppKeyRequest response. A missing "data" object or integrationID shows
     * the error dialog, which finishes the activity. The ID is cached on the chat message only
     * when the response's msgId matches this fragment's messageId. A missing msgId throws, and the
     * catch shows the same error.
     */
    private void handleMessageData(Object responseObj) {
        try {
            JSONObject response = (JSONObject) AppUtils.getJsonValue((JSONObject) responseObj, "data");
            if (response == null) {
                showError(null);
            } else {
                integrationId = (String) AppUtils.getJsonValue(response, "integrationID");
                String appMessageId = (String) AppUtils.getJsonValue(response, "msgId");
                if (TextUtils.isEmpty(integrationId)) {
                    showError(null);
                } else {
                    if (appMessageId.equalsIgnoreCase(messageId)) {
                        ChatMessage.saveIntegrationId(getActivity(), appMessageId, integrationId);
                    }
                    loadWebPage();
                }
            }
        } catch (Exception e) {
            LogUtils.logThrowable("WebAppFragment", e);
            showError(null);
        }
    }

    /**
     * Writes one form entry per upload, with the offline ID as title, the app ID as subtitle and
     * the current formatted time as footer.
     */
    public static void saveOfflineForm(String offlineDataId, String appId) {
        CategoryRecord categoryRecord = new CategoryRecord();
        categoryRecord.setTitle(offlineDataId);
        categoryRecord.setSubtitle(appId);
        categoryRecord.setFooter(ChatUtils.formatTime(ChatUtils.now()));
        categoryRecord.save(App.getInstance().getApplicationContext());
    }

    /**
     * Replies to the map page's next button. It sends the form JSON plus file name, offline ID,
     * coordinates and map file details to the model's nextButtonCallback. String.format inserts
     * the object's JSON text as the function argument; loadUrl is used below API 19, where
     * evaluateJavascript does not exist.
     */
    private void sendMapDataToWeb(String fileName, String offlineDataId, MapLocationModel mapModel) {
        JSONObject data = buildDataJson(fileName, offlineDataId);
        try {
            data.put("Latitude", mapModel.getLatitude());
            data.put("Longitude", mapModel.getLongitude());
            data.put("mapFileName", mapModel.getMapFileName());
            data.put("mapFileMediaID", mapModel.getMapFileMediaId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT < 19) {
            this.webView.loadUrl(String.format("javascript:" + mapModel.getNextButtonCallback() + "(%s)", data));
        } else {
            this.webView.evaluateJavascript(String.format("javascript:" + mapModel.getNextButtonCallback() + "(%s)", data), null);
        }
    }

    /**
     * Starts the upload again for a record that already exists, as retryFile asks. It looks the
     * record up by offline ID and file name and returns when none is found. Otherwise it resets
     * status to 2 and moves stepCounter to that record's priority before uploading the local file
     * with the given app ID.
     */
    private void downloadMediaFile(String appId, String fileName, String offlineDataId) {
        File file = new File(AppUtils.getAppDirectory() + File.separator + fileName);
        ItemRecord itemRecord = OfflineDataDao.findByDataAndName(getActivity(), offlineDataId, fileName);
        if (itemRecord == null) {
            return;
        }
        itemRecord.setStatus(2);
        itemRecord.save(getActivity());
        stepCounter = itemRecord.getPriority();

        FileUploader uploader = FileUploader.create(itemRecord);
        uploader.setFilePath(file.getPath());
        uploader.setAppId(appId);
        // Success and failure are reported the same way. The status JSON built by
        // notifyMediaUploaded carries each record's status, which is how the page tells the
        // outcomes apart.
        uploader.setListener(new FileUploader.FileUploadListener() {
            @Override
            public void onSuccess(Request request) {
                if (request != null && request.getTask() != null) {
                    WebAppFragment.this.notifyMediaUploaded(request.getTask().getOfflineDataId());
                }
            }

            @Override
            public void onFailure(Request request) {
                if (request != null && request.getTask() != null) {
                    WebAppFragment.this.notifyMediaUploaded(request.getTask().getOfflineDataId());
                }
            }
        });
        uploader.start();
    }

    /**
     * Registers the form, then creates or reuses the record for the current stepCounter and
     * uploads the app-directory copy of fileName. pos decides how the record is grouped later:
     * saveMediaFile passes 1, a saved map (9004) passes 2 and an annotated map plan (9008) passes
     * 3. stepCounter takes the record priority, so the next capture targets the following step.
     */
    private void uploadMediaFile(String fileName, String offlineDataId, String appId, String src, int pos) {
        File file = new File(AppUtils.getAppDirectory() + File.separator + fileName);
        saveOfflineForm(offlineDataId, appId);
        ItemRecord itemRecord = createMediaItem(file, offlineDataId, stepCounter, !TextUtils.isEmpty(src) ? src : fileName, pos);
        if (itemRecord == null) {
            return;
        }
        stepCounter = itemRecord.getPriority();

        FileUploader uploader = FileUploader.create(itemRecord);
        uploader.setFilePath(file.getPath());
        uploader.setAppId(appId);
        uploader.setListener(new FileUploader.FileUploadListener() {
            @Override
            public void onSuccess(Request request) {
                if (request != null && request.getTask() != null) {
                    WebAppFragment.this.notifyMediaUploaded(request.getTask().getOfflineDataId());
                }
            }

            @Override
            public void onFailure(Request request) {
                if (request != null && request.getTask() != null) {
                    WebAppFragment.this.notifyMediaUploaded(request.getTask().getOfflineDataId());
                }
            }
        });
        uploader.start();
    }

    /**
     * Posts to the UI thread because it is reached from the bridge thread. It hides the loading
     * dialog that sendOfflineMediaDetails showed, calls the JS function and then clears the form
     * callbacks.
     */
    private void dispatchToWeb(final String name, final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebAppFragment.this.showLoading(false);
                AppUtils.callJsFunction(WebAppFragment.this.getActivity(), WebAppFragment.this.webView, name, data);
                WebAppFragment.this.clearFormState();
            }
        });
    }

    private void showLoading(boolean show) {
        String loadingMsg = getResources().getString(R.string.label_loading);
        updateLoadingDialog(show, loadingMsg);
    }

    /**
     * Created lazily and set to null on hide, so each show builds a fresh dialog with the current
     * message.
     */
    private ProgressDialog loadingDialog;

    /**
     * The message is only set when the dialog is created. Calling with false while no dialog
     * exists creates one only to dismiss it at once.
     */
    private void updateLoadingDialog(boolean show, String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
            if (Build.VERSION.SDK_INT < 21) {
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
            loadingDialog.setMessage(message);
        }

        if (show) {
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Streams the whole source into the destination through file channels. It returns false when
     * opening or transferring throws, but an IOException from the closes in finally still reaches
     * the caller, who catches it in handlePickedImage.
     */
    private boolean copyFile(File source, File destination) throws IOException {
        FileChannel outChannel = null;
        FileChannel inChannel = null;
        try {
            outChannel = new FileOutputStream(destination).getChannel();
            inChannel = new FileInputStream(source).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inChannel.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Maps special paths in a navigation URL to native screens and returns whether it handled the
     * URL. Matching is by substring, checked in the order written, so a URL containing both
     * "/appsTab" and "/filesTab" opens tab 1. The tabs map to selectedTab 1 for apps, 2 for
     * recent, 3 for contacts and 4 for files. Logout finishes the host immediately, and the tab
     * paths finish it through finishIfNotLoggedIn.
     */
    private boolean handleInternalUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromWebView", true);
        if (url.indexOf("/applogout") != -1) {
            BaseActivity.performLogout(true);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            return true;
        } else if (url.indexOf("/appsTab") != -1) {
            bundle.putInt("selectedTab", 1);
            MainActivity.start(getActivity(), bundle);
            finishIfNotLoggedIn();
            return true;
        } else if (url.indexOf("/recentTab") != -1) {
            bundle.putInt("selectedTab", 2);
            MainActivity.start(getActivity(), bundle);
            finishIfNotLoggedIn();
            return true;
        } else if (url.indexOf("/contactsTab") != -1) {
            bundle.putInt("selectedTab", 3);
            MainActivity.start(getActivity(), bundle);
            finishIfNotLoggedIn();
            return true;
        } else if (url.indexOf("/filesTab") != -1) {
            bundle.putInt("selectedTab", 4);
            MainActivity.start(getActivity(), bundle);
            finishIfNotLoggedIn();
            return true;
        } else if (url.indexOf("/settingsTab") == -1) {
            return false;
        } else {
            startActivity(new Intent(getActivity(), SettingCompatActivity.class));
            return true;
        }
    }

    private String currentPageName(WebView webView) {
        if (webView == null) {
            return "";
        }
        String url = webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
            int index1 = url.lastIndexOf("/");
            int index2 = url.lastIndexOf(".htm");
            if (!(index1 == -1 || index2 == -1)) {
                return url.substring(index1 + 1, index2);
            }
        }
        return "";
    }

    /**
     * Adds the country and language as a new query, so the URL must not already contain one. For
     * example "signup.html" becomes "signup.html?countryName=<name> <code>&language=<lang>", with
     * the space between name and code left as is.
     */
    private String appendLocaleParams(String url) {
        String format = String.format("%s %s", new Object[]{AppUtils.getCountryName(), AppUtils.getCountryCode()});
        StringBuilder sb = new StringBuilder(url);
        sb.append("?countryName=");
        sb.append(format);
        sb.append("&language=");
        sb.append(AppUtils.getLanguage());
        return sb.toString();
    }

    /**
     * The user name field holds the page's appID and the country field its "src" value, both set
     * in openNativeUploadForm. Position 1 marks an ordinary step photo.
     */
    private void saveMediaFile(String fileName, String offlineDataId) {
        uploadMediaFile(fileName, offlineDataId, getPageConfig().getUserName(), getPageConfig().getCountry(), 1);
    }

    /**
     * Calls functionName with the form JSON plus fileName and offlineDataID. Below API 19 the call
     * goes through loadUrl because evaluateJavascript is unavailable.
     */
    private void callJs(String fileName, String dataId, String functionName) {
        JSONObject data = buildDataJson(fileName, dataId);
        if (Build.VERSION.SDK_INT < 19) {
            this.webView.loadUrl(String.format("javascript:" + functionName + "(%s)", data));
        } else {
            this.webView.evaluateJavascript(String.format("javascript:" + functionName + "(%s)", data), null);
        }
    }

    /**
     * Always copies the direct URL argument into directUrl, even when it does not load it. It
     * loads that URL and returns true only when the fragment was opened from a notification.
     */
    public boolean handleNotificationLoad() {
        setLoadingVisible(true);
        String directUrl = getArguments().containsKey("extra_web_url_load_directly") ? getArguments().getString("extra_web_url_load_directly") : null;
        boolean isFromNotification = getArguments().containsKey("isFromNotification") ? getArguments().getBoolean("isFromNotification") : false;
        this.directUrl = directUrl;

        if (!TextUtils.isEmpty(directUrl) && isFromNotification) {
            loadWebView(directUrl);
            return true;
        }
        return false;
    }

    /**
     * Returns false when the web layer took the back press and true otherwise. In web back
     * navigation mode the page's nativeWebBackNav receives the current page name, unless the press
     * falls within 2000 ms of lastBackPressTime. For example, handleNativeBack with isFinishDelay
     * at time t followed by a press at t + 1500 returns true. Exceptions return false.
     */
    public boolean handleBackPress() {
        if (AppUtils.isWebBackNavigation()) {
            try {
                if (this.webView != null && lastBackPressTime + 2000 < ChatUtils.now()) {
                    JSONObject params = new JSONObject();
                    params.put("pageName", currentPageName(this.webView));
                    AppUtils.callJsFunction(getActivity(), webView, "nativeWebBackNav", params);
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (AppUtils.isSignupMode()) {
            // In signup mode the signup screen (mode 102) is started at most once, because
            // activityClass is cleared after the first launch.
            if (activityClass != null) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SignupAppCompActivity.class);
                intent.putExtra("mode", 102);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                activityClass = null;
            }
            return true;
        } else if (this.webView == null || this.isErrorDisplay || !this.webView.canGoBack()) {
            return true;
        } else {
            this.webView.goBack();
            return false;
        }
    }

    /**
     * Never returns null. When no config is set a new empty AppSettings is returned, so writes to
     * it are lost.
     */
    public AppSettings getPageConfig() {
        if (pageConfig != null) {
            return pageConfig;
        }
        return new AppSettings();
    }

    public void setPageConfig(AppSettings appSettings) {
        pageConfig = appSettings;
    }

    /**
     * Tries each start path in order and stops at the first one that handles the load: error
     * screen, explicit file or URL arguments, a download page, a notification URL, and finally the
     * request chain in loadNextStep.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setScreenTitleOnActivity();
        updateHeader();
        this.imagePicker = new CameraManager(getActivity());
        if (checkErrorDisplay()) {
            return;
        }
        if (loadFromArguments()) {
            return;
        }
        if (handleDirectDownload()) {
            return;
        }
        if (handleNotificationLoad()) {
            return;
        }
        setLoadingVisible(true);
        loadNextStep();
    }

    /**
     * Dispatches on request code. 8000 and 9004 carry a MapLocationModel, 9008 and 9000 carry a
     * saved annotation path, 1 answers the WebView file chooser, and 100, 103, 106, 368, 7000 and
     * 7002 come from camera, gallery and editor launches. The 8000, 9004 and 9008 branches return
     * before super.onActivityResult, and so do 103 and 106 when the intent is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        MapLocationModel mapLocationModel;
        // On success the map image is opened in the annotation screen with request code 9004,
        // writing to a new "map_<millis>.png". On cancel the model's cancelButtonCallback receives
        // the page's original JSON.
        if (requestCode == 8000) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    MapLocationModel resultModel = intent.getExtras().getParcelable("mapLocationModel");
                    String mappedFilePath = AppUtils.getAppDirectory() + File.separator + resultModel.getMapFileName();
                    File outputFile = new File(AppUtils.getAppDirectory() + File.separator + "map_" + System.currentTimeMillis() + ".png");
                    IPRectangleAnnotationActivity.start(this, mappedFilePath, outputFile.getAbsolutePath(),
                            (pageConfig != null ? pageConfig.getDeviceId() : null), resultModel.getPageTitle(), resultModel, 9004);
                }
            } else {
                try {
                    mapLocationModel = intent.getExtras().getParcelable("mapLocationModel");
                    if (mapLocationModel != null && !TextUtils.isEmpty(mapLocationModel.getCancelButtonCallback())) {
                        dispatchToWeb(mapLocationModel.getCancelButtonCallback(), new JSONObject(mapLocationModel.getJson()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        } else if (requestCode == 9004) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    MapLocationModel resultModel = intent.getExtras().getParcelable("mapLocationModel");
                    String savedFileName = FileUtils.getFileName(intent.getStringExtra("save_file_path"));
                    resultModel.setMapFileName(savedFileName);
                    sendMapDataToWeb(savedFileName, offlineDataId, resultModel);
                    uploadMediaFile(savedFileName, offlineDataId, resultModel.getAppId(), null, 2);
                }
            } else {
                try {
                    mapLocationModel = intent.getExtras().getParcelable("mapLocationModel");
                    if (mapLocationModel != null && !TextUtils.isEmpty(mapLocationModel.getCancelButtonCallback())) {
                        dispatchToWeb(mapLocationModel.getCancelButtonCallback(), new JSONObject(mapLocationModel.getJson()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        } else if (requestCode == 9008) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                if (pageConfig == null) {
                    return;
                }
                String savedFileName = FileUtils.getFileName(intent.getStringExtra("save_file_path"));
                callJs(savedFileName, offlineDataId, pageConfig.getPhone());
                uploadMediaFile(savedFileName, offlineDataId, pageConfig.getUserName(), null, 3);
            }
            return;
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    if (this.cameraUri != null) {
                        data = this.cameraUri;
                    } else {
                        data = null;
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        data = Uri.parse(dataString);
                    } else {
                        data = null;
                    }
                }
                if (Build.VERSION.SDK_INT < 21) {
                    if (this.uploadMessage != null) {
                        if (data != null) {
                            this.uploadMessage.onReceiveValue(data);
                        }
                        this.uploadMessage = null;
                    }
                } else if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(data != null ? new Uri[]{data} : null);
                    this.filePathCallback = null;
                }
            } else if (Build.VERSION.SDK_INT < 21) {
                if (this.uploadMessage != null) {
                    this.uploadMessage.onReceiveValue(null);
                    this.uploadMessage = null;
                }
            } else if (this.filePathCallback != null) {
                this.filePathCallback.onReceiveValue(null);
                this.filePathCallback = null;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The camera result carries no URI, so it is read back from the CameraManager that
            // launched the capture.
            if (requestCode == 100) {
                this.pickedUri = this.imagePicker.getPhotoUri();
                handlePickedImage(this.pickedUri);
            } else if (requestCode == 103) {
                if (intent == null) {
                    return;
                }
                // Stores the gallery URI in the CameraManager as well, so both sources go on from
                // the same stored photo URI.
                this.pickedUri = intent.getData();
                this.imagePicker.setPhotoUri(this.pickedUri);
                handlePickedImage(this.pickedUri);
            } else if (requestCode == 106) {
                if (intent == null) {
                    return;
                }
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    try {
                        Uri croppedUri = (Uri) extras.getParcelable("return-data");
                        String croppedPath = extras.getString("cropped-image-path");
                        Toast.makeText(getActivity(), croppedPath, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        LogUtils.logThrowable("WebAppFragment", e);
                    }
                }
            } else if (requestCode == 368) {
                // The video path comes from the camera library's own result extra and goes through
                // the same copy and upload path as images.
                String videoPath = intent.getStringExtra("com.sandrios.sandriosCamera.camera_video_file_path");
                if (videoPath == null) {
                    Toast.makeText(getActivity(), "error while capture photo.", Toast.LENGTH_SHORT).show();
                } else {
                    this.pickedUri = Uri.fromFile(new File(videoPath));
                    handlePickedImage(this.pickedUri);
                }
            } else if (requestCode == 7000) {
                // The picked image opens in the annotation screen. isConnected, filled from
                // "isMapPlan", decides the result code: 9008 treats the output as a map plan and
                // 9000 as an ordinary step photo.
                String imagePath = intent.getStringExtra("imgPath");
                File editedFile = new File(AppUtils.getAppDirectory() + File.separator + System.currentTimeMillis() + ".png");
                IPRectangleAnnotationActivity.start(this, imagePath, editedFile.getAbsolutePath(),
                        (pageConfig != null ? pageConfig.getDeviceId() : null), pageConfig.getPhotoUrl(),
                        pageConfig.isConnected() ? 9008 : 9000);
            } else if (requestCode == 7002) {
                String pickedImagePath = intent.getStringExtra("imgPath");
                if (pickedImagePath != null) {
                    this.pickedUri = Uri.fromFile(new File(pickedImagePath));
                    handlePickedImage(this.pickedUri);
                }
            } else if (requestCode == 9000) {
                String savedPath = intent.getStringExtra("save_file_path");
                if (savedPath != null) {
                    this.pickedUri = Uri.fromFile(new File(savedPath));
                    handlePickedImage(this.pickedUri);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Pushes file status only after the page has turned the mode on through getAllFileStatus and
     * given a callback name.
     */
    private void notifyMediaUploaded(String offlineId) {
        if (this.isGetAllFileStatus && !TextUtils.isEmpty(this.nextCallback)) {
            JSONObject statusJson = buildFileStatusJson(offlineId);
            AppUtils.callJsFunction(getActivity(), this.webView, this.nextCallback, statusJson);
        }
    }

    /**
     * Only the dedicated web activity has a toolbar title setter; any other host keeps its own
     * title.
     */
    private void setScreenTitleOnActivity() {
        if (getActivity() instanceof WebAppCompActivity) {
            ((WebAppCompActivity) getActivity()).setToolbarTitle(screenTitle);
        }
    }

    /**
     * The key includes the app name string, so each app build keeps its own landing page.
     */
    private void saveLandingPage(String url) {
        this.preferences.putString("setLandingPage_" + AppUtils.getString(R.string.app_name), url);
    }

    /**
     * The base is the page JSON kept in pageConfig's city field. If that fails to parse, an empty
     * object is returned, without fileName or offlineDataID.
     */
    private JSONObject buildDataJson(String fileName, String offlineId) {
        JSONObject json;
        try {
            json = new JSONObject(getPageConfig().getCity());
            json.put("fileName", fileName);
            json.put("offlineDataID", offlineId);
        } catch (Exception e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Mirrors buildUploadPayload but adds each record's status and "mapPlanStatus" and
     * "mapFileStatus". Both statuses stay 0 when no record has position 3 or 2. It does not wait
     * for uploads, so the page sees progress as it happens.
     */
    private JSONObject buildFileStatusJson(String offlineId) {
        JSONObject json;
        try {
            json = new JSONObject();
            JSONArray fileList = new JSONArray();
            String mapFileId = "";
            String mapFileName = "";
            String mapPlanId = "";
            String mapPlanName = "";
            String mapPlanPath = "";
            int mapPlanStatus = 0;
            int mapFileStatus = 0;

            for (ItemRecord item : OfflineDataDao.listByOfflineData(App.getInstance().getApplicationContext(), offlineId)) {
                if (item.getPosition() == 3) {
                    mapPlanId = item.getLink();
                    mapPlanName = item.getSubtitle();
                    mapPlanPath = item.getFooter();
                    mapPlanStatus = item.getStatus();
                } else if (item.getPosition() == 2) {
                    mapFileId = item.getLink();
                    mapFileName = item.getSubtitle();
                    mapFileStatus = item.getStatus();
                } else {
                    JSONObject file = new JSONObject();
                    file.put("step", item.getPriority());
                    file.put("fileNm", item.getSubtitle());
                    file.put("mediaID", item.getLink());
                    file.put("S3FilePath", item.getFooter());
                    file.put("status", item.getStatus());
                    fileList.put(file);
                }
            }

            json.put("appMediaArrayForUploadArray", fileList);
            if (!TextUtils.isEmpty(mapFileId)) {
                json.put("mapFileMediaID", mapFileId);
            }
            if (!TextUtils.isEmpty(mapFileName)) {
                json.put("mapFileName", mapFileName);
            }
            if (!TextUtils.isEmpty(mapPlanId)) {
                json.put("mapPlanMediaID", mapPlanId);
            }
            if (!TextUtils.isEmpty(mapPlanName)) {
                json.put("mapPlanFileNm", mapPlanName);
            }
            if (!TextUtils.isEmpty(mapPlanPath)) {
                json.put("mapPlanS3FilePath", mapPlanPath);
            }
            json.put("mapPlanStatus", mapPlanStatus);
            json.put("mapFileStatus", mapFileStatus);
        } catch (Exception e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    private void loadFormUrl() {
        if (isLfcEnabled) {
            if (TextUtils.isEmpty(webUrl)) {
                if (commandFunction == null || commandParams == null) {
                    AuthTokenEvent event = new AuthTokenEvent(App.getInstance().getApplicationContext(), integrationId, appCommand);
                    event.setLooper(Looper.getMainLooper());
                    event.setListener(this);
                    event.fire();
                    return;
                } else {
                    File dir = new File(AppUtils.getAppDirectory() + File.separator + commandFunction);
                    webUrl = Uri.fromFile(dir).toString() + "?" + commandParams;
                }
            }
            webUrl = buildAuthUrl();
        } else if (TextUtils.isEmpty(webUrl) || TextUtils.isEmpty(localUrl)) {
            webUrl = buildPageUrl();
        } else {
            webUrl = buildAuthUrl();
        }

        if (!TextUtils.isEmpty(webUrl)) {
            loadMainPage();
        }
    }

    /**
     * Appends each parameter with "&", so webUrl must already have a query. domainName is added
     * only when a stored user profile exists; baseDomain always comes from the global settings.
     */
    private String buildAuthUrl() {
        StringBuilder urlBuilder = new StringBuilder(webUrl);
        urlBuilder.append("&tokenKey=");
        urlBuilder.append(authToken);
        urlBuilder.append("&secretKey=");
        urlBuilder.append(authSecretKey);
        UserProfile userProfile = UserProfile.loadCurrent(App.getInstance().getApplicationContext());
        if (userProfile != null) {
            urlBuilder.append("&domainName=");
            urlBuilder.append(userProfile.getLocale());
        }
        urlBuilder.append("&baseDomain=");
        urlBuilder.append(SettingsManager.getSettings().getBaseDomain());
        return urlBuilder.toString();
    }

    /**
     * Stored per integration under "OfflineData_" plus the ID. sendOfflineDataToWeb and the
     * "settings" share type read it back. Nothing is stored while integrationId is empty.
     */
    private void saveOfflineDataJson(String offlineData) {
        if (!TextUtils.isEmpty(integrationId)) {
            StringBuilder sb = new StringBuilder();
            sb.append("OfflineData_");
            sb.append(integrationId);
            this.preferences.putString(sb.toString(), offlineData);
        }
    }

    /**
     * Answers getOfflineDataV2 on the bridge thread. The stored offline JSON is the base, or the
     * request itself when nothing is stored. objParamsList always comes from the request. page
     * comes from notificationData when the fragment was opened from a notification, and
     * StudentType is then copied as well. A JSON error is logged and the page gets no answer.
     */
    private synchronized void sendOfflineDataToWeb(String requestJson) {
        if (!TextUtils.isEmpty(integrationId)) {
            StringBuilder sb = new StringBuilder();
            sb.append("OfflineData_");
            sb.append(integrationId);
            String offlineString = this.preferences.getString(sb.toString());
            try {
                JSONObject jsonObject = new JSONObject(requestJson);
                if (TextUtils.isEmpty(offlineString)) {
                    offlineString = requestJson;
                }
                JSONObject json = new JSONObject(offlineString);
                json.put("objParamsList", (JSONObject) jsonObject.get("objParamsList"));

                if (TextUtils.isEmpty(notificationData)) {
                    json.put("page", jsonObject.getString("page"));
                } else {
                    JSONObject notificationObj = new JSONObject(notificationData);
                    json.put("page", notificationObj.getString("page"));
                    json.put("StudentType", notificationObj.getString("StudentType"));
                }

                AppUtils.callJsFunction(getActivity(), webView, "handleOfflineData", json);
            } catch (JSONException e) {
                LogUtils.error(e.getMessage());
            }
        }
    }

    /**
     * Three URL shapes. For an app command, ":secretKey", ":commands" and ":deviceType" are
     * filled, the last with "2". For example "/run/:secretKey/:commands/:deviceType" with key k
     * and command c gives server + "/run/k/c/2". Without a message ID a validation path with the
     * secret is built. Otherwise only ":secretKey" is replaced when present.
     */
    private String buildPageUrl() {
        if (isAppCommand) {
            String deviceType = String.valueOf(2);
            return AppUtils.getServerUrl(11) + webUrl
                    .replace(":secretKey", authSecretKey)
                    .replace(":commands", appCommand)
                    .replace(":deviceType", deviceType);
        } else if (TextUtils.isEmpty(messageId)) {
            return AppUtils.getServerUrl(11) + "/validate/auth/" + authSecretKey + "/2";
        } else if (webUrl.indexOf(":secretKey") != -1) {
            return webUrl.replace(":secretKey", authSecretKey);
        }
        return webUrl;
    }

    /**
     * Loads the user's tags of type 1 and skips null tags, tags without an owner and owners with
     * an empty sort name. Each entry maps the tag's created-on value to "value", the owner's sort
     * name to "name" and the tag value to "tagID". A failure on one tag drops only that tag.
     */
    private JSONArray buildTagsArray(String userId) {
        ArrayList<FieldTagSync> listeTags = UserTagStore.listByUser(getActivity(), userId, 1);
        JSONArray fieldArray = new JSONArray();
        if (listeTags != null) {
            try {
                if (!listeTags.isEmpty()) {
                    for (FieldTagSync tag : listeTags) {
                        if (!(tag == null || tag.getOwner() == null)) {
                            SyncItem syncItem = tag.getOwner();
                            if (!(syncItem == null || TextUtils.isEmpty(syncItem.getSortName()))) {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("value", tag.getCreatedOn());
                                    json.put("name", syncItem.getSortName());
                                    json.put("tagID", tag.getValue());
                                    json.put("userId", userId);
                                    fieldArray.put(json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fieldArray;
    }

    /**
     * Shared by downloadImage and downloadPdf; each download's onStart replaces it.
     */
    private ProgressDialog downloadDialog;

    /**
     * Downloads an image for annotation into the storage folder. Progress arrives as a string and
     * is parsed; values that do not parse are ignored. Dismissing the dialog cancels the task. On
     * completion the annotation screen opens with request code 9008 only if the downloaded file
     * exists.
     */
    private void downloadImage(String url) {
        final FileDownloadTask task = new FileDownloadTask();
        task.setDirectory(FileUtils.getStorageDir("", true));
        task.setUrl(url);
        task.setListener(new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(String progress) {
                try {
                    WebAppFragment.this.downloadDialog.setProgress(Integer.parseInt(progress));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(boolean success, String partFilePath) {
                if (WebAppFragment.this.downloadDialog != null) {
                    WebAppFragment.this.downloadDialog.dismiss();
                }
                File f = new File(AppUtils.getAppDirectory() + File.separator + System.currentTimeMillis() + ".png");
                if (new File(partFilePath).exists()) {
                    IPRectangleAnnotationActivity.start(WebAppFragment.this.getActivity(), partFilePath, f.getAbsolutePath(),
                            WebAppFragment.this.getPageConfig().getDeviceId(), WebAppFragment.this.getPageConfig().getPhotoUrl(), 9008);
                }
            }

            @Override
            public void onStart(String fileUrl) {
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setMessage("Downloading file...");
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        try {
                            if (task != null) {
                                task.cancel(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                downloadDialog.show();
            }
        });
        task.execute(new Void[0]);
    }

    /**
     * Picks the next stage of the load chain. Without a local URL but with a message ID and no app
     * URL, it looks the app URL up. Without an integration ID it requests the app key. Otherwise
     * it resolves tokens in loadWebPage. AppUrlTask sets appUrl before calling here again, so the
     * second pass skips the first stage.
     */
    private void loadNextStep() {
        if (TextUtils.isEmpty(localUrl) && !TextUtils.isEmpty(messageId) && TextUtils.isEmpty(appUrl)) {
            fetchAppUrl();
        } else if (TextUtils.isEmpty(integrationId)) {
            fetchAppConfig();
        } else {
            loadWebPage();
        }
    }

    /**
     * Resolves a message's app URL off the main thread, then either opens it externally or stores
     * it and resumes the load chain.
     */
    private class AppUrlTask extends AsyncTask<String, Void, LinkItem> {
        private Context context;

        public AppUrlTask(Context context) {
            this.context = context;
        }

        /**
         * Runs synchronously in the background. Only a successful response whose "statusCode" is 0
         * produces a LinkItem; a missing code counts as -1. An unsuccessful response is closed,
         * and every other case returns null.
         */
        protected LinkItem fetchAppUrl(String... messageIds) {
            LinkItem linkItem = null;
            try {
                Response response = new MessageAppUrlRequest(this.context, messageIds[0]).fireTask();
                if (response != null && response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    if ((json.has("statusCode") ? json.getInt("statusCode") : -1) == 0) {
                        linkItem = new LinkItem();
                        linkItem.setUrl((String) AppUtils.getJsonValue(json, "appUrl"));
                        linkItem.setHeaderLabel((String) AppUtils.getJsonValue(json, "headerLabel"));
                        linkItem.setOpenNewUrl(AppUtils.getJsonInt(json, "isOpenNewUrl"));
                        return linkItem;
                    }
                } else if (response != null) {
                    response.close();
                }
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                KinsisLogger.logDebug("WebAppFragment:: GetAppURLForHostApp ::" + e.getMessage());
                return linkItem;
            } catch (Exception e) {
                e.printStackTrace();
                return linkItem;
            }
        }

        /**
         * Does nothing once the activity is gone. A missing URL loads whatever webUrl already
         * holds. isOpenNewUrl 1 hands the URL to an outside app and closes this screen. Otherwise
         * a URL with ":secretKey" is kept for buildPageUrl to fill, while other URLs get the
         * server prefix and the user and org IDs in place of ":userID" and ":orgID".
         */
        @Override
        protected void onPostExecute(LinkItem linkItem) {
            if (AppUtils.isActivityAlive(WebAppFragment.this.getActivity())) {
                if (linkItem == null || TextUtils.isEmpty(linkItem.getUrl())) {
                    WebAppFragment.this.loadMainPage();
                    return;
                }
                if (linkItem.getOpenNewUrl() == 1) {
                    WebAppFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(linkItem.getUrl())));
                    WebAppFragment.this.getActivity().finish();
                } else {
                    ((BaseActivity2) WebAppFragment.this.getActivity()).getSupportActionBar().setTitle(linkItem.getHeaderLabel());
                    if (WebAppFragment.this.userSession != null) {
                        if (linkItem.getUrl().indexOf(":secretKey") != -1) {
                            WebAppFragment.this.webUrl = linkItem.getUrl();
                        } else {
                            WebAppFragment.this.webUrl = AppUtils.getServerUrl(11) + linkItem.getUrl().replace(":userID", WebAppFragment.this.userSession.getUserId()).replace(":orgID", WebAppFragment.this.userSession.getOrgId());
                        }
                    }
                    WebAppFragment.this.appUrl = AppUtils.getServerUrl(11) + linkItem.getUrl();
                    WebAppFragment.this.loadNextStep();
                }
            }
        }

        @Override
        protected LinkItem doInBackground(String... messageIds) {
            return fetchAppUrl(messageIds);
        }

    }

    /**
     * Configures the WebView and loads webUrl unchanged. The settings enable JavaScript, DOM
     * storage and the "Android" bridge, turn off file-URL cross access on API 16+ and use hardware
     * layers on API 19+.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadMainPage() {
        int layerType;
        this.webView = (WebView) this.rootView.findViewById(R.id.webkitWebView1);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        applyExtraWebSettings();
        this.webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.setWebChromeClient(chromeClient);
        if (Build.VERSION.SDK_INT >= 19) {
            layerType = View.LAYER_TYPE_HARDWARE;
        } else {
            layerType = View.LAYER_TYPE_SOFTWARE;
        }
        this.webView.setLayerType(layerType, null);
        this.webView.loadUrl(this.webUrl);
    }

    /**
     * Uses the same settings as loadMainPage, but the URL is passed through Uri.decode first,
     * because argument and notification URLs may arrive encoded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView(String url) {
        int layerType;
        this.webView = (WebView) this.rootView.findViewById(R.id.webkitWebView1);
        WebSettings settings = this.webView.getSettings();
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setJavaScriptEnabled(true);
        applyExtraWebSettings();
        this.webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.setWebChromeClient(chromeClient);

        if (Build.VERSION.SDK_INT >= 19) {
            layerType = View.LAYER_TYPE_HARDWARE;
        } else {
            layerType = View.LAYER_TYPE_SOFTWARE;
        }
        this.webView.setLayerType(layerType, null);
        this.webView.loadUrl(Uri.decode(url));
    }

    // No additional web view settings are applied.
    private void applyExtraWebSettings() {
    }

    /**
     * Tells the page about a new file by calling the callback name kept in pageConfig's phone
     * field.
     */
    private void sendMediaToWeb(String fileName, String offlineId) {
        callJs(fileName, offlineId, getPageConfig().getPhone());
    }

    /**
     * Opens a chooser over "any file" content, with a camera capture as an extra first option. The
     * camera writes to a new file in the public Pictures folder, and its URI is kept in cameraUri
     * because the camera result carries no data. When no file can be created the camera option is
     * dropped. Results arrive with request code 1.
     */
    private void openFileChooser() {
        Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    this.cameraUri = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra("output", this.cameraUri);
                } else {
                    takePictureIntent = null;
                }
            } catch (IOException unused) {
            }
        }
        Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
        contentIntent.addCategory("android.intent.category.OPENABLE");
        contentIntent.setType("*/*");
        Intent[] array = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0];
        Intent intent = new Intent("android.intent.action.CHOOSER");
        intent.putExtra("android.intent.extra.INTENT", contentIntent);
        intent.putExtra("android.intent.extra.TITLE", "Choose an action");
        intent.putExtra("android.intent.extra.INITIAL_INTENTS", array);
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException activityNotFoundException) {
            activityNotFoundException.printStackTrace();
            LogUtils.logThrowable("WebAppFragment", activityNotFoundException);
        }
    }

    /**
     * Creates the Pictures folder if needed and names the file "IMG_" plus the current
     * milliseconds and ".jpg"; the file itself is left for the camera to create.
     */
    private File createImageFile() throws IOException {
        new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageFile.exists()) {
            storageFile.mkdirs();
        }
        return new File(storageFile + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
    }

    /**
     * Starts a new form context after each navigation. The offline ID becomes the current
     * millisecond clock, steps restart at 0 and status pushes stop until the page asks again.
     */
    private void resetPageState() {
        this.offlineDataId = String.valueOf(System.currentTimeMillis());
        this.stepCounter = 0;
        this.isGetAllFileStatus = false;
        this.nextCallback = "";
    }

    /**
     * Remembers the current URL under "lastUrl"; onDestroy clears it, so the value survives only
     * while the fragment exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        new PreferenceStore(App.getInstance().getApplicationContext()).putString("lastUrl", this.directUrl);
        saveCurrentUrl();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes global app state on every return to the screen.
        AppUtils.refreshAppState(getActivity());
    }

    /**
     * The toolbar is shown only when the arguments did not hide it and flagR is off; hosts other
     * than the web activity are left unchanged.
     */
    private void updateHeader() {
        boolean showToolbar = false;
        if (getActivity() instanceof WebAppCompActivity) {
            WebAppCompActivity webAppCompActivity = (WebAppCompActivity) getActivity();
            if (!this.isHideMobileHeader && !SettingsManager.getSettings().isFlagR()) {
                showToolbar = true;
            }
            webAppCompActivity.setToolbarVisible(showToolbar);
        }
    }

    /**
     * The raw JSON is kept on the model so the cancel paths in onActivityResult can hand it back
     * to the page's cancel callback.
     */
    private void openMapView(String json) {
        try {
            MapLocationModel mapLocationModel = parsePageConfig(new JSONObject(json));
            if (mapLocationModel != null) {
                mapLocationModel.setJson(json);
                LocationServiceActivity.start(this, mapLocationModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces pageConfig with a new config: the phone field holds "nextButtonCallback", the zip
     * field the offline ID and the city field the raw JSON. It then runs the blocking sendFormData
     * on the current bridge thread.
     */
    private void openFormPage(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            AppSettings appSettings = new AppSettings();
            appSettings.setPhone((String) AppUtils.getJsonValue(jsonObject, "nextButtonCallback"));
            appSettings.setZip(AppUtils.getJsonString(jsonObject, "offlineDataID"));
            appSettings.setCity(json);
            setPageConfig(appSettings);
            sendFormData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing record counts as expired. For example, a lastModified earlier than now is expired,
     * and one in the future is still valid.
     */
    private boolean isExpired(NotificationRecord notificationRecord) {
        return notificationRecord == null || notificationRecord.getLastModified() < System.currentTimeMillis();
    }

    /**
     * Finishes the host without animation unless the flagR setting is on; the tab paths in
     * handleInternalUrl rely on this after starting MainActivity.
     */
    private void finishIfNotLoggedIn() {
        if (!SettingsManager.getSettings().isFlagR()) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Stores the page's upload request in setting fields with unrelated names: appID goes to user
     * name, callbackFunction to phone, src to country and instructionText to street. The flags
     * follow the same pattern: skipCamera to notifyEnabled, skipLibrary to trackingEnabled,
     * LoadPhotoEditor to sharing, isDrawing to backgroundEnabled, isProfileImage to vibrate and
     * isMapPlan to connected. colorCode (default "#448aff") goes to device ID and pageTitle to
     * photo URL.
     */
    private void openNativeUploadForm(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            AppSettings appSettings = new AppSettings();
            appSettings.setUserName((String) AppUtils.getJsonValue(jsonObject, "appID"));
            appSettings.setPhone((String) AppUtils.getJsonValue(jsonObject, "callbackFunction"));
            appSettings.setCountry((String) AppUtils.getJsonValue(jsonObject, "src"));
            appSettings.setStreet((String) AppUtils.getJsonValue(jsonObject, "instructionText"));
            appSettings.setNotifyEnabled(AppUtils.getJsonBoolean(jsonObject, "skipCamera"));
            appSettings.setTrackingEnabled(AppUtils.getJsonBoolean(jsonObject, "skipLibrary"));
            appSettings.setSharing(AppUtils.getJsonBoolean(jsonObject, "LoadPhotoEditor"));
            appSettings.setBackgroundEnabled(AppUtils.getJsonBoolean(jsonObject, "isDrawing"));
            appSettings.setVibrate(AppUtils.getJsonBoolean(jsonObject, "isProfileImage"));
            appSettings.setDeviceId(jsonObject.has("colorCode") ? jsonObject.getString("colorCode") : "#448aff");
            appSettings.setConnected(AppUtils.getJsonBoolean(jsonObject, "isMapPlan"));
            appSettings.setPhotoUrl((String) AppUtils.getJsonValue(jsonObject, "pageTitle"));
            String offlineId = AppUtils.getJsonString(jsonObject, "offlineDataID");
            String step = AppUtils.getJsonString(jsonObject, "step");
            if (!TextUtils.isEmpty(offlineId)) {
                offlineDataId = offlineId;
            }
            if (!TextUtils.isEmpty(step)) {
                // One is taken off because createMediaItem adds one back. For example, "step": "3"
                // sets stepCounter to 2, and the new record gets priority 3. A non-numeric step
                // throws, and pageConfig is then left unchanged.
                stepCounter = Integer.parseInt(step) - 1;
            }
            appSettings.setCity(json);
            setPageConfig(appSettings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With an app ID the name is app ID, "_", the current time and the extension as
     * FileUtils.getExtension returns it, with no separator added. Otherwise it is the current
     * milliseconds plus the extension.
     */
    private String buildMediaFileName(String extension) {
        try {
            if (!TextUtils.isEmpty(getPageConfig().getUserName())) {
                StringBuilder sb = new StringBuilder();
                sb.append(getPageConfig().getUserName());
                sb.append("_");
                sb.append(ChatUtils.now());
                sb.append(extension);
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis());
        sb.append(extension);
        return sb.toString();
    }

    private void checkNotificationData() {
        if (!TextUtils.isEmpty(notificationData)) {
            TextUtils.isEmpty(integrationId);
        }
    }

    /**
     * Push offline data to web
     */
    private void pushOfflineData() {
        // Runs only in LFC mode with an integration ID while offline mode is on. All stored
        // offline rows and the saved filter for this integration are passed to the page's
        // setOfflineData. It does nothing when either part is missing.
        if (this.isLfcEnabled &&
                !TextUtils.isEmpty(this.integrationId) &&
                AppUtils.isOfflineMode()) {
            JSONArray offlineArray = com.synomex.integration.OfflineDataDao2.loadAllAsJson(App.getInstance().getApplicationContext());
            SyncRecord syncRecord
                    = new IntegrationFilterDao(App.getInstance().getApplicationContext())
                    .getFilter(App.getInstance().getApplicationContext(), integrationId);
            if (syncRecord == null) {
                return;
            }

            JSONObject offlineFilter = syncRecord.toJson();
            if (offlineFilter == null || offlineArray == null) {
                return;
            }

            if (Build.VERSION.SDK_INT < 19) {
                this.webView.loadUrl(String.format("javascript:setOfflineData(%s,%s)", offlineArray, offlineFilter));
            } else {
                this.webView.evaluateJavascript(String.format("javascript:setOfflineData(%s,%s)", offlineArray, offlineFilter), null);
            }
        }
    }

    /**
     * Downloads into the "pdf" storage folder and opens the file with an outside viewer on
     * success; a failure shows a toast. Dismissing the progress dialog cancels the task, as in
     * downloadImage.
     */
    private void downloadPdf(String url) {
        final FileDownloadTask task = new FileDownloadTask();
        task.setDirectory(FileUtils.getStorageDir("pdf", true));
        task.setUrl(url);
        task.setListener(new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(String progress) {
                try {
                    WebAppFragment.this.downloadDialog.setProgress(Integer.parseInt(progress));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(boolean success, String filePath) {
                if (WebAppFragment.this.downloadDialog != null) {
                    WebAppFragment.this.downloadDialog.dismiss();
                }
                if (success) {
                    AppUtils.openFile(WebAppFragment.this.getActivity(), filePath);
                    return;
                }
                AppUtils.showToast(WebAppFragment.this.getActivity(), "File download failed.");
            }

            @Override
            public void onStart(String fileUrl) {
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setMessage("Downloading file...");
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        try {
                            if (task != null) {
                                task.cancel(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                downloadDialog.show();
            }
        });
        task.execute(new Void[0]);
    }

    /**
     * Does nothing while another profile upload is running, so only one upload is ever in flight.
     * After a successful upload the stored photo path and an ISO-style UTC timestamp are written
     * for the user, and a 128x128 thumbnail of pendingImagePath is cached under the user's
     * thumbnail URL.
     */
    private void uploadProfileImage(String path) {
        try {
            ProfileUploadManager uploadManager = ProfileUploadManager.getInstance();
            if (!uploadManager.isUploading()) {
                uploadManager.setFilePath(path);
                uploadManager.setProfileKey(AppUtils.generateId());
                uploadManager.addListener(new BaseFragment.OnSelectionListener() {
                    @Override
                    public void onSessionUpdate(Request request, ApiError apiError) {
                    }
                });
                uploadManager.setListener(new UploadListener2() {
                    @Override
                    public void onUploaded() {
                        String updatedAt = AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        AuthenticatedUser user = AuthenticatedUser.getInstance();
                        AuthenticatedUser.updatePhotoAndDownloadDate(App.getInstance().getApplicationContext(), user.getUserId(), WebAppFragment.this.pendingImagePath, updatedAt);
                        user.setProfilePhotoUpdateDate(updatedAt);
                        App.getInstance().cacheBitmap(user.getProfileThumbUrl(), ThumbnailUtils.extractThumbnail(BitmapUtils.decodeFileForPage(WebAppFragment.this.pendingImagePath), 128, 128));
                    }

                    @Override
                    public void onUploadFailed() {
                    }
                });
                uploadManager.submit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Taken from "extra_local_url". fetchLocalPage rewrites it in place into a full server URL
     * with the tokens filled in.
     */
    private String localUrl = "";
    private String screenTitle = "";
    /**
     * Set from the "isErrorDisplay" argument. While true, back presses skip WebView history.
     */
    private boolean isErrorDisplay = false;
    /**
     * The camera output target for the file chooser, used when the camera result has no intent.
     */
    private Uri cameraUri;
    /**
     * The pending WebView chooser callback; it must receive exactly one value and is then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback uploadMessage;
    /**
     * Set by handleNativeBack when the page asks for a delayed exit; handleBackPress compares it
     * with now.
     */
    private long lastBackPressTime = 0;
    /**
     * isGetAllFileStatus and nextCallback are set by handleAllFileStatus and cleared by
     * resetPageState; together they gate notifyMediaUploaded.
     */
    private boolean isGetAllFileStatus = false;
    private String nextCallback = "";
    /**
     * Read from "extra_lfc". It selects the command-based URL path in loadFormUrl and allows
     * pushOfflineData.
     */
    private boolean isLfcEnabled;

    /**
     * Keeps every navigation inside the app's own handling and runs the after-load steps.
     */
    private class AppWebViewClient extends WebViewClient {
        private AppWebViewClient() {
        }

        /**
         * Hides the spinner first so the page is visible. It then pushes offline data, focuses
         * login pages and applies the edit button visibility once the page exists.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            WebAppFragment.this.setLoadingVisible(false);
            super.onPageFinished(webView, url);
            WebAppFragment.this.checkNotificationData();
            WebAppFragment.this.pushOfflineData();
            WebAppFragment.this.focusWebView(webView);
            WebAppFragment.this.updateMenuVisibility();
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            LogUtils.error("WebAppFragment::onReceivedSslError : ERROR = " + sslError);
            AppUtils.handleSslError(WebAppFragment.this.getActivity(), sslErrorHandler);
        }

        /**
         * Returns true on every path, so the WebView never loads a URL by itself. An ordinary URL
         * is stored in directUrl and loaded explicitly. "tel:" opens the dialer, "mailto:" links
         * and the bridge scheme are swallowed, internal paths go to handleInternalUrl, and one
         * fixed external host opens in the browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The query part may carry auth tokens, so it is left out of the log.
            String loggedUrl = url != null && url.indexOf('?') != -1 ? url.substring(0, url.indexOf('?')) : url;
            LogUtils.debug("WebAppFragment:: URL =" + loggedUrl);
            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url != null && !url.startsWith("mailto:")) {
                    if (url.contains("mailto:")) {
                        return true;
                    }
                    if (handleInternalUrl(url)) {
                        return true;
                    }
                    // The cancel status URL closes the screen; the page state is still reset
                    // afterwards.
                    if (url.indexOf("Cancel/status/1") != -1) {
                        getActivity().finish();
                    } else if (url.indexOf("https://ap2.salesforce.com/") != -1) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        return true;
                    } else if (url.toLowerCase().contains("wvjbscheme://__BRIDGE_LOADED__".toLowerCase().toString())) {
                        return true;
                    } else {
                        WebAppFragment.this.directUrl = url;
                        webView.loadUrl(url);
                    }
                    resetPageState();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }
    }

    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * The page's map request opens the location screen; its result returns through the map
         * request codes in onActivityResult.
         */
        @JavascriptInterface
        public void LoadMapView(String json) {
            WebAppFragment.this.openMapView(json);
        }

        /**
         * When skipCamera is set, the image is picked through the provider. With the photo editor
         * flag the request code is 7000, which leads to annotation; without it the code is 7002,
         * which goes straight to upload. Otherwise the camera opens, with the library allowed
         * unless skipLibrary is set and the instruction text shown. After a failed parse,
         * pageConfig still holds the previous request.
         */
        @JavascriptInterface
        public void LoadNativeFileUpload(String json) {
            WebAppFragment.this.openNativeUploadForm(json);
            if (pageConfig == null) {
                return;
            }
            if (pageConfig.isNotifyEnabled()) {
                if (pageConfig.isSharing()) {
                    MediaLauncher.pickImageFromProvider(WebAppFragment.this, null, pageConfig.getDeviceId(), 7000);
                } else {
                    MediaLauncher.pickImageFromProvider(WebAppFragment.this, null, pageConfig.getDeviceId(), 7002);
                }
            } else {
                MediaLauncher.launchCameraFromProvider(WebAppFragment.this, !pageConfig.isTrackingEnabled(), pageConfig.getStreet(), false);
            }
        }

        /**
         * Behaves the same as LoadNativeFileUpload, so both page API names start the same capture
         * flow.
         */
        @JavascriptInterface
        public void LoadNativeFileUploadV2(String json) {
            WebAppFragment.this.openNativeUploadForm(json);
            if (pageConfig == null) {
                return;
            }
            if (pageConfig.isNotifyEnabled()) {
                if (pageConfig.isSharing()) {
                    MediaLauncher.pickImageFromProvider(WebAppFragment.this, null, pageConfig.getDeviceId(), 7000);
                } else {
                    MediaLauncher.pickImageFromProvider(WebAppFragment.this, null, pageConfig.getDeviceId(), 7002);
                }
            } else {
                MediaLauncher.launchCameraFromProvider(WebAppFragment.this, !pageConfig.isTrackingEnabled(), pageConfig.getStreet(), false);
            }
        }

        /**
         * Opens an annotation of the map plan. A local copy in the app directory is used when it
         * exists; otherwise the image is downloaded from "s3FilePath" first. Either way the result
         * arrives with request code 9008 and a "map_plan_<millis>.png" target. With neither a
         * local file nor a URL a toast is shown.
         */
        @JavascriptInterface
        public void downloadPhoto(String json) {
            WebAppFragment.this.openNativeUploadForm(json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                String fName = (String) AppUtils.getJsonValue(jsonObject, "fileName");
                String url = (String) AppUtils.getJsonValue(jsonObject, "s3FilePath");
                String mediaId = (String) AppUtils.getJsonValue(jsonObject, "mediaID");
                String oId = (String) AppUtils.getJsonValue(jsonObject, "offlineID");
                String filePath = AppUtils.getAppDirectory() + File.separator + fName;
                File f = new File(AppUtils.getAppDirectory() + File.separator + "map_plan_" + System.currentTimeMillis() + ".png");
                if (!TextUtils.isEmpty(fName) && new File(filePath).exists()) {
                    IPRectangleAnnotationActivity.start(WebAppFragment.this.getActivity(), filePath, f.getAbsolutePath(),
                            WebAppFragment.this.getPageConfig().getDeviceId(), WebAppFragment.this.getPageConfig().getPhotoUrl(), 9008);
                } else if (!TextUtils.isEmpty(url)) {
                    WebAppFragment.this.downloadImage(url);
                } else {
                    Toast.makeText(WebAppFragment.this.getActivity(), "url is empty", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Exceptions from parsing or the JS call are caught here so they do not propagate out of
         * the bridge call.
         */
        @JavascriptInterface
        public void getAllFileStatus(String json) {
            try {
                WebAppFragment.this.handleAllFileStatus(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getOfflineDataV2(String json) {
            WebAppFragment.this.sendOfflineDataToWeb(json);
        }

        /**
         * Overload without arguments: the page closes the screen directly.
         */
        @JavascriptInterface
        public void handleNativeBack() {
            WebAppFragment.this.getActivity().finish();
        }

        /**
         * With "isFinishDelay" the screen stays open and a hint toast is shown, using
         * "finishDelayMsg" or the default "press again" text. handleBackPress then treats a back
         * press within 2000 ms as an exit.
         */
        @JavascriptInterface
        public void handleNativeBack(String data) {
            try {
                if (TextUtils.isEmpty(data)) {
                    WebAppFragment.this.getActivity().finish();
                }
                JSONObject json = new JSONObject(data);
                if (AppUtils.getJsonBoolean(json, "isFinishDelay")) {
                    lastBackPressTime = ChatUtils.now();
                    Toast.makeText(App.getInstance().getApplicationContext(),
                            TextUtils.isEmpty(AppUtils.getJsonString(json, "finishDelayMsg"))
                                    ? AppUtils.getString(R.string.msg_press_again_to_exit)
                                    : AppUtils.getJsonString(json, "finishDelayMsg"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    WebAppFragment.this.getActivity().finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posted to the UI thread because it shows screens. The page's login response is stored,
         * the app switches to its main flow, and any profile picture picked before login is
         * uploaded.
         */
        @JavascriptInterface
        public void loginNativeCall(final String json) {
            try {
                WebAppFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            JSONObject response = (JSONObject) AppUtils.getJsonValue(jsonObject, "response");
                            if (response != null) {
                                handleLoginResponse(WebAppFragment.this.getActivity(), response);
                                SignupAppCompActivity.logoutAndGoToMain(WebAppFragment.this.getActivity());
                                uploadProfileImage(WebAppFragment.this.pendingImagePath);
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

        /**
         * Restarts the upload for one file, identified by offline ID and file name, using the app
         * ID the page sends.
         */
        @JavascriptInterface
        public void retryFile(String json) {
            try {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    String offlineD = AppUtils.getJsonString(jsonObject, "offlineDataID");
                    String fName = AppUtils.getJsonString(jsonObject, "fileNm");
                    String aId = AppUtils.getJsonString(jsonObject, "appID");
                    WebAppFragment.this.downloadMediaFile(aId, fName, offlineD);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Saves the edited profile: field tags and name go to the server. If the service is not
         * connected, a connection is started and an error toast is shown, and the save is not
         * retried. On success the tags are stored locally, the menu returns to "edit", the session
         * name updates, any pending profile picture uploads and a confirmation toast is shown.
         */
        @JavascriptInterface
        public void saveFinalProfileData(String json) {
            try {
                final JSONObject payload = new JSONObject(json);
                final String userID = AppUtils.getJsonString(payload, "userId");
                final String userName = AppUtils.getJsonString(payload, "userName");

                UserService userService = UserService.getInstance(getActivity());
                if (!userService.isConnected()) {
                    userService.connect();
                    AppUtils.showToast(getActivity(), R.string.error_msg_server_connection_error);
                } else {
                    JSONArray fieldTags = (JSONArray) AppUtils.getJsonValue(payload, "fieldTags");
                    userService.updateContact(fieldTags, userName, new ChatManager.ResponseCallback() {
                        @Override
                        public void onFailure(Object response) {
                            handleError((JSONObject) response);
                        }

                        public void handleSuccess(JSONObject data) {
                            FieldTagSync.syncFieldTags(getActivity(), userID, payload);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setEditTitle(true);
                                    if (userSession != null && !TextUtils.isEmpty(userName)) {
                                        userSession.setName(userName);
                                    }

                                    if (!TextUtils.isEmpty(pendingImagePath)) {
                                        uploadProfileImage(pendingImagePath);
                                    }

                                    Toast.makeText(getActivity(), AppUtils.getString(R.string.msg_profile_updated), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Object response) {
                            handleSuccess((JSONObject) response);
                        }

                        public void handleError(JSONObject data) {
                            AppUtils.showToast(getActivity(), R.string.error_msg_server_connection_error);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores the page's filter for this integration; pushOfflineData sends it back with the
         * offline rows after the next page load.
         */
        @JavascriptInterface
        public void saveOfflineData(String filter) {
            IntegrationFilterDao.saveFilter(integrationId, filter);
        }

        /**
         * The loading dialog goes up on the UI thread, while openFormPage waits for uploads on
         * this thread. dispatchToWeb takes the dialog down once the payload is sent.
         */
        @JavascriptInterface
        public void sendOfflineMediaDetails(String json) {
            WebAppFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebAppFragment.this.showLoading(true);
                }
            });
            WebAppFragment.this.openFormPage(json);
        }

        /**
         * Replies by calling the page's setProfileData with the current profile payload.
         */
        @JavascriptInterface
        public void sendProfileData(String json) {
            try {
                AppUtils.callJsFunction(getActivity(), webView, "setProfileData", buildProfilePayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setLandingPage(String url) {
            WebAppFragment.this.saveLandingPage(url);
        }

        @JavascriptInterface
        public void setOfflineDataV2(String json) {
            WebAppFragment.this.saveOfflineDataJson(json);
        }

        /**
         * Dispatches on "type", ignoring case; unknown types do nothing, and a missing type or
         * data shows a toast. "settings" stores the data twice: under "data.settings" inside the
         * stored offline JSON for this integration, when that JSON exists, and on its own under
         * "settings_" plus the app name.
         */
        @JavascriptInterface
        public void shareAppData(final String data) {
            WebAppFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                        String shareType = AppUtils.getJsonString(json, "type");
                        Object shareData = AppUtils.getJsonValue(json, "data");
                        if (!TextUtils.isEmpty(shareType) && shareData != null) {
                            if (shareType.equalsIgnoreCase("share")) {
                                ShareUtils.shareTextToApps(WebAppFragment.this.getActivity(), shareData.toString(), false);
                            } else if (shareType.equalsIgnoreCase("message")) {
                                AppUtils.sendSms(WebAppFragment.this.getActivity(), shareData.toString());
                            } else if (shareType.equalsIgnoreCase("mail")) {
                                ShareUtils.composeEmail(WebAppFragment.this.getActivity(), shareData.toString());
                            } else if (shareType.equalsIgnoreCase("toast")) {
                                AppUtils.showToast(WebAppFragment.this.getActivity(), shareData.toString());
                            } else if (shareType.equalsIgnoreCase("calendar")) {
                                AppUtils.addCalendarEvent(WebAppFragment.this.getActivity(), shareData.toString());
                            } else if (shareType.equalsIgnoreCase("settings")) {
                                String settingsJson = preferences.getString("OfflineData_" + integrationId);
                                if (!TextUtils.isEmpty(settingsJson)) {
                                    try {
                                        JSONObject settingsObj = new JSONObject(settingsJson);
                                        JSONObject dataObj = (JSONObject) AppUtils.getJsonValue(settingsObj, "data");
                                        if (dataObj != null) {
                                            dataObj.put("settings", new JSONObject(shareData.toString()));
                                        }
                                        settingsObj.put("data", dataObj);
                                        preferences.putString("OfflineData_" + integrationId, settingsObj.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                preferences.putString("settings_" + AppUtils.getString(R.string.app_name), shareData.toString());
                            } else if (shareType.equalsIgnoreCase("web")) {
                                AppUtils.openInBrowser(WebAppFragment.this.getActivity(), shareData.toString());
                            } else if (shareType.equalsIgnoreCase("pdf")) {
                                WebAppFragment.this.downloadPdf(shareData.toString());
                            }
                        } else {
                            Toast.makeText(WebAppFragment.this.getActivity(), "Data is empty.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Turns status pushes on or off and remembers the callback, then answers at once with the
     * current status. Later uploads send updates through notifyMediaUploaded. An empty request
     * does nothing.
     */
    private void handleAllFileStatus(String json) throws Exception {
        if (!TextUtils.isEmpty(json)) {
            JSONObject jsonObject = new JSONObject(json);
            String offlineId = AppUtils.getJsonString(jsonObject, "offlineDataID");
            AppUtils.getJsonString(jsonObject, "appID");
            this.nextCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");
            this.isGetAllFileStatus = AppUtils.getJsonBoolean(jsonObject, "isGetAllFileStatus");
            JSONObject statusJson = buildFileStatusJson(offlineId);
            AppUtils.callJsFunction(getActivity(), this.webView, this.nextCallback, statusJson);
        }
    }

    /**
     * Public, and kept up to date by shouldOverrideUrlLoading and handleNotificationLoad; onPause
     * persists it.
     */
    public String directUrl = "";
    /**
     * Starts from "extra_web_url" and is rewritten along the load chain until loadMainPage loads
     * it.
     */
    private String webUrl = "";
    private AuthenticatedUser userSession;
    private String messageId = "";
    private String appUrl = "";
    private String integrationId = "";
    /**
     * authToken and authSecretKey come from handleAuthData or from the note and tag of a cached
     * NotificationRecord; they fill URL placeholders and query parameters.
     */
    private String authToken = "";
    private String authSecretKey = "";
    /**
     * Set by bridge calls and handleDirectDownload; read through getPageConfig when capture
     * results return.
     */
    private AppSettings pageConfig;
    public HashMap<String, ItemRecord> mediaItems = new HashMap<>();
    private boolean isEditButtonShown = false;
    private View rootView;
    private boolean isAppCommand;
    /**
     * The command name compared with each trimmed commandName in handleAuthData.
     */
    private String appCommand;
    private WebView webView;
    private Uri pickedUri = null;
    /**
     * commandParams and commandFunction hold the query and function of the matching command, which
     * loadFormUrl turns into a local file URL.
     */
    private String commandParams;
    private String commandFunction;
    private String notificationData = null;
    /**
     * The current form step, zero-based; createMediaItem stores it plus one as the record
     * priority.
     */
    private int stepCounter = 0;
    /**
     * Source path of a picked profile image, held until a login or profile save uploads it.
     */
    private String pendingImagePath = null;
    private boolean isHideMobileHeader;
    private MenuItem editMenuItem = null;
    PreferenceStore preferences;

    /**
     * The edit item starts hidden; onPageFinished applies isEditButtonShown once a page is loaded.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.settings_menu, menu);
        this.editMenuItem = menu.findItem(R.id.action_edit_profile);
        this.editMenuItem.setVisible(false);
        setEditTitle(true);
    }

    /**
     * The edit item uses its title as a two-state switch. On "edit" the page receives
     * editUserDetail with the profile payload, and the title becomes "save". On "save" the page is
     * asked to run saveProfileData, and the title returns to "edit" only after
     * saveFinalProfileData succeeds. Every item reports as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        LogUtils.info("WebAppActivity, onOptionsItemSelected(), " + AppUtils.describeMenuItem(menuItem, true));
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_edit_profile:
                try {
                    if (editMenuItem == null || !editMenuItem.getTitle().toString().equalsIgnoreCase(AppUtils.getString(R.string.edit))) {
                        if (editMenuItem != null && editMenuItem.getTitle().toString().equalsIgnoreCase(AppUtils.getString(R.string.save))) {
                            AppUtils.callJsFunction(getActivity(), webView, "saveProfileData", new JSONObject());
                        }
                    } else {
                        AppUtils.callJsFunction(getActivity(), webView, "editUserDetail", buildProfilePayload());
                        setEditTitle(false);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            default:
                return true;
        }
    }

    private void updateMenuVisibility() {
        if (this.editMenuItem != null) {
            this.editMenuItem.setVisible(isEditButtonShown);
        }
    }

    /**
     * true shows the "edit" title and false shows "save"; nothing happens before the menu exists.
     */
    private void setEditTitle(boolean showEdit) {
        if (this.editMenuItem != null) {
            this.editMenuItem.setTitle(showEdit ? R.string.edit : R.string.save);
        }
    }

    /**
     * Reads every launch setting from the arguments. Missing string keys come back null, and the
     * fragment's isEmpty checks treat null as empty.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.preferences = new PreferenceStore(App.getInstance().getApplicationContext());
        this.rootView = layoutInflater.inflate(R.layout.fragment_web_app_view, viewGroup, false);
        this.userSession = AuthenticatedUser.getInstance();
        this.webUrl = getArguments().getString("extra_web_url");
        this.screenTitle = getArguments().getString("extra_screen_title");
        this.messageId = getArguments().getString("extra_messageId");
        this.appUrl = getArguments().getString("extra_app_url");
        this.integrationId = getArguments().getString("extra_web_integrationId");
        this.appCommand = getArguments().getString("extra_app_command");
        this.isAppCommand = getArguments().getBoolean("extra_is_app_command");
        this.isLfcEnabled = getArguments().getBoolean("extra_lfc");
        this.localUrl = getArguments().getString("extra_local_url");
        this.notificationData = getArguments().containsKey("extra_notification_data") ? getArguments().getString("extra_notification_data") : null;
        this.isHideMobileHeader = getArguments().getBoolean("extra_is_hide_mobile_header");
        this.userDetails = getArguments().containsKey("extra_user_details") ? (Contact2) getArguments().getParcelable("extra_user_details") : null;
        this.isEditButtonShown = getArguments().containsKey("isEditBtnShown") ? getArguments().getBoolean("isEditBtnShown") : false;
        return this.rootView;
    }

    /**
     * Clears the URL that onPause stored, so a finished screen leaves no last URL behind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        new PreferenceStore(App.getInstance().getApplicationContext()).putString("lastUrl", "");
    }

    /**
     * Routes each finished request by event type. An error or null result shows a dialog that
     * closes the screen. A token result is parsed first and loads only if parsing succeeds, while
     * a token-set event goes on directly. Both go to the local page query when a local URL exists
     * and to loadFormUrl otherwise.
     */
    @Override
    public void onRequestComplete(ApiError apiError, Object result, ClientEvent event) {
        if (apiError != null || result == null) {
            showError(apiError != null ? apiError.getErrorMessage() : null);
        } else if (event instanceof AuthTokenEvent) {
            if (handleAuthData(result)) {
                if (!TextUtils.isEmpty(this.localUrl)) {
                    fetchLocalPage();
                } else {
                    loadFormUrl();
                }
            }
        } else if (event instanceof SetAppsTokenEvent) {
            if (!TextUtils.isEmpty(this.localUrl)) {
                fetchLocalPage();
            } else {
                loadFormUrl();
            }
        } else if (event instanceof MessageAppKeyRequest) {
            handleMessageData(result);
        } else if (event instanceof GetAppMessageQueryModeEvent) {
            handleUrlResponse(result);
        }
    }

    /**
     * For an error launch, integrations are fetched again. A result resumes the normal chain;
     * otherwise the WebView is hidden and the argument's error message is shown. The flag is
     * returned so onActivityCreated stops before the other start paths.
     */
    private boolean checkErrorDisplay() {
        this.isErrorDisplay = getArguments().containsKey("isErrorDisplay") ? getArguments().getBoolean("isErrorDisplay") : false;
        if (this.isErrorDisplay) {
            setLoadingVisible(true);
            UserIntegrationsRequest.fetch(getActivity(), true, new ResponseListener() {
                @Override
                public void onRequestComplete(ApiError error, Object result, ClientEvent event) {
                    try {
                        if (result != null) {
                            loadNextStep();
                            return;
                        }
                        setLoadingVisible(false);
                        rootView.findViewById(R.id.webkitWebView1).setVisibility(isErrorDisplay ? View.GONE : View.VISIBLE);
                        rootView.findViewById(R.id.tvIncorrectAppConfig).setVisibility(isErrorDisplay ? View.VISIBLE : View.GONE);
                        if (isErrorDisplay) {
                            ((TextView) rootView.findViewById(R.id.tvIncorrectAppConfig)).setText(getArguments().getString("errorMessage"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return this.isErrorDisplay;
    }

    /**
     * Loads an explicit page from "extra_filename_url". It becomes a file URI in the app directory
     * when "isLoadLocalHtml" is set and gets locale parameters in signup mode. activityClass is
     * read even when nothing loads, because handleBackPress uses it.
     */
    private boolean loadFromArguments() {
        setLoadingVisible(true);
        String urlArg = getArguments().containsKey("extra_filename_url") ? getArguments().getString("extra_filename_url") : null;
        boolean isLocalArg = getArguments().containsKey("isLoadLocalHtml") ? getArguments().getBoolean("isLoadLocalHtml") : false;
        this.activityClass = getArguments().containsKey("Extra_Class_Activity") ? (Class) getArguments().getSerializable("Extra_Class_Activity") : null;
        if (isLocalArg) {
            urlArg = Uri.fromFile(new File(AppUtils.getAppDirectory() + File.separator + urlArg)).toString();
        }
        if (!TextUtils.isEmpty(urlArg) && AppUtils.isSignupMode()) {
            urlArg = appendLocaleParams(urlArg);
        }
        if (TextUtils.isEmpty(urlArg)) {
            return false;
        }
        loadWebView(urlArg);
        return true;
    }

    Class<? extends Context> activityClass = null;

    /**
     * For a download page, the map model from the arguments supplies both the form JSON and the
     * profile that clearFormState later resets. The HTML file named by
     * "extra_web_url_load_directly" is then loaded from the app directory.
     */
    private boolean handleDirectDownload() {
        boolean hasDirectUrl = getArguments().containsKey("extra_web_url_load_directly");
        MapLocationModel mapLocationModel = null;
        String fileName = hasDirectUrl ? getArguments().getString("extra_web_url_load_directly") : null;
        boolean isDlPage = getArguments().containsKey("isDlPage") ? getArguments().getBoolean("isDlPage") : false;
        if (isDlPage) {
            if (getArguments().containsKey("locationMapModel")) {
                mapLocationModel = (MapLocationModel) getArguments().getParcelable("locationMapModel");
            }
            AppSettings appSettings = new AppSettings();
            appSettings.setCity(mapLocationModel.getJson());
            appSettings.setProfile(mapLocationModel);
            setPageConfig(appSettings);
            loadWebView(Uri.fromFile(new File(AppUtils.getAppDirectory() + File.separator + fileName)).toString());
        }
        return isDlPage;
    }

    /**
     * The spinner and the WebView are never visible together.
     */
    private void setLoadingVisible(boolean isLoading) {
        this.rootView.findViewById(R.id.loading_wheel).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.webkitWebView1).setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * An empty message falls back to the generic apps error. Confirming the dialog closes the
     * screen.
     */
    private void showError(String errorMsg) {
        AppUtils.showAlert(getActivity(), (TextUtils.isEmpty(errorMsg) ? getString(R.string.error_msg_server_apps) : errorMsg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                WebAppFragment.this.getActivity().finish();
            }
        });
        setLoadingVisible(false);
    }

    /**
     * Requires both tokens, else shows the generic error. An "error" string fails even when tokens
     * exist. Tokens are saved with "expiredTime", or 0 when absent. A missing "cmdArray" fails.
     * Each command with its leading "/" removed is compared with appCommand, so "/report" matches
     * "report". The stored template is looked up by the untrimmed name and keeps "fn" as icon URL
     * and "qm" as hint.
     */
    private boolean handleAuthData(Object responseObj) {
        String trimmedName;
        try {
            JSONObject json = (JSONObject) responseObj;
            this.authToken = (String) AppUtils.getJsonValue(json, "authToken");
            this.authSecretKey = (String) AppUtils.getJsonValue(json, "authSecretKey");
            long expires = json.has("expiredTime") ? json.getLong("expiredTime") : 0;
            JSONArray jsonArray = (JSONArray) AppUtils.getJsonValue(json, "cmdArray");
            String errorMsg = (String) AppUtils.getJsonValue(json, "error");
            if (!TextUtils.isEmpty(this.authToken) && !TextUtils.isEmpty(this.authSecretKey)) {
                if (!AppUtils.isEmpty(errorMsg)) {
                    showError(errorMsg);
                    return false;
                }
                IntegrationDao.updateTokens(integrationId, this.authSecretKey, this.authToken, expires);
                if (jsonArray == null) {
                    showError("Command is empty.");
                    return false;
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject command = jsonArray.getJSONObject(i);
                    String cmdName = (String) AppUtils.getJsonValue(command, "commandName");
                    String func = (String) AppUtils.getJsonValue(command, "fn");
                    String params = (String) AppUtils.getJsonValue(command, "qm");
                    if (cmdName.startsWith("/")) {
                        trimmedName = cmdName.substring(1);
                    } else {
                        trimmedName = cmdName;
                    }

                    if (this.appCommand.equals(trimmedName)) {
                        this.commandFunction = func;
                        this.commandParams = params;
                    }

                    MessageTemplate template = IntegrationCommandDAO.getCommandByName(getActivity(), this.integrationId, cmdName);
                    if (template != null) {
                        template.setIconUrl(func);
                        template.setHint(params);
                        template.save(getActivity());
                    }
                }

                return true;
            } else {
                showError(null);
                return false;
            }

        } catch (Exception e) {
            LogUtils.logThrowable("WebAppFragment", e);
            showError(null);
            return false;
        }
    }

    /**
     * Turns the relative "url" from the local page query into a file URI under the app directory
     * and loads it. Because webUrl and localUrl are then both set, loadFormUrl appends the tokens.
     * The URL is also cached on the chat message for later opens.
     */
    private void handleUrlResponse(Object responseObj) {
        try {
            String url = (String) AppUtils.getJsonValue((JSONObject) responseObj, "url");
            if (url == null) {
                showError(null);
                return;
            }
            webUrl = Uri.fromFile(AppUtils.getAppDirectory()).toString() + "/" + url;
            loadFormUrl();
            ChatMessage chatMessage = ChatMessage.getMessageByMessageId(messageId);
            if (chatMessage != null) {
                chatMessage.setAppUrl(url);
                chatMessage.update(App.getInstance().getApplicationContext());
            }
        } catch (Exception e) {
            LogUtils.logThrowable("WebAppFragment", e);
            showError(null);
        }
    }

    /**
     * Fills the token placeholders, prefixes the server URL and fires the query; the result
     * arrives in handleUrlResponse.
     */
    private void fetchLocalPage() {
        if (TextUtils.isEmpty(localUrl)) {
            return;
        }
        localUrl = localUrl.replace(":secretKey", authSecretKey).replace(":tokenKey", authToken);
        localUrl = AppUtils.getServerUrl(11) + localUrl;
        GetAppMessageQueryModeEvent event = new GetAppMessageQueryModeEvent(App.getInstance().getApplicationContext(), localUrl);
        event.setLooper(Looper.getMainLooper());
        event.setListener(this);
        event.fire();
    }

    /**
     * Picks the tokens for the page. Stored keys are used without a request when offline mode is
     * on, no network exists and both the note (token) and tag (secret) are set, or when the stored
     * record has not expired. Otherwise a fresh token request is fired, and its answer returns
     * through onRequestComplete. A null record is always treated as expired, so record is non-null
     * past the early return.
     */
    private void loadWebPage() {
        NotificationRecord record = NotificationRecord.loadByKey(getActivity(), integrationId);
        boolean useCachedKeys = AppUtils.isOfflineMode() && !AppUtils.isNetworkAvailable(getActivity()) && record != null
                && !TextUtils.isEmpty(record.getNote()) && !TextUtils.isEmpty(record.getTag());
        if (!useCachedKeys && isExpired(record)) {
            AuthTokenEvent event = new AuthTokenEvent(getActivity(), integrationId, appCommand);
            event.setLooper(Looper.getMainLooper());
            event.setListener(this);
            event.fire();
            return;
        }
        authSecretKey = record.getTag();
        authToken = record.getNote();
        if (TextUtils.isEmpty(webUrl) && !TextUtils.isEmpty(localUrl)) {
            fetchLocalPage();
            return;
        }
        loadFormUrl();
    }

    /**
     * Asks the server for the integration behind this message and app URL; handleMessageData
     * processes the answer.
     */
    private void fetchAppConfig() {
        MessageAppKeyRequest request = new MessageAppKeyRequest(App.getInstance().getApplicationContext(), messageId, appUrl);
        request.setLooper(Looper.getMainLooper());
        request.setListener(this);
        request.fire();
    }

    /**
     * Runs on pause. On login pages it calls toggleSoftKeyboard with zero flags, the counterpart
     * to the forced toggle in focusWebView.
     */
    private void saveCurrentUrl() {
        try {
            if (IntegrationLoader.loginIds.contains(currentPageName(this.webView).toLowerCase())) {
                AppUtils.toggleSoftKeyboard(getActivity(), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
