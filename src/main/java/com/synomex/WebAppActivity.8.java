package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.synomex.auth.GoogleSignInHelper;
import com.synomex.handler.ActivityResultHandler;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.MapLocationModel;
import com.synomex.model.upload.FileUploadRequest;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.RequestListener;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.PathResolver;
import com.synomex.youtube.VideoUploader;
import com.sandrios.sandriosCamera.internal.ui.preview.PreviewActivity;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the app's WebView and hands native results back to the page through
 * AppUtils.callWebFunction, naming the page function to call. Most flows keep that function name
 * in a field, set when the flow starts, and read it when the result comes back.
 */
public class WebAppActivity extends BaseActivity2 implements RequestListener, LocationClient.LocationListener {

    static int activeInstances;

    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
    public String currentUrl = null;
    private Class<? extends Context> activityClass = null;
    /**
     * While set, back presses skip every page and history rule below and go straight to the
     * default handling.
     */
    private boolean isErrorDisplay = false;
    private Uri cameraImageUri;
    private Uri currentImageUri = null;
    private WebView webView;
    /**
     * Back presses within 2000 ms of this time fall through to the default handling instead of
     * notifying the page.
     */
    private long lastBackPressTime = 0;
    private VideoUploader activityResultDelegate;
    private boolean isFromNotification = false;
    private String deepLinkCallback = null;
    private String nextButtonCallback = null;
    /**
     * Starts as "" rather than null, matching the TextUtils.isEmpty check in the 7003 result.
     */
    private String nextButtonCallback2 = "";
    private String lastShareTarget = "";
    private String lastGoogleCallback = null;
    private String lastCallbackName;
    private String locationCallback = null;
    private JSONObject locationCancelData;
    private CameraManager dataHelper;
    private String contactCallback = null;
    private boolean hasLoaded;
    private CallbackManager callbackManager;
    /**
     * Used on Lollipop and later; filePathCallback2 is the single-Uri form used below it. Only the
     * one matching the running API level is served in the 5002 result.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback filePathCallback2;
    private boolean hasNativeBackHandler = false;
    private TwitterAuthClient twitterAuthClient;
    private FileUploadRequest fileUploadRequest;
    private String caption;
    public LocationClient locationProvider;
    private String extraData = "";
    private int retryCount = 0;

    @Override
    public void onBackPressed() {
        // The error screen has no page history worth walking, so back leaves at once.
        if (isErrorDisplay) {
            super.onBackPressed();
            return;
        }

        if (AppUtils.isAuthenticated()) {
            // Opens the signup screen in mode 102 a single time, then clears activityClass so
            // later presses do not open it again.
            if (activityClass != null) {
                Intent intent = new Intent();
                intent.setClass(this, SignupAppCompActivity.class);
                intent.putExtra("mode", 102);
                startActivity(intent);
                overridePendingTransition(0, 0);
                activityClass = null;
            }

            // Pages listed in IntegrationLoader.woundIds handle back themselves; the press is only
            // reported to them and nothing else happens.
            if (IntegrationLoader.woundIds.contains(getPageName(webView))) {
                AppUtils.callWebFunction(WebAppActivity.this, webView, "callFromNativeBack", new JSONObject());
                return;
            }

            // The home and new-user pages never walk back in history even when canGoBack is true,
            // so back from them leaves the activity.
            if (webView != null && webView.canGoBack()
                    && !"https://portal.example/home".equalsIgnoreCase(webView.getUrl())
                    && !"https://portal.example/gwcc/new-user".equalsIgnoreCase(webView.getUrl())) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
            return;
        }


        // When not authenticated, offline mode or a loaded IntegrationLoader lets the page decide
        // what back does. Otherwise plain WebView history is used.
        if (AppUtils.isOfflineMode() || IntegrationLoader.initialized) {
            try {
                if (webView != null && (lastBackPressTime + 2000L) < ChatUtils.now()) {
                    JSONObject extra = new JSONObject();
                    extra.put("pageName", getPageName(webView));
                    // The page gets the current page name so it can choose its own navigation.
                    AppUtils.callWebFunction(this, webView, "nativeWebBackNav", extra);
                } else {
                    super.onBackPressed();
                }

                // This runs in addition to the page notice or default handling above, not instead
                // of it. With hasNativeBackHandler set, one press can both notify the page and
                // walk history.
                if (hasNativeBackHandler) {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        super.onBackPressed();
                    }
                }
            } catch (Exception e) {
                // JSONObject.put throws a checked JSONException; any failure here only logs, and
                // the press is otherwise ignored.
                e.printStackTrace();
            }
        } else {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the handler throws, control falls through to super.onActivityResult at the end
        // instead of returning.
        if (requestCode == 9031 || requestCode == 9032) {
            try {
                ActivityResultHandler activityResultHandler = ActivityResultHandler.getInstance(this);
                activityResultHandler.onActivityResult(requestCode, resultCode, data);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 9123) {
            // A cancelled or empty result is dropped without telling the page.
            if (data == null || resultCode != Activity.RESULT_OK) {
                return;
            }
            try {
                Bundle bundle = data.getExtras();
                // The extra must hold JSON text. A missing or malformed value throws, is logged,
                // and falls through to super.onActivityResult.
                String responseData = bundle.getString("we_chat_data");
                AppUtils.callWebFunction(this, webView, lastCallbackName, new JSONObject(responseData));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 9022) {
            try {
                if (!TextUtils.isEmpty(deepLinkCallback)) {
                    // Called with an empty string argument. This code always returns, even on
                    // failure, so super.onActivityResult is never reached for 9022.
                    AppUtils.callWebFunction(this, webView, deepLinkCallback, "");
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else if (requestCode == 9030) {
            try {
                // The payment response is read from preferences rather than from the Intent.
                JSONObject response = new JSONObject(new PreferenceStore(App.getInstance().getApplicationContext()).getPaymentResponse());
                AppUtils.callWebFunction(this, webView, nextButtonCallback, response);
                // Reset to an empty object only after the page has been called, so a later 9030
                // result cannot resend the same response. If the call throws, the stored response
                // stays.
                new PreferenceStore(App.getInstance().getApplicationContext()).setPaymentResponse(new JSONObject());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            try {
                // The Twitter and Facebook SDK handlers see every request code in this branch
                // before the app's own codes are checked.
                if (twitterAuthClient != null) {
                    twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                }

                // callbackManager must already exist here. If it is null, the exception is caught
                // and none of the codes below are handled.
                callbackManager.onActivityResult(requestCode, resultCode, data);

                // Reloads the page after returning from a notification screen. There is no return,
                // so the result still reaches activityResultDelegate.
                if (requestCode == 2001) {
                    isFromNotification = false;
                    webView.reload();
                }

                if (requestCode == 7003) {
                    if (!TextUtils.isEmpty(nextButtonCallback2)) {
                        AppUtils.callWebFunction(this, webView, nextButtonCallback2, new JSONObject().put("activityType", lastShareTarget));
                    }
                    return;
                } else if (requestCode == 9020) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri contactData = data.getData();
                        Cursor cursor = managedQuery(contactData, null, null, null, null);
                        // The page hears back only when the picked contact has a row; status 0
                        // marks success.
                        if (cursor.moveToFirst()) {
                            JSONObject contact = new JSONObject();
                            contact.put("status", 0);
                            String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                            JSONArray phoneNumbers = new JSONArray();
                            // HAS_PHONE_NUMBER is "1" when the contact has at least one number.
                            // All of them are collected in cursor order.
                            if (hasPhone.equalsIgnoreCase("1")) {
                                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                phones.moveToFirst();

                                do {
                                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    phoneNumbers.put(phoneNumber);
                                } while (phones.moveToNext());
                            }

                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            contact.put("name", name);
                            contact.put("phoneNumbers", phoneNumbers);
                            AppUtils.callWebFunction(this, webView, contactCallback, contact);
                            System.out.println(contact.toString());
                        }
                    } else {
                        JSONObject contact = new JSONObject();
                        // Status 1 tells the page the pick was cancelled or failed.
                        contact.put("status", 1);
                        AppUtils.callWebFunction(this, webView, contactCallback, contact);
                    }
                    return;
                } else if (requestCode == 9122) {
                    JSONObject jsonObject = GoogleSignInHelper.parseSignInResult(data);
                    // No page function is called when no Google callback was registered.
                    if (!TextUtils.isEmpty(lastGoogleCallback)) {
                        if (jsonObject != null) {
                            AppUtils.callWebFunction(this, webView, this.lastGoogleCallback, jsonObject);
                        } else {
                            jsonObject = new JSONObject();
                            // A null parse result is reported to the page as errorCode 500.
                            jsonObject.put("errorCode", 500);
                            AppUtils.callWebFunction(this, webView, this.lastGoogleCallback, jsonObject);
                        }
                    }
                    return;
                } else if (requestCode == 9018) {
                    if (resultCode == Activity.RESULT_OK) {
                        // A missing returnData extra becomes "{}", which leaves the callback name
                        // empty.
                        String json = data != null && data.hasExtra("returnData") ? data.getStringExtra("returnData") : new JSONObject().toString();
                        JSONObject result = new JSONObject(json);
                        // The page function to call comes from the returned JSON itself, not from
                        // a stored field.
                        String funcCall = AppUtils.getStringField(result, "callback");
                        AppUtils.callWebFunction(this, webView, funcCall, result);
                    }
                    return;
                } else if (requestCode == 9016) {
                    if (resultCode == Activity.RESULT_OK) {
                        String json = data != null && data.hasExtra("stripePayment") ? data.getStringExtra("stripePayment") : new JSONObject().toString();
                        String token = data != null && data.hasExtra("token") ? data.getStringExtra("token") : "";
                        boolean rememberMe = data != null && data.hasExtra("rememberMe") && data.getBooleanExtra("rememberMe", false);
                        // The page receives only rememberMe and token. The stripePayment JSON only
                        // supplies the name of the function to call.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("rememberMe", rememberMe);
                        jsonObject.put("token", token);

                        JSONObject result = new JSONObject(json);
                        String funcCall = AppUtils.getStringField(result, "nextButtonCallback");
                        AppUtils.callWebFunction(this, webView, funcCall, jsonObject);
                    }
                    return;
                } else if (requestCode == 103) {
                    if (resultCode == Activity.RESULT_OK) {
                        // A missing extra opens the chat tab with an empty group id.
                        String groupId = data != null && data.hasExtra("openChatWindow") ? data.getStringExtra("openChatWindow") : "";
                        openChatTab(groupId);
                    }
                    return;
                } else if (requestCode == 2400) {
                    if (data != null) {
                        // The MapLocationModel passed back with the result carries the page
                        // callbacks, so no field is needed.
                        MapLocationModel savedModel = data.getExtras().getParcelable("mapLocationModel");
                        if (resultCode == Activity.RESULT_OK) {
                            JSONObject jsonObject = new JSONObject();

                            String jsonString = data.getExtras().containsKey("extra_result_callback") ? data.getExtras().getString("extra_result_callback") : "";
                            if (!TextUtils.isEmpty(jsonString)) {
                                // With no extra_result_callback, the page callback receives an
                                // empty object.
                                jsonObject = new JSONObject(jsonString);
                            }

                            String callback = savedModel.getCallback();
                            AppUtils.callWebFunction(this, webView, callback, jsonObject);
                        } else {
                            String json = savedModel.getRequestJson();
                            JSONObject params = new JSONObject(json);

                            boolean isMenuShow = AppUtils.getBooleanField(params, "isMenuShow");
                            // A cancel from a screen opened with isMenuShow closes this activity
                            // instead of calling the page.
                            if (isMenuShow) {
                                finish();
                                return;
                            }
                            String backCallbackFunction = AppUtils.getStringField(params, "backCallbackFunction");
                            if (!TextUtils.isEmpty(backCallbackFunction)) {
                                // On cancel, the page gets back the same params it sent when the
                                // screen was opened.
                                AppUtils.callWebFunction(this, webView, backCallbackFunction, params);
                            }
                        }
                    }
                    return;
                } else if (requestCode == 2304) {
                    if (data != null) {
                        MapLocationModel savedModel = data.getExtras().getParcelable("mapLocationModel");
                        if (resultCode == Activity.RESULT_OK) {
                            String address = data.getExtras().containsKey("extra_map_click_address_details") ? data.getExtras().getString("extra_map_click_address_details") : "";
                            // A missing latitude or longitude is sent as 0.0. The page reads them
                            // under the keys "lat" and "long".
                            double lat = data.getExtras().containsKey("extra_latitude") ? data.getExtras().getDouble("extra_latitude") : 0.0;
                            double longitude = data.getExtras().containsKey("extra_longitude") ? data.getExtras().getDouble("extra_longitude") : 0.0;
                            JSONObject json = new JSONObject();
                            json.put("address", address);
                            json.put("lat", lat);
                            json.put("long", longitude);
                            String callback = savedModel.getCallback();
                            AppUtils.callWebFunction(this, webView, callback, json);
                        } else {
                            String callback = savedModel.getBackCallback();
                            JSONObject json = new JSONObject();
                            AppUtils.callWebFunction(this, webView, callback, json);
                        }
                    }
                    return;
                } else if (requestCode == 1008) {
                    if (data != null) {
                        data.getBooleanExtra("isProfileChanged", false);
                    }
                    // updateProfileDetails is called for every 1008 result, whatever the result
                    // code or isProfileChanged.
                    AppUtils.callWebFunction(this, webView, "updateProfileDetails");
                    return;
                } else if (requestCode == 9001) {
                    if (data != null) {
                        String requestJsonStr = data.getExtras().getString("requestJsonStr");
                        boolean isHeaderClick = data.getExtras().getBoolean("isFromHeaderClick", false);
                        if (!TextUtils.isEmpty(requestJsonStr)) {
                            JSONObject jsonObject = new JSONObject(requestJsonStr);
                            // This local shadows the nextButtonCallback field. The name comes from
                            // the request JSON carried back with the result.
                            String nextButtonCallback = AppUtils.getStringField(jsonObject, "nextButtonCallback");

                            JSONObject json = new JSONObject();
                            // A header click returns the stored callback object as-is. A scan
                            // result is sent under the key "data".
                            if (isHeaderClick) {
                                String callBackObje = data.getExtras().getString("requestCallBackObj");
                                json = new JSONObject(callBackObje);
                            } else {
                                com.google.android.gms.e.a.a_2 result = data.getParcelableExtra("Barcode");
                                json.put("data", result.c);
                            }

                            AppUtils.callWebFunction(this, webView, nextButtonCallback, json);
                        }
                    }
                    return;
                } else if (requestCode == 8000) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            MapLocationModel mapLocationModel = data.getExtras().getParcelable("mapLocationModel");
                            String srcFilePath = AppUtils.getStorageDir() + File.separator + mapLocationModel.getImageName();
                            // The name is timestamped, so the exists check only matters for a
                            // clash within the same millisecond.
                            File destImageFile = new File(AppUtils.getStorageDir() + File.separator + "map_" + System.currentTimeMillis() + ".png");
                            if (destImageFile.exists()) {
                                destImageFile.delete();
                            }

                            // The page first gets the image as base64 for display; the file upload
                            // with type 2 starts after that.
                            String selectedIMage = FileUtils.readAsBase64(srcFilePath);
                            mapLocationModel.setImageData(selectedIMage);

                            sendLocationToWebView(selectedIMage, currentUrl, mapLocationModel);
                            uploadMediaFile(srcFilePath, currentUrl, mapLocationModel.getUploadKey(), mapLocationModel.getUploadCallback(), 2);
                        }
                    } else {
                        MapLocationModel mapLocationModel = data.getExtras().getParcelable("mapLocationModel");
                        if (mapLocationModel != null && !TextUtils.isEmpty(mapLocationModel.getBackCallback())) {
                            callWebViewFunction(mapLocationModel.getBackCallback(), new JSONObject(mapLocationModel.getRequestJson()));
                        }
                    }
                    return;
                } else if (requestCode == 9004) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            MapLocationModel mapLocationModel = data.getExtras().getParcelable("mapLocationModel");
                            String srcFilePath = data.getStringExtra("save_file_path");
                            String selectedIMage = FileUtils.readImageAsBase64(srcFilePath);
                            mapLocationModel.setImageData(srcFilePath);

                            sendLocationToWebView(selectedIMage, currentUrl, mapLocationModel);
                            uploadMediaFile(srcFilePath, currentUrl, mapLocationModel.getUploadKey(), mapLocationModel.getUploadCallback(), 2);
                        }
                    } else {
                        try {
                            MapLocationModel mapLocationModel = data.getExtras().getParcelable("mapLocationModel");
                            if (mapLocationModel != null && !TextUtils.isEmpty(mapLocationModel.getBackCallback())) {
                                callWebViewFunction(mapLocationModel.getBackCallback(), new JSONObject(mapLocationModel.getRequestJson()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } else if (requestCode == 9008) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // Without a pending upload request there is no callback to answer, so the
                        // result is dropped.
                        if (fileUploadRequest == null) {
                            return;
                        }

                        String srcFilePath = data.getStringExtra("save_file_path");

                        String base64Image = FileUtils.readAsBase64(srcFilePath);
                        callJsWithFileData(base64Image, currentUrl, fileUploadRequest.getCallback());
                        // Same order as the map image: base64 to the page first, then the upload,
                        // here with type 3.
                        uploadMediaFile(srcFilePath, currentUrl, fileUploadRequest.getUploadKey(), fileUploadRequest.getUploadCallback(), 3);
                    }
                    return;
                } else if (requestCode == 1) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (locationProvider != null) {
                            // After the user turns location on, the provider reconnects with
                            // priority 0 and a progress dialog is shown. Its result comes through
                            // the LocationListener callbacks.
                            locationProvider.setPriority(0);
                            locationProvider.connect();

                            showProgressDialog(false, "Getting current location");
                            return;
                        }
                        // Without a provider, the page gets no location; at most a toast is shown.
                        boolean isGpsEnabled = isGpsEnabled();
                        if (!isGpsEnabled) {
                            Toast.makeText(this, "GPS is not enabled.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Location settings were not changed; report back to the page.
                        if (locationCallback != null) {
                            AppUtils.callWebFunction(WebAppActivity.this, webView, locationCallback, locationCancelData);
                        }
                    }
                    return;
                } else if (requestCode == 9010) {
                    // Profile data is pushed for any result code, including a cancel.
                    AppUtils.callWebFunction(this, webView, "setProfileData", buildUserInfo());
                    return;
                } else if (requestCode == 9012) {
                    try {
                        if (resultCode == Activity.RESULT_OK) {
                            Uri uri = data.getData();
                            String strUri = PathResolver.getPathFromUri(this, uri);
                            if (uri == null) {
                                sendCancelResult();
                                return;
                            }

                            currentImageUri = Uri.fromFile(new File(strUri));
                            String imagePath = FileUtils.uriToPath(currentImageUri);
                            // Images go through the crop preview, and its result returns as 9014.
                            // Other files are handed to handleUploadResult without cropping.
                            if (FileUtils.isImageFile(imagePath)) {
                                File destImageFile = new File(AppUtils.getStorageDir() + File.separator + "Image_crop_" + System.currentTimeMillis() + ".png");

                                // The picked file is copied under a timestamped name in app
                                // storage before the preview opens.
                                copyFile(new File(strUri), destImageFile);

                                Intent intent = PreviewActivity.newIntent(this, 101, strUri,
                                        getPageState().getCropWidth(), getPageState().getCropHeight(),
                                        getPageState().getCropMode(), true, true);
                                startActivityForResult(intent, 9014);
                            } else {
                                handleUploadResult(strUri);
                            }
                        } else {
                            sendCancelResult();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (requestCode == 9014) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // A preview result that is neither confirm nor cancel is ignored, and
                            // the page is not told.
                            if (PreviewActivity.isResultConfirm(data)) {
                                String outputFilePath = PreviewActivity.getMediaFilePatch(data);
                                Uri uri = Uri.fromFile(new File(outputFilePath));
                                handleImageResult(uri);
                                return;
                            } else if (PreviewActivity.isResultCancel(data)) {
                                sendCancelResult();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } else if (requestCode == 5002) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri results = null;
                        if (data == null) {
                            //If there is not data, then we may have taken a photo
                            if (cameraImageUri != null) {
                                results = cameraImageUri;
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = Uri.parse(dataString);
                            }
                        }

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                            if (filePathCallback2 != null) {
                                if (results != null) {
                                    filePathCallback2.onReceiveValue(results);
                                }

                                // Cleared after use so the next file chooser request can set a
                                // fresh callback. When results is null, the callback is cleared
                                // without being called.
                                filePathCallback2 = null;
                            }
                        } else {
                            if (filePathCallback != null) {
                                if (results != null) {
                                    filePathCallback.onReceiveValue(new Uri[]{results});
                                }

                                filePathCallback = null;
                            }
                        }

                    } else {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                            if (filePathCallback2 != null) {
                                // On cancel the callback is called with null, which lets the file
                                // input accept a new pick later. Like the success path, this does
                                // not return, so activityResultDelegate also sees 5002.
                                filePathCallback2.onReceiveValue(null);
                                filePathCallback2 = null;
                            }
                        } else {
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(null);
                                filePathCallback = null;
                            }
                        }
                    }
                } else {
                    // Every remaining code treats any result other than RESULT_OK as a cancel. The
                    // page gets handleCancelEvent and activityResultDelegate is skipped.
                    if (resultCode != Activity.RESULT_OK) {
                        AppUtils.callWebFunction(this, webView, "handleCancelEvent");
                        return;
                    }
                    if (requestCode == 100) {
                        Uri uri = null;
                        // The camera writes to a Uri stored in dataHelper before launch, so the
                        // photo is read from there rather than from the Intent.
                        currentImageUri = dataHelper.getPhotoUri();
                        String strUri = PathResolver.getPathFromUri(App.getInstance().getApplicationContext(), currentImageUri);
                        if (strUri != null) {
                            // fileUploadRequest must be set before the camera opens. With editing
                            // on, the photo goes through the preview first, and that result
                            // returns as 368.
                            if (!fileUploadRequest.isEditEnabled()) {
                                uri = currentImageUri;
                                handleImageResult(uri);
                            } else {
                                Intent intent = PreviewActivity.newIntent(this, 101, strUri,
                                        getPageState().getCropWidth(), getPageState().getCropHeight(),
                                        getPageState().getCropMode(), true, true);
                                startActivityForResult(intent, 368);
                            }
                        }
                    } else if (requestCode == 7002) {
                        Uri uri = null;
                        String strUri = data.getStringExtra("imgPath");
                        if (strUri != null) {
                            if (!fileUploadRequest.isEditEnabled()) {
                                currentImageUri = Uri.fromFile(new File(strUri));
                                uri = currentImageUri;
                                handleImageResult(uri);
                            } else {
                                Intent intent = PreviewActivity.newIntent(this, 101, strUri,
                                        getPageState().getCropWidth(), getPageState().getCropHeight(),
                                        getPageState().getCropMode(), true, true);
                                startActivityForResult(intent, 368);
                            }
                        }
                    } else if (requestCode == 368) {
                        String strUri = data.getStringExtra("com.sandrios.sandriosCamera.camera_video_file_path");
                        // The caption from the preview is kept in a field for the later image
                        // handling.
                        caption = data.getStringExtra("com.sandrios.sandriosCamera.CAPTION");
                        boolean isFromGallery = data.getBooleanExtra("isFromGallery", false);

                        // A gallery pick made inside the preview reopens the preview with crop and
                        // output settings, again as 368. This repeats until a non-gallery result
                        // comes back.
                        if (isFromGallery) {
                            Intent intent = PreviewActivity.newIntent(this, 101, strUri,
                                    getPageState().getCropWidth(), getPageState().getCropHeight(), getPageState().getCropMode(),
                                    true, isFromGallery, getPageState().isCropEnabled(), getPageState().getOutputFormat());
                            startActivityForResult(intent, 368);
                            return;
                        } else {
                            Uri uri = null;
                            if (strUri != null) {
                                currentImageUri = Uri.fromFile(new File(strUri));
                                uri = currentImageUri;
                                handleImageResult(uri);
                            }
                        }
                    } else if (requestCode == 7000) {
                        String strUri = data.getStringExtra("imgPath");
                        String drawedImageFile = AppUtils.getStorageDir() + File.separator + "draw_" + System.currentTimeMillis() + ".png";

                        File drawedImagePath = new File(drawedImageFile);
                        String annotationJson = fileUploadRequest != null ? fileUploadRequest.getAnnotationJson() : null;
                        // The annotation screen returns as 9008 for the extended camera, handled
                        // above with upload type 3. Otherwise it returns as 9006, handled further
                        // below.
                        IPRectangleAnnotationActivity.start(this, strUri, drawedImagePath.getAbsolutePath(),
                                annotationJson, fileUploadRequest.getAnnotationConfig(),
                                fileUploadRequest.isExtendedCamera() ? 9008 : 9006);
                    } else if (requestCode == 103) {
                        if (data == null) return;
                        currentImageUri = data.getData();
                        Uri finalImageUri = currentImageUri;
                        dataHelper.setPhotoUri(finalImageUri);
                        handleImageResult(finalImageUri);
                    } else if (requestCode == 250) {
                        // Only currentImageUri is refreshed here; the page is not called.
                        currentImageUri = dataHelper.getPhotoUri();
                        PathResolver.getPathFromUri(App.getInstance().getApplicationContext(), currentImageUri);
                    } else if (requestCode == 106) {
                        if (data == null) return;
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            try {
                                Uri uri = extras.getParcelable("return-data");
                                // Only the cropped image path is shown to the user; the page is
                                // not called.
                                Toast.makeText(this, extras.getString("cropped-image-path"), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                LogUtils.logThrowable("WebAppActivity", e);
                            }
                        }
                    } else if (requestCode == 9006) {
                        String srcFilePath = data.getStringExtra("save_file_path");
                        if (srcFilePath != null) {
                            currentImageUri = Uri.fromFile(new File(srcFilePath));
                            Uri uri = currentImageUri;
                            handleImageResult(uri);
                        }
                    } else if (requestCode == 369) {
                        String strUri = data.getStringExtra("imgPath");
                        if (strUri != null) {
                            currentImageUri = Uri.fromFile(new File(strUri));
                            Uri uri = currentImageUri;
                            handleImageResult(uri);
                        }
                    }
                }

                // Any result that reaches this point without returning, including 2001 and 5002,
                // is offered to the video uploader. That skips super.onActivityResult.
                if (activityResultDelegate != null) {
                    activityResultDelegate.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when no delegate exists, after a caught exception in the main branch, or after a
        // failed 9031, 9032 or 9123 result.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
