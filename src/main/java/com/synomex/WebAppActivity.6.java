package com.synomex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.integration.OfflineDataDao;
import com.synomex.integration.OfflineDataDao2;
import com.synomex.listener.RequestListener;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.ApiError;
import com.synomex.model.CategoryRecord;
import com.synomex.model.ItemRecord;
import com.synomex.model.MapLocationModel;
import com.synomex.model.integration.UserProfile;
import com.synomex.settings.AppSettings;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.AuthTokenEvent;
import com.synomex.request.ClientEvent;
import com.synomex.request.MessageAppKeyRequest;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements RequestListener, LocationClient.LocationListener {

	static int sharedCounter;

	public LocationClient locationProvider;

	private Toolbar toolbar;
	private WebView webView;
	PreferenceStore offlineStorage;
	private AppSettings fileUploadRequest;

	private String cachedUrl;
	private String encodedKey;
	private boolean hasCachedUrl;
	private boolean hasLoaded;
	private boolean chatEnabled;
	boolean isLoadLocalHtml;

	String userAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";

	private String authToken = "";
	private String authSecretKey = "";
	private String pendingMessage = "";

	private String appUrl = "";
	private String baseUrl = "";
	private String appUrl2 = "";
	private String integrationId = "";
	private String currentTitle = "";
	private String editProfileJson = null;
	private String notificationData = null;

	private int step = 0;

	private boolean getAllFileStatus = false;
	private String fileStatusCallback = "";

	private boolean isErrorDisplay = false;

	private boolean isFromAuth = false;

	private String recordId = null;
	private String launchPageName = "";
	private String extraParams;
	private boolean locationEnabled;
	private String appCommand;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};


	/**
	 * Starts the query with "?", so baseUrl must not already have one. The country name and code
	 * are joined by a space and appended as is.
	 */
	private String appendCountryParams(String baseUrl) {
		return new StringBuilder(baseUrl)
				.append("?countryName=")
				.append(String.format("%s %s", AppUtils.getCountryName(), AppUtils.getCountryCode()))
				.append("&language=").append(AppUtils.getLanguage())
				.toString();
	}

	private boolean loadDlPageIfRequested() {
		boolean hasDirectUrl = getIntent().getExtras().containsKey("extra_web_url_load_directly");
		String dlPageUrl = hasDirectUrl ? getIntent().getExtras().getString("extra_web_url_load_directly") : null;
		boolean isDlPage = getIntent().getExtras().containsKey("isDlPage")
				? getIntent().getExtras().getBoolean("isDlPage")
				: false;

		if (isDlPage) {
			MapLocationModel locationModel = null;
			if (getIntent().getExtras().containsKey("locationMapModel"))
				locationModel = getIntent().getExtras().getParcelable("locationMapModel");

			AppSettings appSettings = new AppSettings();
			appSettings.setCity(locationModel.getJson());
			appSettings.setProfile(locationModel);
			setPageState(appSettings);

			File baseDir = new File(AppUtils.getLocalFilesPath() + File.separator);
			File dlFile = new File(AppUtils.getLocalFilesPath() + File.separator + dlPageUrl);
			// The page is loaded only if the extra's path stays inside the local files folder. A
			// value like "../x" resolves outside it, and nothing is loaded.
			if (isInsideFolder(baseDir, dlFile)) {
				String dlUrl = Uri.fromFile(dlFile).toString();
				loadWebUrl(dlUrl);
			}
		}

		// Returns whether this is a dl page, even when the path check rejected the file and no
		// page was loaded.
		return isDlPage;
	}

	/**
	 * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
	 * the prefix test. The prefix always ends with a separator, so a sibling such as
	 * "/data/files2/a" does not pass as being inside "/data/files". Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * An empty message falls back to the generic server error. Dismissing the dialog closes this
	 * activity.
	 */
	private void showErrorDialog(String message) {
		AppUtils.showAlertDialog(this, TextUtils.isEmpty(message) ? getString(R.string.error_msg_server_apps) : message,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				WebAppActivity.this.finish();
			}
		});
		toggleLoadingWheel(false);
	}

	private void captureScreenshot(final JSONObject jsonObject) {
		// The permission prompt and view access must run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new TedPermission(WebAppActivity.this)
						.setPermissionListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {

								Date now = new Date();
								DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
								try {

									final String imagePath = Environment.getExternalStorageDirectory().toString() + "/" + now + ".jpg";
									final View v;

									v = WebAppActivity.this.findViewById(R.id.webkitWebView1);
									// The drawing cache is enabled only around the capture.
									v.setDrawingCacheEnabled(true);
									Bitmap b = AppUtils.captureView(v);
									File imageFile = saveBitmapAsJpeg(b);
									v.setDrawingCacheEnabled(false);
									shareImageFile(imageFile);

								} catch (Throwable e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onPermissionDenied(ArrayList<String> arrayList) {

							}
						})
						.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
						.check();
			}
		});

	}

	public String currentUrl=null;

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebUrl(String dlUrl) {

		webView = (WebView) findViewById(R.id.webkitWebView1);
		configureWebSettings();
		// The URL is decoded before loading, so "%20" in the path is loaded as a space.
		webView.loadUrl(Uri.decode(dlUrl));
	}


	private void updateToolbarVisibility() {
		// The toolbar stays hidden once a page has loaded or while the app is active.
		boolean hideToolbar = hasLoaded || SettingsManager.getSettings().isAppActive();
		toolbar.setVisibility(hideToolbar ? View.GONE : View.VISIBLE);
	}

	/**
	 * Type 1 opens directions between two points, and other types open a single location.
	 * Non-external maps open in-app. Page state is saved in every case, and a parse failure saves
	 * nothing.
	 */
	private void handleLocationPage(String jsonString) {
		JSONObject json = null;
		try {
			json = new JSONObject(jsonString);
			MapLocationModel locationModel = parsePageConfig(json);
			if (locationModel != null) {
				locationModel.setJson(jsonString);
				if (locationModel.isExternalMap()) {
					if (locationModel.getMapType() == 1)
						AppUtils.openDirections(this, locationModel.getLatitude(), locationModel.getLongitude(), locationModel.getDestinationLatitude(), locationModel.getDestinationLongitude());
					else
						AppUtils.openMapLocation(this, locationModel.getLatitude(), locationModel.getLongitude());
				}
				else
					LocationServiceActivity.start(this, locationModel);

				AppSettings appSettings = new AppSettings();
				appSettings.setCity(jsonString);
				appSettings.setProfile(locationModel);
				setPageState(appSettings);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The callback name goes into the phone field and the data id into the zip. State is set
	 * before sendResultToWeb, which reads it.
	 */
	private void handleOfflineDataCallback(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			String callback = (String) AppUtils.getJsonValue(json, "nextButtonCallback");
			String dataID = AppUtils.getJsonString(json, "offlineDataID");
			AppSettings appSettings = new AppSettings();
			appSettings.setPhone(callback);
			appSettings.setZip(dataID);
			appSettings.setCity(jsonString);
			setPageState(appSettings);
			sendResultToWeb();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the flag at once, before the integrations request finishes. The error view is
	 * decided later in the callback.
	 */
	private boolean checkErrorDisplay() {
		isErrorDisplay = getIntent().getExtras().containsKey("isErrorDisplay")
				? getIntent().getExtras().getBoolean("isErrorDisplay")
				: false;

		if (isErrorDisplay) {
			toggleLoadingWheel(true);
			UserIntegrationsRequest.fetch(this, true, new RequestListener() {
				@Override
				public void onRequestComplete(ApiError apiError, Object o, ClientEvent clientEvent) {
					try {
						// Any result means the configuration is now usable, so the error text
						// stays hidden and loading goes on.
						if (o != null) {
							loadNextPage();
							return;
						}

						toggleLoadingWheel(false);
						findViewById(R.id.webkitWebView1).setVisibility(isErrorDisplay ? View.GONE : View.VISIBLE);
						findViewById(R.id.tvIncorrectAppConfig).setVisibility(!isErrorDisplay ? View.GONE : View.VISIBLE);
						if (isErrorDisplay) {
							String message = getIntent().getExtras().getString("errorMessage");
							TextView textView = (TextView) findViewById(R.id.tvIncorrectAppConfig);
							textView.setText(message);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return isErrorDisplay;
	}

	private void closeIfInactive() {
		if (!SettingsManager.getSettings().isAppActive()) {
			finish();
			// Suppresses the closing animation.
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * The record is looked up by the raw storageKey. An empty key gets a millisecond timestamp as
	 * its title, so each such save creates a new record.
	 */
	private void saveStorageAndCallback(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);

			if (json == null)
				return;

			String dataID = AppUtils.getJsonString(json, "storageKey");
			OfflineDataDao2 dao = new OfflineDataDao2(this);
			CategoryRecord model = dao.findByDataId(this, dataID);

			if (model == null)
				model = new CategoryRecord();

			String callBack = AppUtils.getJsonString(json, "nextButtonCallback");

			if (TextUtils.isEmpty(dataID))
				dataID = String.valueOf(System.currentTimeMillis());

			model.setDescription(json.toString());
			model.setTitle(dataID);
			model.setSubtitle(SettingsManager.getSettings().getUserId());
			model.setImageUrl(String.valueOf(1));
			model.setFooter(String.valueOf(ChatUtils.now()));
			model.save(this);

			if (!TextUtils.isEmpty(callBack)) {
				// The callback receives the same JSON that was saved.
				AppUtils.callJsFunction(this, webView, callBack, json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkSession() {
		if (!TextUtils.isEmpty(notificationData)) {
			TextUtils.isEmpty(integrationId);
		}
	}

	private void sendStorageDataCallback(String jsonString) {
		try {
			final JSONObject json = new JSONObject(jsonString);

			if (json == null)
				return;

			String dataID = AppUtils.getJsonString(json, "storageKey");
			OfflineDataDao2 dao = new OfflineDataDao2(this);
			CategoryRecord model = dao.findByDataId(this, dataID);

			if (model == null)
				model = new CategoryRecord();

			String callBack = AppUtils.getJsonString(json, "nextButtonCallback");
			final JSONObject js = new JSONObject();
			// The callback gets the request under "data" and the stored record's data under
			// "storageData".
			js.put("data", json);
			js.put("storageData", model != null ? new JSONObject(model.getStorageData()) : "");
			if (!TextUtils.isEmpty(callBack)) {
				AppUtils.callJsFunction(this, webView, callBack, js);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike ensureUrl, this never fires a request. It rebuilds only the parts whose inputs are
	 * present, and initWebView runs only for a non-empty URL.
	 */
	private void refreshUrl() {
		if (chatEnabled) {
			if (!hasCachedUrl)
				appUrl = isLoadLocalHtml ? AppUtils.resolveUrl(encodedKey, cachedUrl, true) : encodedKey;
			if (isFromAuth)
				appUrl = buildUrl();
		} else {
			// Without an appUrl or a title the auth URL is used. Otherwise credentials are
			// appended.
			appUrl = TextUtils.isEmpty(appUrl) || TextUtils.isEmpty(currentTitle) ? buildAuthUrl() : buildUrl();
		}

		if (!TextUtils.isEmpty(appUrl))
			initWebView();
	}

	private void openMediaActivity(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			AppSettings appSettings = new AppSettings();
			appSettings.setUserName((String) AppUtils.getJsonValue(json, "appID"));
			appSettings.setPhone((String) AppUtils.getJsonValue(json, "callbackFunction"));
			appSettings.setCountry((String) AppUtils.getJsonValue(json, "src"));
			appSettings.setStreet((String) AppUtils.getJsonValue(json, "instructionText"));
			appSettings.setNotifyEnabled(AppUtils.getJsonBoolean(json, "skipCamera"));
			appSettings.setTrackingEnabled(AppUtils.getJsonBoolean(json, "skipLibrary"));
			appSettings.setSharing(AppUtils.getJsonBoolean(json, "LoadPhotoEditor"));
			appSettings.setBackgroundEnabled(AppUtils.getJsonBoolean(json, "isDrawing"));
			appSettings.setVibrate(AppUtils.getJsonBoolean(json, "isProfileImage"));
			appSettings.setSound(AppUtils.getJsonBoolean(json, "isProfileUploadStart"));
			// Falls back to "#448aff" when the page sends no colorCode.
			appSettings.setDeviceId(json.has("colorCode") ? json.getString("colorCode") : "#448aff");
			appSettings.setConnected(AppUtils.getJsonBoolean(json, "isMapPlan"));
			appSettings.setReady(AppUtils.getJsonBoolean(json, "canCropImage"));
			appSettings.setPhotoUrl((String) AppUtils.getJsonValue(json, "pageTitle"));
			appSettings.setDebug(AppUtils.getJsonBoolean(json, "showCaption"));
			appSettings.setToken(AppUtils.getJsonString(json, "caption"));
			String offlineId = AppUtils.getJsonString(json, "offlineDataID");
			appSettings.setPaused(AppUtils.getJsonBoolean(json, "isWaitForResponse"));
			appSettings.setUpdated(AppUtils.getJsonBoolean(json, "isDefaultCamera"));
			appSettings.setMuted(AppUtils.getJsonBoolean(json, "isDocumentsOnly"));
			appSettings.setHidden(AppUtils.getJsonBoolean(json, "isDocumentsUpload"));
			appSettings.setActive(AppUtils.getJsonBoolean(json, "isBase64Data"));
			appSettings.setBlocked(AppUtils.getJsonBoolean(json, "isAudioRecording"));
			appSettings.setVisible(AppUtils.getJsonBoolean(json, "isRectangle"));
			appSettings.setSyncing(AppUtils.getJsonBoolean(json, "isFileFormat"));
			appSettings.setSessionToken(AppUtils.getJsonString(json, "fileMimeType"));

			String count = AppUtils.getJsonString(json, "step");
			// With no offlineDataID, the previous currentUrl is kept and stored as the zip.
			if (!TextUtils.isEmpty(offlineId))
				currentUrl = offlineId;

			// A non-numeric step throws into the catch below. Page state then stays unsaved and
			// clientS3Url is not updated.
			if (!TextUtils.isEmpty(count))
				step = Integer.parseInt(count);

			appSettings.setZip(currentUrl);
			appSettings.setCity(jsonString);
			setPageState(appSettings);
			// Static field, so the value is shared by every instance and persists after this
			// activity closes.
			IntegrationLoader.clientS3Url = AppUtils.getJsonString(json, "clientS3Url");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the key or the cached URL is missing, a token request is fired and this method returns.
	 * The work continues in the request callback on the main looper.
	 */
	private void ensureUrl() {
		if (chatEnabled) {
			if (TextUtils.isEmpty(appUrl)) {
				if (encodedKey == null || cachedUrl == null) {
					AuthTokenEvent request = new AuthTokenEvent(this, integrationId, appCommand);
					request.setLooper(Looper.getMainLooper());
					request.setListener(this);
					request.fire();
					return;
				}

				appUrl = AppUtils.resolveUrl(encodedKey, cachedUrl, true);
			}

			appUrl = buildUrl();
		} else {
			appUrl = TextUtils.isEmpty(appUrl) || TextUtils.isEmpty(currentTitle) ? buildAuthUrl() : buildUrl();
		}

		if (!TextUtils.isEmpty(appUrl))
			initWebView();
	}

	private void saveEditProfile(String jsonString) {
		try {
			JSONObject city = new JSONObject(fileUploadRequest.getCity());
			boolean isEditProfile = AppUtils.getJsonBoolean(city, "editProfile");

			if (isEditProfile)
				editProfileJson = jsonString;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every parameter is joined with "&", so appUrl must already carry a "?" query. The token and
	 * secret are read again from the store on each call and overwrite the fields.
	 */
	private String buildUrl() {
		StringBuilder builder = new StringBuilder(appUrl);
		PreferenceStore store = new PreferenceStore(this);
		authToken = store.getString("authToken");
		authSecretKey = store.getString("authSecretKey");

		// A launch page name switches to fixed test credentials
		if(!TextUtils.isEmpty(launchPageName)) {
			authToken = "YOUR_TEST_AUTH_TOKEN";
			authSecretKey = "YOUR_TEST_AUTH_SECRET_KEY";
		}

		builder.append("&tokenKey=");
		builder.append(authToken);
		builder.append("&secretKey=");
		builder.append(authSecretKey);
		builder.append("&expiredTime=");
		builder.append(store.getLong("expiredTime"));

		UserProfile profile = UserProfile.loadCurrent(this);

		if (profile != null) {
			builder.append("&domainName=");
			builder.append(profile.getLocale());
		}

		builder.append("&baseDomain=");
		builder.append(SettingsManager.getSettings().getBaseDomain());

		// extraParams is appended as is and must not start with its own "&".
		if (!TextUtils.isEmpty(extraParams)) {
			builder.append("&");
			builder.append(extraParams);
		}

		builder.append("&pageName=");
		builder.append(TextUtils.isEmpty(launchPageName) ? "aaaaa" : launchPageName);

		// passKey is sent only when one is stored.
		if (!TextUtils.isEmpty(offlineStorage.getString("passKey"))) {
			builder.append("&passKey=");
			builder.append(offlineStorage.getString("passKey"));
		}


		if (!TextUtils.isEmpty(recordId)) {
			builder.append("&rid=");
			builder.append(recordId);
		}

		return builder.toString();
	}

	private void handleUploadResult(String jsonString) {
		try {
			// The chat entry is opened only when the request is not paused. The upload below
			// always runs, with media type 4.
			if (!fileUploadRequest.isPaused()) {
				openUserChat(FileUtils.getFileName(jsonString), currentUrl);
			}

			uploadMediaFile(jsonString, getPageState().getUploadPath(), getPageState().getAppId(), FileUtils.getFileName(jsonString), 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Order matters. A missing second URL is fetched first, then login runs when there is no
	 * integration id, and otherwise the token is checked.
	 */
	private void loadNextPage() {
		if (TextUtils.isEmpty(currentTitle)) {
			if (!TextUtils.isEmpty(baseUrl) && TextUtils.isEmpty(appUrl2)) {
				fetchUrlInBackground();
				return;
			}
		}

		if (TextUtils.isEmpty(integrationId))
			startLoginTask();
		else
			checkAuthAndRefresh();
	}

	private void sendFileStatusCallback(String offlineId) {
		// Pushes happen only after a status request asked for all statuses and named a callback.
		if (!getAllFileStatus || TextUtils.isEmpty(fileStatusCallback)) {
			return;
		}
		JSONObject data = buildFileStatusJson(offlineId);
		AppUtils.callJsFunction(this, webView, fileStatusCallback, data);
	}

	/**
	 * Branches are checked in order. locationEnabled wins even when baseUrl is empty. Only the
	 * ":secretKey", ":commands" and ":deviceType" placeholders are filled, and the device type is
	 * always 2.
	 */
	private String buildAuthUrl() {
		if(locationEnabled) {
			String deviceType = String.valueOf(2);
			return AppUtils.getServerUrl(11) + appUrl.replace(":secretKey", authSecretKey).replace(":commands", appCommand).replace(":deviceType", deviceType);
		}
		else if (TextUtils.isEmpty(baseUrl)) {
			String deviceType = String.valueOf(2);
			return AppUtils.getServerUrl(11) + "/validate/auth/" + authSecretKey + "/" + deviceType;
		}
		else if (appUrl.indexOf(":secretKey") != -1)
			return appUrl.replace(":secretKey", authSecretKey);

		return appUrl;
	}

	/**
	 * Example: appId "A7" and ".jpg" give "A7_<now>.jpg". Without an appId, or if reading it
	 * fails, the name is the current milliseconds plus ext.
	 */
	private String buildTimestampName(String ext) {
		try {
			if (!TextUtils.isEmpty(getPageState().getAppId())) {
				return getPageState().getAppId() + "_" + ChatUtils.now() + ext;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return System.currentTimeMillis() + ext;
	}

	/**
	 * The "appMediaArrayForUploadArray" key is written inside the loop. With no pending items it
	 * is absent, rather than present as an empty array.
	 */
	private JSONObject collectUploadData(String offlineId) {
		JSONObject data = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			Context context = App.getInstance().getApplicationContext();
			List<ItemRecord> offlineDatas = OfflineDataDao.listPending(context, offlineId, true);
			for (ItemRecord item : offlineDatas) {
				// Media types 3 and 2 are left out. buildFileStatusJson reports them as separate
				// map fields.
				if (item.getMediaType() != 3 && item.getMediaType() != 2) {
					JSONObject mediaObject = new JSONObject();
					mediaObject.put("step", item.getStep());
					mediaObject.put("fileNm", item.getFileName());
					mediaObject.put("mediaID", item.getMediaId());
					mediaObject.put("S3FilePath", item.getS3FilePath());
					mediaObject.putOpt("caption", item.getCaption());
					jsonArray.put(mediaObject);
				}
				data.put("appMediaArrayForUploadArray", jsonArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	private void startLoginTask() {
		MessageAppKeyRequest request = new MessageAppKeyRequest(this, baseUrl, appUrl2);
		request.setLooper(Looper.getMainLooper());
		request.setListener(this);
		request.fire();
	}

	private void checkAuthAndRefresh() {
		PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
		// An expired token triggers a new token request, whose result comes back through this
		// listener. Otherwise the stored credentials are reused and the URL is rebuilt at once.
		if (AuthTokenEvent.isExpired(store.getLong("expiredTime"))) {
			AuthTokenEvent request = new AuthTokenEvent(this, integrationId, appCommand);
			request.setLooper(Looper.getMainLooper());
			request.setListener(this);
			request.fire();
		} else {
			authSecretKey = store.getString("authSecretKey");
			authToken = store.getString("authToken");
			refreshUrl();
		}
	}

	/**
	 * Stores the callback and the all-status flag for later pushes, then replies once immediately
	 * whatever the flag is.
	 */
	private void handleFileStatusRequest(String jsonString) throws Exception {
		if (TextUtils.isEmpty(jsonString)) {
			return;
		}
		JSONObject jsonObject = new JSONObject(jsonString);
		String offlineId = AppUtils.getJsonString(jsonObject, "offlineDataID");
		String appId = AppUtils.getJsonString(jsonObject, "appID");
		fileStatusCallback = AppUtils.getJsonString(jsonObject, "nextButtonCallback");
		getAllFileStatus = AppUtils.getJsonBoolean(jsonObject, "isGetAllFileStatus");
		JSONObject data = buildFileStatusJson(offlineId);
		AppUtils.callJsFunction(this, webView, fileStatusCallback, data);
	}

	/**
	 * Types 3 and 2 hold one value each, so a later item of the same type replaces an earlier one.
	 * All other items go into the array.
	 */
	private JSONObject buildFileStatusJson(String offlineId) {
		try {
			JSONObject data = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			Context context = App.getInstance().getApplicationContext();
			ArrayList<ItemRecord> offlineDatas = OfflineDataDao.listByOfflineData(context, offlineId);
			String mapPlanMediaId = "", mapPlanFileNm = "", mapFileMediaID = "", mapFileNm = "", mapPlanS3FilePath = "";
			int mapPlanStatus = 0, mapFileStatus = 0;
			for (ItemRecord item : offlineDatas) {
				if (item.getMediaType() == 3) {
					mapPlanMediaId = item.getMediaId();
					mapPlanFileNm = item.getFileName();
					mapPlanS3FilePath = item.getS3FilePath();
					mapPlanStatus = item.getStatus();
				} else if (item.getMediaType() == 2){
					mapFileMediaID = item.getMediaId();
					mapFileNm = item.getFileName();
					mapFileStatus = item.getStatus();
				} else {
					JSONObject mediaObject = new JSONObject();
					mediaObject.put("step", item.getStep());
					mediaObject.put("fileNm", item.getFileName());
					mediaObject.put("mediaID", item.getMediaId());
					mediaObject.put("S3FilePath", item.getS3FilePath());
					mediaObject.put("status", item.getStatus());
					mediaObject.putOpt("caption", item.getCaption());
					jsonArray.put(mediaObject);
				}
				item.getCaption();
			}
			data.put("appMediaArrayForUploadArray", jsonArray);
			if (!TextUtils.isEmpty(mapFileMediaID))
				data.put("mapFileMediaID", mapFileMediaID);
			if (!TextUtils.isEmpty(mapFileNm))
				data.put("mapFileName", mapFileNm);
			if (!TextUtils.isEmpty(mapPlanMediaId))
				data.put("mapPlanMediaID", mapPlanMediaId);
			if (!TextUtils.isEmpty(mapPlanFileNm))
				data.put("mapPlanFileNm", mapPlanFileNm);
			if (!TextUtils.isEmpty(mapPlanS3FilePath))
				data.put("mapPlanS3FilePath", mapPlanS3FilePath);
			// Both statuses are always present and default to 0 when no such item exists. The name
			// and id keys appear only when non-empty.
			data.put("mapPlanStatus", mapPlanStatus);
			data.put("mapFileStatus", mapFileStatus);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure yields an empty object, so the page callback still gets called.
		return new JSONObject();
	}

}
