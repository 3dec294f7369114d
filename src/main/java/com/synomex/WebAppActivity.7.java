package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.synomex.fragments.OnSelectionListener;
import com.synomex.image.FileDownloadTask;
import com.synomex.image.ProfileUploadManager;
import com.synomex.integration.UserTagStore;
import com.synomex.integration.WoundStore;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.CardRecord;
import com.synomex.model.ChatMessage;
import com.synomex.model.FieldSync;
import com.synomex.model.FieldTagSync;
import com.synomex.settings.AppSettings;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.AuthTokenEvent;
import com.synomex.request.ClientEvent;
import com.synomex.request.GeoListRequest;
import com.synomex.request.GetAppMessageQueryModeEvent;
import com.synomex.request.MessageAppKeyRequest;
import com.synomex.request.SetAppsTokenEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.scroll.UploadListener2;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.TimeUtils;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements ResponseListener,
		LocationClient.LocationListener {
	private Toolbar toolbar;
	private ProgressDialog progressDialog4;
	private ProgressDialog downloadDialog;
	private AppSettings fileUploadRequest;
	static int activeInstances;
	public LocationClient locationProvider;
	private boolean locationEnabled;
	private JSONObject locationCancelData;
	private String cachedUrl;
	private String pendingUrl;
	private boolean chatEnabled;
	private Location lastLocation;

    public void setPageState(AppSettings fileUploadRequest) {
		this.fileUploadRequest = fileUploadRequest;
	}

	public AppSettings getPageState() {
		return this.fileUploadRequest != null ? fileUploadRequest : new AppSettings();
	}

	PreferenceStore offlineStorage;

    String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
	String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";
	public String currentUrl = null;
	public String currentPageUrl = "";
	private String appUrl = "";
	private String pageTitle = "";
	private String integrationId = "";
	private String currentTitle = "";
	private String authToken = "";
	private String authSecretKey = "";
	private Uri currentImageUri = null;
	private String pendingPhotoPath = null;
    private String notificationData = null;
	private MenuItem searchMenuItem = null;
	private MenuItem shareMenuItem = null;
	private MenuItem logoutMenuItem = null;
	private int menuState = 0;
	private String defaultCallback = null;
	private String locationCallback = null;
	private boolean isPageLoaded = false;
	private String locationAction = "";
	private int locationUpdateInterval = 5;
	private boolean locationUpdatesEnabled = true;
	private String endAddress = "";
	BroadcastReceiver emptyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}

	};


	private void loadSecureUrl() {
		if (TextUtils.isEmpty(currentTitle)) {
			return;
		} else {
			currentTitle = currentTitle.replace(":secretKey", authSecretKey)
					.replace(":tokenKey", authToken);
		}
		currentTitle = AppUtils.getBaseUrl(11) + currentTitle;
		GetAppMessageQueryModeEvent action = new GetAppMessageQueryModeEvent(this, currentTitle);
		action.setLooper(Looper.getMainLooper());
		action.setListener(this);
		action.fire();

	}

	private void setupToolbar() {

		toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(pageTitle);
		applyToolbarTheme(toolbar);
		applyToolbarColor();
	}

	private void saveOfflineData2(String data) {
		if (!TextUtils.isEmpty(integrationId)) {
			offlineStorage.putString2("OfflineData_" + integrationId, data);
		}
	}

	private void updateMenuVisibility2() {
		try {
			switch (menuState) {
			case 1:
				shareMenuItem.setVisible(true);
				break;
			case 2:
				logoutMenuItem.setVisible(true);
				break;
			case 3:
				searchMenuItem.setVisible(true);
				break;
			default:
				searchMenuItem.setVisible(false);
				shareMenuItem.setVisible(false);
				logoutMenuItem.setVisible(false);
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private synchronized void sendOfflineData(String data) {
		if (TextUtils.isEmpty(integrationId)) {
			return;
		} else {
			String oldData = offlineStorage.getString("OfflineData_" + integrationId);
			try {
				JSONObject newData = new JSONObject(data);
				JSONObject finalData = new JSONObject(
						TextUtils.isEmpty(oldData) ? data : oldData);
				finalData.put("objParamsList", (JSONObject) newData.get("objParamsList"));
				if (TextUtils.isEmpty(notificationData)) {
					finalData.put("page", newData.getString("page"));
				} else {
					JSONObject notificationObject = new JSONObject(
							notificationData);
					finalData.put("page", notificationObject.getString("page"));
					finalData.put("StudentType", notificationObject.getString("StudentType"));
				}
                AppUtils.callJavascript(this, webView, "handleOfflineData", finalData);
			} catch (JSONException e) {
				LogUtils.error(e.getMessage());
			}
		}

	}

	private JSONArray getTagsArray(String userId) {
		if (TextUtils.isEmpty(userId)) {
			return new JSONArray();
		}
		ArrayList<FieldTagSync> userTags = UserTagStore.listByUser(this, userId, 1);
		JSONArray itemArray = new JSONArray();
		try {
			if (userTags != null && !userTags.isEmpty()) {
				for (FieldTagSync tag : userTags) {
					if (tag != null && tag.getField() != null) {
						FieldSync field = tag.getField();
						if (field != null
								&& !TextUtils.isEmpty(field
										.getName())) {
							try {
								JSONObject obj = new JSONObject();
								obj.put("value", tag.getValue());
								obj.put("name", field.getName());
								obj.put("tagID", tag.getTagId());
								obj.put("userId", userId);
								itemArray.put(obj);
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
		return itemArray;
	}

    private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) this.findViewById(R.id.webkitWebView1);
		configureWebSettings();
		webView.loadUrl(appUrl);

	}

    private void configureWebSettings() {
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
			webSettings.setMixedContentMode(0x0);
		}
		initHooks();
		webView.addJavascriptInterface(new WebAppJavascriptInterface(this), "Android");
		webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

		}
        webSettings.setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewPageClient());
		System.out.println("CURRENT USER AGENT:"
				+ webView.getSettings().getUserAgentString());
		if (AppUtils.useDesktopUserAgent()) {
			webView.getSettings().setUserAgentString(desktopUserAgent);
		}
		webView.setWebChromeClient(webChromeClient);
		if (Build.VERSION.SDK_INT >= 19) {

			webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		} else {

			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT > 21) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);

		}
    }

    private void uploadFile(final String filePath) {
		try {
			ProfileUploadManager profileUploadManager = ProfileUploadManager
					.getInstance();
			if (profileUploadManager.isUploading()) {
				return;
			}
			profileUploadManager.setFilePath(filePath);
			profileUploadManager.setProfileKey(AppUtils.getProfileKey());
			profileUploadManager
					.addListener(new OnSelectionListener() {

						@Override
						public void onSelected(Request request,
								ApiError error) {

						}
					});
			profileUploadManager.setListener(new UploadListener2() {

				@Override
				public void onUploadSuccess() {
					try {
						String timeStamp = AppUtils
								.formatDate(TimeUtils.now(),
										"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						AuthenticatedUser user = AuthenticatedUser.getInstance();
						AuthenticatedUser.updatePhotoAndDownloadDate(App
								.getInstance().getApplicationContext(), user
								.getUserId(), filePath, timeStamp);
						user.setProfilePhotoUpdateDate(timeStamp);
						App.getInstance().cacheBitmap(
								user.getProfileThumbUrl(),
								ThumbnailUtils.extractThumbnail(
										BitmapUtils.decodeFileForPage(filePath),
										128, 128));
						sendUploadProfileStatus(true);
						pendingPhotoPath = "";
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onUploadFailure() {
					try {
						sendUploadProfileStatus(false);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			profileUploadManager.submit();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void initHooks() {

	}

	private void downloadFile2(String url) {
		final FileDownloadTask downloadTask = new FileDownloadTask();
		downloadTask.setDirectory(FileUtils.getStoragePath("", true));
		downloadTask.setUrl(url);
		downloadTask
				.setListener(new FileDownloadTask.DownloadListener() {

			@Override
			public void onStarted(String message) {
				downloadDialog = new ProgressDialog(WebAppActivity.this);
				downloadDialog.setMessage(AppUtils.getString(R.string.lbl_donwloading_file));
				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setIndeterminate(false);
				downloadDialog.setMax(100);
				downloadDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								try {
									if (downloadTask != null) {
										downloadTask.cancel(true);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
				downloadDialog.show();
			}

			@Override
			public void onProgress(String progress) {
				try {
					progressDialog4.setProgress(Integer.parseInt(progress));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinished(boolean success, String fileName) {
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
				File outputPath = new File(AppUtils.getImageDirectory()
						+ File.separator + System.currentTimeMillis() + ".png");
				if (new File(fileName).exists()) {
					IPRectangleAnnotationActivity.start(
							WebAppActivity.this, fileName,
							outputPath.getAbsolutePath(), getPageState()
									.getDeviceId(), getPageState().getPhotoUrl(),
							9008);

				}

			}
		});
		downloadTask.execute();

	}
	
	public Object applyStatusBarColor(String woundName){

		if(TextUtils.isEmpty(woundName)){
			return null;
		}
		try {
            new WoundStore(this);
			ArrayList<CardRecord> wounds = WoundStore.listByWoundName(this, woundName,currentUser.getUserId(),currentUser.getOrgId());
			JSONArray array = new JSONArray();
			for(CardRecord wound:wounds){
				if(wound!=null){
					JSONObject obj = TextUtils.isEmpty(wound.getNote())?new JSONObject():new JSONObject(wound.getNote());
					array.put(obj);
				}
				
			}
			return array;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onLocation(Location location) {
		if (location != null) {
			this.lastLocation = location;
			if (AppUtils.isActivityAlive((Activity) this)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showLoading(false);
						if (location != null
								&& !TextUtils.isEmpty(locationCallback)) {
							showLoading(false);
							if (location != null
									&& !TextUtils
											.isEmpty(locationCallback)) {
								locationProvider
										.geocodeAsJson(
												location.getLatitude(),
												location.getLongitude(),
												new LocationClient.JsonCallback() {

											@Override
											public void onJson(
													JSONObject json) {
												try {
													json.put(
															"response",
															locationCancelData);
												} catch (JSONException e) {
													e.printStackTrace();
												}
												AppUtils.callJavascript(WebAppActivity.this,
														webView,
														locationCallback,
														json);
												locationCallback = null;
											}

										});
							}
						}
					}
				});
			}
		}

	}

	@Override
	public void onRequestComplete(ApiError error, Object response,
			ClientEvent request) {
		if (error != null || response == null) {
			showErrorDialog(error != null ? error.getErrorMessage() : null);
			return;
		}
		if (request instanceof AuthTokenEvent) {
			if (!handleAuthResponse(response)) {
				return;
			}
			refreshUrl();
		} else if(request instanceof SetAppsTokenEvent){
            if (!TextUtils.isEmpty(currentTitle)) {
				loadSecureUrl();
			} else {
				ensureUrl();
			}
		} else if(request instanceof MessageAppKeyRequest){
			handleIntegrationResponse(response);
		} else if(request instanceof GetAppMessageQueryModeEvent){
			openFileFromUrl(response);
		}

	}
	
	public void sendChatMessage(String toId, String text, boolean isLocal) {
		ChatManager chatManager = ChatManager.buildDeviceParams(this);
		ChatMessage message = chatManager.createTextMessage(toId, 0, text,
				isLocal);
		if (message != null) {
			message.setRowId(message.saveToDatabase(this));
			if (toId.startsWith("/")) {
				chatManager.sendGroupMessage(message);
			} else {
				chatManager.sendDirectMessage(message);
			}
		}
	}
	
	public Object loadItemJson(String fieldName){
		if(TextUtils.isEmpty(fieldName)){
			return null;
		}
		try {
			WoundStore woundStore = new WoundStore(this);
			CardRecord woundModel = woundStore.findByWoundName(this, fieldName,currentUser.getUserId(),currentUser.getOrgId());
			String info = ""; 
			if(woundModel != null){
				info = woundModel.getNote();
			}
			return TextUtils.isEmpty(info) ? new JSONObject() : new JSONObject(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean handleIntentUrl(){
		toggleLoadingWheel(true);
		String url = getIntent().getExtras()
				.containsKey("extra_web_url_load_directly") ? getIntent()
				.getExtras().getString("extra_web_url_load_directly") : null;
		boolean isFromNotification = getIntent().getExtras().containsKey(
				"isFromNotification") ? getIntent().getExtras().getBoolean(
				"isFromNotification") : false;
		currentPageUrl = url;
		if (!TextUtils.isEmpty(url) && isFromNotification) {
			loadWebUrl(url);
			return true;
		}
		return false;
	}

	@Override
	public void onLocationUpdate(Location location) {
		if (location != null) {
			this.lastLocation = location;
			if (AppUtils.isActivityAlive((Activity) this)) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							showLoading(false);
							if (location != null
									&& !TextUtils
											.isEmpty(locationCallback)) {
								locationProvider.geocodeAsJson(lastLocation
										.getLatitude(), lastLocation
										.getLongitude(),
										new LocationClient.JsonCallback() {

									@Override
									public void onJson(JSONObject extra) {
										try {
											extra.put("response",
													locationCancelData);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										AppUtils.callJavascript(WebAppActivity.this,
												webView,
												locationCallback, extra);
										locationCallback = null;
									}

								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				openNavigation();
				if(isPageLoaded && !TextUtils.isEmpty(locationAction)){
					if(locationUpdatesEnabled){
                        GeoListRequest.start(WebAppActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude(), locationAction,
                                endAddress, new ResponseListener() {
                                    @Override
                                    public void onRequestComplete(ApiError error, Object response, ClientEvent request) {
                                        startCountdown(locationUpdateInterval);
                                    }
                                }, false, new JSONObject());
						locationUpdatesEnabled = false;
					}
				} else {
					cancelCountDown();
					locationUpdatesEnabled = true;
					if (locationProvider != null)
						locationProvider.pauseLocationUpdates();
				}
			}
		}

	}
	
	public void checkLocationSettings() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationProvider.locationRequest);
		builder.setAlwaysShow(true);
		LocationServices.getSettingsClient(this)
				.checkLocationSettings(builder.build())
				.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {

					@Override
					public void onComplete(Task<LocationSettingsResponse> task) {
						try {
							LocationSettingsResponse response = task
									.getResult(ApiException.class);

						} catch (ApiException exception) {
							switch (exception.getStatusCode()) {
							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

								try {
									((ResolvableApiException) exception)
											.startResolutionForResult(WebAppActivity.this, 1);
								} catch (IntentSender.SendIntentException e) {
									// Ignore the error.
								} catch (ClassCastException e) {
									// Ignore the error.
								}
								break;
							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
								Toast.makeText(
										WebAppActivity.this,
										"Setting change unavailable.",
										Toast.LENGTH_SHORT).show();
								break;
							default:
								return;
							}
							showLoading(false);

						}
					}

				});

	}

	public void shareToTwitter(final String jsObject){
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		if (session != null) {
			shareTweetFromJson(session, jsObject);
		}else{
			loginWithTwitter(jsObject);
		}
	}
	
	boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			googleAPI.getErrorDialog(this, result, 9000).show();

			return false;
		}

		return true;
	}
}
