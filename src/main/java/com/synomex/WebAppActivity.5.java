package com.synomex;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.agora.VideoChatViewActivity;
import com.synomex.handlers.upload.UploadCallback;
import com.synomex.listener.RequestListener;
import com.synomex.locationProvider.LocationClient;
import com.synomex.models.Contact;
import com.synomex.models.CurrentUser;
import com.synomex.models.FileRecord;
import com.synomex.models.MapConfig;
import com.synomex.models.MessageCounter;
import com.synomex.models.UploadResponse;
import com.synomex.models.UserDetails;
import com.synomex.models.upload.UploadTypeOptions;
import com.synomex.network.UploadRequest;
import com.synomex.scanner.TextScanner;
import com.synomex.service.AppConfig;
import com.synomex.service.CommandService;
import com.synomex.image.FileDownloadTask;
import com.synomex.tasks.FileUploadTask;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.GalleryHelper;
import com.synomex.utils.Logger;
import com.synomex.utils.StorageUtils;
import com.synomex.youtube.VideoUploader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseActivity2 implements RequestListener, com.synomex.locationProvider.LocationClient.LocationListener {

	public LocationClient locationProvider;

	private WebView webView;

	private ProgressDialog downloadDialog;

	private Toolbar toolbar;

	private boolean chatEnabled;

	private CameraManager dataHelper;

	private VideoUploader activityResultDelegate;

	private MenuItem editProfileMenuItem = null;
	private MenuItem logoutMenuItem = null;

	String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-J600G Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36";
	String desktopUserAgent = "Mozilla/5.0 (Android 4.0.4; WebView/3.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 Edge/16.16299";

	private String cachedUrl;

	private String baseUrl = "";
	private String currentTitle = "";
	public String url = null;
	private String appUrl = "";
	private String pendingUrl = null;

	static int activeInstances = 0;

	BroadcastReceiver emptyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// do Nothing : empty function
		}
	};

	/**
	 * Builds the upload-source bottom sheet on the UI thread, because dialogs and views cannot be
	 * created from a background thread.
	 */
	private void showUploadTypeDialog(UploadTypeOptions options) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Dialog dialog = new Dialog(WebAppActivity.this, com.alphabiov3.R.style.MaterialDialogSheet);
					View view = WebAppActivity.this.getLayoutInflater()
							.inflate(com.alphabiov3.R.layout.popup_load_native_upload_type_window_layout, null);
					Button takePhotoButton = (Button) view.findViewById(com.alphabiov3.R.id.btn_take_photo);
					Button galleryButton = (Button) view.findViewById(com.alphabiov3.R.id.btn_from_gallery);
					Button documentsButton = (Button) view.findViewById(com.alphabiov3.R.id.btn_documents);
					Button cancelButton = (Button) view.findViewById(com.alphabiov3.R.id.btn_cancel);
					boolean showAll = options.isShowAllOptions();
					// When showAllOptions is set, the camera and gallery buttons keep their layout
					// visibility and documents is shown. Otherwise each button follows its own
					// flag. 0 is View.VISIBLE and 8 is View.GONE.
					int documentsVisibility = 0;
					if (!showAll) {
						takePhotoButton.setVisibility(options.isHideCamera() ? 8 : 0);
						galleryButton.setVisibility(options.isHideGallery() ? 8 : 0);
						if (!options.isShowDocuments()) {
							documentsVisibility = 8;
						}
					}
					documentsButton.setVisibility(documentsVisibility);
					dialog.setContentView(view);
					dialog.setCancelable(true);
					// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. 80 is
					// Gravity.BOTTOM, so the sheet hugs the bottom edge.
					dialog.getWindow().setLayout(-1, -2);
					dialog.getWindow().setGravity(80);
					dialog.show();
					takePhotoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view1) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								// The camera is opened only after camera and storage permissions
								// are granted. A denial closes the sheet and does nothing else.
								new TedPermission(WebAppActivity.this)
										.setPermissionListener(new PermissionListener() {
									@Override
									public void onPermissionGranted() {
										WebAppActivity.this.dataHelper.capturePhoto(1, 100);
									}

									@Override
									public void onPermissionDenied(ArrayList<String> deniedPermissions) {}
								}).setPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
										"android.permission.READ_EXTERNAL_STORAGE").check();
								return;
							} catch (Exception e2) {
								e2.printStackTrace();
								return;
							}
						}
					});
					galleryButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view1) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								GalleryHelper.openGallery(WebAppActivity.this, null, options.getMediaType(), 7002);
								return;
							} catch (Exception e2) {
								e2.printStackTrace();
								return;
							}
						}
					});
					documentsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view1) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								String mimeType = options.getDocumentMimeType();
								AppUtils.openDocumentPicker(WebAppActivity.this, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
								return;
							} catch (Exception e2) {
								e2.printStackTrace();
								return;
							}
						}
					});
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view1) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
					return;
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
			}
		});
	}

	private void handleFileUrlResult(Object result) {
		try {
			// A result that is not a JSONObject throws on the cast and ends in the catch, which
			// reports null to the page like a missing "url".
			String fileUrl = (String) AppUtils.getJsonValue((JSONObject) result, "url");
			if (fileUrl == null) {
				sendFileResult(null);
				return;
			}
			baseUrl = Uri.fromFile(AppUtils.getFilesDirectory()).toString() + "/" + fileUrl;
			refreshSyncedFiles();
			// The record is matched by the current title. When none matches, nothing more happens
			// and no result is sent from the success path.
			FileRecord record = FileRecord.find(currentTitle);
			if (record != null) {
				record.setUrl(fileUrl);
				record.update(this);
				return;
			}
		} catch (Exception e1) {
			Logger.logException("WebAppActivity", e1);
			sendFileResult(null);
		}
	}

	/**
	 * Opens the communication screen through open(). startConversationWithContact copies the same
	 * fields but goes through openChat(). Empty or unparseable JSON returns silently.
	 */
	private void startCommunicationWithContact(String contactJson, String referenceId, String referenceType) {
		try {
			if (TextUtils.isEmpty(contactJson)) {
				return;
			}
			Contact contact = Contact.fromJson(contactJson);
			if (contact == null) {
				return;
			}
			UserDetails userDetails = new UserDetails();
			userDetails.userId = contact.id;
			userDetails.name = contact.name;
			userDetails.email = contact.email;
			userDetails.mobile = contact.mobile;
			userDetails.imageUrl = contact.imageUrl;
			userDetails.company = contact.company;
			userDetails.designation = contact.designation;
			userDetails.userType = contact.userType;
			userDetails.status = contact.status;
			userDetails.referenceId = referenceId;
			userDetails.referenceType = referenceType;
			if (userDetails != null) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("extra_user_details", userDetails);
				UserCommunicationActivity.open(this, bundle);
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Tries the payload as UserDetails first. If that parse returns null, the same JSON is retried
	 * as a Contact.
	 */
	private void openUserConversation(String userJson, String referenceId, String referenceName, String referenceType) {
		try {
			if (TextUtils.isEmpty(userJson)) {
				return;
			}
			UserDetails userDetails = UserDetails.parse(userJson);
			if (userDetails != null) {
				userDetails.setReferenceId(referenceId);
				userDetails.setReferenceType(referenceType);
				userDetails.setReferenceName(referenceName);
				Bundle bundle = new Bundle();
				bundle.putParcelable("extra_user_details", userDetails);
				bundle.putInt("extra_unread_msg_count",
						MessageCounter.getUnreadCount(App.getInstance().getApplicationContext(), userJson, CurrentUser.getInstance().getUserId(), false));
				UserCommunicationActivity.openChat(this, bundle);
				return;
			}
			startCommunicationWithContact(userJson, referenceId, referenceType);
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	private void scanText(JSONObject request) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both storage and camera must be granted before the scanner starts. Denial only
				// shows a toast and never calls the page back.
				new TedPermission(WebAppActivity.this).setPermissionListener(new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						TextScanner.init(WebAppActivity.this);
						TextScanner.setScanListener(new TextScanner.ScanListener() {
							@Override
							public void onScanned(String text, JSONArray scannedLines) {
								String callback = AppUtils.getJsonString(request, "nextButtonCallback");
								new JSONObject();
								try {
									// The original request object is mutated and sent back, so the
									// page receives its own fields plus "scannedText". If the put
									// fails, the callback still fires without it.
									request.put("scannedText", scannedLines);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								AppUtils.invokeJsCallback(WebAppActivity.this, WebAppActivity.this.webView, callback, request);
							}
						}).start();
					}

					@Override
					public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						// 0 is Toast.LENGTH_SHORT.
						Toast.makeText(WebAppActivity.this, "Permission required to select image.", 0).show();
					}
				}).setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
						"android.permission.CAMERA").check();
			}
		});
	}

	/**
	 * true shows the "edit" title and false shows "save". This is a no-op until the menu item
	 * exists.
	 */
	private void updateEditMenuTitle(boolean isSaved) {
		if (editProfileMenuItem != null) {
			editProfileMenuItem.setTitle(isSaved ? com.alphabiov3.R.string.edit : com.alphabiov3.R.string.save);
		}
	}

	/**
	 * The chat target is the session's default user rather than one taken from the payload.
	 */
	private void openDefaultConversation(String userJson, String referenceId) {
		openChat(userJson, referenceId, getSession().getDefaultUserId());
	}

	/**
	 * Same Contact-to-UserDetails copy as startCommunicationWithContact, but this one opens the
	 * chat screen directly.
	 */
	private void startConversationWithContact(String contactJson, String referenceId, String referenceType) {
		try {
			if (TextUtils.isEmpty(contactJson)) {
				return;
			}
			Contact contact = Contact.fromJson(contactJson);
			if (contact == null) {
				return;
			}
			UserDetails userDetails = new UserDetails();
			userDetails.userId = contact.id;
			userDetails.name = contact.name;
			userDetails.email = contact.email;
			userDetails.mobile = contact.mobile;
			userDetails.imageUrl = contact.imageUrl;
			userDetails.company = contact.company;
			userDetails.designation = contact.designation;
			userDetails.userType = contact.userType;
			userDetails.status = contact.status;
			userDetails.referenceId = referenceId;
			userDetails.referenceType = referenceType;
			if (userDetails != null) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("extra_user_details", userDetails);
				UserCommunicationActivity.openChat(this, bundle);
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * A null callData returns without opening the call screen. The configuration travels as a JSON
	 * string in extra_call_data.
	 */
	private void startVideoCall(JSONObject callData) {
		if (callData == null) {
			return;
		}
		try {
			JSONObject callConfig = new JSONObject("{\n    \"roomid\": \"a9d9f40432ddcab20ebdfb68\",\n    \"provider\": \"agora\",\n    \"appid\": \"YOUR_AGORA_APP_ID\",\n    \"channelType\": \"video\"\n  }");
			Intent intent = new Intent(this, VideoChatViewActivity.class);
			intent.putExtra("extra_call_data", callConfig.toString());
			startActivity(intent);
			return;
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Reports to the page through its uploadProfileStatus function as {"isSuccess": bool}.
	 */
	private void sendUploadProfileStatus(boolean isSuccess) {
		try {
			JSONObject object = new JSONObject();
			object.put("isSuccess", isSuccess);
			AppUtils.invokeJsCallback(this, webView, "uploadProfileStatus", object);
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Markers are substring matches anywhere in the URL, tested in this order, and the first hit
	 * wins. A URL containing both "/applogout" and a tab marker logs out. A true result means this
	 * method has already acted; false means no marker matched and nothing was done.
	 */
	private boolean handleNavigationUrl(String navigationUrl) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFromWebView", true);
		if (navigationUrl.indexOf("/applogout") != -1) {
			SessionManager.logout(true);
			finish();
			// Passing 0 and 0 suppresses the exit animation after logout.
			overridePendingTransition(0, 0);
			return true;
		}
		if (navigationUrl.indexOf("/appsTab") != -1) {
			// Tab indices passed to MainActivity: apps 1, recent 2, contacts 3, files 4.
			bundle.putInt("selectedTab", 1);
			MainActivity.start(this, bundle);
			closeScreen();
			return true;
		}
		if (navigationUrl.indexOf("/recentTab") != -1) {
			bundle.putInt("selectedTab", 2);
			MainActivity.start(this, bundle);
			closeScreen();
			return true;
		}
		if (navigationUrl.indexOf("/contactsTab") != -1) {
			bundle.putInt("selectedTab", 3);
			MainActivity.start(this, bundle);
			closeScreen();
			return true;
		}
		if (navigationUrl.indexOf("/filesTab") != -1) {
			bundle.putInt("selectedTab", 4);
			MainActivity.start(this, bundle);
			closeScreen();
			return true;
		}
		if (navigationUrl.indexOf("/settingsTab") != -1) {
			// Settings opens on top of this screen without closing it, unlike the tab markers.
			startActivity(new Intent(this, SettingCompatActivity.class));
			return true;
		}
		return false;
	}

	private void applyToolbarColor() {
		try {
			// An empty color leaves the toolbar as styled. An unparseable color string throws in
			// Color.parseColor and is only logged.
			if (!TextUtils.isEmpty(AppConfig.toolbarColor)) {
				toolbar.setBackgroundColor(Color.parseColor(AppConfig.toolbarColor));
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void handleOngoingMessage(String messageJson) {
		if (!TextUtils.isEmpty(messageJson)) {
			try {
				JSONObject object = new JSONObject(messageJson);
				// With isRedirect, the message launches a new screen loading a local HTML page,
				// "index.html" when htmlSynchPage is empty. Otherwise the whole object is passed
				// to the page's setOnGoingMessageEvent.
				if (AppUtils.getJsonBoolean(object, "isRedirect")) {
					String syncPage = (String) AppUtils.getJsonValue(object, "htmlSynchPage");
					String queryMode = (String) AppUtils.getJsonValue(object, "qm");
					String queryString = AppUtils.getJsonString(object, "querystring");
					Intent intent = new Intent();
					String fileName = TextUtils.isEmpty(syncPage) ? "index.html" : syncPage;
					// 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000).
					intent.addFlags(268435456);
					intent.putExtra("targetId", "");
					intent.putExtra("extra_web_integrationId", CommandService.getInstance().getWebIntegrationId());
					intent.putExtra("extra_app_command", CommandService.getInstance().getAppCommand());
					intent.putExtra("extra_is_hide_mobile_header", true);
					intent.putExtra("isFromNotification", true);
					intent.putExtra("isIncomingCall", true);
					intent.putExtra("isLoadLocalHtml", true);
					intent.putExtra("extra_filename_url", fileName);
					intent.putExtra("isFromAuth", true);
					intent.putExtra("extra_lfc", true);
					intent.putExtra("extra_is_app_command", true);
					intent.putExtra("extra_query_mode", queryMode);
					intent.putExtra("extra_query_string", queryString);
					intent.putExtra("extra_is_hide_mobile_header", true);
					addCommonExtras(intent);
					launchActivity(intent);
					return;
				}
				AppUtils.invokeJsCallback(this, webView, "setOnGoingMessageEvent", object);
				return;
			} catch (JSONException e1) {
				// Malformed message JSON is logged and dropped, and the page is not notified.
				e1.printStackTrace();
				return;
			}
		}
	}

	private void downloadFile(String fileUrl, String fileName) {
		new TedPermission(this).setPermissionListener(new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				FileDownloadTask downloadTask = new FileDownloadTask();
				// Every download goes to the directory returned for the "pdf" type, whatever the
				// file actually is.
				downloadTask.setDestinationPath(StorageUtils.getFilePath("pdf", false));
				downloadTask.setFileName(fileName);
				downloadTask.setUrl(fileUrl);
				downloadTask.setDownloadListener(new FileDownloadTask.DownloadListener() {
					@Override
					public void onProgress(String progress) {
						try {
							// Progress arrives as a string. A non-numeric value, or progress
							// before onStart has created the dialog, throws and is only logged.
							WebAppActivity.this.downloadDialog.setProgress(Integer.parseInt(progress));
							return;
						} catch (Exception e1) {
							e1.printStackTrace();
							return;
						}
					}

					@Override
					public void onComplete(boolean isSuccess, String filePath) {
						if (WebAppActivity.this.downloadDialog != null) {
							WebAppActivity.this.downloadDialog.dismiss();
						}
						if (isSuccess) {
							AppUtils.openFile(WebAppActivity.this, filePath);
							return;
						}
						AppUtils.showToast(WebAppActivity.this, AppUtils.getString(com.alphabiov3.R.string.lbl_download_failed));
					}

					@Override
					public void onStart(String message) {
						WebAppActivity.this.downloadDialog = new ProgressDialog(WebAppActivity.this);
						WebAppActivity.this.downloadDialog.setMessage(AppUtils.getString(com.alphabiov3.R.string.lbl_donwloading_file));
						// 1 is ProgressDialog.STYLE_HORIZONTAL, so a percentage bar is shown
						// instead of a spinner.
						WebAppActivity.this.downloadDialog.setProgressStyle(1);
						WebAppActivity.this.downloadDialog.setIndeterminate(false);
						// Any dismiss calls cancel(true) on the task, including the dismiss in
						// onComplete after the download has finished.
						WebAppActivity.this.downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface di) {
								try {
									if (downloadTask != null) {
										downloadTask.cancel(true);
										return;
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						});
						WebAppActivity.this.downloadDialog.show();
					}
				});
				downloadTask.execute(new Void[0]);
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {}
		}).setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE").check();
	}

	private void onOpenNativeView(JSONObject object) {
		showNativeView();
	}

	private void showFileSyncProgress(boolean isVisible) {
		try {
			if (AppUtils.isActivityAlive(this)) {
				// Skipped once the activity is no longer alive, so late callbacks cannot touch a
				// destroyed view.
				findViewById(com.alphabiov3.R.id.file_sync_progress_layout).setVisibility(isVisible ? 0 : 8);
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private String buildPageUrl(String page) {
		return buildUrl(page, null);
	}

	/**
	 * Runs only when location is enabled. Updates start here only if permission is already held
	 * when checked right after the request.
	 */
	private void initLocationProvider() {
		if (AppUtils.isLocationEnabled()) {
			locationProvider = new LocationClient(this, this, false);
			requestLocationPermission();
			if (hasLocationPermission()) {
				locationProvider.startLocationUpdates();
			}
		}
	}

	private void uploadFile(String contactJson, String filePath) {
		if (filePath == null) {
			return;
		}
		try {
			FileUploadTask uploadTask = FileUploadTask.create(Contact.fromJson(contactJson));
			// If the task for this contact is already running, it is left alone and this filePath
			// is dropped rather than queued.
			if (!uploadTask.isRunning()) {
				uploadTask.setFilePath(filePath);
				uploadTask.setAuthToken(AppUtils.getAuthToken());
				uploadTask.setCallback(new UploadCallback() {
					@Override
					public void onUploadComplete(UploadRequest request, UploadResponse response) {
						// A null response keeps the local file. Only a completed upload removes
						// the cache entry and deletes the file.
						if (response == null) {
							return;
						}
						try {
							App.getInstance().removeCachedFile(request.getFilePath());
							File file = AppUtils.getLocalFile(request.getFilePath());
							if (file != null && file.exists()) {
								file.delete();
								return;
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
				uploadTask.start();
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Does nothing when no VideoUploader is set. The listener is attached before start so an
	 * upload result cannot arrive unheard.
	 */
	private void startVideoUpload(JSONObject request) {
		if (activityResultDelegate != null) {
			activityResultDelegate.setVideoUploadListener(new VideoUploader.VideoUploadListener() {
				@Override
				public void onVideoUploaded(String videoId) {
					String callback = AppUtils.getJsonString(request, "nextButtonCallback");
					JSONObject object = new JSONObject();
					try {
						object.put("data", request);
						object.put("videoId", videoId);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// The page callback gets {"data": original request, "videoId": id}. If either
					// put fails, it still gets whatever was added.
					AppUtils.invokeJsCallback(WebAppActivity.this, WebAppActivity.this.webView, callback, object);
				}
			});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebAppActivity.this.activityResultDelegate.start(request);
				}
			});
		}
	}

	/**
	 * Missing keys fall back to AppUtils defaults, colorCode to "#448aff" and the four coordinates
	 * to 0.0. A non-numeric coordinate throws inside the try, and the config is returned with the
	 * later fields unset.
	 */
	private MapConfig parseMapConfig(JSONObject object) {
		MapConfig mapConfig = new MapConfig();
		try {
			mapConfig.setPageTitle(AppUtils.getJsonString(object, "pageTitle"));
			mapConfig.setNextButtonCallback(AppUtils.getJsonString(object, "nextButtonCallback"));
			mapConfig.setCancelButtonCallback((String) AppUtils.getJsonValue(object, "cancelButtonCallback"));
			mapConfig.setColorCode(object.has("colorCode") ? object.getString("colorCode") : "#448aff");
			mapConfig.setLoadNearByPlaces(AppUtils.getJsonInt(object, "isLoadNearByPlaces"));
			mapConfig.setRadius(AppUtils.getJsonInt(object, "radius"));
			mapConfig.setShowTab(AppUtils.getJsonInt(object, "isShowTab"));
			mapConfig.setTab1(AppUtils.getJsonString(object, "tab1"));
			mapConfig.setTab2(AppUtils.getJsonString(object, "tab2"));
			mapConfig.setSearchPlaceholder(AppUtils.getJsonString(object, "searchPlaceholder"));
			mapConfig.setSearchTitle(AppUtils.getJsonString(object, "searchTitle"));
			mapConfig.setMarkerClickCallback(AppUtils.getJsonInt(object, "isMarkerClickCallback"));
			mapConfig.setMapZoomLevel(AppUtils.getJsonInt(object, "mapZoomLevel"));
			mapConfig.setShowBottomButton(AppUtils.getJsonInt(object, "isShowBottomButton"));
			mapConfig.setBottomButtonText(AppUtils.getJsonString(object, "bottomButtonText"));
			mapConfig.setSelectLocation(AppUtils.getJsonInt(object, "isSelectLocation"));
			mapConfig.setLiveTracking(AppUtils.getJsonInt(object, "isLiveTracking"));
			mapConfig.setLiveTrackingInterval(AppUtils.getJsonInt(object, "liveTrackingIntervalInMs"));
			mapConfig.setShowCurrentMarker(AppUtils.getJsonInt(object, "isShowCurrentMarker"));
			mapConfig.setRequestGuard(AppUtils.getJsonInt(object, "isRequestGaurd"));
			mapConfig.setNavigation(AppUtils.getJsonInt(object, "isNavigation"));
			mapConfig.setNavigationOn(AppUtils.getJsonInt(object, "isNavigationOn"));
			mapConfig.setLatitude(object.has("Latitude") ? object.getDouble("Latitude") : 0.0);
			mapConfig.setLongitude(object.has("Longitude") ? object.getDouble("Longitude") : 0.0);
			mapConfig.setDestLatitude(object.has("DestLatitude") ? object.getDouble("DestLatitude") : 0.0);
			mapConfig.setDestLongitude(object.has("DestLongitude") ? object.getDouble("DestLongitude") : 0.0);
			mapConfig.setApiName(AppUtils.getJsonString(object, "apiName"));
			mapConfig.setRecordId(AppUtils.getJsonString(object, "recordID"));
			mapConfig.setLocationTitle(AppUtils.getJsonString(object, "locationTitle"));
			mapConfig.setLocationAddress(AppUtils.getJsonString(object, "locationAddress"));
			mapConfig.setMarkerImageUrl(AppUtils.getJsonString(object, "markerImageURL"));
			mapConfig.setOverlayPage(AppUtils.getJsonString(object, "overlayPage"));
			mapConfig.setShowOverlay(AppUtils.getJsonInt(object, "isShowOverlay"));
			mapConfig.setOverlaySize(AppUtils.getJsonInt(object, "overlaySize"));
			mapConfig.setMarkerClickShowOverlay(AppUtils.getJsonInt(object, "isMarkerClickShowOverlay"));
			mapConfig.setSearchAutoComplete(AppUtils.getJsonInt(object, "isSearchAutoComplete"));
			mapConfig.setAdminLogin(AppUtils.getJsonInt(object, "isAdminLogin"));
			mapConfig.setTracking(AppUtils.getJsonInt(object, "isTracking"));
			mapConfig.setPlotLocation(AppUtils.getJsonInt(object, "isPlotLocation"));
			mapConfig.setNavFromCurrentLocation(AppUtils.getJsonInt(object, "isNavFromCurLoc"));
			mapConfig.setQueryString(AppUtils.getJsonString(object, "querystring"));
			mapConfig.setMapDestLatitude(AppUtils.getJsonDouble(object, "mDestLatitude"));
			mapConfig.setMapDestLongitude(AppUtils.getJsonDouble(object, "mDestLongitude"));
			mapConfig.setOpenMapApp(AppUtils.getJsonBoolean(object, "openMapApp"));
			// The page sends this flag as a boolean, but MapConfig stores it as 1 or 0.
			mapConfig.setShowDirections(AppUtils.getJsonBoolean(object, "isShowDirections") ? 1 : 0);
			mapConfig.setPlotAddressLocation(AppUtils.getJsonBoolean(object, "isPlotAddressLocation"));
			mapConfig.setAddressString(AppUtils.getJsonString(object, "addressString"));
			// Keeps the untouched JSON so the map screen can read keys not mapped above.
			mapConfig.setRawData(object.toString());
			return mapConfig;
		} catch (Exception e1) {
			e1.printStackTrace();
			return mapConfig;
		}
	}

}
