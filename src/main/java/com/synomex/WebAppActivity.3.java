package com.synomex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.synomex.image.FileUploader;
import com.synomex.image.ImageCompressTask;
import com.synomex.integration.IntegrationDao;
import com.synomex.integration.OfflineDataDao;
import com.synomex.integration.Organization;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.ItemRecord;
import com.synomex.model.MapLocationModel;
import com.synomex.model.RecentChat;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.settings.AppSettings;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.GeoListRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.DownloadManager;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.PathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity implements ResponseListener, LocationClient.LocationListener {

    static int activeInstances = 0;
    private WebView webView;
    public String currentUrl = null;
    private CountDownTimer countDownTimer;
    private Location lastLocation;
    private int step = 0;
    private String cachedUrl;
    private String extraParams;
    String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";
    private boolean hasLoaded;
    private String locationAction = "";
    private String endAddress = "";
    private boolean locationEnabled;
    private boolean chatEnabled;
    private String pageTitle = "";
    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
    private String currentPageName;
    private String currentTitle = "";
    private String authToken = "", authSecretKey = "";
    private String appUrl = "", appUrl2 = "";
    private String pendingMessage = "";
    private String baseUrl = "";
    private String integrationId = "";
    public LocationClient locationProvider;
    private String pendingImagePath = null;
    private String notificationData = null;
    private boolean isEditButtonShown = false;
    private Contact2 currentUser2 = null;
    private String appCommand;
    private AppSettings fileUploadRequest;
    private MenuItem shareMenuItem = null;
    private String recordId = null;
    PreferenceStore offlineStorage;
    private boolean isFromNotification = false;
    private String launchPageName = "";
    private boolean isPageLoaded = false;
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    //builds offline record for uploads
    public static ItemRecord buildMediaRecord(File imageFile, String pageName, int priority, String footerText, int targetStatus, String serverPath) {
        ItemRecord record = null;
        try {
            OfflineDataDao offlineDataDao = new OfflineDataDao(App.getInstance().getApplicationContext());
            record = offlineDataDao.findFirstByFileName(App.getInstance().getApplicationContext(), imageFile.getName());
            if (record == null) {
                record = new ItemRecord();
                record.setPriority(priority);
            } else
                removeUploadRecord(record);
            record.setTitle(pageName);
            record.setSubtitle(imageFile.getName());
            record.setPosition(targetStatus);
            record.setDescription(String.valueOf(imageFile.length()));
            record.setPriority(record.getPriority());
            record.setStatus(2);
            record.setNote(serverPath);
            record.save(App.getInstance().getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return record;
    }

    private Group createPageModel(GroupMember object, String pageTitle) {
        Group group = new Group();
        group.groupId = pageTitle;
        group.groupName = TextUtils.isEmpty(group.groupName) ? "" : group.groupName;
        group.members = new ArrayList<>();
        group.members.add(object);
        return group;
    }

    //parse json data from web page
    private MapLocationModel parsePageConfig(JSONObject object) {
        MapLocationModel model = new MapLocationModel();
        try {
            model.setPageTitle(AppUtils.getString(object, "pageTitle"));
            model.setNextButtonTitle(AppUtils.getString(object, "nextButtonTitle"));
            model.setNextRedirectionUrl(AppUtils.getString(object, "nextRedirectionURL"));
            model.setNextButtonCallback(AppUtils.getString(object, "nextButtonCallback"));
            model.setOfflineDataId(AppUtils.getString(object, "offlineDataID"));
            model.setAppId(AppUtils.getString(object, "appID"));
            model.setReadOnly(AppUtils.getBoolean(object, "isReadOnly"));
            model.setShowCurrentLocation(AppUtils.getBoolean(object, "isShowCurrentLoc"));
            model.setLatitude(object.has("Latitude") ? object.getDouble("Latitude") : 0);
            model.setLongitude(object.has("Longitude") ? object.getDouble("Longitude") : 0);
            model.setDestLatitude(object.has("DestLatitude") ? object.getDouble("DestLatitude") : 0);
            model.setDestLongitude(object.has("DestLongitude") ? object.getDouble("DestLongitude") : 0);
            model.setColorCode(object.has("colorCode") ? object.getString("colorCode") : "#448aff");
            model.setCancelButtonCallback((String) AppUtils.getObject(object, "cancelButtonCallback"));
            model.setAddressString(AppUtils.getString(object, "addressString"));
            model.setMapType(MapLocationModel.mapTypeFor(object.has("mapType") ? AppUtils.getInt(object, "mapType") : 2));
            model.setGetMapSnapShot(object.has("getMapSnapShot") ? AppUtils.getBoolean(object, "getMapSnapShot") : true);
            model.setOpenMapApp(AppUtils.getBoolean(object, "openMapApp"));
            model.setShowDirections(AppUtils.getBoolean(object, "isShowDirections") ? 1 : 0);
            model.setSource(AppUtils.getString(object, "src"));
            if (!TextUtils.isEmpty(model.getNextRedirectionUrl()))
                currentUrl = model.getNextRedirectionUrl();
            String stringStep = AppUtils.getString(object, "step");
            if (!TextUtils.isEmpty(stringStep))
                step = Integer.parseInt(stringStep);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    //save the bitmap to a new jpeg file
    private File saveBitmapAsJpeg(Bitmap bitmap) throws IOException {
        File mediaFile = CameraManager.createMediaFileNamed(1, ".jpeg");
        if (mediaFile != null) {
            FileOutputStream out = new FileOutputStream(mediaFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }
        return mediaFile;
    }

    //build the page url with the auth parameters
    private String buildWebUrl(String path, String serverPath) {
        StringBuilder url = new StringBuilder("");
        PreferenceStore preferenceStore = new PreferenceStore(this);
        authToken = preferenceStore.getString("authToken");
        authSecretKey = preferenceStore.getString("authSecretKey");
        pendingMessage = preferenceStore.getString("roleName");
        File file = new File(AppUtils.getStorageRoot() + File.separator + path);
        if (file != null && file.exists()) {
            currentPageName = Uri.fromFile(file).toString();
        }
        if (AppUtils.isStargate()) {
            currentPageName = new PreferenceStore(App.getInstance().getApplicationContext()).getString("stargateUrl").replace("index.html", path);
        }
        url.append(currentPageName)
                .append("?queryMode=")
                .append(TextUtils.isEmpty(AppUtils.getQueryValue("queryMode")) ? "mylist" : AppUtils.getQueryValue("queryMode"))
                .append("&tokenKey=")
                .append(authToken)
                .append("&secretKey=")
                .append(authSecretKey)
                .append("&expiredTime=")
                .append(preferenceStore.getLong("expiredTime"))
                .append("&roleName=")
                .append(pendingMessage)
                .append("&userID=")
                .append(AppUtils.encodeValue(currentUser2 == null ? currentUser.getUserId() : currentUser2.userId));
        if (!TextUtils.isEmpty(serverPath))
            url.append("&")
                    .append(serverPath);
        String params = AppUtils.getQueryValue("extraparams");
        if (!TextUtils.isEmpty(params))
            url.append("&")
                    .append(params);
        return url.toString();
    }

    //repeating timer that reports the last known location
    private void startCountdown(int page) {
        countDownTimer = new CountDownTimer(page * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                System.out.println("status : " + isPageLoaded);
                if (!isPageLoaded)
                    cancelCountDown();
                if (lastLocation != null) {
                    GeoListRequest.start(WebAppActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude(), locationAction, endAddress, new ResponseListener() {
                        @Override
                        public void onRequestComplete(ApiError apiError, Object object, ClientEvent clientEvent) {
                            cancelCountDown();
                            startCountdown(page);
                        }
                    }, false, new JSONObject());
                } else
                    startCountdown(page);
            }
        };
        countDownTimer.start();
    }

    //file download from server
    private void dispatchToService(int noteId, String fileName, String path, boolean notificationFlag, boolean intFlag, boolean resourceBoolan, String title, boolean integrationFlag, boolean titleFlag, String subtitle) {
        DownloadManager task = DownloadManager.getOrCreate(this, noteId);
        if (task.isDownloading())
            return;
        task.startDownload(noteId, fileName, FileUtils.buildFilePath(path, notificationFlag), intFlag, resourceBoolan, title, integrationFlag, titleFlag, subtitle);
    }

    public static void openWebUrl(Context context, String pageTitle) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_web_url", pageTitle);
        context.startActivity(intent);
    }

    public static void openUserProfile(Context context, String pageTitle, Contact2 group, boolean messageId, boolean appId) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_filename_url", "profile_58d2af8460b3a7cc4d45a2a9.html");
        intent.putExtra("isLoadLocalHtml", true);
        intent.putExtra("extra_is_hide_mobile_header", messageId);
        intent.putExtra("extra_screen_title", pageTitle);
        Bundle args = new Bundle();
        args.putParcelable("extra_user_details", group);
        intent.putExtras(args);
        intent.putExtra("isEditBtnShown", appId);
        context.startActivity(intent);
    }

    public static void openUserProfileForResult(Context context, String pageTitle, Contact2 group, boolean messageId, boolean appId, int requestCode) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_filename_url", "profile_58d2af8460b3a7cc4d45a2a9.html");
        intent.putExtra("isLoadLocalHtml", true);
        intent.putExtra("extra_is_hide_mobile_header", messageId);
        intent.putExtra("extra_screen_title", pageTitle);
        Bundle args = new Bundle();
        args.putParcelable("extra_user_details", group);
        intent.putExtras(args);
        intent.putExtra("isEditBtnShown", appId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static void openIntegratedPage(Context context, String fileURl, String appUrl, String folderTitle) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_web_url", fileURl);
        intent.putExtra("extra_web_integrationId", appUrl);
        intent.putExtra("extra_screen_title", folderTitle);
        context.startActivity(intent);
    }

    public static void openLocalIntegratedPage(Context context, String pageTitle, String fileUrl, String format, String group, String schedule, String messageId, String appId) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_web_url", pageTitle);
        intent.putExtra("extra_local_url", fileUrl);
        intent.putExtra("extra_web_integrationId", messageId);
        intent.putExtra("extra_messageId", schedule);
        intent.putExtra("extra_screen_title", group);
        intent.putExtra("extra_app_url", format);
        intent.putExtra("extra_app_command", appId);
        NotificationRecord record = new IntegrationDao(context).getByIntegrationId(messageId);
        if (record != null) {
            intent.putExtra("extra_is_hide_mobile_header", record.isVisible());
        }
        context.startActivity(intent);
    }

    public static void openAppCommand(Context context, String pageTitle, String fileUrl, String extraParams, String fileLength, boolean totalItemCount, boolean selection) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_web_url", pageTitle);
        intent.putExtra("extra_web_integrationId", fileUrl);
        intent.putExtra("extra_screen_title", extraParams);
        intent.putExtra("extra_app_command", fileLength);
        intent.putExtra("extra_is_app_command", totalItemCount);
        intent.putExtra("extra_is_hide_mobile_header", selection);
        context.startActivity(intent);
    }

    public static void openAppCommandWithLfc(Context context, String pageTitle, String fileUrl, String extraParams, String fileLength, boolean totalItemCount, boolean itemCount, boolean selection) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_web_url", pageTitle);
        intent.putExtra("extra_lfc", itemCount);
        intent.putExtra("extra_web_integrationId", fileUrl);
        intent.putExtra("extra_screen_title", extraParams);
        intent.putExtra("extra_app_command", fileLength);
        intent.putExtra("extra_is_app_command", totalItemCount);
        intent.putExtra("extra_is_hide_mobile_header", selection);
        context.startActivity(intent);
    }

    public static void openLocalFile(Context context, String fileUrl, boolean intFlag, boolean pageTitle, Class<? extends Context> titleFlag) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_filename_url", fileUrl);
        intent.putExtra("isLoadLocalHtml", intFlag);
        intent.putExtra("extra_is_hide_mobile_header", pageTitle);
        intent.putExtra("Extra_Class_Activity", titleFlag);
        context.startActivity(intent);
    }

    public static void openLocalFileWithAuth(Context context, String fileUrl, boolean intFlag, boolean pageTitle, boolean loginFlag, String noteImage, String deepLink, Class<? extends Context> cls, String token) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_filename_url", fileUrl);
        intent.putExtra("isLoadLocalHtml", intFlag);
        intent.putExtra("extra_is_hide_mobile_header", pageTitle);
        intent.putExtra("Extra_Class_Activity", cls);
        intent.putExtra("isFromAuth", loginFlag);
        intent.putExtra("extra_web_integrationId", noteImage);
        intent.putExtra("extra_app_command", deepLink);
        intent.putExtra("launchPageName", token);
        intent.putExtra("_rid", token);
        context.startActivity(intent);
    }

    public static void openLocalFileForDeepLink(Context context, String originalString, boolean startFlag, boolean callback, boolean interactive, String queryMode, String s, Class<? extends Context> cls, String callerClass, boolean request) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("extra_filename_url", originalString);
        intent.putExtra("isLoadLocalHtml", startFlag);
        intent.putExtra("extra_is_hide_mobile_header", callback);
        intent.putExtra("Extra_Class_Activity", cls);
        intent.putExtra("isFromAuth", interactive);
        intent.putExtra("extra_web_integrationId", queryMode);
        intent.putExtra("extra_app_command", s);
        intent.putExtra("extra_query_mode", callerClass);
        intent.putExtra("isLoadFromDeepLink", request);
        context.startActivity(intent);
    }

    //store the user session from a login response
    private void saveUserSession(Context context, JSONObject intFlag) {
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context);
            JSONObject object = (JSONObject) AppUtils.getObject(intFlag, "user");
            if (object == null)
                return;
            long startFlag = AppUtils.parseServerTime(AppUtils.getString(intFlag, "serverDate"));
            JSONObject organizationObject = object.getJSONObject("organization");
            Organization organization = new Organization(context, organizationObject);
            organization.getUser().saveToDatabase(context);
            AppUtils.saveOrganization(context, organization.getUser());
            String userId = AppUtils.getString(object, "userId");
            boolean dataFlag = false;
            if (!TextUtils.isEmpty(preferenceStore.getLastLoggedInUserId()) && !ChatUtils.isCurrentUser(userId)) {
                AuthenticatedUser.refreshContacts();
                dataFlag = true;
            }
            AppUtils.saveUserData(object, organization.getUser().getOrgKey(), startFlag);
            AppUtils.saveServerDate(intFlag);
            AuthenticatedUser.getInstance().setFirstLogin(0);
            AuthenticatedUser.getInstance().saveToDatabase(context);
            if (AppUtils.isNullOrEmpty(organization.getUser().getOrgKey())) return;
            if (AppUtils.isNullOrEmpty(AuthenticatedUser.getInstance().getUserId())) return;
            if (AuthenticatedUser.getInstance().getRoleId() == 0) return;
            if (AppUtils.isNullOrEmpty(preferenceStore.getUserToken())) return;
            if (dataFlag) RecentChat.refreshAll();
        } catch (Exception e) {
        }
    }

    public static void openErrorPage(Context context, boolean errorPage, String intFlag) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("isErrorDisplay", errorPage);
        intent.putExtra("errorMessage", intFlag);
        context.startActivity(intent);
    }

    //read the launch extras
    private void readIntentExtras(Intent intent) {
        appUrl = intent.getExtras().getString("extra_web_url");
        pageTitle = intent.getExtras().getString("extra_screen_title");
        baseUrl = intent.getExtras().getString("extra_messageId");
        appUrl2 = intent.getExtras().getString("extra_app_url");
        integrationId = intent.getExtras().getString("extra_web_integrationId");
        recordId = getIntent().getExtras().containsKey("rid") ? getIntent().getExtras().getString("rid") : null;
        appCommand = intent.getExtras().getString("extra_app_command");
        locationEnabled = intent.getExtras().getBoolean("extra_is_app_command");
        chatEnabled = intent.getExtras().getBoolean("extra_lfc");
        currentTitle = intent.getExtras().getString("extra_local_url");
        cachedUrl = intent.getExtras().containsKey("extra_query_mode") ? intent.getExtras().getString("extra_query_mode") : "";
        extraParams = intent.getExtras().containsKey("extra_query_string") ? intent.getExtras().getString("extra_query_string") : "";
        notificationData = intent.getExtras().containsKey("extra_notification_data") ? intent.getExtras().getString("extra_notification_data") : null;
        hasLoaded = intent.getExtras().getBoolean("extra_is_hide_mobile_header");
        currentUser2 = intent.getExtras().containsKey("extra_user_details") ? (Contact2) intent.getExtras().getParcelable("extra_user_details") : null;
        isEditButtonShown = intent.getExtras().containsKey("isEditBtnShown") ? intent.getExtras().getBoolean("isEditBtnShown") : false;
        isFromNotification = intent.getExtras().getBoolean("isFromNotification");
        launchPageName = intent.getExtras().getString("launchPageName");
        recordId = getIntent().getExtras().containsKey("rid") ? getIntent().getExtras().getString("rid") : null;
    }

    //handle image capture/selection
    private void handleImageResult(Uri target) {
        try {
            if (target == null) {
                Toast.makeText(this, "image capture error.", Toast.LENGTH_SHORT).show();
                return;
            }
            String imagePath = PathResolver.getPath(App.getInstance().getApplicationContext(), target);
            String modifiedFileName = buildTimestampName(FileUtils.getFileNameFrom(imagePath));
            File imageFile = new File(AppUtils.getStorageRoot() + File.separator + modifiedFileName);
            if (!TextUtils.isEmpty(imagePath)) {
                File choiceFile = new File(imagePath);
                if (fileUploadRequest.isActive()) {
                    sendImageDataToWebView(choiceFile.getAbsolutePath(), FileUtils.encodeFileName(choiceFile.getAbsolutePath()), currentUrl, AppUtils.encodeBitmap(BitmapFactory.decodeFile(imagePath)));
                    return;
                }
                if (choiceFile.length() < 1048576) {
                    // on tablets, or when the copy fails, the original file is used
                    if (AppUtils.isTablet() || !copyFile(choiceFile, imageFile))
                        imageFile = choiceFile;
                    if (!fileUploadRequest.isPaused())
                        openUserChat(FileUtils.encodeFileName(imageFile.getAbsolutePath()), currentUrl);
                    saveEditProfile(imagePath);
                    if (fileUploadRequest == null || !fileUploadRequest.isVibrate()) {
                        uploadOfflineFile(imageFile.getAbsolutePath(), currentUrl);
                        return;
                    }
                    pendingImagePath = imagePath;
                    if (fileUploadRequest.isSound()) {
                        if (!TextUtils.isEmpty(pendingImagePath)) {
                            uploadFile(pendingImagePath);
                        } else {
                            AppUtils.showToast(WebAppActivity.this, "Profile image path is empty.");
                        }
                        return;
                    }
                } else {
                    ImageCompressTask task = new ImageCompressTask(this);
                    System.out.println("actual size : " + choiceFile.length());
                    task.execute(new String[]{choiceFile.getAbsolutePath(), imageFile.getAbsolutePath()});
                    task.setListener(new ImageCompressTask.CompressListener() {
                        @Override
                        public void onCompressed(String fullSizeFilePath) {
                            openUserChat(modifiedFileName, currentUrl);
                            System.out.println("compressed size : " + new File(fullSizeFilePath).length());
                            if (fileUploadRequest != null && fileUploadRequest.isVibrate()) {
                                pendingImagePath = fullSizeFilePath;
                                saveEditProfile(imagePath);
                            } else
                                uploadOfflineFile(fullSizeFilePath, currentUrl);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //focus on web view
    private void focusWebView(WebView view) {
        try {
            if (AppUtils.isPasscodeRequired() && !TextUtils.isEmpty(offlineStorage.getString("passKey")))
                return;
            if (IntegrationLoader.loginIds.contains(getPageName(view).toLowerCase()))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.requestFocus();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript("javascript:" + "setFocus()", null);
                        } else
                            view.loadUrl("javascript:" + "setFocus()");
                        AppUtils.showSoftInput(WebAppActivity.this, InputMethodManager.SHOW_FORCED, 0);
                    }
                });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //delete the local file and cancel its upload
    private static void removeUploadRecord(ItemRecord object) {
        try {
            FileUploader taskObject = FileUploader.forItem(object);
            File imagefile = new File(AppUtils.getStorageRoot() + File.separator + object.getSubtitle());
            imagefile.delete();
            taskObject.cancelUpload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //pass the upload result to the page callback
    private void notifyUploadResult(ItemRecord object, String callback) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("step", object.getPriority());
            jObj.put("fileNm", object.getSubtitle());
            jObj.put("mediaID", object.getLink());
            jObj.put("S3FilePath", object.getFooter());
            jObj.put("status", object.getStatus());
            jObj.put("IsImage", false);
            jObj.put("requestParams", new JSONObject(getPageState().getRequestParams()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(String.format("javascript:" + callback + "(%s)", jObj), null);
            } else
                webView.loadUrl(String.format("javascript:" + callback + "(%s)", jObj));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
