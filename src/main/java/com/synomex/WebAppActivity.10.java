package com.synomex;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.integration.OfflineDataDao2;
import com.synomex.database.DatabaseHelper;
import com.synomex.fingerprint.FingerprintDialog;
import com.synomex.fingerprint.FingerprintHelper;
import com.synomex.scroll.ResponseListener;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.AuthenticatedUser;
import com.synomex.payment.StripePaymentActivity;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.PdfDownloadTask;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class WebAppActivity extends BaseActivity implements  ResponseListener
        ,LocationClient.LocationListener {
    static int activeInstances;

    private boolean hasLoaded;
    private WebView webView;
    private com.synomex.utils.CameraManager sharePhotoManager;
    private String contactId;
    private boolean firstPaint;
    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
    String alternateUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";
    public String currentPage = null;
    private MenuItem menuItem = null;
    private String locationCallback = null;
    private String contactCallback = null;
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {}
    };

    public class WebAppJavascriptInterface {
        Context context;
        int count = 0;

        @JavascriptInterface
        public void callNativeiPay88(final String str){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(str);

                        handleNextButton(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getHokuToken(final String str){
            try {

                JSONObject obj = new JSONObject(str);
                String nextButtonCallback = AppUtils.getJsonString(obj, "nextButtonCallback");

                if (!TextUtils.isEmpty(nextButtonCallback)) {
                    obj = new JSONObject();

                    PreferenceStore preferenceStore = new PreferenceStore(WebAppActivity.this);
                    String token = preferenceStore.getUserToken();

                    obj.put("hokuToken", token);
                    AppUtils.sendCallback(WebAppActivity.this, webView, nextButtonCallback, obj);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void downloadFileFromBase64(final String str){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TedPermission(WebAppActivity.this)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    try {
                                        JSONObject obj = new JSONObject(str);
                                        String nextButtonCallback = AppUtils.getJsonString(obj, "nextButtonCallback");
                                        String apiName = AppUtils.getJsonString(obj, "apiName");

                                        PdfDownloadTask.DownloadCallback callback = new PdfDownloadTask.DownloadCallback() {
                                            @Override
                                            public void onResult(boolean b, String message) {

                                            }
                                        };

                                        PdfDownloadTask.send(WebAppActivity.this, apiName, callback, obj);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onPermissionDenied(ArrayList<String> arrayList) {
                                }
                            })
                            .setPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
                            .check();
                }
            });
        }

        @JavascriptInterface
        public void getStripeToken(String str){
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_stripe_payment", str);
                        StripePaymentActivity.start(WebAppActivity.this, bundle, 9016);
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getUpdatedProfileImage(String str){
            try {
                JSONObject obj = new JSONObject(str);
                String userId = AppUtils.getJsonString(obj, "userId");
                String nextButtonCallback = AppUtils.getJsonString(obj, "nextButtonCallback");
                if (!TextUtils.isEmpty(nextButtonCallback)){
                    JSONObject dataObject = collectUploadData(userId);
                    AppUtils.sendCallback(WebAppActivity.this, webView, nextButtonCallback, dataObject);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return new JSONObject().toString();
        }

        @JavascriptInterface
        public void getLocalImage(String str){
            try {
                JSONObject obj = new JSONObject(str);
                String fileName = AppUtils.getJsonString(obj, "fileName");
                String fileMimeType = AppUtils.getJsonString(obj, "fileMimeType");
                String url = AppUtils.getJsonString(obj, "url");
                String nextButtonCallback = AppUtils.getJsonString(obj, "nextButtonCallback");

                JSONObject resultObject = new JSONObject();
                resultObject.put("dataDictionay", obj);
                if (!TextUtils.isEmpty(fileName)) {
                    String localPath = AppUtils.getDownloadDir().getAbsolutePath() + "/" + fileName;
                    if (!FileUtils.fileExists(localPath)) {
                        dispatchToService((int) System.currentTimeMillis(), url,
                                "", true, false, false,
                                fileMimeType, false, false, fileName);
                    } else {
                        resultObject.put("localFilePath", localPath);
                    }
                }
                AppUtils.sendCallback(WebAppActivity.this, webView, nextButtonCallback, resultObject);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getLocalImageV1(String str){
            String json = null;
            try {
                JSONObject obj = new JSONObject(str);
                String fileName = AppUtils.getJsonString(obj, "fileName");
                String fileMimeType = AppUtils.getJsonString(obj, "fileMimeType");
                String url = AppUtils.getJsonString(obj, "url");
                String nextButtonCallback = AppUtils.getJsonString(obj, "nextButtonCallback");

                JSONObject resultObject = new JSONObject();
                resultObject.put("dataDictionay", obj);
                if (!TextUtils.isEmpty(fileName)) {
                    String localPath = AppUtils.getDownloadDir().getAbsolutePath() + "/" + fileName;
                    if (!FileUtils.fileExists(localPath)) {
                        dispatchToService((int) System.currentTimeMillis(), url,
                                "", true, false, false,
                                fileMimeType, false, false, fileName);
                    } else {
                        resultObject.put("localFilePath", localPath);
                    }
                }


                json = resultObject.toString();
            }catch (Exception e){
                e.printStackTrace();
            }

            return json;
        }

        @JavascriptInterface
        public void checkNetworkAvailable(final String str){
            try {
                JSONObject jsonObject = new JSONObject(str);
                String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");

                JSONObject resultObj = new JSONObject();
                resultObj.put("isNetworkAvailable", String.valueOf(AppUtils.isNetworkAvailable(WebAppActivity.this)));
                AppUtils.sendCallback(WebAppActivity.this, webView,
                        nextButtonCallback, resultObj);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getNotificationCount(String jsonStr){
            try{

                JSONObject jsonObject = new JSONObject(jsonStr);
                String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");
                if (TextUtils.isEmpty(nextButtonCallback))
                    return;

                AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
                if (authenticatedUser == null)
                    return;

                jsonObject.put("data", authenticatedUser.getNotificationCount());
                AppUtils.sendCallback(WebAppActivity.this, webView,
                        "notificationCount", jsonObject);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getPhoneContactDetails(final String str){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TedPermission(WebAppActivity.this).setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                contactCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");
                                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                WebAppActivity.this.startActivityForResult(i, 9020);

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> arrayList) {
                        }
                    })
                            .setPermissions(READ_CONTACTS)
                            .check();
                }
            });
        }

        @JavascriptInterface
        public void getBaseListData(final String str){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        JSONObject jsonObject = new JSONObject(str);
                        String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");

                        JSONObject sendData = new JSONObject();
                        AppUtils.sendCallback(WebAppActivity.this, webView,
                                nextButtonCallback, readStoredDataObjects().toString());

                    }catch (JSONException exc){
                        exc.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getGroupsAndLastMessage(final String str){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");

                        DatabaseHelper database = new DatabaseHelper(WebAppActivity.this);
                        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
                        String query = "SELECT * FROM ChatMessageViewRecentGroupOnly";
                        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
                        if (cursor.moveToFirst()) {
                            JSONArray jsonArray = new JSONArray();
                            do {
                                JSONObject obj = new JSONObject();
                                String senderId = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
                                String lastMessage = cursor.getString(cursor.getColumnIndexOrThrow("message_content"));
                                String groupId = cursor.getString(cursor.getColumnIndexOrThrow("target"));
                                String creationDate = cursor.getString(cursor.getColumnIndexOrThrow("creationDate"));

                                obj.put("senderId", senderId);
                                obj.put("lastMessage", lastMessage);
                                obj.put("groupId", groupId);
                                obj.put("createdDate", creationDate);
                                jsonArray.put(obj);

                            } while (cursor.moveToNext());

                            jsonObject.put("data", jsonArray);
                            AppUtils.sendCallback(WebAppActivity.this, webView,
                                    nextButtonCallback, jsonObject);
                        }
                        cursor.close();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void authenticateWithTouchID(final String str){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject jsonObject = new JSONObject();

                    try {
                        final JSONObject sendData = new JSONObject(str);
                        final String nextButtonCallback = AppUtils.getJsonString(sendData, "nextButtonCallback");

                        if (TextUtils.isEmpty(nextButtonCallback))
                            return;

                        // Without usable fingerprint hardware the request counts as authenticated
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            FingerprintManager fingerprintManager = (FingerprintManager)getSystemService(FINGERPRINT_SERVICE);
                            FingerprintHelper fingerprintHelper = new FingerprintHelper(getSystemService(FingerprintManager.class));
                            if (fingerprintManager != null && fingerprintHelper != null) {
                                if (!fingerprintHelper.isAvailable()) {
                                    sendStatusCallback(nextButtonCallback, sendData, 1);
                                    return;
                                }

                                FingerprintDialog fingerprintDialog = new FingerprintDialog();
                                fingerprintDialog.setListener(new FingerprintDialog.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        sendStatusCallback(nextButtonCallback, sendData, 1);
                                    }

                                    @Override
                                    public void onFailure() {
                                        sendStatusCallback(nextButtonCallback, sendData, 0);
                                    }

                                    @Override
                                    public void onCancel() {
                                        sendStatusCallback(nextButtonCallback, sendData, 0);
                                    }
                                });
                                fingerprintDialog.setCancelable(false);
                                fingerprintDialog.show(getFragmentManager(), "FingerPrintAuth");
                            } else {
                                sendStatusCallback(nextButtonCallback, sendData, 1);
                            }
                        } else {
                            sendStatusCallback(nextButtonCallback, sendData, 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void clearNativeNotification(final String str){
            try {
                clearAndRestart();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void deleteOfflineLeadCallBack(String str) {
            try {
                final JSONObject jsonObject = new JSONObject(str);

                String offlineId = AppUtils.getJsonString(jsonObject, "offlineDataID");
                String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");

                if (offlineId == null) {
                    return;
                }

                OfflineDataDao2.deleteByDataId(WebAppActivity.this, offlineId);

                if (TextUtils.isEmpty(nextButtonCallback))
                    return;

                AppUtils.sendCallback(WebAppActivity.this, webView, nextButtonCallback, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public String getLeadListCallBack(String str) {
            JSONObject jsonObject = new JSONObject();

            try {

                JSONArray offlineDataJsonArray = OfflineDataDao2.loadAllAsJson(WebAppActivity.this);
                jsonObject.put("data", offlineDataJsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject.toString();
        }

        @JavascriptInterface
        public void getOfflineDataFromNative(String str) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                if (jsonObject == null) return;
                final String key = AppUtils.getJsonString(jsonObject, "key");
                String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");

                OfflineDataDao2 offlineDataDao2 = new OfflineDataDao2(WebAppActivity.this);
                String result = offlineDataDao2.getOfflineAction(WebAppActivity.this, key);

                if (TextUtils.isEmpty(nextButtonCallback)) return;

                AppUtils.sendCallback(WebAppActivity.this, webView, nextButtonCallback, result);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void getOfflineDataV2(String str) {

            sendOfflineData(str);
        }

        @JavascriptInterface
        public void getCurrentLocationDetails(String str) {
            getCurrentLatLong(str);
        }

        @JavascriptInterface
        public void getCurrentLatLong(final String str) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TedPermission(WebAppActivity.this)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    handleLocationRequest(str);
                                }

                                @Override
                                public void onPermissionDenied(ArrayList<String> arrayList) {
                                    AppUtils.showMessage(WebAppActivity.this, "The map will not be loaded until you allow to access the current location. ");
                                    AppUtils.sendCallback(WebAppActivity.this, webView, locationCallback, new JSONObject());
                                }
                            })
                            .setPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                            .check();
                }
            });
        }

        @JavascriptInterface
        public void handleNativeBack() {
            finish();
        }

        @JavascriptInterface
        public void handleMenuClick(String str){
            try {
                JSONObject jsonObject = new JSONObject(str);
                String url = AppUtils.getJsonString(jsonObject, "url");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(url)) {
                                    String lowerUrl = Uri.decode(Uri.fromFile(new File(AppUtils.getDownloadDir() + File.separator + url)).toString());
                                    webView.loadUrl(lowerUrl);
                                }
                            }
                        });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void getStringDetails(String str){
            sendStorageDataCallback(str);
        }

        @JavascriptInterface
        public void changeOrientation(final String str) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(str);
                        int orientation = obj.getInt("orientation");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getAllFileStatus(final String str) {
            try {
                handleFileStatusRequest(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getDeviceInfo(String str) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                String nextButtonCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");

                JSONObject result = new JSONObject();
                result.put("deviceid", AppUtils.getDeviceId(App.getInstance().getApplicationContext()));
                result.put("devicename", AppUtils.getDeviceName());
                result.put("devicetype", 2);
                result.put("datadictionary", jsonObject);

                AppUtils.sendCallback(WebAppActivity.this, webView, nextButtonCallback, result);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void downloadPhoto(final String str) {
            openMediaActivity(str);

            try {
                JSONObject jsonObject = new JSONObject(str);
                String fileName = (String) AppUtils.getJsonValue(jsonObject, "fileName");
                final String url = (String) AppUtils.getJsonValue(jsonObject, "s3FilePath");
                String mediaId = (String) AppUtils.getJsonValue(jsonObject, "mediaID");
                String offlineId = (String) AppUtils.getJsonValue(jsonObject, "offlineID");

                final String downloadFilePath = AppUtils.getDownloadDir() + File.separator + fileName;
                final File file = new File(AppUtils.getDownloadDir() + File.separator + "map_plan_" + System.currentTimeMillis() + ".png");

                if (!TextUtils.isEmpty(fileName) && new File(downloadFilePath).exists()) {
                    IPRectangleAnnotationActivity.start(WebAppActivity.this, downloadFilePath
                            ,file.getAbsolutePath(), getPageState().getAnnotationLabel(), getPageState().getAnnotationInfo(), 9008);

                    return;
                } else if (!TextUtils.isEmpty(url)) {
                    downloadFile2(url);
                    return;
                }

                Toast.makeText(WebAppActivity.this, "url is empty", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callAction(final String str) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + AppUtils.getJsonString(jsonObject, "phone")));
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
        public String getAuthUserDetails(String str) {
            JSONObject authUserObj = new JSONObject();
            try {
                if (AuthenticatedUser.getInstance() == null)
                    return "";

                authUserObj.put("uName", AuthenticatedUser.getInstance().getName());
                authUserObj.put("orgID", AuthenticatedUser.getInstance().getOrgId());
                authUserObj.put("intID", SettingsManager.getSettings().getIntId());
                authUserObj.put("uID", AuthenticatedUser.getInstance().getUserId());
                authUserObj.put("cmdN", SettingsManager.getSettings().getCmdName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authUserObj.toString();
        }

        @JavascriptInterface
        public void handleGoBack() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Go back unless the previous page is the login page
                    if (webView != null && webView.canGoBack()
                            && !"login_5a65bcd97c61f9205c4b0fdb".equalsIgnoreCase(AppUtils.normalizeUrl(webView.copyBackForwardList()
                                .getItemAtIndex(webView.copyBackForwardList().getCurrentIndex() - 1)
                                .getOriginalUrl()))) {
                        webView.goBack();
                    }
                }
            });

        }

    }
}
