/*
 * Runs a map screen that a caller opens for a result with a MapLocationModel. It shows places,
 * routes and tracked positions, and hosts web pages in an overlay and a side drawer that talk to
 * it through JavascriptBridge. onCreate reads the model and its raw JSON into appConfig, where
 * most feature switches live, then builds the views, the overlay WebView and the listeners; the
 * map arrives later in onMapReady, so googleMap is null until then. Location updates flow from
 * LocationClient through onLocation into onLocationUpdate, which moves markers, posts tracking
 * data and reloads nearby places. Pages call bridge methods on a background thread and get answers
 * through JavaScript callbacks; media they request comes back through onActivityResult into the
 * upload path built on ItemRecord and FileUploader. Most exits go through finishWithResult, which
 * hands the model and a JSON string back to the caller.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.FieldNamingPolicy;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.OkHttpRequestHandler;
import com.google.maps.PendingResult;
import com.google.maps.internal.ApiResponse;
import com.google.maps.internal.ExceptionsAllowedToRetry;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.TravelMode;
import com.koushikdutta.ion.Ion;
import com.synomex.adapter.JsonListAdapter;
import com.synomex.adapter.PlacesAutoCompleteAdapter;
import com.synomex.auth.GoogleSignInHelper;
import com.synomex.config.Constants;
import com.synomex.image.FileUploader;
import com.synomex.integration.OfflineDataDao;
import com.synomex.locationProvider.LocationClient;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.ItemRecord;
import com.synomex.model.MapLocationModel;
import com.synomex.model.PlacePrediction;
import com.synomex.model.RecentChat;
import com.synomex.model.integration.UserProfile;
import com.synomex.settings.AppSettings;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ChatSearchEvent;
import com.synomex.request.ClientEvent;
import com.synomex.request.GeoListRequest;
import com.synomex.request.HttpFetchTask;
import com.synomex.request.MyListRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.DownloadManager;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.KeyboardVisibilityDetector;
import com.synomex.utils.LogUtils;
import com.synomex.utils.MediaLauncher;
import com.synomex.utils.PathResolver;
import com.synomex.utils.ShareUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.ShareDialogFragment;
import com.synomex.widgets.behavior.AnchorBottomSheetBehavior;
import com.synomex.widgets.share.ShareAdapter;
import com.sandrios.sandriosCamera.internal.ui.preview.PreviewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives view clicks through onClick, the map through onMapReady and location updates through
 * onLocation. These callbacks and the bridge all read and write the shared fields below.
 */
public class MapsAppCompactActivity extends BaseActivity2 implements View.OnClickListener, OnMapReadyCallback,            LocationClient.LocationListener {
    public static final String TAG = "MapsAppCompactActivity";
    /**
     * Web-service name set by startOrStopCurrentLocationUpdate. Each tracking post names it, and
     * onLocationUpdate starts no tracking post while it is empty.
     */
    private String apiName = "";
    /**
     * Seconds between tracking posts. startTrackingTimer multiplies it by 1000, and a page value
     * of 0 is replaced by 5, which gives a 5000 ms countdown.
     */
    private int timerInterval = 5;
    /**
     * Status string taken from the page's "status" key and sent unchanged with each
     * GeoListRequest.
     */
    private String trackingStatus = "";
    /**
     * True while the page has switched tracking on. The tracking timer's onFinish ends the loop
     * when it reads false, which is why onDestroy clears this before cancelling the timer.
     */
    private boolean isTrackingOnline = false;
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * True until the first location after tracking goes online. That location is posted at once
     * and starts the timer loop; later locations leave posting to the timer.
     */
    private boolean isFirstTrackingUpdate = true;
    private int counter = 0;
    /**
     * Points JSON that loadStaticMapPoints reads in debug builds. drawStaticRoute draws it when
     * appConfig sets loadStaticMapFromPoints; it stays null in other builds.
     */
    private JSONObject staticMapJson = null;
    private LocationClient rxLocationProvider;
    private ArrayList<LatLng> routePoints = new ArrayList<>();
    /**
     * Shared by handleTrackingLocation and onLocationUpdate. The first navigation location or the
     * first nearby load clears it, so their one-time set-up runs once per screen.
     */
    private boolean isFirstLocation = true;
    /**
     * Single marker for the selected point. updateSourceMarker creates it once and afterwards only
     * moves it. showPlaces sets it to null after clearing the map, so the next update adds a fresh
     * marker instead of moving one that is gone.
     */
    private Marker sourceMarker = null;
    /**
     * Tracking marker. updateMovingMarker creates it lazily and animateMarker slides it between
     * locations.
     */
    private Marker movingMarker = null;
    /**
     * Car icon scaled to 45 by 80 pixels in the background task. The tracking marker uses it when
     * no custom marker image is set.
     */
    private Bitmap carBitmap = null;
    /**
     * Image downloaded from the model's marker URL. When present it replaces per-place icons in
     * addPlaceMarker, the car icon in updateMovingMarker and the source marker icon.
     */
    private Bitmap customMarkerBitmap = null;
    /**
     * The model's raw JSON, parsed in readIntentExtras. Most feature switches in this class are
     * read from it by key through the AppUtils getters.
     */
    private JSONObject appConfig = null;
    /**
     * URI of the latest captured, picked or edited media. onActivityResult sets it and then hands
     * it to handleMediaUri.
     */
    private Uri mediaUri = null;
    /**
     * Caption that the preview screen returns under its CAPTION extra. It is stored on the
     * ItemRecord of the next upload.
     */
    private String mediaCaption = null;
    /**
     * Page function waiting for a location. sendCurrentLocationToPage clears it after one call, so
     * each getCurrentLatLong request gets a single reply however many updates follow.
     */
    private String locationCallback = null;

    /**
     * Camera target saved by the camera-idle listener. appendBridgeData adds bridgeData and
     * locationDict only when this is set, so nothing is added before the first idle event.
     */
    private LatLng mapCenterLatLng = null;
    private boolean showOverlayButton = false;
    /**
     * 1 means a pin view sits over the map centre instead of a source marker: map taps are ignored
     * and updateSourceMarker adds no marker. It is set by map list mode or by the
     * isShowFloatingPin key.
     */
    private int floatingPinMode = 0;
    private ImageView floatingPinView;
    private FrameLayout overlayBar;
    private ImageView overlayHandle;
    private ImageView globeIcon;
    /**
     * Read from isMapOverlayHideOnSwipe. When true, setOverlayState treats keepOverlayAtBottom as
     * false.
     */
    private boolean hideOverlayOnSwipe;
    /**
     * Page function that is called with the chosen activityType when the activity started with
     * request code 7003 returns.
     */
    private String shareCallback = "";
    private String lastShareType = "";
    /**
     * Title of the item picked in the custom share dialog. It is reported back through
     * shareCallback.
     */
    private String lastActivityType = "";
    /**
     * Sheet state recorded when the toolbar was last hidden or restored. The sheet callback
     * compares against it so that moves between anchor and collapsed do not toggle the toolbar
     * again.
     */
    private int lastSheetState = AnchorBottomSheetBehavior.STATE_COLLAPSED;
    /**
     * Set together with filterSettings by reloadMapViewWithSettings. From then on each
     * nearby-places request carries the page's filter JSON.
     */
    private boolean customSettingsLoaded = false;
    private JSONObject filterSettings;
    /**
     * Read from the isShowWaze key. A value of 1 makes navigateToPendingAddress show a navigation
     * chooser instead of opening directions directly, and picking an item resets it to 0.
     */
    private int wazeMode = 0;
    /**
     * Route end points picked on the location card. setSourceLocation and setDestinationLocation
     * set the LatLng fields at once. The JSON twins are filled only when reverse geocoding
     * answers, and they are what getSourceDestinationData sends to the page.
     */
    private LatLng sourceLatLng;
    private LatLng destinationLatLng;
    private JSONObject sourceLocationJson;
    private JSONObject destinationLocationJson;
    /**
     * Peek height computed in initViews. It is restored when the keyboard hides after
     * setOverlayPeekHeight(0) cleared it.
     */
    private int overlayPeekHeight = 0;
    /**
     * Request JSON from the latest getCurrentLatLong. It is echoed back to the page as "data"
     * beside the coordinates.
     */
    private JSONObject uploadData;
    /**
     * Reverse-geocoded details of the map centre, stored on marker clicks in list mode.
     * appendBridgeData sends it as locationDict.
     */
    private JSONObject locationDict;
    private MapLocationModel mapLocationModel;
    private Context context;
    private LinearLayout searchByKeyLayout;
    private ImageView clearSearchIcon;
    private WebView webView;
    /**
     * currentLocation is replaced on each update. previousLocation is the point the tracking
     * marker last animated to. lastLocation is the origin for directions to a pending address.
     */
    private Location currentLocation;
    private Location previousLocation;
    private Location lastLocation;
    /**
     * The selected point that buildSelectedLocationJson returns. Place selection,
     * updateSourceMarker, updateAddressFromLatLng, the camera-idle listener and the header geocode
     * all write these, so the result reflects whichever wrote last. address is filled
     * asynchronously by reverse geocoding.
     */
    private String address;
    private double latitude;
    private double longitude;
    /**
     * One suggestion adapter shared by the four place inputs, so they all list predictions from
     * the same source.
     */
    private PlacesAutoCompleteAdapter suggestionAdapter;
    private PlacePrediction selectedPrediction;
    /**
     * Settings of the current upload or map-config request. parseUploadConfig, handleMapConfig and
     * handleOfflineMediaDetails replace the whole object. Code that must not fail on a missing
     * value reads it through getUserDetails.
     */
    private AppSettings userDetails;
    /**
     * Groups uploads. It holds the page's offlineDataID when one is given; otherwise it holds the
     * current time in milliseconds, reset whenever the overlay page navigates. It is passed as the
     * offline data id of each uploaded file.
     */
    private String mediaTimestamp;
    /**
     * Step number for the next ItemRecord. It comes from the page's step key, follows the saved
     * record after each upload starts, and is reset to 0 together with the timestamp.
     */
    private int mediaStep;
    private RelativeLayout searchAnythingLayout;
    private AutoCompleteTextView searchAnythingInput;
    private Menu optionsMenu;
    /**
     * Address the page asked to navigate to. It is kept until navigateToPendingAddress runs, which
     * clears it whether or not directions could open.
     */
    private String pendingAddress;
    /**
     * One-shot countdown for live-tracking refreshes. loadNearbyPlaces cancels and restarts it
     * after each response, which makes the refresh repeat.
     */
    private CountDownTimer locationTimer;
    private Bitmap sourceMarkerBitmap = null;
    private Bitmap destinationMarkerBitmap = null;
    /**
     * One-shot countdown that drives the periodic tracking posts. startTrackingTimer replaces it
     * on every round, cancelTrackingTimer stops it, and onLocationUpdate checks it for null to
     * tell whether a loop is running.
     */
    private CountDownTimer overlayTimer;
    /**
     * Behaviour of the overlay card, taken from its CoordinatorLayout params in initViews.
     * setOverlayState and the back and menu handlers drive it.
     */
    private AnchorBottomSheetBehavior bottomSheetBehavior;
    private CoordinatorLayout.LayoutParams overlayLayoutParams;
    private FrameLayout bottomLayout;
    public TabLayout tabLayout;
    public ImageButton searchButton;
    public FloatingActionButton myLocationButton;
    public FloatingActionButton listButton;
    public Button bottomButton;
    public LinearLayout bottomButtonLayout;
    public ImageButton closeOverlayButton;
    public Toolbar toolbar;
    /**
     * Latest nearby-places response. The key search and the marker filter reuse it without sending
     * another request.
     */
    public JSONObject responseData;
    public AutoCompleteTextView searchByKeyInput;

    private CameraManager fileHelper;
    public AutoCompleteTextView searchAddressInput;
    /**
     * Structured address from the last successful getAddressFromLocation. It is added to the
     * selection result when non-null, so it can describe an earlier point if the newest lookup
     * found nothing.
     */
    private JSONObject formattedAddressJson;
    private TextView myLocationText;
    private TextView carShopLocationText;
    public AutoCompleteTextView myLocationInput;
    public AutoCompleteTextView sourceInput;
    public AutoCompleteTextView destinationInput;
    private TextView sourceTitleText;
    private TextView destinationTitleText;
    /**
     * Read from showOnlyMyLocationCard. When true, map taps and the first location fill
     * myLocationInput, and updates stop after that first location.
     */
    private boolean showOnlyMyLocation;
    private CardView myLocationCard;
    /**
     * Chooses which end of the card the camera-idle listener fills in canEditMyLocationOnCard
     * mode: true for the source, false for the destination. Taps and focus on the card fields set
     * it.
     */
    private boolean isSourceFocused = true;
    /**
     * Left drawer and its toggle. The toggle exists only when a menu page is configured, and
     * onOptionsItemSelected checks it before falling back to back navigation.
     */
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle;
    private WebView navDrawerWebView;
    // OnItemClickListener
    AdapterView.OnItemClickListener placeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Shared by the search, source and destination inputs: it fetches place details for
            // the chosen prediction, then moves the marker and camera to that place.
            selectedPrediction = (PlacePrediction) adapterView.getAdapter().getItem(position);

            // Make rest request for fetching data of selected place
            HttpFetchTask.FetchCallback fetchCallback = new HttpFetchTask.FetchCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(JSONObject jsonObject) {
                    try {
                        if (jsonObject != null) {
                            // Place details carry the coordinates at result.geometry.location. A
                            // missing key throws JSONException, which also skips the keyboard
                            // hiding below.
                            JSONObject geometryJson = jsonObject.getJSONObject("result").getJSONObject("geometry");
                            JSONObject locationJson = geometryJson.getJSONObject("location");
                            LatLng location = new LatLng(locationJson.getDouble("lat"), locationJson.getDouble("lng"));
                            latitude = location.latitude;
                            longitude = location.longitude;
                            updateSourceMarker(location);
                            moveCamera(location);

                            // With reloadOnSearch set to 1, the nearby list is reloaded around the
                            // picked place, and the progress dialog stays up until that response
                            // arrives.
                            if (mapLocationModel.getReloadOnSearch() == 1) {
                                showProgress(true, "");
                                refreshNearbyPlaces(latitude, longitude);
                            }
                        }
                        AppUtils.hideKeyboard(MapsAppCompactActivity.this, getWindow().getDecorView().getWindowToken());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            HttpFetchTask httpFetchTask = new HttpFetchTask();
            httpFetchTask.setCallback(fetchCallback);
            // HttpFetchTask receives the details URL as its single argument and reports to
            // fetchCallback.
            httpFetchTask.execute(new String[]{buildPlaceDetailsUrl(selectedPrediction.getPlaceId())});

        }
    };
    /**
     * Set in map list mode. It shows the list button, makes onMapReady install the camera-idle
     * listener, and makes marker clicks geocode the map centre.
     */
    private boolean isListEnabled = false;
    /**
     * Handler for the map's built-in my-location button. It checks location settings and restarts
     * updates when Play services and the client are ready. When reloadOnSearch is 1 and a location
     * exists, it also reloads nearby places and fills the address field.
     */
    private GoogleMap.OnMyLocationButtonClickListener cameraIdleListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
            try {
                checkLocationSettings();
                if (checkPlayServices() && rxLocationProvider.getApiClient().isConnected()) {
                    rxLocationProvider.startLocationUpdates();
                }
                if (mapLocationModel.getReloadOnSearch() == 1 && currentLocation != null) {
                    showProgress(true, "");
                    refreshNearbyPlaces(currentLocation.getLatitude(), currentLocation.getLongitude());
                    rxLocationProvider.geocodeAsText(currentLocation.getLatitude(), currentLocation.getLongitude(), new LocationClient.AddressCallback() {
                        @Override
                        public void onText(String addressString) {
                            searchAddressInput.setText(addressString);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false keeps the map's default camera move to the user's location.
            return false;
        }
    };
    /**
     * In isOtherNearbyLocation mode the first location moves the camera to the configured point
     * once; later locations leave the camera alone.
     */
    private boolean isFirstNearbyLoad = true;

    /**
     * Starts the screen for a result with request code 2400. finishWithResult later returns the
     * same model plus a JSON string to the caller's onActivityResult.
     */
    public static void open(Activity activity, MapLocationModel mapLocationModel) {
        Intent i = new Intent(activity, MapsAppCompactActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("mapLocationModel", mapLocationModel);
        i.putExtras(b);
        activity.startActivityForResult(i, 2400);
    }

    /**
     * Reuses the stored record for the same step, or creates a new one, then fills and saves it.
     * Item type 2 makes buildOfflineMediaJson report this record under mapFileMediaID and
     * mapFileName instead of in the media array. On an exception the record is returned as far as
     * it got, which is null when the lookup itself failed.
     */
    public static ItemRecord createFileItem(File file, String offlineDataId, int step, String title, int mediaType, String caption) {
        ItemRecord fileItem = null;
        try {
            fileItem = new OfflineDataDao(App.getInstance().getApplicationContext()).findByInstruction(App.getInstance().getApplicationContext(), step);
            if (fileItem == null) {
                fileItem = new ItemRecord();
                fileItem.setStep(step);
            } else {
                // Reusing a step means the new file replaces the old one, so the earlier local
                // copy and any upload still running for it are dropped first.
                deletePreviousUpload(fileItem);
            }

            fileItem.setOfflineDataId(offlineDataId);
            fileItem.setFileName(file.getName());
            fileItem.setMediaType(mediaType);
            fileItem.setFileSize(String.valueOf(file.length()));
            fileItem.setStep(fileItem.getStep());
            fileItem.setItemType(2);
            fileItem.setCaption(caption);
            fileItem.save(App.getInstance().getApplicationContext());

            return fileItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileItem;
    }

    /**
     * Scaled without filtering. createBitmapLoadTask calls this from its background task.
     */
    private void loadCarBitmap() {
        carBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap(), 45, 80, false);
    }

    /**
     * Looks in the app-wide bitmap cache first and downloads with a blocking Ion get() only on a
     * miss, caching the result. The blocking call is why this runs in the background task. A
     * failure leaves customMarkerBitmap null, and markers then use their defaults.
     */
    private void loadCustomMarkerBitmap() {
        try {
            if (!TextUtils.isEmpty(mapLocationModel.getMarkerImageUrl())) {
                customMarkerBitmap = App.getInstance().getCachedBitmap(mapLocationModel.getMarkerImageUrl().toString());
                if (customMarkerBitmap == null) {
                    customMarkerBitmap = Ion.with(this).load(mapLocationModel.getMarkerImageUrl().toString()).asBitmap().get();
                    App.getInstance().cacheBitmap(mapLocationModel.getMarkerImageUrl().toString(), customMarkerBitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cache-then-download steps for the route start and end icons named by sourceMarkerIcon
     * and destMarkerIcon. An empty key leaves that bitmap null, so addRouteMarkers uses the
     * default marker. If the source download throws, the destination icon is not loaded either.
     */
    private void loadRouteMarkerBitmaps() {
        try {
            String sourceMarkerIconUrl = AppUtils.getJsonString(appConfig, "sourceMarkerIcon");
            String destMarkerIconUrl = AppUtils.getJsonString(appConfig, "destMarkerIcon");

            if (!TextUtils.isEmpty(sourceMarkerIconUrl)) {
                sourceMarkerBitmap = App.getInstance().getCachedBitmap(sourceMarkerIconUrl);
                if (sourceMarkerBitmap == null) {
                    sourceMarkerBitmap = Ion.with(this).load(sourceMarkerIconUrl).asBitmap().get();
                    App.getInstance().cacheBitmap(sourceMarkerIconUrl, sourceMarkerBitmap);
                }
            }

            if (!TextUtils.isEmpty(destMarkerIconUrl)) {
                destinationMarkerBitmap = App.getInstance().getCachedBitmap(destMarkerIconUrl);
                if (destinationMarkerBitmap == null) {
                    destinationMarkerBitmap = Ion.with(this).load(destMarkerIconUrl).asBitmap().get();
                    App.getInstance().cacheBitmap(destMarkerIconUrl, destinationMarkerBitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new context for each directions call. Requests go through ServerRequestHandler,
     * limited to 3 queries per second, with one-second connect, read and write timeouts.
     */
    private GeoApiContext buildGeoApiContext() {
        GeoApiContext context = new GeoApiContext(new ServerRequestHandler())
                .setQueryRateLimit(3)
                .setApiKey(getString(R.string.map_api_key))
                .setConnectTimeout(1L, TimeUnit.SECONDS)
                .setReadTimeout(1L, TimeUnit.SECONDS)
                .setWriteTimeout(1L, TimeUnit.SECONDS);
        return context;
    }

    /**
     * Uses an empty model when the extras lack the parcel or it is null, then parses the model's
     * raw JSON into appConfig. When there are no extras at all, neither field is assigned here.
     * Any exception, such as unparsable raw JSON, skips the flag reads that follow in this block.
     */
    private void readIntentExtras() {
        try {
            Bundle arguments = getIntent().getExtras();
            if (arguments != null) {
                if (arguments.containsKey("mapLocationModel")) {
                    mapLocationModel = (MapLocationModel) arguments.getParcelable("mapLocationModel");
                } else {
                    mapLocationModel = new MapLocationModel();
                }

                if (mapLocationModel == null) {
                    mapLocationModel = new MapLocationModel();
                }

                appConfig = new JSONObject(mapLocationModel.getRawJson());
            }

            // Read here, before initViews and setOverlayState need it, which is one reason
            // onCreate calls this method first.
            hideOverlayOnSwipe = AppUtils.getJsonBoolean(appConfig, "isMapOverlayHideOnSwipe");

            // Map list mode turns on the pin view and the list button. The isShowFloatingPin key
            // read in initViews can still change the pin mode.
            if (AppUtils.isMapListMode()) {
                floatingPinMode = 1;
                isListEnabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs appConfig and mapLocationModel to be set. The home icon is a menu when isMenuShow is
     * true and a back arrow otherwise, matching how onOptionsItemSelected handles
     * android.R.id.home.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                AppUtils.getJsonBoolean(appConfig, "isMenuShow") ? R.drawable.ic_menu_white_24dp : R.drawable.ic_arrow_back_white_24dp);

        getSupportActionBar().setTitle("");

        // An empty page title falls back to "Map".
        setHeaderTitle(TextUtils.isEmpty(mapLocationModel.getPageTitle()) ? "Map" : mapLocationModel.getPageTitle());
        applyToolbarColor(toolbar);

    }

    /**
     * isSplitOverlay chooses between two WebViews in the layout. showOverlay here uses
     * bottomSheetBehavior, so initViews must run first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initOverlayWebView() {
        boolean isSplitWebView = AppUtils.getJsonBoolean(appConfig, "isSplitOverlay");
        int viewId = isSplitWebView ? R.id.webview_confirm : R.id.webview_overlay;
        webView = (WebView) findViewById(viewId);
        showOverlay(mapLocationModel.getShowOverlay() == 1);
        // Camera helper used by the upload dialog. onActivityResult reads its photo URI back in
        // case 100.
        fileHelper = new CameraManager(this);

        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode relaxes the mixed-content blocking that WebView applies by
            // default from Lollipop on.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setJavaScriptEnabled(true);

        // Exposes JavascriptBridge to page scripts as window.Android.
        webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs cannot use scripts to read other files or other origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Each navigation inside the overlay starts a new media group, with a fresh
                // millisecond timestamp and step 0.
                resetMediaTimestamp();
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
        });

        // Uses hardware layers on KitKat and later and software layers on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for higher api versions.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (isSplitWebView) {
            resizeSplitWebView();
        }
    }

    /**
     * Full screen width, and overlaySize converted from dp to pixels for the height. Used when the
     * overlay is the split WebView.
     */
    private void resizeSplitWebView() {
        webView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) AppUtils.dpToPx(mapLocationModel.getOverlaySize(), this)));
    }

    /**
     * Checks only the GPS provider; network location being on does not count.
     */
    private boolean isGpsEnabled() {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (enabled) {
            return true;
        }
        return false;
    }

    /**
     * Nulls the field so a later start creates a fresh timer.
     */
    private void cancelLocationTimer() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }
    }

    /**
     * Keys are address, lat, long and, when a structured address was found, formattedAddress.
     * org.json drops a key whose value is null, so address is absent until a geocode has filled
     * it.
     */
    private JSONObject buildSelectedLocationJson() {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("address", address);
            resultObj.put("lat", latitude);
            resultObj.put("long", longitude);
            if (formattedAddressJson != null) {
                resultObj.put("formattedAddress", formattedAddressJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObj;
    }

    /**
     * Parses pendingAddress into coordinates and opens directions from lastLocation to them. With
     * wazeMode 1 a chooser dialog opens instead, and the app picked there receives the same four
     * coordinates. pendingAddress is cleared even when no location or no parsed destination was
     * available.
     */
    private void navigateToPendingAddress() {
        try {
            if (!TextUtils.isEmpty(pendingAddress)) {
                final LatLng destLatLng = AppUtils.parseLatLng(pendingAddress, this);

                if (lastLocation != null && destLatLng != null) {
                    if (wazeMode == 1) {
                        ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
                        shareDialogFragment.setNavigationMode(true);
                        shareDialogFragment.setOnShareItemListener(new ShareAdapter.OnShareItemListener() {
                            @Override
                            public void onShareItemSelected(ShareAdapter.ShareItem item) {
                                wazeMode = 0;
                                AppUtils.launchNavigationApp(item, MapsAppCompactActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude(), destLatLng.latitude, destLatLng.longitude);
                            }
                        });
                        shareDialogFragment.setTitle("Navigate via");
                        shareDialogFragment.show(getSupportFragmentManager(), "navigation");
                        pendingAddress = null;
                        return;
                    }
                    AppUtils.openDirections(this, lastLocation.getLatitude(), lastLocation.getLongitude(), destLatLng.latitude, destLatLng.longitude);
                }

                pendingAddress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the media summary, which can block while uploads finish, then passes it to the page
     * function named in userDetails. callPageFunction clears that name afterwards.
     */
    private void sendOfflineMediaResult() {
        JSONObject target = buildOfflineMediaJson();

        String function = getUserDetails().getCallbackFunction();
        callPageFunction(function, target);
    }

    /**
     * Waits until every media item of the current offline data record is uploaded.
     */
    private boolean waitForUploads() {
        // Polls each pending record of the current offline data id from the database every 2
        // seconds until it reports uploaded. This blocks the calling thread for as long as the
        // uploads take, and the method returns true in every case.
        for (ItemRecord item : OfflineDataDao.listPending(App.getInstance().getApplicationContext(), getUserDetails().getOfflineDataId(), false)) {
            try {
                while (!item.isUploaded()) {
                    // Fetch current media item status from database.
                    ItemRecord temp = OfflineDataDao.findPending(App.getInstance().getApplicationContext(), getUserDetails().getOfflineDataId(), !item.isUploaded(), item.getFileName());
                    // A null lookup keeps the old record, so the loop polls again after the pause.
                    if (temp != null) {
                        item = temp;
                    }

                    Thread.sleep(2000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Waits for uploads, then groups every record of the offline data id. Type 3 fills the mapPlan
     * keys, type 2 the mapFile keys, and all others become entries of appMediaArrayForUploadArray.
     * When a type repeats, the last record wins. The request JSON goes under "dataDictionay" as
     * spelled, and any failure returns an empty object.
     */
    private JSONObject buildOfflineMediaJson() {
        try {
            JSONObject resultJson = new JSONObject();
            JSONObject reqParamJson = new JSONObject(getUserDetails().getRawJson());
            resultJson.put("dataDictionay", reqParamJson);


            JSONArray mediaArray = new JSONArray();
            JSONObject mediaJson;
            // The list is read only after the wait, so media ids from finished uploads are
            // included.
            if (waitForUploads()) {
                ArrayList<ItemRecord> list = OfflineDataDao.listByOfflineData(App.getInstance().getApplicationContext(), getUserDetails().getOfflineDataId());
                String mapFileMediaID = "";
                String mapFile = "";
                String mapPlanMediaID = "";
                String mapPlanFileNm = "";
                String mapPlanS3FilePath = "";
                for (ItemRecord item : list) {
                    if (item.getItemType() == 3) {
                        mapPlanMediaID = item.getMediaId();
                        mapPlanFileNm = item.getFileName();
                        mapPlanS3FilePath = item.getS3FilePath();
                    } else if (item.getItemType() == 2) {
                        mapFileMediaID = item.getMediaId();
                        mapFile = item.getFileName();
                    } else {
                        mediaJson = new JSONObject();
                        mediaJson.put("step", item.getStep());
                        mediaJson.put("fileNm", item.getFileName());
                        mediaJson.put("mediaID", item.getMediaId());
                        mediaJson.put("S3FilePath", item.getS3FilePath());
                        mediaJson.putOpt("caption", item.getCaption());
                        mediaArray.put(mediaJson);
                    }
                }

                resultJson.put("appMediaArrayForUploadArray", mediaArray);

                // Empty values are left out rather than sent as empty strings.
                if (!TextUtils.isEmpty(mapFileMediaID)) {
                    resultJson.put("mapFileMediaID", mapFileMediaID);
                }
                if (!TextUtils.isEmpty(mapFile)) {
                    resultJson.put("mapFileName", mapFile);
                }

                if (!TextUtils.isEmpty(mapPlanMediaID)) {
                    resultJson.put("mapPlanMediaID", mapPlanMediaID);
                }
                if (!TextUtils.isEmpty(mapPlanFileNm)) {
                    resultJson.put("mapPlanFileNm", mapPlanFileNm);
                }

                if (!TextUtils.isEmpty(mapPlanS3FilePath)) {
                    resultJson.put("mapPlanS3FilePath", mapPlanS3FilePath);
                }

            }

            return resultJson;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    private void clearUploadCallbacks() {
        // Clear references of callback functions to prevent mixing with other uploads.
        getUserDetails().setCallbackFunction(null);

        // handleMapConfig stores a model through setProfile. When one is present, its next and
        // cancel callbacks are cleared as well.
        if (getUserDetails().getProfile() != null) {
            getUserDetails().getProfile().setNextButtonCallback(null);
            getUserDetails().getProfile().setCancelButtonCallback(null);
        }
    }

    /**
     * Called on page navigation. parseUploadConfig may later replace the timestamp with the page's
     * offlineDataID.
     */
    private void resetMediaTimestamp() {
        mediaTimestamp = String.valueOf(System.currentTimeMillis());
        mediaStep = 0;
    }


    private void configureDrawerWebView() {

    }

    /**
     * Shows a drawer page only when appConfig names a menuPage and isMenuShow is true; otherwise
     * the drawer is locked closed. The toggle is created once per screen, and opening the drawer
     * hides the keyboard.
     */
    private void initNavigationDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        boolean isMenuShow = AppUtils.getJsonBoolean(appConfig, "isMenuShow");
        String menuPage = AppUtils.getJsonString(appConfig, "menuPage");
        if (!TextUtils.isEmpty(menuPage) && isMenuShow) {
            initNavDrawerWebView(buildLocalPageUrl(menuPage));

            if (drawerToggle == null) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_menu_white_24dp, R.string.app_name, R.string.app_name) {
                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        AppUtils.hideKeyboard(MapsAppCompactActivity.this, searchAddressInput.getWindowToken());
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerClosed(View view) {
                    }
                };
                drawerLayout.setDrawerListener(drawerToggle);
            }

            // Matches the toggle's indicator to the drawer's current open or closed state.
            drawerToggle.syncState();
        } else {
            lockDrawer();
        }
    }

    /**
     * Stops the pending countdown and nulls the field, which onLocationUpdate reads to tell
     * whether a tracking loop is still running.
     */
    private void cancelTrackingTimer() {
        if (overlayTimer != null) {
            overlayTimer.cancel();
            overlayTimer = null;
        }
    }

    // Bearing in degrees from start to end.
    private double computeBearing(LatLng start, LatLng end) {
        // Standard initial great-circle bearing, brought into 0 to 360 by adding 360 and taking
        // the remainder. From (0, 0) to (0, 1) the atan2 arguments are sin(dLong) and 0, giving
        // 90, due east. From (0, 0) to (1, 0) they are 0 and sin(endLat), giving 0, due north.
        double startLat = start.latitude * 3.14159 / 180.0;
        double startLng = start.longitude * 3.14159 / 180.0;
        double endLat = end.latitude * 3.14159 / 180.0;
        double dLong = end.longitude * 3.14159 / 180.0 - startLng;

        return (Math.toDegrees(Math.atan2(Math.sin(dLong) * Math.cos(endLat),
                Math.cos(startLat) * Math.sin(endLat) - Math.sin(startLat) * Math.cos(endLat) * Math.cos(dLong))) + 360.0) % 360.0;
    }

    /**
     * An empty icon uses the bundled pin, except on phones where the bitmap is null. A URL is
     * taken from the cache or downloaded with a blocking get() and resized to 24 by 24.
     * customMarkerBitmap overrides either choice. Returns null for a null location or any failure,
     * so callers check before tagging.
     */
    private Marker addPlaceMarker(LatLng location, String icon, String title) {
        if (location != null) {
            try {
                Bitmap bitmap;
                if (TextUtils.isEmpty(icon)) {
                    if (!AppUtils.isPhone()) {
                        bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_pin)).getBitmap();
                    } else {
                        bitmap = null;
                    }
                } else {
                    bitmap = App.getInstance().getCachedBitmap(icon.toString());
                    if (bitmap == null) {
                        bitmap = AppUtils.resizeBitmap(this, Ion.with(this).load(icon.toString()).asBitmap().get(), 24, 24);
                        App.getInstance().cacheBitmap(icon.toString(), bitmap);
                    }
                }

                Bitmap markerBitmap = customMarkerBitmap != null ? customMarkerBitmap : bitmap;
                MarkerOptions nearByMarkerOptions = new MarkerOptions();
                nearByMarkerOptions.position(location);
                nearByMarkerOptions.title(title);
                nearByMarkerOptions.flat(true);
                nearByMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

                return googleMap.addMarker(nearByMarkerOptions);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Blocking directions request with the current time as departure, run from loadRoute's
     * background task. API, interrupt and I/O errors all return null, which onPostExecute treats
     * as no route.
     */
    private DirectionsResult fetchDirections(com.google.maps.model.LatLng src, com.google.maps.model.LatLng dest, TravelMode mode) {
        DateTime now = new DateTime();
        try {
            return DirectionsApi.newRequest(buildGeoApiContext())
                    .mode(mode)
                    .origin(src)
                    .destination(dest)
                    .departureTime(now)
                    .await();

        } catch (com.google.maps.errors.ApiException e) {
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverse geocodes the given coordinates and stores the formatted address.
     *
     * @return the address lines, or an empty builder when none was found
     */
    private StringBuilder getAddressFromLocation(double latitude, double longitude) {
        // Asks an English-locale geocoder for one result. Each line is followed by a space, so two
        // lines "A" and "B" give "A B ". As a side effect, the structured address is kept in
        // formattedAddressJson for buildSelectedLocationJson.
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        List<Address> addresses;
        if (Geocoder.isPresent()) {
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    Address place = addresses.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
                        sb.append(place.getAddressLine(i));
                        sb.append(" ");
                    }
                    formattedAddressJson = AppUtils.addressToJson(place);
                    return sb;
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return new StringBuilder();
    }

    /**
     * Adds the saved map centre as bridgeData with lat and long, plus locationDict, to the given
     * object and returns that same object. Without a centre the object comes back unchanged.
     */
    private JSONObject appendBridgeData(JSONObject response) {
        JSONObject outputJson = new JSONObject();
        try {
            // Send user last map center location
            if (mapCenterLatLng != null) {
                outputJson.put("lat", mapCenterLatLng.latitude);
                outputJson.put("long", mapCenterLatLng.longitude);
                response.put("bridgeData", outputJson);
                // Send address location data of the dragged or zoomed map.
                response.put("locationDict", locationDict);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Requests places near a point from the model's apiName; with no apiName it only dismisses the
     * progress dialog. The response is handled on the UI thread: a null bodyJson reloads the
     * overlay page, live tracking rearms its timer, an error shows a toast on phones, and data is
     * drawn by showPlaces before the key search list is rebuilt from it.
     */
    private void loadNearbyPlaces(double latitude, double longitude, final JSONObject bodyJson) {
        try {
            if (TextUtils.isEmpty(mapLocationModel.getApiName())) {
                // No search api specified. Stop progress dialog.
                showProgress(false, "");
                return;
            }

            AppUtils.hideKeyboard(context, getWindow().getDecorView().getWindowToken());
            ResponseListener requestListener = new ResponseListener() {
                @Override
                public void onResponse(final ApiError error, final Object data, ClientEvent clientEvent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the refresh path passes null here. Page-driven reloads from
                                // refreshMapIcons pass a body and keep the current overlay page.
                                if (bodyJson == null) {
                                    // Reload the overlay page
                                    loadOverlayPage(mapLocationModel.getOverlayPage());
                                }

                                // Restart the refresh timer when live tracking is enabled.
                                if (mapLocationModel.getLiveTracking() == 1 && mapLocationModel.getLiveTrackingInterval() > 0) {
                                    cancelLocationTimer();
                                    startLocationTimer(mapLocationModel.getLiveTrackingInterval());
                                }

                                showProgress(false, "");

                                if (error != null) {
                                    if (AppUtils.isPhone()) {
                                        Toast.makeText(context, "No records on the map based on current location", Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }


                                if (data != null) {
                                    responseData = (JSONObject) data;

                                    showPlaces(responseData, null);
                                }

                                initSearchByKeyList();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };


            // A radius of 0 means unset and becomes 10000.
            MyListRequest listRequest = new MyListRequest(this, latitude, longitude,
                    mapLocationModel.getRadius() != 0 ? mapLocationModel.getRadius() : 10000, mapLocationModel.getApiName());


            // The model's raw JSON goes with every request. Filter JSON is added only after
            // reloadMapViewWithSettings has stored one.
            listRequest.setRefreshMapJson(new JSONObject(mapLocationModel.getRawJson()));

            if (customSettingsLoaded) {
                listRequest.setFilterJson(filterSettings);
            }
            if (bodyJson != null) {
                listRequest.setExtraParams(bodyJson);
            }

            // Results are delivered on the main looper; the listener still wraps its work in
            // runOnUiThread.
            listRequest.setLooper(Looper.getMainLooper());
            listRequest.setListener(requestListener);
            listRequest.fire();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses one DownloadManager per id, and a call for an id that is already downloading does
     * nothing. Callers pass the current milliseconds cast to int as the id.
     */
    private void startDownload(int id, String title, String url, boolean showNotification, boolean allowCellular, boolean appendQuery,
                               String mimeType, boolean overwrite, boolean startDownload, String fileName) {

        DownloadManager downloadManager = DownloadManager.getOrCreate(this, id);
        if (downloadManager.isDownloading()) {
            return;
        }

        downloadManager.startDownload(id, title, url, allowCellular, appendQuery, mimeType, overwrite, startDownload, fileName);
    }

    /**
     * Returns the model under mapLocationModel and the result's string form under
     * extra_result_callback, then finishes. result must be non-null because toString is called on
     * it.
     */
    private void finishWithResult(int resultCode, JSONObject result) {
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mapLocationModel", mapLocationModel);
        bundle.putString("extra_result_callback", result.toString());
        returnIntent.putExtras(bundle);
        setResult(resultCode, returnIntent);
        finish();
    }

    /**
     * Resolves the URI to a path, names the file with buildFileName, and copies it into the app
     * directory unless scoped storage is in use; if the copy fails, the original file is used.
     * Without waitForResponse the page hears about the file first, then the upload runs with
     * mediaTimestamp as its offline data id.
     */
    private void handleMediaUri(Uri uri) {
        try {
            if (uri == null) {
                Toast.makeText(this, "image capture error.", Toast.LENGTH_SHORT).show();
                return;
            }


            String path = PathResolver.getPath(App.getInstance().getApplicationContext(), uri);
            String fileNm = buildFileName(FileUtils.getFileName(path));

            if (!TextUtils.isEmpty(path)) {
                File source = new File(path);
                File dest = new File(AppUtils.getAppDirectory() + File.separator + fileNm);
                // With scoped storage the source file is used as it is.
                boolean copied = !AppUtils.isScopedStorage() && copyFile(source, dest);

                File finalFile = copied ? dest : source;
                // With waitForResponse, the page hears about the file only when the upload
                // succeeds, through sendUploadStatus.
                if (!userDetails.isWaitForResponse()) {
                    sendFileInfo(FileUtils.getExtension(finalFile.getAbsolutePath()), mediaTimestamp);
                }
                uploadFile(finalFile.getAbsolutePath(), mediaTimestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id 4 is the overlay item that onCreateOptionsMenu adds only in some configurations, hence
     * the check.
     */
    private void setOverlayMenuItemVisible(Menu menu, boolean state) {
        if (menu.findItem(4) != null) {
            menu.findItem(4).setVisible(state);
        }
    }

    /**
     * Zooms to the model's level, or to 12 when that level is 0 or less: mapZoomLevel 15 zooms to
     * 15, and 0 zooms to 12.
     */
    private void animateToLocation(LatLng latLng) {
        if (latLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mapLocationModel.getMapZoomLevel() <= 0 ? 12.0F : mapLocationModel.getMapZoomLevel());
            googleMap.animateCamera(cameraUpdate);
        }
    }


    /**
     * The first call adds the marker at src, rotated by the bearing from src to dest, and returns.
     * Later calls move it to src and rotate it by the bearing from dest to src.
     * handleTrackingLocation passes the current location as src and the previous one as dest.
     */
    private void updateMovingMarker(LatLng src, LatLng dest, float current) {
        if (movingMarker == null) {
            MarkerOptions options = new MarkerOptions()
                    .position(src)
                    .icon(BitmapDescriptorFactory.fromBitmap(customMarkerBitmap != null ? customMarkerBitmap : carBitmap))
                    .rotation((float) computeBearing(src, dest));

            movingMarker = googleMap.addMarker(options);
            return;
        }
        // Update car icon position and angle.
        movingMarker.setPosition(src);
        movingMarker.setRotation((float) computeBearing(dest, src));
    }

    /**
     * Slides the marker from src to dest over 3000 ms, reposting every 16 ms on the thread that
     * created the Handler; that thread needs a looper, so callers run this inside runOnUiThread.
     * Positions are linear in latitude and longitude, eased by AccelerateDecelerateInterpolator:
     * at 1500 ms, t is 0.5, the eased value is 0.5, and the marker sits midway.
     */
    private void animateMarker(final LatLng src, final LatLng dest, final Marker m) {

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                t = Math.min(1.0F, elapsed / 3000.0F);
                v = interpolator.getInterpolation(t);
                LatLng newPos = new LatLng(src.latitude * (1.0F - v) + dest.latitude * v, src.longitude * (1.0F - v) + dest.longitude * v);
                m.setPosition(newPos);
                m.setFlat(true);
                m.setRotation((float) (computeBearing(src, dest)));
                // Stops reposting once t reaches 1, which leaves the marker exactly on dest.
                if (t < 1.0F) {
                    // post again 16ms later.
                    handler.postDelayed(this, 16L);
                } else {
                    m.setVisible(true);
                }
            }
        });
    }

    /**
     * Reads only the first leg of the first route. It adds start and end markers titled with their
     * addresses, using the custom icons when they loaded.
     */
    private void addRouteMarkers(DirectionsResult result, GoogleMap googleMap) {
        LatLng srcLatLng = new LatLng(result.routes[0].legs[0].startLocation.lat, result.routes[0].legs[0].startLocation.lng);
        LatLng destLatLng = new LatLng(result.routes[0].legs[0].endLocation.lat, result.routes[0].legs[0].endLocation.lng);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(srcLatLng)
                .title(result.routes[0].legs[0].startAddress);

        if (sourceMarkerBitmap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(sourceMarkerBitmap));
        }

        googleMap.addMarker(markerOptions);

        markerOptions = new MarkerOptions()
                .position(destLatLng)
                .title(result.routes[0].legs[0].endAddress);

        if (destinationMarkerBitmap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(destinationMarkerBitmap));
        }

        googleMap.addMarker(markerOptions);
    }

    /**
     * Frames the first leg's start and end with 40 dp of padding. The Maps SDK throws
     * IllegalStateException for bounds updates before the map view has been laid out; that
     * exception is caught here.
     */
    private void fitRouteBounds(DirectionsRoute route) {
        try {

            LatLng srcLatLng = new LatLng(route.legs[0].startLocation.lat, route.legs[0].startLocation.lng);
            LatLng destLatLng = new LatLng(route.legs[0].endLocation.lat, route.legs[0].endLocation.lng);
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            bounds.include(srcLatLng);
            bounds.include(destLatLng);
            LatLngBounds routeBounds = bounds.build();

            mapView.getWidth();
            mapView.getHeight();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(routeBounds, (int) AppUtils.dpToPx(40.0F, this));
            googleMap.moveCamera(cameraUpdate);
            googleMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            // Handle geo coords exception
            e.printStackTrace();
        }
    }

    /**
     * Static so that the static createFileItem can call it. Deletes the app-directory copy named
     * by the record and cancels the uploader created for that record.
     */
    private static void deletePreviousUpload(ItemRecord fileItem) {
        try {
            FileUploader fileUploader = FileUploader.create(fileItem);
            // Delete previously uploaded file
            File previousFile = new File(AppUtils.getAppDirectory() + File.separator + fileItem.getFileName());
            previousFile.delete();

            fileUploader.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends step, file name, media id, stored path, status and the request JSON to the page
     * function, written straight into the script text as its argument. evaluateJavascript exists
     * from KitKat on; older versions run the same call through a javascript: URL.
     */
    private void sendUploadStatus(ItemRecord fileItem, String funcName) {
        try {
            JSONObject statusJson = new JSONObject();
            statusJson.put("step", fileItem.getStep());
            statusJson.put("fileNm", fileItem.getFileName());
            statusJson.put("mediaID", fileItem.getMediaId());
            statusJson.put("S3FilePath", fileItem.getS3FilePath());
            statusJson.put("status", fileItem.getStatus());
            statusJson.put("IsImage", false);
            statusJson.put("requestParams", new JSONObject(getUserDetails().getRawJson()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(String.format("javascript:" + funcName + "(%s)", statusJson), null);
            } else {
                webView.loadUrl(String.format("javascript:" + funcName + "(%s)", statusJson));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads to the src URL from userDetails, with its file title and media type 1.
     */
    private void uploadFile(String filePath, String offlineDataId) {
        uploadFileToServer(filePath, offlineDataId, getUserDetails().getSrc(), getUserDetails().getFileTitle(), 1);
    }

    /**
     * Same call style as sendUploadStatus, with buildFileJson's payload.
     */
    private void sendFileInfoToPage(String fileName, String offlineDataId, String funcName) {
        JSONObject fileJson = buildFileJson(fileName, offlineDataId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("javascript:" + funcName + "(%s)", fileJson), null);
            return;
        }
        webView.loadUrl(String.format("javascript:" + funcName + "(%s)", fileJson));
    }

    /**
     * Opens one-to-one chat when the id matches a known contact, attaching the record id, message
     * and thumbnail plus the unread count. Otherwise the id is tried as a group id. An empty id
     * does nothing.
     */
    private void openChatWindow(String userId, String recordId, String profileThumb, String message) {
        try {
            if (TextUtils.isEmpty(userId)) {
                return;
            }

            Contact2 contact = Contact2.findByUserId(userId);
            if (contact != null) {
                contact.referenceId = recordId;
                contact.referenceName = message;
                contact.profileThumbUrl = profileThumb;
                Bundle extras = new Bundle();
                extras.putParcelable("extra_user_details", contact);
                extras.putInt("extra_unread_msg_count",
                        RecentChat.getUnreadCount(App.getInstance().getApplicationContext(), userId, AuthenticatedUser.getInstance().getOrgId(), false));
                UserCommunicationActivity.open(this, extras);
                return;
            }
            openGroupChat(userId, recordId, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without an upload URL. The record is saved before the upload starts, and
     * mediaStep follows its step. The uploader sends the stored auth token. On success the page is
     * told only in waitForResponse mode, since in the other mode sendFileInfo told it before the
     * upload.
     */
    private void uploadFileToServer(String filePath, String offlineDataId, String apiUrl, String fileNm, int type) {
        if (TextUtils.isEmpty(apiUrl)) {
            return;
        }

        File file = new File(filePath);
        String fileNameForUpload = FileUtils.removeExtension(filePath);
        ItemRecord fileItem = createFileItem(file, offlineDataId, mediaStep, TextUtils.isEmpty(fileNm) ? fileNameForUpload : fileNm, type, mediaCaption);
        if (fileItem == null) {
            return;
        }
        mediaStep = fileItem.getStep();

        FileUploader fileUploader = FileUploader.create(fileItem);
        fileUploader.setFilePath(file.getPath());
        fileUploader.setUploadUrl(apiUrl);
        fileUploader.setAuthToken(new PreferenceStore(App.getInstance().getApplicationContext()).getString("authToken"));
        fileUploader.setListener(new FileUploader.FileUploadListener() {
            @Override
            public void onSuccess(Request request) {
                if (request != null && request.getTask() != null && userDetails != null && userDetails.isWaitForResponse()) {
                    sendUploadStatus(request.getTask(), userDetails.getCallbackFunction());
                }
            }

            @Override
            public void onFailure(Request request) {

            }
        });
        fileUploader.start();
    }

    /**
     * Runs the page call on the UI thread, then clears the stored callbacks so the next upload
     * cannot reach a function meant for this one.
     */
    private void callPageFunction(final String functionName, final JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, functionName, data);
                clearUploadCallbacks();
            }
        });
    }

    /**
     * Redraws markers from response.data. The map is cleared unless loadPlacesAndRouteBoth is set,
     * and the source marker is re-created through updateSourceMarker at the current coordinates.
     * With a key, only places whose markerPopupText contains it, ignoring case, are drawn. Each
     * marker's tag is its place JSON for the click handler. One malformed place ends the loop for
     * the rest.
     */
    private void showPlaces(final JSONObject response, final String key) {
        try {
            final JSONArray placesArray = (JSONArray) AppUtils.getJsonValue(response, "data");

            if (!AppUtils.getJsonBoolean(appConfig, "loadPlacesAndRouteBoth")) {
                googleMap.clear();
            }

            sourceMarker = null;

            LatLng curLatLng = new LatLng(latitude, longitude);
            updateSourceMarker(curLatLng);

            if (placesArray != null && placesArray.length() > 0) {
                for (int index = 0; index < placesArray.length(); index++) {
                    JSONObject place = placesArray.getJSONObject(index);


                    String markerTitle = AppUtils.getJsonString(place, "markerPopupText");

                    JSONObject geoJson = (JSONObject) AppUtils.getJsonValue(place, mapLocationModel.getLocationKey());
                    JSONArray searchCoordArray = (JSONArray) AppUtils.getJsonValue(geoJson, "coordinates");
                    double searchLatitude = searchCoordArray.getDouble(0);
                    double searchLongitude = searchCoordArray.getDouble(1);
                    String iconUrl = AppUtils.getJsonString(place, "icon");
                    // Coordinates arrive longitude first. An array [73.8, 18.5] is read as
                    // searchLatitude 73.8 and searchLongitude 18.5, and the swapped LatLng here
                    // yields latitude 18.5 and longitude 73.8.
                    LatLng latLng = new LatLng(searchLongitude, searchLatitude);

                    Marker newMarker = null;
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(markerTitle)) {
                        if (markerTitle.toLowerCase().contains(key.toLowerCase())) {
                            newMarker = addPlaceMarker(latLng, iconUrl, markerTitle);
                        }
                    } else {
                        newMarker = addPlaceMarker(latLng, iconUrl, markerTitle);
                    }
                    if (newMarker != null) {
                        newMarker.setTag(place);
                    }
                }
            }

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Creates the dialog lazily and makes it not cancelable; its message is set only at creation.
     * Hiding dismisses and nulls it, so the next show builds a fresh dialog with the new message.
     * showStyledProgress uses the same progressDialog, so whichever method creates it decides its
     * style.
     */
    private void showProgress(boolean state, String message) {
        if (progressDialog == null) {


            progressDialog = new ProgressDialog(context);
            // Below API 21 the window background is made transparent.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);

        }

        if (state) {
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

    }

    /**
     * Copies the whole file through channels. Errors are printed and reported as false, and both
     * channels are closed in finally.
     */
    private boolean copyFile(File src, File dest) throws IOException {
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;

        try {
            outputChannel = new FileOutputStream(dest).getChannel();
            inputChannel = new FileInputStream(src).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }
        return false;
    }

    /**
     * Utility method to parse JSON data to model class.
     *
     * @param intentJson JSON data having getExtras params
     * @return model object of the json passed.
     */
    private MapLocationModel parseMapLocationModel(JSONObject intentJson) {
        // Missing keys get the AppUtils getter defaults; colorCode defaults to #448aff and the
        // four coordinates to 0.0. Keys such as isRequestGaurd are read exactly as spelled. The
        // source JSON is kept as raw JSON for later key lookups.
        MapLocationModel requestModel = new MapLocationModel();
        try {
            requestModel.setPageTitle(AppUtils.getJsonString(intentJson, "pageTitle"));
            requestModel.setNextButtonCallback(AppUtils.getJsonString(intentJson, "nextButtonCallback"));
            requestModel.setCancelButtonCallback((String) AppUtils.getJsonValue(intentJson, "cancelButtonCallback"));
            requestModel.setColorCode(intentJson.has("colorCode") ? intentJson.getString("colorCode") : "#448aff");
            requestModel.setLoadNearByPlaces(AppUtils.getJsonInt(intentJson, "isLoadNearByPlaces"));
            requestModel.setRadius(AppUtils.getJsonInt(intentJson, "radius"));

            requestModel.setShowTab(AppUtils.getJsonInt(intentJson, "isShowTab"));
            requestModel.setTab1(AppUtils.getJsonString(intentJson, "tab1"));
            requestModel.setTab2(AppUtils.getJsonString(intentJson, "tab2"));
            requestModel.setSearchPlaceholder(AppUtils.getJsonString(intentJson, "searchPlaceholder"));
            requestModel.setSearchTitle(AppUtils.getJsonString(intentJson, "searchTitle"));
            requestModel.setMarkerClickCallback(AppUtils.getJsonInt(intentJson, "isMarkerClickCallback"));
            requestModel.setMapZoomLevel(AppUtils.getJsonInt(intentJson, "mapZoomLevel"));
            requestModel.setShowBottomButton(AppUtils.getJsonInt(intentJson, "isShowBottomButton"));
            requestModel.setBottomButtonText(AppUtils.getJsonString(intentJson, "bottomButtonText"));
            requestModel.setSelectLocation(AppUtils.getJsonInt(intentJson, "isSelectLocation"));
            requestModel.setLiveTracking(AppUtils.getJsonInt(intentJson, "isLiveTracking"));
            requestModel.setLiveTrackingInterval(AppUtils.getJsonInt(intentJson, "liveTrackingIntervalInMs"));
            requestModel.setShowCurrentMarker(AppUtils.getJsonInt(intentJson, "isShowCurrentMarker"));
            requestModel.setRequestGuard(AppUtils.getJsonInt(intentJson, "isRequestGaurd"));
            requestModel.setNavigation(AppUtils.getJsonInt(intentJson, "isNavigation"));
            requestModel.setNavigationOn(AppUtils.getJsonInt(intentJson, "isNavigationOn"));
            requestModel.setLatitude(intentJson.has("Latitude") ? intentJson.getDouble("Latitude") : 0.0);
            requestModel.setLongitude(intentJson.has("Longitude") ? intentJson.getDouble("Longitude") : 0.0);
            requestModel.setDestLatitude(intentJson.has("DestLatitude") ? intentJson.getDouble("DestLatitude") : 0.0);
            requestModel.setDestLongitude(intentJson.has("DestLongitude") ? intentJson.getDouble("DestLongitude") : 0.0);
            requestModel.setApiName(AppUtils.getJsonString(intentJson, "apiName"));
            requestModel.setRecordId(AppUtils.getJsonString(intentJson, "recordID"));
            requestModel.setLocationTitle(AppUtils.getJsonString(intentJson, "locationTitle"));
            requestModel.setLocationAddress(AppUtils.getJsonString(intentJson, "locationAddress"));
            requestModel.setMarkerImageUrl(AppUtils.getJsonString(intentJson, "markerImageURL"));
            requestModel.setOverlayPage(AppUtils.getJsonString(intentJson, "overlayPage"));
            requestModel.setShowOverlay(AppUtils.getJsonInt(intentJson, "isShowOverlay"));
            requestModel.setOverlaySize(AppUtils.getJsonInt(intentJson, "overlaySize"));
            requestModel.setMarkerClickShowOverlay(AppUtils.getJsonInt(intentJson, "isMarkerClickShowOverlay"));
            requestModel.setSearchAutoComplete(AppUtils.getJsonInt(intentJson, "isSearchAutoComplete"));
            requestModel.setAdminLogin(AppUtils.getJsonInt(intentJson, "isAdminLogin"));
            requestModel.setTracking(AppUtils.getJsonInt(intentJson, "isTracking"));
            requestModel.setPlotLocation(AppUtils.getJsonInt(intentJson, "isPlotLocation"));
            requestModel.setNavFromCurrentLocation(AppUtils.getJsonInt(intentJson, "isNavFromCurLoc"));
            requestModel.setQueryString(AppUtils.getJsonString(intentJson, "querystring"));
            requestModel.setNavDestLatitude(AppUtils.getJsonDouble(intentJson, "mDestLatitude"));
            requestModel.setNavDestLongitude(AppUtils.getJsonDouble(intentJson, "mDestLongitude"));
            requestModel.setOpenMapApp(AppUtils.getJsonBoolean(intentJson, "openMapApp"));
            requestModel.setShowDirections(AppUtils.getJsonBoolean(intentJson, "isShowDirections") ? 1 : 0);
            requestModel.setPlotAddressLocation(AppUtils.getJsonBoolean(intentJson, "isPlotAddressLocation"));
            requestModel.setAddressString(AppUtils.getJsonString(intentJson, "addressString"));

            requestModel.setRawJson(intentJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestModel;
    }

    /**
     * Method to build Place details API url with place id of the selected prediction.
     *
     * @param placeId id of the selected place
     * @return place details url
     */
    public String buildPlaceDetailsUrl(String placeId) {
        // Builds the Place Details request that the place-selection listeners read. The base URL
        // goes through Constants.host, as the host does in ServerRequestHandler.
        return Constants.host("https://maps.googleapis.com/maps/api/place/details/json?placeid=") + placeId + "&key=" + getResources().getString(R.string.map_api_key);
    }

    /**
     * Copies the settings' request JSON and adds fileName, offlineDataID and an empty caption. An
     * unparsable request JSON yields an empty object.
     */
    private JSONObject buildFileJson(String fileName, String offlineDataId) {
        JSONObject resultJson;
        try {
            resultJson = new JSONObject(getUserDetails().getRawJson());
            resultJson.put("fileName", fileName);
            resultJson.put("offlineDataID", offlineDataId);
            resultJson.putOpt("caption", "");

        } catch (Exception e) {
            e.printStackTrace();
            resultJson = new JSONObject();
        }

        return resultJson;
    }

    /**
     * Skips only the exact point (0, 0); (0.0, 73.8) still goes through. The LatLng is stored at
     * once, while the text fields and sourceLocationJson wait for reverse geocoding.
     */
    private void setSourceLocation(final double latitude, final double longitude) {
        if (latitude != 0.0 || longitude != 0.0) {
            sourceLatLng = new LatLng(latitude, longitude);
            rxLocationProvider.geocodeAsText(latitude, longitude, new LocationClient.AddressCallback() {
                @Override
                public void onText(String addressString) {
                    myLocationInput.setText(addressString);
                    myLocationText.setText(addressString);
                    sourceInput.setText(addressString);
                    sourceInput.dismissDropDown();
                    sourceLocationJson = new JSONObject();
                    try {
                        sourceLocationJson.put("addressString", addressString);
                        sourceLocationJson.put("lat", latitude);
                        sourceLocationJson.put("long", longitude);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Id 1 is the list item that onCreateOptionsMenu adds.
     */
    private void setListMenuItemVisible(Menu menu, boolean state) {
        if (menu.findItem(1) != null) {
            menu.findItem(1).setVisible(state);
        }
    }

    /**
     * Pans the camera without changing the zoom.
     */
    private void moveCamera(LatLng latLng) {
        if (latLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Same framing as fitRouteBounds for two arbitrary points. drawStaticRoute calls it after a
     * delay so the map has its size.
     */
    private void fitBounds(LatLng src, LatLng dest) {
        try {

            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            bounds.include(src);
            bounds.include(dest);
            LatLngBounds routeBounds = bounds.build();

            mapView.getWidth();
            mapView.getHeight();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(routeBounds, (int) AppUtils.dpToPx(40.0F, this));
            googleMap.moveCamera(cameraUpdate);
            googleMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            // Handle geo coords exception
            e.printStackTrace();
        }
    }


    /**
     * Decodes the first route's overview polyline and draws it in mapRouteColor, or in #0361AD
     * when that key is unset.
     */
    private void drawRoute(DirectionsResult result, GoogleMap map) {
        List<LatLng> path = PolyUtil.decode(result.routes[0].overviewPolyline.getEncodedPath());
        map.addPolyline(new PolylineOptions().addAll(path).geodesic(true).color(Color.parseColor(!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "mapRouteColor")) ? AppUtils.getJsonString(appConfig, "mapRouteColor") : "#0361AD")));
    }

    /**
     * Builds a bottom dialog on the UI thread. Unless showAllUploadTypes is set, skipCamera and
     * skipLibrary hide the camera and gallery buttons, and documents show only with
     * documentsUpload. Each button dismisses the dialog first. It then starts the camera helper,
     * the image picker with request code 7002 handled in onActivityResult, or the file picker
     * limited to the allowed MIME types or open to any type.
     */
    private void showUploadTypeDialog(final AppSettings userDetails) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog dialog = new Dialog(MapsAppCompactActivity.this, R.style.MaterialDialogSheet);
                    View view = getLayoutInflater().inflate(R.layout.popup_load_native_upload_type_window_layout, null);
                    Button btnTakePhoto = (Button) view.findViewById(R.id.btn_take_photo);
                    Button btnFileGallery = (Button) view.findViewById(R.id.btn_from_gallery);
                    Button btnDocument = (Button) view.findViewById(R.id.btn_documents);
                    Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

                    int documentVisibility = View.VISIBLE;
                    if (!userDetails.isShowAllUploadTypes()) {
                        btnTakePhoto.setVisibility(userDetails.isSkipCamera() ? View.GONE : View.VISIBLE);
                        btnFileGallery.setVisibility(userDetails.isSkipLibrary() ? View.GONE : View.VISIBLE);
                        if (!userDetails.isDocumentsUpload()) {
                            documentVisibility = View.GONE;
                        }
                    }
                    btnDocument.setVisibility(documentVisibility);

                    dialog.setContentView(view);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    dialog.show();

                    btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                fileHelper.captureImageWithFacing(1, 100, userDetails.isFrontCamera());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    btnFileGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                MediaLauncher.pickImage(MapsAppCompactActivity.this, null, userDetails.getPageTitle(), 7002);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    btnDocument.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                String mimeTypes = userDetails.getMimeTypes();
                                AppUtils.openFilePicker(MapsAppCompactActivity.this, TextUtils.isEmpty(mimeTypes) ? "*/*" : mimeTypes);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a Contact2 from the stored group so the chat screen can open it. An empty or unknown
     * group id does nothing.
     */
    private void openGroupChat(String groupId, String recordId, String message) {
        try {
            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            Group group = Group.findByGroupId(groupId);
            if (group == null) {
                return;
            }
            Contact2 contact = new Contact2();
            contact.serverName = group.groupId;
            contact.name = group.groupName;
            contact.profileThumbUrl = group.profileThumbUrl;
            contact.isPublic = group.isPublic;
            contact.profileKey = group.profileKey;
            contact.muteForTimeType = group.muteTimeType;
            contact.allowedTransmissionMediums = group.allowedMediumTypes;
            contact.photoUri = group.profilePic;
            contact.startMuteTime = group.muteStartTime;
            contact.referenceId = recordId;
            contact.referenceName = message;

            if (contact != null) {
                Bundle extras = new Bundle();
                extras.putParcelable("extra_user_details", contact);

                UserCommunicationActivity.open(this, extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the overlay collapsed, hiding the card in split mode where the WebView sits elsewhere.
     * Hiding keeps the sheet collapsed, except in map list mode, where the sheet is hidden and the
     * card removed.
     */
    private void showOverlay(boolean show) {
        if (webView != null) {
            webView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (show) {
            setOverlayState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
            findViewById(R.id.overlay_layout).setVisibility(AppUtils.getJsonBoolean(appConfig, "isSplitOverlay") ? View.GONE : View.VISIBLE);
        } else {
            if (AppUtils.isMapListMode()) {
                setOverlayState(AnchorBottomSheetBehavior.STATE_HIDDEN);
                findViewById(R.id.overlay_layout).setVisibility(View.GONE);
            } else {
                setOverlayState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /**
     * Uses the app dialog style and stays cancelable. Within this class,
     * startOrStopCurrentLocationUpdate calls it only to hide the dialog.
     */
    private void showStyledProgress(boolean state, String message) {
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            if (android.os.Build.VERSION.SDK_INT < 21) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            progressDialog.setMessage(message);
        }

        if (state) {
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Same steps as setSourceLocation for the destination end, filling carShopLocationText,
     * destinationInput and destinationLocationJson.
     */
    private void setDestinationLocation(final double latitude, final double longitude) {
        if (latitude != 0.0 || longitude != 0.0) {
            destinationLatLng = new LatLng(latitude, longitude);
            rxLocationProvider.geocodeAsText(latitude, longitude, new LocationClient.AddressCallback() {
                @Override
                public void onText(String addressString) {
                    carShopLocationText.setText(addressString);
                    destinationInput.setText(addressString);
                    destinationInput.dismissDropDown();
                    try {
                        destinationLocationJson = new JSONObject();
                        destinationLocationJson.put("addressString", addressString);
                        destinationLocationJson.put("lat", latitude);
                        destinationLocationJson.put("long", longitude);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Counts down once for millis, then refreshes nearby places at the current location, after
     * which loadNearbyPlaces restarts it. With an interval of 30000 this refreshes roughly every
     * 30 seconds plus request time. currentLocation must be set when it fires.
     */
    private void startLocationTimer(int millis) {
        locationTimer = new CountDownTimer(millis, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                refreshNearbyPlaces(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        };
        locationTimer.start();
    }

    /**
     * Sends lat and long as strings, with the stored request under data, then clears
     * locationCallback. Without a callback or a location nothing is sent.
     */
    private void sendCurrentLocationToPage(final Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (location != null && !TextUtils.isEmpty(locationCallback)) {
                        JSONObject result = new JSONObject();
                        result.put("lat", String.valueOf(location.getLatitude()));
                        result.put("long", String.valueOf(location.getLongitude()));
                        result.put("data", uploadData);
                        AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, locationCallback, result);
                        locationCallback = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pans only when the point has left the visible region, so small moves do not jerk the camera.
     */
    private void keepInView(LatLng latLng) {
        try {
            if (latLng != null && !googleMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                googleMap.animateCamera(cameraUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * handleMediaUri passes the file extension here, and it reaches the page under fileName.
     */
    private void sendFileInfo(String mediaUrl, String offlineDataId) {
        sendFileInfoToPage(mediaUrl, offlineDataId, getUserDetails().getCallbackFunction());
    }

    /**
     * Method to build file name with current account domain's name and timestamp of server,
     * in order to avoid collision with other domain's files.
     *
     * @param fileNm file name to set on upload.
     * @return the file name to upload with
     */
    private String buildFileName(String fileNm) {
        // With an upload src the name becomes src + "_" + ChatUtils.now() + name, so src "abc" and
        // "x.jpg" give "abc_", then the time, then "x.jpg". Without one, the current milliseconds
        // are prefixed.
        try {
            // To rename file during upload.
            if (!TextUtils.isEmpty(getUserDetails().getSrc())) {
                return getUserDetails().getSrc() + "_" + ChatUtils.now() + fileNm;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return System.currentTimeMillis() + fileNm;
    }

    /**
     * Passing no body makes loadNearbyPlaces reload the overlay page after the response.
     */
    private void refreshNearbyPlaces(double latitude, double longitude) {
        loadNearbyPlaces(latitude, longitude, null);
    }

    /**
     * keepOverlayAtBottom pins the sheet: it keeps its peek height and cannot be dragged.
     * hideOverlayOnSwipe turns that off, resetting the peek to 0 and allowing drags. For example,
     * keepOverlayAtBottom true with hideOverlayOnSwipe false keeps the peek and locks dragging.
     * Hiding is allowed on phones.
     */
    private void setOverlayState(int state) {
        boolean keepAtBottom = AppUtils.getJsonBoolean(appConfig, "keepOverlayAtBottom");

        if (hideOverlayOnSwipe) {
            keepAtBottom = !hideOverlayOnSwipe;
        }
        if (!keepAtBottom) {
            setOverlayPeekHeight(0);
        }

        bottomSheetBehavior.setDraggable(!keepAtBottom);
        bottomSheetBehavior.setHideable(AppUtils.isPhone());

        bottomSheetBehavior.setState(state);
    }

    /**
     * Acts only when navigation is 1. The first location records its coordinates and, with
     * navFromCurrentLocation, becomes the route origin for loadRoute, then returns. Otherwise,
     * when tracking, the camera follows and the moving marker slides from the previous location to
     * the current one, which then becomes the previous one. The runnable reads currentLocation,
     * which onLocationUpdate sets before calling this.
     */
    private void handleTrackingLocation(final Location location) {
        // To enable or disable location change tracking.
        if (mapLocationModel.getNavigation() == 1) {
            if (isFirstLocation) {
                isFirstLocation = false;
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                if (mapLocationModel.getNavFromCurrentLocation() == 1) {
                    // Use the current location as route source.
                    mapLocationModel.setLatitude(location.getLatitude());
                    mapLocationModel.setLongitude(location.getLongitude());
                    loadRoute();

                    return;
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mapLocationModel.getTracking() == 1) {
                        keepInView(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                        // On the first tracked location, previous equals current, so the first
                        // animation stays in place.
                        if (previousLocation == null) {
                            previousLocation = currentLocation;
                        }
                        updateMovingMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()),
                                location.getBearing());
                        animateMarker(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), movingMarker);
                        previousLocation = currentLocation;
                    }
                }
            });
        }
    }

    /**
     * Stores the point as the selection, but skips geocoding and markers when either coordinate is
     * exactly 0. The address arrives later through reverse geocoding. A new marker uses the custom
     * image, or the drop-location pin on non-phone release builds, or the default icon; pin-view
     * mode adds none. An existing marker is just moved.
     */
    private void updateSourceMarker(LatLng latLng) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        if (latitude != 0.0 && longitude != 0.0) {
            rxLocationProvider.geocodeAsText(latitude, longitude, new LocationClient.AddressCallback() {
                @Override
                public void onText(String addressString) {
                    address = addressString;
                }
            });

            if (sourceMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.flat(true);

                markerOptions.anchor(0.5f, 0.5f);
                if (customMarkerBitmap != null && floatingPinMode != 1) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(customMarkerBitmap));
                    sourceMarker = googleMap.addMarker(markerOptions);
                } else if (floatingPinMode != 1 && !AppUtils.isPhone() && !AppUtils.isDebugBuild()) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.drop_location));
                }
                if (floatingPinMode != 1 && sourceMarker == null) {
                    sourceMarker = googleMap.addMarker(markerOptions);
                }
            } else {
                sourceMarker.setPosition(latLng);
            }
        }
    }

    /**
     * Appends a query starting with "?" that holds queryMode, token, secret, expiry, the user's
     * locale as domainName, and baseDomain, so the URL must not already have a query.
     * buildLocalPageUrl adds the model's query string after this.
     */
    private String appendAuthParams(String url) {
        StringBuilder sb = new StringBuilder(url);
        PreferenceStore preferenceStore = new PreferenceStore(this);
        String tokenKey = preferenceStore.getString("authToken");
        String secretKey = preferenceStore.getString("authSecretKey");

        sb.append("?");
        sb.append("queryMode=mylist");
        sb.append("&tokenKey=");
        sb.append(tokenKey);
        sb.append("&secretKey=");
        sb.append(secretKey);
        sb.append("&expiredTime=");
        sb.append(preferenceStore.getLong("expiredTime"));

        UserProfile user = UserProfile.loadCurrent(this);
        if (user != null) {
            sb.append("&domainName=");
            sb.append(user.getLocale());
        }

        sb.append("&baseDomain=").append(SettingsManager.getSettings().getBaseDomain());

        return sb.toString();
    }

    /**
     * Posts the coordinates as strings to the model's apiName; the response is ignored.
     */
    private void sendLocationUpdate(double latitude, double longitude) {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("longitude", String.valueOf(longitude));
            bodyJson.put("latitude", String.valueOf(latitude));


            ChatSearchEvent chatSearch = new ChatSearchEvent(this, mapLocationModel.getApiName());

            chatSearch.setExtraParams(bodyJson);
            chatSearch.setLooper(Looper.getMainLooper());

            chatSearch.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object data, ClientEvent clientEvent) {

                }
            });

            chatSearch.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One round of the tracking loop: a countdown of secs seconds. When it finishes while online,
     * it posts lastLocation and starts the next round from the response; without a location it
     * starts the next round directly. Going offline ends the loop at the next finish. With
     * timerInterval 5, each round waits 5000 ms plus the request time.
     */
    private void startTrackingTimer(final int secs)
    {
        overlayTimer = new CountDownTimer(secs * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                System.out.println("status : "+ isTrackingOnline);
                if (!isTrackingOnline)
                {
                    cancelTrackingTimer();
                    return;
                }

                if(lastLocation!=null)
                {
                    // The next round starts only when this response arrives, so slow responses
                    // stretch the interval.
                    GeoListRequest.start(MapsAppCompactActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude(), apiName, trackingStatus, new ResponseListener() {
                        @Override
                        public void onResponse(ApiError error, Object data, ClientEvent clientEvent) {
                            cancelTrackingTimer();
                            startTrackingTimer(secs);
                        }
                    }, false, new JSONObject());
                    return;
                }
                startTrackingTimer(secs);
            }
        };

        overlayTimer.start();
    }

    /**
     * Blocking English-locale reverse geocode of a tapped or centred point. On a result it sets
     * address, the coordinates and the source marker, fills the search field, and in
     * showOnlyMyLocation mode fills the my-location field too. No result changes nothing.
     */
    private void updateAddressFromLatLng(LatLng latLng) {
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        List<Address> addresses;
        if (Geocoder.isPresent()) {
            try {
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses.size() > 0) {
                    Address place = addresses.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
                        sb.append(place.getAddressLine(i));
                        sb.append(" ");
                    }

                    address = sb.toString();
                    latitude = latLng.latitude;
                    longitude = latLng.longitude;
                    updateSourceMarker(latLng);

                    searchAddressInput.setText(sb);
                    searchAddressInput.dismissDropDown();

                    if (showOnlyMyLocation) {
                        myLocationInput.setText(sb);
                        myLocationInput.dismissDropDown();
                    }
                }
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * An empty page name loads nothing; the built URL is decoded before loading.
     */
    private void loadOverlayPage(String mapUrl) {
        if (!TextUtils.isEmpty(mapUrl)) {
            webView.loadUrl(Uri.decode(buildLocalPageUrl(mapUrl)));
        }
    }

    /**
     * Resolves both paths canonically and accepts only names strictly below the app directory.
     * "a/b.png" passes and "../x" resolves outside and fails. An empty name resolves to the
     * directory itself and also fails, because the check needs a trailing separator. I/O errors
     * count as outside.
     */
    private boolean isInsideAppDirectory(String fileName) {
        try {
            File base = AppUtils.getAppDirectory().getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a file URI for the page in the app directory, then appends the auth parameters and,
     * as is, the model's query string.
     */
    private String buildLocalPageUrl(String pageName) {
        String url = appendAuthParams(Uri.fromFile(new File(AppUtils.getAppDirectory() + File.separator + pageName)).toString());
        return !TextUtils.isEmpty(mapLocationModel.getQueryString()) ? (url + mapLocationModel.getQueryString()) : url;
    }

    /**
     * Start native map or navigation with the data passed in json string.
     *
     * @param config JSON data
     */
    private void handleMapConfig(String config) {
        // Reads isShowWaze into wazeMode. With openMapApp and showDirections, it opens directions
        // between the model's coordinates, or, for an address, opens them once a location exists.
        // Without showDirections it opens a map at the coordinates or the address. The request is
        // then stored as userDetails in either case.
        try {
            JSONObject reqParamJson = new JSONObject(config);
            MapLocationModel appInfo = parseMapLocationModel(reqParamJson);

            wazeMode = AppUtils.getJsonInt(reqParamJson, "isShowWaze");

            if (appInfo != null) {
                appInfo.setRawJson(config);
                if (appInfo.isOpenMapApp()) {
                    if (appInfo.getShowDirections() == 1) {
                        if (TextUtils.isEmpty(appInfo.getAddressString())) {
                            AppUtils.openDirections(this, appInfo.getLatitude(), appInfo.getLongitude(), appInfo.getDestLatitude(), appInfo.getDestLongitude());
                        } else {
                            pendingAddress = appInfo.getAddressString();
                            if (lastLocation != null) {
                                navigateToPendingAddress();
                            } else {
                                // Without GPS the settings dialog is shown; an OK result starts
                                // updates in onActivityResult case 1.
                                if (isGpsEnabled()) {
                                    if (checkPlayServices()) {
                                        rxLocationProvider.startLocationUpdates();
                                    }
                                } else {
                                    requestLocationSettings();
                                }
                            }
                        }
                    } else if (!appInfo.isPlotAddressLocation() && TextUtils.isEmpty(appInfo.getAddressString())) {
                        AppUtils.openMap(this, appInfo.getLatitude(), appInfo.getLongitude());
                    } else {
                        AppUtils.openMapForAddress(this, appInfo.getAddressString());
                    }
                }

                AppSettings settings = new AppSettings();
                settings.setRawJson(config);
                settings.setProfile(appInfo);

                setUserDetails(settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the callback and offline data id, then builds and sends the media summary. Called
     * from the bridge thread, it blocks there while uploads finish.
     */
    private void handleOfflineMediaDetails(String offlineData) {
        try {
            JSONObject result = new JSONObject(offlineData);

            AppSettings appInfo = new AppSettings();
            appInfo.setCallbackFunction((String) AppUtils.getJsonValue(result, "nextButtonCallback"));
            appInfo.setOfflineDataId(AppUtils.getJsonString(result, "offlineDataID"));
            appInfo.setRawJson(offlineData);

            setUserDetails(appInfo);
            sendOfflineMediaResult();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the upload request into a new AppSettings. offlineDataID replaces mediaTimestamp when
     * present, and step sets mediaStep. A non-numeric step throws before setUserDetails, so the
     * previous userDetails stay in force.
     */
    private void parseUploadConfig(String config) {
        try {
            JSONObject reqParamJson = new JSONObject(config);

            AppSettings appInfo = new AppSettings();
            appInfo.setAppId((String) AppUtils.getJsonValue(reqParamJson, "appID"));
            appInfo.setCallbackFunction((String) AppUtils.getJsonValue(reqParamJson, "callbackFunction"));
            appInfo.setSrc((String) AppUtils.getJsonValue(reqParamJson, "src"));
            appInfo.setInstructionText((String) AppUtils.getJsonValue(reqParamJson, "instructionText"));
            appInfo.setSkipCamera(AppUtils.getJsonBoolean(reqParamJson, "skipCamera"));
            appInfo.setSkipLibrary(AppUtils.getJsonBoolean(reqParamJson, "skipLibrary"));
            appInfo.setLoadPhotoEditor(AppUtils.getJsonBoolean(reqParamJson, "LoadPhotoEditor"));
            appInfo.setDrawing(AppUtils.getJsonBoolean(reqParamJson, "isDrawing"));
            appInfo.setProfileImage(AppUtils.getJsonBoolean(reqParamJson, "isProfileImage"));
            appInfo.setProfileUploadStart(AppUtils.getJsonBoolean(reqParamJson, "isProfileUploadStart"));
            appInfo.setColorCode(reqParamJson.has("colorCode") ? reqParamJson.getString("colorCode") : "#448aff");
            appInfo.setMapPlan(AppUtils.getJsonBoolean(reqParamJson, "isMapPlan"));
            appInfo.setCanCropImage(AppUtils.getJsonBoolean(reqParamJson, "canCropImage"));
            appInfo.setPageTitle((String) AppUtils.getJsonValue(reqParamJson, "pageTitle"));
            appInfo.setShowCaption(Boolean.valueOf(AppUtils.getJsonBoolean(reqParamJson, "showCaption")).booleanValue());
            appInfo.setCaption(AppUtils.getJsonString(reqParamJson, "caption"));


            String offlineDataId = AppUtils.getJsonString(reqParamJson, "offlineDataID");
            appInfo.setWaitForResponse(AppUtils.getJsonBoolean(reqParamJson, "isWaitForResponse"));

            appInfo.setDefaultCamera(AppUtils.getJsonBoolean(reqParamJson, "isDefaultCamera"));

            appInfo.setDocumentsOnly(AppUtils.getJsonBoolean(reqParamJson, "isDocumentsOnly"));
            appInfo.setDocumentsUpload(AppUtils.getJsonBoolean(reqParamJson, "isDocumentsUpload"));
            appInfo.setFrontCamera(AppUtils.getJsonBoolean(reqParamJson, "isFrontCamera"));
            appInfo.setAudioRecording(AppUtils.getJsonBoolean(reqParamJson, "isAudioRecording"));
            appInfo.setRectangle(AppUtils.getJsonBoolean(reqParamJson, "isRectangle"));

            String step = AppUtils.getJsonString(reqParamJson, "step");
            if (!TextUtils.isEmpty(offlineDataId)) {
                mediaTimestamp = offlineDataId;
            }

            if (!TextUtils.isEmpty(step)) {
                mediaStep = Integer.parseInt(step);
            }

            // The settings' offline data id is the page's offlineDataID or, when there is none,
            // the current media timestamp.
            appInfo.setOfflineDataId(mediaTimestamp);
            appInfo.setRawJson(config);

            setUserDetails(appInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the overlay WebView's settings and bridge for the drawer page, then loads the
     * decoded URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initNavDrawerWebView(String mapUrl) {
        navDrawerWebView = (WebView) findViewById(R.id.navdrawerWebview);


        WebSettings webSettings = navDrawerWebView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setJavaScriptEnabled(true);

        configureDrawerWebView();
        navDrawerWebView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }


        navDrawerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        navDrawerWebView.setWebChromeClient(new WebChromeClient() {
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for higher api versions.
            navDrawerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            navDrawerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        navDrawerWebView.loadUrl(Uri.decode(mapUrl));
    }

    // Loads the marker bitmaps in the background.
    private void createBitmapLoadTask() {
        // Loads the car, custom marker and route icons off the main thread because their downloads
        // block. Markers drawn before this finishes use the default icons.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                loadCarBitmap();
                loadCustomMarkerBitmap();
                loadRouteMarkerBitmaps();
                return null;
            }
        }.execute();
    }

    /**
     * With plotLocation 1, the model's coordinates become the selection and the camera zooms
     * there.
     */
    private void showDefaultLocation() {
        if (mapLocationModel.getPlotLocation() == 1) {
            updateSourceMarker(new LatLng(mapLocationModel.getLatitude(), mapLocationModel.getLongitude()));
            animateToLocation(new LatLng(mapLocationModel.getLatitude(), mapLocationModel.getLongitude()));
        }
    }

    /**
     * Geocodes the model's address string on the calling thread; no match leaves the map as it is.
     */
    private void showAddressLocation() {
        if (mapLocationModel.isPlotAddressLocation()) {
            LatLng addressLatLng = getLatLngFromAddress(this, mapLocationModel.getAddressString());
            if (addressLatLng != null) {
                updateSourceMarker(addressLatLng);

                animateToLocation(addressLatLng);
            }
        }
    }

    /**
     * Returns to the caller with the model JSON flagged isRightMenuClick, plus bridge data.
     */
    private void sendRightMenuClick() {
        try {
            JSONObject bundle = new JSONObject(mapLocationModel.getRawJson());
            bundle.put("isRightMenuClick", true);
            finishWithResult(RESULT_OK, appendBridgeData(bundle));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and applies appConfig styling. It needs appConfig and mapLocationModel, and
     * must finish before initOverlayWebView, which uses bottomSheetBehavior.
     */
    private void initViews() {

        mapView = (MapView) findViewById(R.id.map);
        floatingPinView = (ImageView) findViewById(R.id.imageView_map_floating_pin);
        // When present, isShowFloatingPin overrides the pin mode set from map list mode.
        if(!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "isShowFloatingPin")))
        {
            try {
                floatingPinMode = AppUtils.getJsonInt(appConfig, "isShowFloatingPin");
            } catch (Exception e) {
                e.printStackTrace();
            }
            floatingPinView.setVisibility(floatingPinMode == 1 ? View.VISIBLE : View.GONE);
        }

        overlayBar = (FrameLayout) findViewById(R.id.frameLayout_overlay_bar);
        overlayHandle = (ImageView) findViewById(R.id.imageView_overlay_handle);
        if (!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "overlaybarcolor"))) {
            overlayBar.setBackgroundColor(Color.parseColor(AppUtils.getJsonString(appConfig, "overlaybarcolor")));
        }

        if (!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "overlayhandlercolor"))) {
            overlayHandle.setBackgroundColor(Color.parseColor(AppUtils.getJsonString(appConfig, "overlayhandlercolor")));
        }

        globeIcon = (ImageView) findViewById(R.id.imageView_globe);
        if (AppUtils.isPhone()) {
            globeIcon.setVisibility(View.VISIBLE);
        } else {
            globeIcon.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "showoverlaybar"))) {
            overlayBar.setVisibility(AppUtils.getJsonBoolean(appConfig, "showoverlaybar") ? View.VISIBLE : View.GONE);
        }
        if (AppUtils.isPhone()) {
            overlayBar.setVisibility(View.GONE);
        } else {
            overlayBar.setVisibility(View.VISIBLE);
        }

        searchAnythingLayout = (RelativeLayout) findViewById(R.id.relativeLayout_search_anything);
        searchAnythingInput = (AutoCompleteTextView) findViewById(R.id.editText_search_anything);
        // This field does not search on this screen; tapping it returns to the caller through
        // onClick.
        if (AppUtils.getJsonBoolean(appConfig, "isShowAnythingSearchLayout")) {
            searchAnythingLayout.setVisibility(View.VISIBLE);
            searchAnythingInput.setHint(AppUtils.getJsonString(appConfig, "searchAnythingHint"));
        }


        tabLayout = (TabLayout) findViewById(R.id.tabs);
        searchButton = (ImageButton) findViewById(R.id.button_search_teacher);
        CardView overlayLayoutParent = (CardView) findViewById(R.id.overlay_layout);
        overlayLayoutParams = (CoordinatorLayout.LayoutParams) overlayLayoutParent.getLayoutParams();
        bottomSheetBehavior = (AnchorBottomSheetBehavior) overlayLayoutParams.getBehavior();


        // overlayheight is a percentage of the screen height: the peek takes that share and the
        // anchor the rest. On a 2000-pixel screen with overlayheight 30, the peek is 600 and the
        // anchor 1400.
        int peekHeight = 0;
        try {
            if (AppUtils.getJsonInt(appConfig, "overlayheight") != 0) {
                int overlayHeight = 100 - AppUtils.getJsonInt(appConfig, "overlayheight");
                peekHeight = AppUtils.getScreenHeight() * AppUtils.getJsonInt(appConfig, "overlayheight") / 100;
                setOverlayPeekHeight(peekHeight);
                bottomSheetBehavior.setAnchorHeight(AppUtils.getScreenHeight() * overlayHeight / 100);
            } else {
                peekHeight = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Phones replace those values with set shares: on a 2000-pixel screen the peek is 600 and
        // the anchor 1200.
        if (AppUtils.isPhone()) {
            peekHeight = AppUtils.getScreenHeight() * 30 / 100;
            setOverlayPeekHeight(peekHeight);
            bottomSheetBehavior.setAnchorHeight(AppUtils.getScreenHeight() * 60 / 100);
        }
        // Remembered so the keyboard-hidden listener can restore it.
        overlayPeekHeight = peekHeight;

        bottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomLayout.getLayoutParams();
        // Lifts the bottom layout by the button height when the overlay is kept at the bottom.
        if (AppUtils.getJsonBoolean(appConfig, "keepOverlayAtBottom")) {
            layoutParams.setMargins(0, 0, 0, (int) AppUtils.getDimension(R.dimen.overlay_above_btn_height));
            bottomLayout.setLayoutParams(layoutParams);
        }

        bottomButton = (Button) findViewById(R.id.button_bottom);
        bottomButton.setText(mapLocationModel.getBottomButtonText());

        bottomButtonLayout = (LinearLayout) findViewById(R.id.bottom_button_layout);
        bottomButtonLayout.setBackgroundDrawable(ThemeUtils.getBubbleDrawable(this, AuthenticatedUser.getInstance(), AppUtils.getJsonString(appConfig, "bottomButtonColor")));
        bottomButtonLayout.setVisibility(mapLocationModel.getShowBottomButton() == 1 ? View.VISIBLE : View.GONE);

        boolean isWrapContent = AppUtils.getJsonBoolean(appConfig, "isWrapContent");
        String appConfigIcon = AppUtils.getJsonString(appConfig, "bottomButtonIconName");
        FrameLayout.LayoutParams bottomLayoutParams = (FrameLayout.LayoutParams) bottomButtonLayout.getLayoutParams();


        // Wrap-content mode sizes the button to its content with no side margins. Otherwise it
        // spans the width, with 16 dp on the left and 44 dp on the right.
        bottomLayoutParams.width = isWrapContent ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
        bottomLayoutParams.rightMargin = (int) AppUtils.dpToPx(isWrapContent ? 0.0F : 44.0F, this);
        bottomLayoutParams.leftMargin = (int) AppUtils.dpToPx(!isWrapContent ? 16.0F : 0.0F, this);
        bottomButtonLayout.setLayoutParams(bottomLayoutParams);

        ImageView iconImageView = (ImageView) findViewById(R.id.bottom_btn_icon);
        if (!TextUtils.isEmpty(appConfigIcon)) {
            iconImageView.setImageDrawable(AppUtils.loadDrawable(this, appConfigIcon));
            iconImageView.setVisibility(View.VISIBLE);
        }

        myLocationButton = (FloatingActionButton) findViewById(R.id.my_custom_location_button);

        listButton = (FloatingActionButton) findViewById(R.id.floating_button_list);
        if (isListEnabled) {
            listButton.setVisibility(View.VISIBLE);
            listButton.setImageDrawable(AppUtils.getTintedDrawable(this, R.drawable.ic_list_mobo, ""));
        } else {
            listButton.setVisibility(View.GONE);
        }


        searchAddressInput = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_search_address);
        myLocationInput = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_my_location);
        sourceInput = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_search_address_source);
        destinationInput = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_search_address_destination);
        // These read sourceInput and destinationInput, so they run after those lookups.
        initLocationCard();
        initMyLocationOnlyCard();

        // canSearchLocation switches the card between editable inputs and plain text labels;
        // without the key the layout defaults stay.
        if(!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "canSearchLocation")))
        {
            if(AppUtils.getJsonBoolean(appConfig, "canSearchLocation"))
            {
                sourceInput.setVisibility(View.VISIBLE);
                destinationInput.setVisibility(View.VISIBLE);
                myLocationText.setVisibility(View.GONE);
                carShopLocationText.setVisibility(View.GONE);
            }
            else
            {
                sourceInput.setVisibility(View.GONE);
                destinationInput.setVisibility(View.GONE);
                myLocationText.setVisibility(View.VISIBLE);
                carShopLocationText.setVisibility(View.VISIBLE);
            }
        }
        // The address search shows only in selection mode, and a rightMenu config hides it again
        // in onCreateOptionsMenu.
        searchAddressInput.setVisibility(mapLocationModel.getSelectLocation() == 1 ? View.VISIBLE : View.GONE);
        searchByKeyInput = (AutoCompleteTextView) findViewById(R.id.edittext_search_by_key);
        clearSearchIcon = (ImageView) findViewById(R.id.imageView_clear_search_text);
        searchByKeyLayout = (LinearLayout) findViewById(R.id.search_by_key_layout);

        searchByKeyInput.setHint(mapLocationModel.getSearchPlaceholder());
        ((TextView) findViewById(R.id.textview_search_label)).setText(mapLocationModel.getSearchTitle());
        ((TextView) findViewById(R.id.textview_search_label)).setVisibility(!TextUtils.isEmpty(mapLocationModel.getSearchTitle()) ? View.VISIBLE : View.GONE);
        initCloseOverlayButton();

        // Hides the toolbar when the sheet expands, unless the header is set as fixed. It restores
        // the toolbar when the sheet settles at anchor or collapsed after having been expanded.
        // For example, expanded then anchor restores it and records anchor; a later move to
        // collapsed sees anchor and returns early.
        bottomSheetBehavior.setBottomSheetCallback(new AnchorBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Ignore dragging
                if (newState == AnchorBottomSheetBehavior.STATE_DRAGGING) {
                    return;
                }
                if (newState == AnchorBottomSheetBehavior.STATE_EXPANDED && !AppUtils.isHeaderFixed()) {
                    // Hide action bar
                    bottomSheetBehavior.setToolbarShown(false);
                    MapsAppCompactActivity.this.invalidateOptionsMenu();
                    lastSheetState = newState;
                }
                if ((newState == AnchorBottomSheetBehavior.STATE_ANCHOR || newState == AnchorBottomSheetBehavior.STATE_COLLAPSED) && lastSheetState != AnchorBottomSheetBehavior.STATE_COLLAPSED) {
                    if (lastSheetState == AnchorBottomSheetBehavior.STATE_ANCHOR) {
                        return;
                    }
                    // Restore action bar
                    bottomSheetBehavior.setToolbarShown(true);
                    MapsAppCompactActivity.this.invalidateOptionsMenu();
                    lastSheetState = newState;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }


        });
    }

    /**
     * Shows the my-location-only card when showOnlyMyLocationCard is set.
     */
    private void initMyLocationOnlyCard() {
        showOnlyMyLocation = AppUtils.getJsonBoolean(appConfig, "showOnlyMyLocationCard");
        ((CardView) findViewById(R.id.cardview_only_my_location)).setVisibility(showOnlyMyLocation ? View.VISIBLE : View.GONE);
    }

    /**
     * Tapping a label or focusing an input chooses which end the camera-idle listener fills;
     * focusing also collapses the overlay and pans to that end if it is known. When getJsonString
     * returns non-null for canEditMyLocationOnCard, the keyboard appearing drops the peek to 0 and
     * collapses the sheet, and the keyboard hiding restores the peek and anchors the sheet.
     */
    private void initLocationCard() {
        myLocationCard = (CardView) findViewById(R.id.cartView_my_location);
        myLocationText = (TextView) findViewById(R.id.textView_my_location);
        carShopLocationText = (TextView) findViewById(R.id.textview_car_shop_location);
        sourceTitleText = (TextView) findViewById(R.id.textView_source_title);
        destinationTitleText = (TextView) findViewById(R.id.textView_destination_title);

        if (!AppUtils.isBlank(AppUtils.getJsonString(appConfig, "sourceTitle"))) {
            sourceTitleText.setText(AppUtils.getJsonString(appConfig, "sourceTitle"));
        }

        if (!AppUtils.isBlank(AppUtils.getJsonString(appConfig, "destinationTitle"))) {
            destinationTitleText.setText(AppUtils.getJsonString(appConfig, "destinationTitle"));
        }


        boolean shouldShowLocationCard = AppUtils.getJsonBoolean(appConfig, "shouldShowLocationCard");
        myLocationCard.setVisibility(shouldShowLocationCard ? View.VISIBLE : View.GONE);

        myLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSourceFocused = true;
            }
        });
        carShopLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSourceFocused = false;
            }
        });

        sourceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {


                if (b) {
                    setOverlayState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
                    isSourceFocused = true;
                    if (sourceLatLng != null) {
                        moveCamera(sourceLatLng);
                    }
                }
            }
        });

        destinationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {


                if (b) {
                    setOverlayState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
                    isSourceFocused = false;
                    if (destinationLatLng != null) {
                        moveCamera(destinationLatLng);
                    }
                }
            }
        });

        KeyboardVisibilityDetector keyboardVisibilityDetector = new KeyboardVisibilityDetector();
        keyboardVisibilityDetector.attachListener(sourceInput, new KeyboardVisibilityDetector.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                if (AppUtils.getJsonString(appConfig, "canEditMyLocationOnCard") != null) {
                    setOverlayPeekHeight(0);
                    setOverlayState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onKeyboardHidden() {
                if (AppUtils.getJsonString(appConfig, "canEditMyLocationOnCard") != null) {
                    setOverlayPeekHeight(overlayPeekHeight);
                    setOverlayState(AnchorBottomSheetBehavior.STATE_ANCHOR);
                }
            }
        });
    }

    /**
     * Visible only when showOverlayButton is true. It is tinted with headerButtonColor from
     * IntegrationLoader.commandsJson when one is set.
     */
    private void initCloseOverlayButton() {
        closeOverlayButton = (ImageButton) findViewById(R.id.btn_close_overlay);
        closeOverlayButton.setVisibility(showOverlayButton ? View.VISIBLE : View.GONE);
        closeOverlayButton.setOnClickListener(this);

        String headerButtonsColor = AppUtils.getJsonString(IntegrationLoader.commandsJson, "headerButtonColor");
        if (!TextUtils.isEmpty(headerButtonsColor)) {
            closeOverlayButton.setImageTintList(ColorStateList.valueOf(Color.parseColor(headerButtonsColor)));
        }
    }

    /**
     * One adapter serves all four place inputs.
     */
    private void initAutoCompleteAdapters() {
        suggestionAdapter = new PlacesAutoCompleteAdapter(context, android.R.layout.simple_list_item_1);
        searchAddressInput.setAdapter(suggestionAdapter);

        myLocationInput.setAdapter(suggestionAdapter);
        sourceInput.setAdapter(suggestionAdapter);
        destinationInput.setAdapter(suggestionAdapter);
    }

    /**
     * Method to initialize filter list view
     * and to add listeners for user interactions
     */
    private void initSearchByKeyList() {
        // Rebuilds the key search list from the latest response each time one arrives. Picking an
        // item hides the panel, filters the markers by its text, and zooms to its coordinates,
        // read longitude first as in showPlaces.
        try {
            if (mapLocationModel.getSearchAutoComplete() == 1) {
                // Load array data into the list view
                final JsonListAdapter searchAdapter = new JsonListAdapter(context, android.R.layout.simple_list_item_1);
                searchAdapter.setSearchKey(mapLocationModel.getSearchKey());

                JSONArray data = (JSONArray) AppUtils.getJsonValue(responseData, "data");
                searchAdapter.setItems(data);

                // Handle list view item's click and pick the selected item.
                searchByKeyInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                        showSearchByKey(false);
                        searchByKeyInput.setText(AppUtils.getJsonString(searchAdapter.getJsonItem(index), mapLocationModel.getSearchKey()));

                        showPlaces(responseData, searchByKeyInput.getText().toString());
                        try {
                            JSONArray searchCoordArray = (JSONArray) AppUtils.getJsonValue((JSONObject) AppUtils.getJsonValue(searchAdapter.getJsonItem(index),
                                    mapLocationModel.getLocationKey()), "coordinates");
                            double latitude = searchCoordArray.getDouble(1);
                            double longitude = searchCoordArray.getDouble(0);
                            animateToLocation(new LatLng(latitude, longitude));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                searchByKeyInput.setAdapter(searchAdapter);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to set listeners to respective view
     * components to handle user action.
     */
    private void initListeners() {
        // Besides the shared place listener, myLocationInput gets its own handler. It moves the
        // marker and camera but does not reload places or hide the keyboard.
        bottomButton.setOnClickListener(this);
        bottomButtonLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearSearchIcon.setOnClickListener(this);
        searchAnythingInput.setOnClickListener(this);


        searchAddressInput.setOnItemClickListener(placeItemClickListener);
        sourceInput.setOnItemClickListener(placeItemClickListener);
        destinationInput.setOnItemClickListener(placeItemClickListener);

        myLocationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                selectedPrediction = (PlacePrediction) adapterView.getAdapter().getItem(position);

                // Make rest request for fetching data of selected place
                HttpFetchTask.FetchCallback fetchCallback = new HttpFetchTask.FetchCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(JSONObject jsonObject) {
                        if (jsonObject != null) {
                            try {
                                JSONObject geometryJson = jsonObject.getJSONObject("result").getJSONObject("geometry");
                                JSONObject locationJson = geometryJson.getJSONObject("location");
                                LatLng location = new LatLng(locationJson.getDouble("lat"), locationJson.getDouble("lng"));
                                latitude = location.latitude;
                                longitude = location.longitude;
                                updateSourceMarker(location);
                                moveCamera(location);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                HttpFetchTask httpFetchTask = new HttpFetchTask();
                httpFetchTask.setCallback(fetchCallback);
                httpFetchTask.execute(new String[]{buildPlaceDetailsUrl(selectedPrediction.getPlaceId())});
            }
        });


        searchAddressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The first tab hides the key search and any other tab shows it.
                showSearchByKey(tab.getPosition() == 0 ? false : true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        searchByKeyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text redraws all places and hides the clear icon.
                if (TextUtils.isEmpty(s)) {
                    // When search text is cleared by user then reshow markers
                    showPlaces(responseData, null);
                    clearSearchIcon.setVisibility(View.GONE);
                } else {
                    clearSearchIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchByKeyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's search action filters markers by the typed text; a blank entry
                // shows a prompt instead.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchByKeyInput.getText().toString().trim())) {
                        showPlaces(responseData, searchByKeyInput.getText().toString());
                        AppUtils.hideKeyboard(context, getWindow().getDecorView().getWindowToken());
                    } else {
                        Toast.makeText(context, "Please enter " + mapLocationModel.getSearchPlaceholder(), Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With GPS on, the button recentres on the last location and makes it the source.
                // With GPS off it asks for location to be enabled and restarts updates.
                if (isGpsEnabled()) {
                    if (currentLocation != null) {
                        moveCamera(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                        setSourceLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
                    }
                } else {
                    checkLocationSettings();
                    if (checkPlayServices()) {
                        rxLocationProvider.startLocationUpdates();
                    }
                }
            }
        });

        // The list button returns to the caller the same way as the right menu item.
        if (isListEnabled && listButton != null) {
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendRightMenuClick();
                }
            });
        }
    }

    /**
     * Tab titles fall back to string resources when the model leaves them empty, and the tabs show
     * only when showTab is 1.
     */
    private void initTabs() {
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText(!TextUtils.isEmpty(mapLocationModel.getTab1()) ? mapLocationModel.getTab1() : AppUtils.getString(R.string.near_me_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(!TextUtils.isEmpty(mapLocationModel.getTab2()) ? mapLocationModel.getTab2() : AppUtils.getString(R.string.search_teacher_tab)));
        tabLayout.setVisibility(mapLocationModel.getShowTab() != 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * The map arrives asynchronously in onMapReady; googleMap is null until then.
     */
    private void initMap() {
        mapView.getMapAsync(this);
    }

    /**
     * Sets the toolbar title, or the header logo when one is configured.
     *
     * @param title title text
     */
    public void setHeaderTitle(String title) {
        // Replaces the title's click listener on each call. Tapping the title returns to the
        // caller with isSearchbarClick, unless appConfig sets stopredirect to 1. A configured
        // headerLogo replaces the text.
        TextView textView = (TextView) toolbar.findViewById(android.R.id.text1);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (appConfig.has("stopredirect") && AppUtils.getJsonInt(appConfig, "stopredirect") == 1) {
                        return;
                    }

                    JSONObject bundle = new JSONObject(mapLocationModel.getRawJson());
                    bundle.put("isSearchbarClick", true);
                    JSONObject result = appendBridgeData(bundle);
                    finishWithResult(RESULT_OK, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView logoView = (ImageView) toolbar.findViewById(R.id.logoIcon);

        try {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setText(title);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).gravity = Gravity.LEFT;

            String headerLogo = AppUtils.getJsonString(new JSONObject(mapLocationModel.getRawJson()), "headerLogo");
            logoView.setImageDrawable(AppUtils.loadDrawable(this, headerLogo));
            if (!TextUtils.isEmpty(headerLogo)) {
                logoView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
            } else {
                logoView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
            ThemeUtils.applyTextColor(textView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to add bottom margin to map google logo and location button
     * and hide zoom control, compass to hide on loading.
     */
    private void configureMap() {
        // Enabling the location layer needs location permission, which the platform enforces with
        // a SecurityException. The map toolbar shows only when an address is being plotted.
        googleMap.setMyLocationEnabled(true);
        googleMap.setTrafficEnabled(false);
        googleMap.setIndoorEnabled(true);
        googleMap.setBuildingsEnabled(true);


        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        googleMap.getUiSettings().setCompassEnabled(false);

        googleMap.getUiSettings().setMapToolbarEnabled(mapLocationModel.isPlotAddressLocation());
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);

        googleMap.setOnMyLocationButtonClickListener(cameraIdleListener);
        // Looks up views inside the MapView by set ids and moves one of them to the bottom left
        // with 16 dp margins. The null checks make this do nothing when no such view exists.
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and place it on the bottom left
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_END, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            layoutParams.setMargins((int)AppUtils.getDimension(R.dimen.activity_horizontal_margin_16), 0, 0, (int)AppUtils.getDimension(R.dimen.activity_horizontal_margin_16));
        }

        // fix zoom controls
        if (mapView != null &&
                mapView.findViewById(4) != null) {
            // ZoomControl is inside of RelativeLayout
            RelativeLayout relativeLayoutZoomControls = (RelativeLayout) mapView.findViewById(4).getParent();
            // Sets that layout's right margin to the custom location button's measured width plus
            // 16 dp. The measured width is 0 if the button has not been measured yet.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    relativeLayoutZoomControls.getLayoutParams();

            params.rightMargin = myLocationButton.getMeasuredWidth() + (int)AppUtils.getDimension(R.dimen.activity_horizontal_margin_16);
        }

        // Untagged markers keep the default click behaviour. For tagged ones, markerClickCallback
        // 1 returns the place JSON to the caller. With markerClickShowOverlay instead, the overlay
        // opens and the page's onMarkerClick receives the place, the current location as strings
        // and bridge data. The place JSON is changed in place, so its tag keeps these keys.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try {

                    Object userData = marker.getTag();
                    if (userData == null) {
                        return false;
                    }

                    if (mapLocationModel.getMarkerClickCallback() == 1) {
                        if (marker != null && marker.getTag() != null) {
                            finishWithResult(RESULT_OK, (JSONObject) marker.getTag());
                        }
                    } else if (mapLocationModel.isMarkerClickShowOverlay()) {
                        showOverlay(true);
                        JSONObject markerData = (JSONObject) userData;
                        markerData.put("lat", String.valueOf(currentLocation.getLatitude()));
                        markerData.put("long", String.valueOf(currentLocation.getLongitude()));
                        JSONObject outputJson = appendBridgeData(markerData);

                        if (isListEnabled) {
                            rxLocationProvider.geocodeAsJson(mapCenterLatLng.latitude, mapCenterLatLng.longitude, new LocationClient.JsonCallback() {
                                @Override
                                public void onJson(JSONObject locationJson) {
                                    locationDict = locationJson;
                                }
                            });
                        }

                        AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, "onMarkerClick", outputJson);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Returning true in map list mode consumes the click, so the map neither centres
                // on the marker nor opens its info window.
                return AppUtils.isMapListMode();
            }
        });

        googleMap.setOnMapClickListener(mapClickListener);
    }

    /**
     * Taps hide the key search. Outside pin-view mode they set the selection by reverse geocoding
     * when selecting a location or in showOnlyMyLocation mode.
     */
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            showSearchByKey(false);
            if (floatingPinMode == 1) {
                return;
            }

            if (mapLocationModel.getSelectLocation() == 1 || showOnlyMyLocation) {
                updateAddressFromLatLng(latLng);
            }
        }
    };

    /**
     * With navigation 1, fetches driving directions between the model's source and destination in
     * the background behind the progress dialog. It then draws the route and its end markers and
     * frames them; a null or empty result leaves the map unchanged.
     */
    private void loadRoute() {
        if (mapLocationModel.getNavigation() == 1) {
            new AsyncTask<Void, Void, DirectionsResult>() {
                @Override
                protected DirectionsResult doInBackground(Void... voids) {
                    return fetchDirections(
                            new com.google.maps.model.LatLng(mapLocationModel.getLatitude(), mapLocationModel.getLongitude()),
                            new com.google.maps.model.LatLng(mapLocationModel.getDestLatitude(), mapLocationModel.getDestLongitude()),
                            TravelMode.DRIVING);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgress(true, "");
                }

                @Override
                protected void onPostExecute(DirectionsResult result) {
                    super.onPostExecute(result);
                    showProgress(false, "");
                    if (result != null && result.routes.length > 0) {
                        drawRoute(result, googleMap);
                        addRouteMarkers(result, googleMap);
                        fitRouteBounds(result.routes[0]);
                    }
                }
            }.execute();
        }
    }

    /**
     * Order matters here. The location client exists before onStart starts updates, and extras and
     * appConfig are read before the views use them. Views exist before the map and WebView set-up,
     * and mapView.onCreate receives the saved state after the map is requested.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_compact_activity);

        context = this;

        // Initialise the location client
        rxLocationProvider = new LocationClient(this, this);
        readIntentExtras();
        loadStaticMapPoints();
        initViews();
        initMap();
        mapView.onCreate(savedInstanceState);
        createBitmapLoadTask();
        initToolbar();
        initTabs();
        initListeners();
        initOverlayWebView();

        loadOverlayPage(mapLocationModel.getOverlayPage());
        initAutoCompleteAdapters();

        initNavigationDrawer();
    }

    /**
     * Geocodes the address on the calling thread, asking for up to 5 matches and using the first.
     * Returns null when nothing matches or the lookup fails.
     */
    public LatLng getLatLngFromAddress(Context context, String addressText) {
        Geocoder geocoder = new Geocoder(context);
        LatLng latLng;
        try {
            List<Address> addresses = geocoder.getFromLocationName(addressText, 5);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address place = addresses.get(0);
            place.getLatitude();
            place.getLongitude();
            latLng = new LatLng(place.getLatitude(), place.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
            latLng = null;
        }
        return latLng;
    }

    /**
     * Debug builds read a bundled points file into staticMapJson and return it. Release builds and
     * unparsable files return null.
     */
    public JSONObject loadStaticMapPoints() {
        if (AppUtils.isDebugBuild()) {
            String json = AppUtils.readFile(App.getInstance(), "points_baner_to_aundh.json");
            try {
                return staticMapJson = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public void setOverlayPeekHeight(int height) {
        bottomSheetBehavior.setPeekHeight(height);
    }

    /**
     * Returns a new empty AppSettings when none is stored. It is not kept, so values set on it are
     * lost.
     */
    public AppSettings getUserDetails() {
        return userDetails != null ? userDetails : new AppSettings();
    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Posted to the UI thread so bridge methods can call it.
     */
    public void closeDrawer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * A drawer locked closed cannot be swiped open.
     */
    public void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void setUserDetails(AppSettings userDetails) {
        this.userDetails = userDetails;
    }

    /**
     * Showing focuses the input and opens the keyboard; hiding closes the keyboard.
     */
    public void showSearchByKey(boolean show) {
        searchByKeyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            searchByKeyInput.requestFocus();
            AppUtils.showKeyboard(this);
            return;
        }
        AppUtils.hideKeyboard(this, searchByKeyInput.getWindowToken());
    }


    /**
     * on location change
     *
     * @param location on updated location.
     */
    @Override
    public void onLocationUpdate(final Location location) {
        // The location is stored and sent to a waiting page first. Tracking posts run next, and
        // then card-editing, pinned-location and nearby modes may each return before the general
        // camera and marker updates. currentLocation is stored even when the activity is no longer
        // alive.
        try {
            currentLocation = location;
            if (!AppUtils.isActivityAlive(this)) {
                return;
            }

            sendCurrentLocationToPage(location);
            // A selectedLocationFromSearch title set in appConfig takes precedence over the
            // reverse-geocoded address.
            if (!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "selectedLocationFromSearch"))) {
                setHeaderTitle(AppUtils.getJsonString(appConfig, "selectedLocationFromSearch"));
            } else {
                rxLocationProvider.geocodeAsText(currentLocation.getLatitude(), currentLocation.getLongitude(), new LocationClient.AddressCallback() {
                    @Override
                    public void onText(String addressString) {
                        latitude = currentLocation.getLatitude();
                        longitude = currentLocation.getLongitude();
                        setHeaderTitle(addressString);
                    }
                });
            }


            // Online tracking posts the first location at once and starts the timer loop from its
            // response. Once offline with a timer still set, the timer is cancelled, the
            // first-update flag is reset and updates stop.
            if (isTrackingOnline && !TextUtils.isEmpty(apiName)) {
                if (isFirstTrackingUpdate) {
                    GeoListRequest.start(MapsAppCompactActivity.this, location.getLatitude(), location.getLongitude(), apiName, trackingStatus, new ResponseListener() {
                        @Override
                        public void onResponse(ApiError error, Object data, ClientEvent clientEvent) {
                            startTrackingTimer(timerInterval);
                        }
                    }, false, new JSONObject());
                    isFirstTrackingUpdate = false;
                }
            } else if (overlayTimer != null) {
                cancelTrackingTimer();
                isFirstTrackingUpdate = true;
                if (rxLocationProvider != null) {
                    rxLocationProvider.stopLocationUpdates();
                }
            }


            // Card-editing mode uses the first location as the destination, then stops updates.
            if (AppUtils.getJsonBoolean(appConfig, "canEditMyLocationOnCard")) {
                animateToLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                setDestinationLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
                rxLocationProvider.stopLocationUpdates();
                return;
            }

            if (mapLocationModel.isPlotAddressLocation()) {
                return;
            }

            if (mapLocationModel.getPlotLocation() == 1) {
                // Do not update location when the map only shows a fixed pin
                return;
            }

            if (AppUtils.getJsonBoolean(appConfig, "isOtherNearbyLocation")) {
                if (isFirstNearbyLoad) {
                    animateToLocation(new LatLng(AppUtils.getJsonDouble(appConfig, "lat"), AppUtils.getJsonDouble(appConfig, "long")));
                    isFirstNearbyLoad = false;
                }
                return;
            }

            // From here the location drives navigation, the current marker, the first nearby load,
            // live tracking, selection, the my-location text, tracking posts and the route source,
            // each when its model flag enables it.
            animateToLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            if (location != null) {
                currentLocation = location;
                handleTrackingLocation(location);

                if (isFirstLocation && mapLocationModel.getShowCurrentMarker() == 1) {
                    updateSourceMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    animateToLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                }

                // Loads nearby places once, on the first location, and clears isFirstLocation so
                // later updates skip this.
                if (location != null && isFirstLocation && mapLocationModel.getLoadNearByPlaces() == 1) {
                    isFirstLocation = false;
                    animateToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    showProgress(true, "");
                    refreshNearbyPlaces(currentLocation.getLatitude(), currentLocation.getLongitude());
                }

                if (mapLocationModel.getLiveTracking() == 1) {
                    updateSourceMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                }

                // In case the map is loaded to select a location.
                if (mapLocationModel.getSelectLocation() == 1) {
                    // Selection mode needs one location. Updates stop, and the camera goes to
                    // appConfig's lat and long when both are positive, otherwise to the location.
                    rxLocationProvider.stopLocationUpdates();
                    if (AppUtils.getJsonDouble(appConfig, "lat") > 0 && AppUtils.getJsonDouble(appConfig, "long") > 0) {
                        animateToLocation(new LatLng(AppUtils.getJsonDouble(appConfig, "lat"), AppUtils.getJsonDouble(appConfig, "long")));
                    } else {
                        animateToLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    }
                }

                // In showOnlyMyLocation mode one location fills the field, then updates stop.
                if (showOnlyMyLocation) {
                    rxLocationProvider.geocodeAsText(currentLocation.getLatitude(), currentLocation.getLongitude(), new LocationClient.AddressCallback() {
                        @Override
                        public void onText(String addressString) {
                            myLocationInput.setText(addressString);
                        }
                    });
                    myLocationInput.dismissDropDown();

                    rxLocationProvider.stopLocationUpdates();
                }

                if (mapLocationModel.getTracking() == 1) {
                    sendLocationUpdate(location.getLatitude(), location.getLongitude());
                }

                if (mapLocationModel.getNavFromCurrentLocation() == 1) {
                    setSourceLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To check device supported Google Play service version
     *
     * @return true when Google Play services are available
     */
    public boolean checkPlayServices() {
        // 0 is the success code. A problem the user can resolve shows the Play services error
        // dialog; anything else shows a toast.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int googleApiAvailability = apiAvailability.isGooglePlayServicesAvailable(this);

        if (googleApiAvailability == 0) {
            return true;
        } else if (apiAvailability.isUserResolvableError(googleApiAvailability)) {
            apiAvailability.getErrorDialog(this, googleApiAvailability, 0).show();
            return false;
        } else {
            Toast.makeText(this, "Cannot Connect To Play Services", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Older SettingsApi check through the location client's API client, handling the same two
     * status codes as requestLocationSettings.
     */
    public void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(rxLocationProvider.locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(rxLocationProvider.getApiClient(), builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        locationSettingsResult.getLocationSettingsStates();

                        switch (status.getStatusCode()) {
                            case 0:
                                break;
                            case 6:
                                try {
                                    // The resolution dialog's result comes back to
                                    // onActivityResult with request code 1.
                                    status.startResolutionForResult((Activity) context, 1);
                                } catch (IntentSender.SendIntentException e) {
                                }
                                break;
                            case 8502:
                                Toast.makeText(context, status.getStatusMessage(), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
    }

    /**
     * Parses the request, then opens the type dialog, the image picker, or the camera screen,
     * which allows the library unless skipLibrary is set. A parse failure leaves any earlier
     * userDetails in place; the null check stops here only when none was ever set.
     */
    public void loadNativeFileUpload(String message) {
        parseUploadConfig(message);

        if (userDetails == null) {
            return;
        }

        if (userDetails.isShowUploadTypeDialog()) {
            showUploadTypeDialog(userDetails);
            return;
        }

        if (userDetails.isSkipCamera()) {
            MediaLauncher.pickImage(this, null, userDetails.getPageTitle(), 7002);
        } else {
            boolean type = !userDetails.isSkipLibrary();
            MediaLauncher.launchSandriosCamera(this, type, userDetails.getInstructionText(), false, false, userDetails.canCropImage(), false, userDetails.isDefaultCamera(), userDetails.getRawJson());
        }
    }

    /**
     * Loads the style from raw resources. A parse failure is logged and the default style stays.
     */
    public void applyMapStyle() {
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            this, R.raw.google_map_style_map));

            if (!success) {
                Log.e("onMapReady", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("onMapReady", "Can't find style. Error: ", e);
        }
    }

    /**
     * Settings-client version of checkLocationSettings, used when GPS is off before a request that
     * needs a location.
     */
    public void requestLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(rxLocationProvider.locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            LocationSettingsResponse response = task.getResult(ApiException.class);
                            // All location settings are satisfied.
                        } catch (ApiException exception) {
                            switch (exception.getStatusCode()) {
                                case 6:
                                    // Location settings are not satisfied, but could be fixed by showing the user
                                    // a dialog.
                                    try {
                                        ((ResolvableApiException) exception).startResolutionForResult(
                                                MapsAppCompactActivity.this,
                                                1);
                                    } catch (IntentSender.SendIntentException | ClassCastException e) {
                                        // Ignore the error.
                                    }
                                    break;
                                case 8502:
                                    // Location settings can not be fixed, so no dialog is shown.
                                    Toast.makeText(MapsAppCompactActivity.this, "Setting change unavailable.", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Request code 7003 returns from sharing and reports to shareCallback. Other cases that break
     * reach handleMediaUri; those that return end without an upload. Case 1 restarts updates after
     * the settings dialog. Cases 100 and 7002 may first route through the preview screen with code
     * 368, cases 103 and 9006 take their URI from data, and case 7000 opens annotation. Only case
     * 1 checks the result code; the others decide from data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 7003) {
            try {
                if (!TextUtils.isEmpty(shareCallback)) {
                    AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, shareCallback, new JSONObject().put("activityType", lastActivityType));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        switch (requestCode) {
            // After the settings dialog, OK starts updates, and cancel shows a warning when GPS is
            // still off.
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (rxLocationProvider != null) {
                            rxLocationProvider.startLocationUpdates();
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        if (!isGpsEnabled()) {
                            Toast.makeText(context, "GPS is not enabled.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                return;
            case 100: {
                // The camera helper holds the URI of the photo it asked for. A path that cannot be
                // resolved means the capture produced nothing, and the method returns.
                mediaUri = fileHelper.getPhotoUri();
                String filePath = PathResolver.getPath(App.getInstance().getApplicationContext(), mediaUri);

                if (filePath == null) {
                    // Image capture failed
                    return;
                }

                // With cropping, the photo goes to the preview screen with request code 368 and is
                // uploaded when that screen returns.
                if (userDetails.canCropImage()) {
                    startActivityForResult(PreviewActivity.newIntent(this, 101, filePath, getUserDetails().canCropImage(),
                            getUserDetails().isShowCaption(), getUserDetails().getCaption(), true, true), 368);
                    return;
                }
            }
            break;
            case 103: {
                if (data == null) {
                    return;
                }

                // The picked URI is also handed to the camera helper, and this case then uploads
                // it.
                mediaUri = data.getData();
                fileHelper.setPhotoUri(mediaUri);
            }
            break;
            case 106: {
                // This case only shows the cropped path as a toast and returns without uploading.
                if (data == null) {
                    return;
                }

                Bundle extras2 = data.getExtras();
                if (extras2 != null) {

                    try {
                        Uri selectedImage = (Uri) extras2.getParcelable("return-data");
                        Toast.makeText(this, extras2.getString("cropped-image-path"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        LogUtils.logThrowable(TAG, e);
                    }
                }
            }
            return;
            case 368: {
                if (data == null) {
                    return;
                }

                // The preview screen returns the edited file path and the caption under its own
                // extra keys.
                String videoPath = data.getStringExtra("com.sandrios.sandriosCamera.camera_video_file_path");
                mediaCaption = data.getStringExtra("com.sandrios.sandriosCamera.CAPTION");
                // Check if the file was picked from gallery.
                boolean isFromGallery = data.getBooleanExtra("isFromGallery", false);

                // A gallery pick returned from the preview is sent back through the preview once
                // more before upload.
                if (isFromGallery) {
                    startActivityForResult(PreviewActivity.newIntent(this, 101, videoPath, getUserDetails().canCropImage(),
                            getUserDetails().isShowCaption(), getUserDetails().getCaption(), true, isFromGallery), 368);
                    return;
                }

                if (videoPath == null) {
                    return;
                }

                mediaUri = Uri.fromFile(new File(videoPath));
            }
            break;
            case 7000: {
                String imagePath = data.getStringExtra("imgPath");
                // Annotation writes to a new draw_ file named by the current time. isRectangle
                // chooses request code 9008 over 9006, and of the two only 9006 has a case here.
                File drawFile = new File(AppUtils.getAppDirectory() + File.separator + "draw_" + System.currentTimeMillis() + ".png");
                String pageTitle = userDetails != null ? userDetails.getPageTitle() : null;
                IPRectangleAnnotationActivity.start(this, imagePath, drawFile.getAbsolutePath(), pageTitle, userDetails.getColorCode(),
                        userDetails.isRectangle() ? 9008 : 9006);
            }
            return;
            case 7002: {
                String imagePath = data.getStringExtra("imgPath");
                if (imagePath == null) {
                    return;
                }

                if (userDetails.canCropImage()) {
                    startActivityForResult(PreviewActivity.newIntent(this, 101, imagePath, getUserDetails().canCropImage(),
                            getUserDetails().isShowCaption(), getUserDetails().getCaption(), true, true), 368);
                    return;
                }

                mediaUri = Uri.fromFile(new File(imagePath));
            }
            break;
            case 9006: {
                // The annotated image path comes back under save_file_path.
                String savedPath = data.getStringExtra("save_file_path");
                if (savedPath == null) {
                    return;
                }
                mediaUri = Uri.fromFile(new File(savedPath));
            }
            break;
            default:
                return;
        }

        handleMediaUri(mediaUri);
    }


    /**
     * Back first collapses an open sheet, then closes the drawer, then in selection mode returns
     * the selection. Otherwise it cancels, with appConfig as the result.
     */
    @Override
    public void onBackPressed() {
        // Collapse the overlay when it is expanded
        if (bottomSheetBehavior != null && (bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_ANCHOR || bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_EXPANDED)) {
            setOverlayState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
            return;
        }

        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }

        if (mapLocationModel.getSelectLocation() == 1) {
            finishWithResult(RESULT_OK, buildSelectedLocationJson());
            return;
        }

        finishWithResult(RESULT_CANCELED, appConfig);
        finish();
    }

    /**
     * Stops both timers. Clearing isTrackingOnline first makes any round that is already finishing
     * end the tracking loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        if (webView != null) {
            webView.destroy();
        }

        cancelLocationTimer();
        isTrackingOnline = false;
        cancelTrackingTimer();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * LocationClient callback. Null locations are ignored, and this is the only place lastLocation
     * is set.
     */
    @Override
    public void onLocation(Location location) {
        if (location != null) {
            lastLocation = location;
            onLocationUpdate(location);
        }
    }

    /**
     * Applies the style and map settings, then plots the configured points. readOnly 1 clears map
     * taps and skips the rest of the set-up. Otherwise the route loads now unless its origin waits
     * for the first location, the destination is set, and nearby and static data load as
     * configured.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        try {
            googleMap = map;

            // Set custom JSON styling to Google map here.
            applyMapStyle();

            // Hide compass, my location button and zoom controls from the map
            configureMap();

            // Move map marker to defined location
            showDefaultLocation();

            showAddressLocation();

            if (AppUtils.getJsonInt(appConfig, "readOnly") == 1) {
                googleMap.setOnMapClickListener((GoogleMap.OnMapClickListener) null);
                return;
            }

            // With navFromCurrentLocation 1, the route waits for handleTrackingLocation to make
            // the first location its origin.
            if (mapLocationModel.getNavFromCurrentLocation() != 1) {
                setSourceLocation(mapLocationModel.getLatitude(), mapLocationModel.getLongitude());
                // Draw route coordinates on map
                loadRoute();
            }

            setDestinationLocation(mapLocationModel.getDestLatitude(), mapLocationModel.getDestLongitude());

            // Other-nearby mode loads places around appConfig's lat and long and centres there,
            // instead of around the user.
            if (AppUtils.getJsonBoolean(appConfig, "isOtherNearbyLocation")) {
                showProgress(true, "Loading...");
                refreshNearbyPlaces(AppUtils.getJsonDouble(appConfig, "lat"), AppUtils.getJsonDouble(appConfig, "long"));
                animateToLocation(new LatLng(AppUtils.getJsonDouble(appConfig, "lat"), AppUtils.getJsonDouble(appConfig, "long")));
            }

            if (AppUtils.getJsonBoolean(appConfig, "loadStaticMapFromPoints")) {

                drawStaticRoute(googleMap, staticMapJson);
            }

            // loadPlacesAndRouteBoth keeps the route when places are drawn, because showPlaces
            // does not clear the map in that mode.
            if (AppUtils.getJsonBoolean(appConfig, "loadPlacesAndRouteBoth")) {
                showProgress(true, "");
                refreshNearbyPlaces(AppUtils.getJsonDouble(appConfig, "Latitude"), AppUtils.getJsonDouble(appConfig, "Longitude"));
            }

            if (isListEnabled || floatingPinMode == 1) {
                // When the camera settles, its target becomes the map centre and the selection. In
                // card-editing mode it fills the focused end of the card; otherwise the centre is
                // reverse-geocoded.
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        mapCenterLatLng = googleMap.getCameraPosition().target;
                        double latitude = mapCenterLatLng.latitude;
                        double longitude = mapCenterLatLng.longitude;
                        updateAddressFromLatLng(mapCenterLatLng);

                        MapsAppCompactActivity.this.latitude = latitude;
                        MapsAppCompactActivity.this.longitude = longitude;

                        if (AppUtils.getJsonBoolean(appConfig, "canEditMyLocationOnCard")) {
                            if (isSourceFocused) {
                                setSourceLocation(latitude, longitude);
                                return;
                            }
                            setDestinationLocation(latitude, longitude);
                            return;
                        }
                        updateAddressFromLatLng(mapCenterLatLng);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the points array as a 10-pixel polyline in mapRouteColor or #0361AD and marks the
     * first and last points. It frames them after a 2-second delay so the map has been laid out.
     */
    public void drawStaticRoute(GoogleMap map, JSONObject json) {
        try {
            JSONArray points = json.getJSONArray("points");
            if (points != null && points.length() > 0) {
                final LatLng src = new LatLng(points.getJSONObject(0).getDouble("lat"), points.getJSONObject(0).getDouble("lng"));
                final LatLng dest = new LatLng(points.getJSONObject(points.length() - 1).getDouble("lat"), points.getJSONObject(points.length() - 1).getDouble("lng"));
                PolylineOptions polylineOptions = new PolylineOptions()
                        .width(10.0F)
                        .color(Color.parseColor("#0361AD"))
                        .geodesic(true);
                // Add color to the map plan line route loaded.
                if (!TextUtils.isEmpty(AppUtils.getJsonString(appConfig, "mapRouteColor"))) {
                    polylineOptions.color(Color.parseColor(AppUtils.getJsonString(appConfig, "mapRouteColor")));
                }
                for (int i = 0; i < points.length(); i++) {
                    polylineOptions.add(new LatLng(points.getJSONObject(i).getDouble("lat"), points.getJSONObject(i).getDouble("lng")));
                }

                googleMap.addPolyline(polylineOptions);
                addPlaceMarker(src, "", "Source");
                addPlaceMarker(dest, "", "Destination");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fitBounds(src, dest);
                    }
                }, 2000L);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // mapView needs each lifecycle call forwarded; theming is applied after resume.
        mapView.onResume();
        super.onResume();

        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
        ThemeUtils.applyTabLayoutTheme(this, tabLayout, currentUser);
    }

    /**
     * Each time the screen becomes visible, it checks settings and restarts updates; onStop pauses
     * and stops them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkLocationSettings();
        if (checkPlayServices()) {
            rxLocationProvider.startLocationUpdates(); // Start location updates here.
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (rxLocationProvider != null) {
            rxLocationProvider.pauseLocationUpdates();
            rxLocationProvider.stopLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /*
       Create menu of header
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt on every invalidateOptionsMenu. The ids are 3 for filter, 2 for search, 1 for
        // list outside map list mode, and 4 for overlay collapse when showFullOverlayWithButtons
        // is set. With headerButtons, item 1 or item 4 shows depending on the sheet state. A
        // rightMenu hides the address search field.
        try {
            menu.clear();

            JSONObject rightMenuJson = (JSONObject) AppUtils.getJsonValue(appConfig, "rightMenu");
            if (rightMenuJson != null) {
                if (!TextUtils.isEmpty(AppUtils.getJsonString(rightMenuJson, "filterIcon"))) {
                    SubMenu filterSubMenu = menu.addSubMenu(0, 3, 0, AppUtils.getJsonString(rightMenuJson, ""));
                    filterSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    filterSubMenu.getItem().setIcon(AppUtils.loadIcon(this, AppUtils.getJsonString(rightMenuJson, "filterIcon"), 24, 24));

                    if (AppUtils.getJsonBoolean(rightMenuJson, "isGrayColor")) {
                        filterSubMenu.getItem().setIcon(AppUtils.tintIcon(this, AppUtils.loadIcon(this, AppUtils.getJsonString(rightMenuJson, "filterIcon"), 24, 24), "#828282"));
                    }
                }

                if (!TextUtils.isEmpty(AppUtils.getJsonString(rightMenuJson, "searchIcon"))) {
                    SubMenu searchSubMenu = menu.addSubMenu(0, 2, 0, AppUtils.getJsonString(rightMenuJson, ""));
                    searchSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchSubMenu.getItem().setIcon(AppUtils.loadIcon(this, AppUtils.getJsonString(rightMenuJson, "searchIcon"), 24, 24));
                }

                searchAddressInput.setVisibility(View.GONE);

                if (!AppUtils.isMapListMode() && !TextUtils.isEmpty(AppUtils.getJsonString(rightMenuJson, "icon"))) {
                    SubMenu listSubMenu = menu.addSubMenu(0, 1, 0, AppUtils.getJsonString(rightMenuJson, "title"));
                    listSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    listSubMenu.getItem().setIcon(AppUtils.loadIcon(this, AppUtils.getJsonString(rightMenuJson, "icon"), 24, 24));
                }

                JSONObject headerConfig = (JSONObject) AppUtils.getJsonValue(appConfig, "headerButtons");
                if (headerConfig != null) {
                    if (AppUtils.getJsonBoolean(appConfig, "showFullOverlayWithButtons")) {
                        SubMenu overlaySubMenu = menu.addSubMenu(0, 4, 0, "");
                        overlaySubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        overlaySubMenu.getItem().setIcon(AppUtils.loadIcon(this, AppUtils.getJsonString(headerConfig, "icon"), 24, 24));
                    }

                    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_EXPANDED) {
                        setListMenuItemVisible(menu, false);
                        setOverlayMenuItemVisible(menu, true);
                    } else if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_ANCHOR || bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_COLLAPSED) {
                        setListMenuItemVisible(menu, true);
                        setOverlayMenuItemVisible(menu, false);
                    }
                }
            }

            optionsMenu = menu;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home toggles the drawer when the menu is on and otherwise acts as back. Item 1 expands the
     * overlay when toggleoverlaylist is set and otherwise returns to the caller. Item 2 toggles
     * the key search, item 3 returns flagged isFilterMenuClick, and item 4 collapses the overlay.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (AppUtils.getJsonBoolean(appConfig, "isMenuShow") && drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
                onBackPressed();
                break;
            case 1:
                if (AppUtils.getJsonBoolean(appConfig, "toggleoverlaylist")) {
                    setOverlayState(AnchorBottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sendRightMenuClick();
                }

                break;
            case 2:
                if (searchByKeyLayout.getVisibility() == View.GONE) {
                    showSearchByKey(true);
                } else {
                    showSearchByKey(false);
                }
                break;
            case 3:
                try {
                    JSONObject bundle = new JSONObject(mapLocationModel.getRawJson());
                    bundle.put("isFilterMenuClick", true);
                    finishWithResult(RESULT_OK, appendBridgeData(bundle));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 4:
                setOverlayState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In selection mode the bottom button reverse-geocodes the current coordinates again and
     * returns the selection; otherwise it returns the model JSON flagged isRedirectToPage. The
     * search-anything field returns flagged searchAnythingCallBack, the search button filters
     * markers, the clear icon empties the text, and the close button hides the overlay.
     */
    @Override
    public void onClick(View view) {
        JSONObject resultJson;

        switch (view.getId()) {
            case R.id.button_bottom:
            case R.id.bottom_button_layout:
                try {
                    // Return the address of the selected or pin dropped point
                    if (mapLocationModel.getSelectLocation() == 1) {
                        if (TextUtils.isEmpty(address)) {
                            address = getAddressFromLocation(latitude, longitude).toString();
                            resultJson = buildSelectedLocationJson();
                        } else {
                            address = getAddressFromLocation(latitude, longitude).toString();
                            resultJson = buildSelectedLocationJson();
                        }
                    } else {
                        resultJson = new JSONObject(mapLocationModel.getRawJson());
                        resultJson.put("isRedirectToPage", true);
                    }

                    finishWithResult(RESULT_OK, resultJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.editText_search_anything:
                try {
                    JSONObject bundle = new JSONObject(mapLocationModel.getRawJson());
                    bundle.put("searchAnythingCallBack", true);
                    finishWithResult(RESULT_OK, appendBridgeData(bundle));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.button_search_teacher:
                if (!TextUtils.isEmpty(searchByKeyInput.getText().toString().trim())) {
                    showPlaces(responseData, searchByKeyInput.getText().toString());
                    AppUtils.hideKeyboard(context, getWindow().getDecorView().getWindowToken());
                } else {
                    Toast.makeText(context, "Please enter name", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imageView_clear_search_text:
                searchByKeyInput.setText("");
                break;
            case R.id.btn_close_overlay:
                showOverlay(false);
                break;
        }
    }

    /**
     * Exposed as Android to both WebViews. WebView calls these methods on a background thread, so
     * most of them post their work to the UI thread.
     */
    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context c) {
            context = c;
        }

        /**
         * socialMediaType 1 signs out through GoogleSignInHelper; other values do nothing.
         */
        private void handleSocialShare(JSONObject config) {
            try {
                if (AppUtils.getJsonInt(config, "socialMediaType") != 1) {
                    return;
                }
                GoogleSignInHelper.signOut();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the bridge thread and delegates to loadNativeFileUpload.
         */
        @JavascriptInterface
        public void LoadNativeFileUpload(String config) {
            loadNativeFileUpload(config);
        }

        /**
         * Opens the dialer with the page's phone number filled in; ACTION_DIAL does not place the
         * call.
         */
        @JavascriptInterface
        public void callAction(final String config) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject reqParamJson = new JSONObject(config);

                            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                            dialIntent.setData(Uri.parse("tel:" + AppUtils.getJsonString(reqParamJson, "phone")));
                            context.startActivity(dialIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
            Get current location latitude and longitude value and send to web page with
            selected callback
         */
        @JavascriptInterface
        public void getCurrentLatLong(String message) {
            // Stores the callback and request. With GPS on, it restarts updates and replies right
            // away when a location is cached, and whichever reply runs first clears the callback.
            // With GPS off, it asks for location settings.
            try {
                JSONObject reqParamJson = new JSONObject(message);
                locationCallback = AppUtils.getJsonString(reqParamJson, "nextButtonCallback");
                uploadData = reqParamJson;

                if (isGpsEnabled()) {
                    if (checkPlayServices()) {
                        rxLocationProvider.startLocationUpdates();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentLocation != null) {
                                sendCurrentLocationToPage(currentLocation);
                            }
                        }
                    });

                } else {
                    requestLocationSettings();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replies to nextButtonCallback with the request under dataDictionay, adding localFilePath
         * when the named file exists inside the app directory. A missing file starts a download,
         * and the reply carries no path. Names outside the directory get a reply with neither.
         */
        @JavascriptInterface
        public synchronized void getLocalImage(final String reqParams) {
            try {
                JSONObject bundle = new JSONObject(reqParams);
                String fileName = AppUtils.getJsonString(bundle, "fileName");
                String mimeType = AppUtils.getJsonString(bundle, "fileMimeType");
                String absoluteUrl = AppUtils.getJsonString(bundle, "url");
                String functionName = AppUtils.getJsonString(bundle, "nextButtonCallback");

                JSONObject outputJson = new JSONObject();
                outputJson.put("dataDictionay", bundle);

                if (!TextUtils.isEmpty(fileName) && isInsideAppDirectory(fileName)) {
                    String imagePath = AppUtils.getAppDirectory().getAbsolutePath() + "/" + fileName;
                    if (!FileUtils.exists(imagePath)) {
                        // Start downloading file
                        startDownload((int) System.currentTimeMillis(), fileName, absoluteUrl, true, false, false, mimeType, false, false, fileName);
                    } else {
                        outputJson.put("localFilePath", imagePath);
                    }
                }
                // Calls into the WebView lock on the WebView object as well as on the bridge
                // method's own lock.
                synchronized (webView) {
                    AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, functionName, outputJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same checks as getLocalImage, but returns the JSON string to the calling script instead
         * of calling back, or returns null if the message cannot be parsed.
         */
        @JavascriptInterface
        public synchronized String getLocalImageV1(final String message) {
            try {
                JSONObject bundle = new JSONObject(message);
                String fileName = AppUtils.getJsonString(bundle, "fileName");
                String mimeType = AppUtils.getJsonString(bundle, "fileMimeType");
                String absoluteUrl = AppUtils.getJsonString(bundle, "url");
                AppUtils.getJsonString(bundle, "nextButtonCallback");

                JSONObject outputJson = new JSONObject();
                outputJson.put("dataDictionay", bundle);

                if (!TextUtils.isEmpty(fileName) && isInsideAppDirectory(fileName)) {
                    String imagePath = AppUtils.getAppDirectory().getAbsolutePath() + "/" + fileName;
                    if (!FileUtils.exists(imagePath)) {
                        // Start downloading file
                        startDownload((int) System.currentTimeMillis(), fileName, absoluteUrl, true, false, false, mimeType, false, false, fileName);
                    } else {
                        outputJson.put("localFilePath", imagePath);
                    }
                }

                return outputJson.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Sends the selected location and address to the given page callback.
         *
         * @param message JSON data with the callback name
         */
        @JavascriptInterface
        public void getSelectedLatLong(String message) {
            // Replies with the current selection from buildSelectedLocationJson.
            try {
                String functionName = AppUtils.getJsonString(new JSONObject(message), "nextButtonCallback");
                JSONObject json = buildSelectedLocationJson();
                AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, functionName, json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replies with both ends of the card. An end not yet geocoded is null, and org.json then
         * leaves its key out.
         */
        @JavascriptInterface
        public void getSourceDestinationData(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject reqParamJson = new JSONObject(message);
                        String functionName = AppUtils.getJsonString(reqParamJson, "nextButtonCallback");
                        reqParamJson.put("sourceLocation", sourceLocationJson);
                        reqParamJson.put("destinationLocation", destinationLocationJson);
                        AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, functionName, reqParamJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Runs on the bridge thread and delegates to handleMapConfig.
         */
        @JavascriptInterface
        public void loadMapViewByConfig(String config) {
            handleMapConfig(config);
        }

        /*
            Load native chat individual window from webapp android
         */
        @JavascriptInterface
        public void loadNativeChatIndivisualWindow(String message) {
            // Reads userID, recordID, profileThumb and message, then opens chat for that user or
            // group.
            try {
                JSONObject reqJson = new JSONObject(message);

                String userID = AppUtils.getJsonString(reqJson, "userID");
                String recordID = AppUtils.getJsonString(reqJson, "recordID");
                String profileThumb = AppUtils.getJsonString(reqJson, "profileThumb");
                String messageBodyText = AppUtils.getJsonString(reqJson, "message");

                openChatWindow(userID, recordID, profileThumb, messageBodyText);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds device info, clears the session and runs social sign-out, then tells the drawer
         * page. It then logs the app out, clears the drawer history and finishes the screen
         * flagged isLogout.
         */
        @JavascriptInterface
        public void logoutNativeCall(final String config) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject reqParamJson = new JSONObject(config);

                            String functionName = AppUtils.getJsonString(reqParamJson, "nextButtonCallback");
                            reqParamJson.put("userDeviceObj", AppUtils.getUserDeviceInfo());
                            // Clear saved user details from session
                            AppUtils.clearUserSession(reqParamJson);
                            handleSocialShare(reqParamJson);


                            AppUtils.callJsFunction(MapsAppCompactActivity.this, navDrawerWebView, functionName, reqParamJson);

                            BaseActivity.forceLogoutAndClear();
                            navDrawerWebView.clearHistory();

                            try {
                                JSONObject bundle = new JSONObject(mapLocationModel.getRawJson());
                                bundle.put("isLogout", true);
                                finishWithResult(RESULT_OK, bundle);

                            } catch (JSONException e) {
                                e.printStackTrace();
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
         * Opens a messaging intent, passing the number and the body as the address and sms_body
         * extras.
         */
        @JavascriptInterface
        public void messageAction(final String config) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject reqParamJson = new JSONObject(config);
                            Uri uri = Uri.parse("tel:" + AppUtils.getJsonString(reqParamJson, "phone"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            intent.putExtra("sms_body", AppUtils.getJsonString(reqParamJson, "smsBody"));
                            intent.putExtra("address", AppUtils.getJsonString(reqParamJson, "phone"));
                            intent.setType("vnd.android-dir/mms-sms");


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

        /**
         * Returns the page's JSON to the caller unchanged.
         */
        @JavascriptInterface
        public void redirectPage(final String reqParams) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        finishWithResult(RESULT_OK, new JSONObject(reqParams));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Reloads places at the current location with the page's body. Because a body is passed,
         * the overlay page is not reloaded afterwards.
         */
        @JavascriptInterface
        public void refreshMapIcons(final String config) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showProgress(true, "Loading");
                            loadNearbyPlaces(currentLocation.getLatitude(), currentLocation.getLongitude(), new JSONObject(config));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
            Reload map places with the filter settings passed by the page
         */
        @JavascriptInterface
        public void reloadMapViewWithSettings(final String reqParams) {
            // Stores the filter for all later nearby requests. It reloads around the configured
            // point in isOtherNearbyLocation mode and around the current location otherwise.
            try {
                JSONObject reqParamsJson = new JSONObject(reqParams);
                filterSettings = reqParamsJson;
                customSettingsLoaded = true;

                if (AppUtils.getJsonBoolean(appConfig, "isOtherNearbyLocation")) {
                    refreshNearbyPlaces(AppUtils.getJsonDouble(appConfig, "lat"), AppUtils.getJsonDouble(appConfig, "long"));
                } else {
                    refreshNearbyPlaces(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks the bridge thread until uploads finish, through handleOfflineMediaDetails.
         */
        @JavascriptInterface
        public void sendOfflineMediaDetails(String config) {
            handleOfflineMediaDetails(config);
        }

        /**
         * Dispatches on type, ignoring case: share, message, mail, toast, calendar or web. Other
         * types, or missing data, do nothing.
         */
        @JavascriptInterface
        public void shareAppData(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        String displayData = AppUtils.getJsonString(jsonObject, "type");
                        Object data = AppUtils.getJsonValue(jsonObject, "data");
                        if (TextUtils.isEmpty(displayData) || data == null) {
                            return;
                        }

                        if (displayData.equalsIgnoreCase("share")) {
                            ShareUtils.shareTextToApps(MapsAppCompactActivity.this, data.toString(), false);
                        } else if (displayData.equalsIgnoreCase("message")) {
                            AppUtils.sendSms(MapsAppCompactActivity.this, data.toString());
                        } else if (displayData.equalsIgnoreCase("mail")) {
                            ShareUtils.composeEmail(MapsAppCompactActivity.this, data.toString());
                        } else if (displayData.equalsIgnoreCase("toast")) {
                            AppUtils.showToast(MapsAppCompactActivity.this, data.toString());
                        } else if (displayData.equalsIgnoreCase("calendar")) {
                            AppUtils.addCalendarEvent(MapsAppCompactActivity.this, data.toString());
                        } else if (displayData.equalsIgnoreCase("web")) {
                            AppUtils.openInBrowser(MapsAppCompactActivity.this, data.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Returns "{}" at once; onActivityResult calls shareCallback later for request code 7003.
         * With showCustomShare, the app's own dialog lists the targets and records the chosen
         * title.
         */
        @JavascriptInterface
        public String shareTextToApps(String activityJson) {
            try {
                JSONObject reqParamJson = new JSONObject(activityJson);
                final String dataToShare = AppUtils.getJsonString(reqParamJson, "msgText");
                final String appNameToShow = AppUtils.getJsonString(reqParamJson, "title");
                final String subject = AppUtils.getJsonString(reqParamJson, "subject");
                shareCallback = AppUtils.getJsonString(reqParamJson, "nextButtonCallback");

                if (AppUtils.getJsonBoolean(reqParamJson, "showCustomShare")) {
                    ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
                    shareDialogFragment.setTitle(appNameToShow);
                    shareDialogFragment.setMessage(dataToShare);
                    shareDialogFragment.setOnShareItemListener(new ShareAdapter.OnShareItemListener() {
                        @Override
                        public void onShareItemSelected(ShareAdapter.ShareItem item) {
                            ShareUtils.shareToComponent(MapsAppCompactActivity.this, appNameToShow, dataToShare, item.subject, item.text, subject);
                            lastActivityType = item.title;
                        }
                    });
                    shareDialogFragment.show(getSupportFragmentManager(), "");
                } else {
                    ShareUtils.shareText(MapsAppCompactActivity.this, appNameToShow, dataToShare, subject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new JSONObject().toString();
        }

        /**
         * Sets apiName, the status and the interval, with 0 becoming 5 seconds. Locations stored
         * while offline are sent first when any exist. Going online resets the first-update flag,
         * configures background tracking where supported with a displacement of 300, starts
         * updates and dismisses the styled progress dialog. Going offline cancels the timer and
         * stops updates.
         */
        @JavascriptInterface
        public void startOrStopCurrentLocationUpdate(final String config) {
            try {
                final JSONObject reqParams = new JSONObject(config);
                apiName = AppUtils.getJsonString(reqParams, "apiName");
                boolean status = AppUtils.getJsonBoolean(reqParams, "isOnline");
                timerInterval = AppUtils.getJsonInt(reqParams, "timerInterval");
                if (timerInterval == 0) {
                    timerInterval = 5;
                }

                // Send locations stored while offline
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stored offline locations are sent with zero coordinates and the full
                            // request, and only when the stored list is not empty.
                            if (!new PreferenceStore(App.getInstance()).getBackgroundLocations().toString().equals("[]")
                                    && new PreferenceStore(App.getInstance()).getBackgroundLocations().length() > 0) {
                                GeoListRequest.start(MapsAppCompactActivity.this.context, 0.0, 0.0, apiName, trackingStatus, new ResponseListener() {
                                    @Override
                                    public void onResponse(ApiError error, Object result, ClientEvent clientEvent) {
                                        if (error != null) {
                                            System.out.println("SENDING PAST LOCATION WEBAPPACTIVITY onFinish(), error: "+error.getErrorMessage());
                                            return;
                                        }

                                        if (result != null) {
                                            System.out.println("SENDING PAST LOCATION WEBAPPACTIVITY onFinish(), process: "+result.toString());
                                            new PreferenceStore(App.getInstance()).addBackgroundLocation((LatLng) null, true);
                                        }

                                    }
                                }, true, reqParams);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                trackingStatus = AppUtils.getJsonString(reqParams, "status");

                // A repeated online request while already online only refreshes apiName, the
                // interval and the status set above.
                if (status && isTrackingOnline) {
                    return;
                }
                isTrackingOnline = false;

                if (status) {
                    isTrackingOnline = status;
                    isFirstTrackingUpdate = true;

                    if (isGpsEnabled()) {
                        if (checkPlayServices()) {
                            if (AppUtils.isBackgroundTrackingSupported()) {
                                rxLocationProvider.setUseCallback(true);
                                rxLocationProvider.setAddress(reqParams.toString());
                                rxLocationProvider.setSmallestDisplacement(300);
                            }
                            rxLocationProvider.startLocationUpdates();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showStyledProgress(false, "Getting current location");
                            }
                        });

                    } else {
                        requestLocationSettings();
                    }
                } else {
                    isTrackingOnline = status;
                    cancelTrackingTimer();
                    isFirstTrackingUpdate = false;
                    if (rxLocationProvider != null) {
                        rxLocationProvider.stopLocationUpdates();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Changes the title on the UI thread; an empty header leaves it unchanged.
         */
        @JavascriptInterface
        public void updateHeaderTitle(final String config) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONObject info = new JSONObject(config);
                            String headerTitle = AppUtils.getJsonString(info, "header");

                            if (!TextUtils.isEmpty(headerTitle)) {
                                setHeaderTitle(headerTitle);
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
         * Writes the data to a file inside the app directory and replies with the status from
         * AppUtils.writeToFile. Names outside the directory get no reply.
         */
        @JavascriptInterface
        public void writeToFile(final String message) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject reqParamJson = new JSONObject(message);
                        String fileNm = AppUtils.getJsonString(reqParamJson, "fileName");
                        String fileData = AppUtils.getJsonString(reqParamJson, "data");
                        String functionName = AppUtils.getJsonString(reqParamJson, "nextButtonCallback");
                        if (!isInsideAppDirectory(fileNm)) {
                            return;
                        }
                        File fileObj = new File(AppUtils.getAppDirectory() + File.separator + fileNm);
                        int status = AppUtils.writeToFile(fileObj, fileData, false);
                        JSONObject outputJson = new JSONObject();
                        outputJson.put("status", status);
                        AppUtils.callJsFunction(MapsAppCompactActivity.this, webView, functionName, outputJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends the Maps web-service requests (directions) to the server that Constants.host names
     * instead of the fixed Google host.
     */
    private static class ServerRequestHandler extends OkHttpRequestHandler {
        @Override
        public <T, P extends ApiResponse<T>> PendingResult<T> handle(String hostName, String url, String userAgent,
                Class<P> clazz, FieldNamingPolicy fieldNamingPolicy, long errorTimeout, Integer maxRetries,
                ExceptionsAllowedToRetry exceptionsAllowedToRetry) {
            // Only the host passes through Constants.host; the URL, retries and timeouts go to the
            // base handler unchanged.
            return super.handle(Constants.host(hostName), url, userAgent, clazz, fieldNamingPolicy, errorTimeout,
                    maxRetries, exceptionsAllowedToRetry);
        }
    }
}
