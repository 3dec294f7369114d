package com.synomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.synomex.integration.IntegrationFilterDao;
import com.synomex.integration.OfflineDataDao2;
import com.synomex.integration.WoundStore;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.CategoryRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.ShareUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements ResponseListener, LocationClient.LocationListener {

    private WebView webView;

    private Uri cameraImageUri;


    private CallbackManager callbackManager;


    PreferenceStore offlineStorage;

    public LocationClient locationProvider;
    private boolean locationEnabled;

    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";


    String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";

    public String currentUrl = null;

    private Toolbar toolbar;

    private String integrationId = "";
    private String currentTitle = "";
    private boolean isFromAuth = false;
    private String authToken = "";
    private String pendingMessage = "";
    private String profilePhotoPath = null;

    BroadcastReceiver emptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    static int shareCount;

    private int leftIconType = -1;
    private int menuState = 0;
    private String lastGoogleCallback = null;

    private String defaultCallback = null;

    private String deepLinkCallback = null;

    public class WebAppJavascriptInterface {

        Context context;

        int imageIndex = 0;


        @JavascriptInterface
        public void shareOnTwitter(String url) {
            openPage(url);
        }


        @JavascriptInterface
        public void saveProfilePhoto(String Url) {
            if (!TextUtils.isEmpty(profilePhotoPath)) {
                uploadFile(profilePhotoPath);
            }
        }


        @JavascriptInterface
        public void setOfflineDataV2(String json) {
            saveOfflineData2(json);
        }


        @JavascriptInterface
        public void saveOfflineData(String json) {

            IntegrationFilterDao.saveFilter(integrationId, json);

        }


        @JavascriptInterface
        public void sendProfileData(String url) {

            try {
                JSONObject userInfo = buildUserInfo();
                AppUtils.callJavascript(WebAppActivity.this, webView, "setProfileData", userInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void sendMessageFromNative(String data) {
            try {

                JSONObject jsonData = new JSONObject(data);

                String id = AppUtils.optString(jsonData, "targetID");
                int type = AppUtils.optInt(jsonData, "targetType");
                String text = AppUtils.optString(jsonData, "msgText");
                // target type 2 is a group chat
                sendChatMessage(text, id, type == 2);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void setNotificationCount(String result) {
            try {

                JSONObject jsonObject = new JSONObject(result);

                long count = AppUtils.optInt(jsonObject, "notificationCount");

                if (count < 0)
                    return;

                AuthenticatedUser user = AuthenticatedUser.getInstance();

                if (user == null)
                    return;

                user.setNotificationCount(count);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setRedirectPagesforExternal(String result) {
            try {
                JSONObject json = new JSONObject(result);
                if (json != null) {

                   PreferenceStore offlineStore = new PreferenceStore(App.getInstance().getApplicationContext());

                   offlineStore.putString2("paypalConfig", json.toString());

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        @JavascriptInterface
        public void setCurrentLanguage(String data) {

            try {
                JSONObject languageInfo = new JSONObject(data);

                String language = AppUtils.optString(languageInfo, "currentlanguage");

                if (TextUtils.isEmpty(language)) {
                    return;
                }

                AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();

                if (authenticatedUser == null)
                    return;

                authenticatedUser.setCurrentLanguage(language);

                JSONObject info = new JSONObject();

                info.put("data", data);

                AppUtils.callJavascript(WebAppActivity.this, webView, "handleLanguageSet", languageInfo);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }


        @JavascriptInterface
        public void setLandingPage(String data) {
            trackLandingPage(data);
        }


        @JavascriptInterface
        public void shareAppData(String data) {


            System.out.println("CALLED SHARE APP: " + shareCount);

            shareCount = shareCount + 1;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonData = new JSONObject(data);

                        String type = AppUtils.optString(jsonData, "type");
                        String packageName = AppUtils.optString(jsonData, "packageName");
                        Object content = AppUtils.opt(jsonData, "data");

                        deepLinkCallback = AppUtils.optString(jsonData, "nextButtonCallback");

                        // an installed target app is opened directly
                        if (!TextUtils.isEmpty(packageName) && AppUtils.isAppInstalled(context, packageName)) {

                            AppUtils.launchApp(context, packageName);

                            return;
                        }


                        if (TextUtils.isEmpty(type) || content == null) {
                            Toast.makeText(WebAppActivity.this, "Data is empty.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (type.equalsIgnoreCase("screenshot")) {

                            captureScreenshot(jsonData);


                        } else if (type.equalsIgnoreCase("share")) {
                            ShareUtils.shareTextToApps(WebAppActivity.this, content.toString(), false);
                        } else if (type.equalsIgnoreCase("message")) {
                            AppUtils.sendSms(WebAppActivity.this, content.toString());
                        } else if (type.equalsIgnoreCase("mail")) {
                            ShareUtils.composeEmail(WebAppActivity.this, content.toString());
                        } else if (type.equalsIgnoreCase("toast")) {
                            AppUtils.showToast(WebAppActivity.this, content.toString());
                        } else if (type.equalsIgnoreCase("calendar")) {
                            AppUtils.addCalendarEvent(WebAppActivity.this, content.toString());
                        } else if (type.equalsIgnoreCase("settings")) {

                            String jsonSetting = offlineStorage.getString("OfflineData_" + integrationId);
                            if (!TextUtils.isEmpty(jsonSetting)) {
                                JSONObject offline = null;
                                try {
                                    offline = new JSONObject(jsonSetting);
                                    JSONObject storages = (JSONObject) AppUtils.opt(offline, "data");
                                    if (storages != null) {
                                        storages.put("settings", new JSONObject(content.toString()));
                                    }
                                    offline.put("data", storages);


                                    offlineStorage.putString2("OfflineData_" + integrationId, offline.toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }


                            offlineStorage.putString2("settings_" + AppUtils.getResString(R.string.app_name), content.toString());


                        } else if (type.equalsIgnoreCase("web")) {
                            AppUtils.openWebPage(WebAppActivity.this, content.toString());
                        } else if (type.equalsIgnoreCase("pdf")) {
                            downloadPdf(content.toString(), AppUtils.optString(jsonData, "fileName"));
                        } else if (type.equalsIgnoreCase("doc")) {
                            downloadPdf(content.toString(), AppUtils.optString(jsonData, "fileName"));
                        } else if (type.equalsIgnoreCase("xls")) {
                            downloadPdf(content.toString(), AppUtils.optString(jsonData, "fileName"));
                        } else if (type.equalsIgnoreCase("xlsx")) {
                            downloadPdf(content.toString(), AppUtils.optString(jsonData, "fileName"));
                        } else if (type.equalsIgnoreCase("image")) {
                            downloadPdf(content.toString(), AppUtils.optString(jsonData, "fileName"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        @JavascriptInterface
        public void setNavDetails(String data) {

            try {

                JSONObject json = new JSONObject(data);
                String title = AppUtils.optString(json, "title");

                int leftAction = AppUtils.optInt(json, "leftIcon");
                menuState = AppUtils.optInt(json, "rightIcon");
                leftIconType = leftAction;
                runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        try {
                            toolbar.setVisibility(View.VISIBLE);
                            getSupportActionBar().setTitle(title);


                            switch (leftAction) {
                                case 0:
                                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
                                    break;
                                case 1:
                                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                                    break;
                            }

                            refreshActionBar();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void sendRequestedOfflineData(String offlineData) {

            runOnUiThread(new Runnable() {


                @Override
                public void run() {

                    showLoading(true);
                }
            });


            handleOfflineDataCallback(offlineData);
        }


        @JavascriptInterface
        public void sendOfflineMediaDetails(String offlineData) {

            runOnUiThread(new Runnable() {


                @Override
                public void run() {

                    showLoading(true);
                }
            });


            handleOfflineDataCallback(offlineData);
        }


        @JavascriptInterface
        public void sendFeedback(String data) {

            runOnUiThread(new Runnable() {


                @Override
                public void run() {

                    try {
                        JSONObject jsonData = new JSONObject(data);

                        String email = AppUtils.optString(jsonData, "email");
                        String subject = AppUtils.optString(jsonData, "subject");
                        String feedback = AppUtils.optString(jsonData, "feedback");
                        String username = AppUtils.optString(jsonData, "username");

                        String dateTime = DateFormat.format("dd-MM-yyyy hh:mm:ss a", Calendar.getInstance().getTime()).toString();


                        Class<?> klass = Build.VERSION_CODES.class;
                        String codeName = "UNKNOWN";

                        // look up the release code name of the running SDK level
                        for (Field field : klass.getFields()) {
                            try {
                                if (field.getInt(Build.VERSION_CODES.class) == Build.VERSION.SDK_INT)
                                    codeName = field.getName();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        String deviceDetails = "\n\n\n Hardware Details: \n\n" + "Device Name: " +
                                Build.BRAND + "\n" + "Device OS: " + Build.VERSION.RELEASE + " " + codeName + "\n" +
                                "Username: " + username + "\n" +
                                "Model: " + Build.MODEL + "\n" +
                                "Date: " + dateTime;

                        System.out.println("DEVICE DATA: " + deviceDetails);

                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", email, null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n" + feedback + "\n" + deviceDetails);
                        startActivity(Intent.createChooser(emailIntent, "Send Feedback"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        @JavascriptInterface
        public void saveLeadOfflineNativeCallBack(String jsonStringParam) {
            try {
                JSONObject jObj = new JSONObject(jsonStringParam);
                if (jObj == null)
                    return;

                String key = AppUtils.optString(jObj, "offlineDataID");


                OfflineDataDao2 offlineDao = new OfflineDataDao2(WebAppActivity.this);
                CategoryRecord record = offlineDao.findByDataId(WebAppActivity.this, key);

                if (record == null) {
                    record = new CategoryRecord();
                }

                String callback = AppUtils.optString(jObj, "nextButtonCallback");


                String offlineid = TextUtils.isEmpty(key) ? String.valueOf(System.currentTimeMillis()) : key;

                record.setDescription(jObj.toString());

                record.setTitle(offlineid);

                record.setSubtitle(SettingsManager.getSettings().getUserId());

                record.setImageUrl(String.valueOf(1));

                record.setFooter(String.valueOf(ChatUtils.now()));

                record.save(WebAppActivity.this);


                if (!TextUtils.isEmpty(callback)) {
                    AppUtils.callJavascript(WebAppActivity.this, webView, callback, jObj);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @JavascriptInterface
        public void saveOfflineDataToNative(String jsonStringParam) {
            try {
                JSONObject jObj = new JSONObject(jsonStringParam);
                if (jObj == null)
                    return;

                String offlineId = AppUtils.optString(jObj, "key");
                String data = AppUtils.optString(jObj, "value");

                OfflineDataDao2 offlineDao = new OfflineDataDao2(WebAppActivity.this);
                CategoryRecord record = offlineDao.findByDataId(WebAppActivity.this, offlineId);

                if (record == null) {
                    record = new CategoryRecord();
                }

                String callback = AppUtils.optString(jObj, "nextButtonCallback");


                String offlineid = TextUtils.isEmpty(offlineId) ? String.valueOf(System.currentTimeMillis()) : offlineId;

                record.setDescription(data);

                record.setTitle(offlineid);

                record.setSubtitle(SettingsManager.getSettings().getUserId());

                record.setImageUrl(String.valueOf(1));

                record.setFooter(String.valueOf(ChatUtils.now()));

                record.save(WebAppActivity.this);


                if (!TextUtils.isEmpty(callback)) {
                    AppUtils.callJavascript(WebAppActivity.this, webView, callback, jObj);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void sendNativeChatMessage(String msgData) {
            try {

                JSONObject jsonData = new JSONObject(msgData);

                String id = AppUtils.optString(jsonData, "targetID");
                int type = AppUtils.optInt(jsonData, "targetType");
                String text = AppUtils.optString(jsonData, "message");
                // target type 2 is a group chat
                sendChatMessage(text, id, type == 2);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }


        @JavascriptInterface
        public void sharePhotosOnFB(final String data) {
            runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    try {

                        JSONObject jsonData = new JSONObject(data);

                        final JSONArray imageUrls = jsonData.optJSONArray("imageURLs");

                        final String callbackFunction = jsonData.optString("callbackFunction");


                        if (!AppUtils.isFacebookAppInstalled(context)) {

                            try {
                                JSONObject jsonResult = new JSONObject();

                                jsonResult.put("status", 1);
                                jsonResult.put("error", "App not installed");

                                AppUtils.callJavascript(WebAppActivity.this, webView, callbackFunction, jsonResult);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return;
                        }

                        if (imageUrls != null) {

                            final ArrayList<SharePhoto> photos = new ArrayList<>();

                            // counts loaded images; the dialog opens once all are in
                            imageIndex = 0;

                            for (int i = 0; i < imageUrls.length(); i++) {

                                Picasso.with(WebAppActivity.this).load(imageUrls.getString(i)).into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        SharePhoto photo = new SharePhoto.Builder()
                                                .setBitmap(bitmap)
                                                .build();

                                        photos.add(photo);

                                        imageIndex++;

                                        if (imageIndex == imageUrls.length()) {

                                            SharePhotoContent content = new SharePhotoContent.Builder().b(photos).build();

                                            ShareDialog dialog = new ShareDialog(WebAppActivity.this);

                                            dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                                                @Override
                                                public void onSuccess(Sharer.Result appCallResult) {
                                                    try {
                                                        JSONObject jsonResult = new JSONObject();

                                                        jsonResult.put("status", 0);

                                                        AppUtils.callJavascript(WebAppActivity.this, webView, callbackFunction, jsonResult);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {

                                                    try {
                                                        JSONObject jsonResult = new JSONObject();

                                                        jsonResult.put("status", 2);

                                                        AppUtils.callJavascript(WebAppActivity.this, webView, callbackFunction, jsonResult);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(FacebookException e) {

                                                    try {
                                                        JSONObject jsonResult = new JSONObject();

                                                        jsonResult.put("status", 1);

                                                        AppUtils.callJavascript(WebAppActivity.this, webView, callbackFunction, jsonResult);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });

                                            dialog.show(content, ShareDialog.Mode.AUTOMATIC);
                                        }
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                });
                            }

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }


        @JavascriptInterface
        public void searchPredictions(String data) {

            try {
                JSONObject json = new JSONObject(data);

                String key = AppUtils.optString(json, "action");

                if (TextUtils.isEmpty(key)) {
                    return;
                }

                Object info = null;

                if (key.toLowerCase().equalsIgnoreCase("search")) {

                    String name = AppUtils.optString(json, "woundName");

                    info = searchWounds(name);
                } else if (key.toLowerCase().equalsIgnoreCase("details") || key.toLowerCase().equalsIgnoreCase("history") || key.toLowerCase().equalsIgnoreCase("fullhistory") || key.toLowerCase().equalsIgnoreCase("resolved_details")) {


                    String name = AppUtils.optString(json, "woundName");

                    info = loadItemJson(name);
                } else if (key.toLowerCase().equalsIgnoreCase("save")) {
                    Object woundJSon = AppUtils.opt(json, "woundData");

                    if (woundJSon instanceof JSONObject) {
                        WoundStore.saveFromJson((JSONObject) woundJSon);
                        info = new JSONObject();
                    }


                } else if (key.toLowerCase().equalsIgnoreCase("email")) {
                    info = currentUser.getEmail();
                }

                if (info != null) {
                    json.put("data", info);
                    AppUtils.callJavascript(WebAppActivity.this, webView, "handlePredictionData", json);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }


        @JavascriptInterface
        public void setUserAgent(String args) {
            try {
                JSONObject json = new JSONObject(args);

                lastGoogleCallback = AppUtils.optString(json,"nextButtonCallback");

                lastGoogleCallback = defaultCallback;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         webView.getSettings().setUserAgentString(desktopUserAgent);
                    }
                });


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        @JavascriptInterface
        public void sendStringDetails(final String strData) {
            saveStorageAndCallback(strData);
        }


    }


}
