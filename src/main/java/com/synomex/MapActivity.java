/*
 * Shows a map whose behaviour is chosen by a MapLocationModel passed through the launch intent. It
 * can plan and draw a driving route between two points, show nearby places from a backend list
 * request or a Places nearby search, or let the user tap the map to pick an address that is handed
 * back to the caller. Location comes from a GoogleApiClient connected in onResume, and its fixes
 * arrive in onLocationChanged. Network work runs in AsyncTasks chained as download, parse and
 * draw, and they share fields such as origin, destination, polylines and routePoints with the
 * UI-thread code. onCreate must call readIntentExtras before anything reads mapLocationModel, and
 * most drawing needs googleMap, which is set only in onMapReady.
 */
package com.synomex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.ion.Ion;
import com.synomex.adapter.PlacesAutoCompleteAdapter;
import com.synomex.config.Constants;
import com.synomex.fragments.MapEconomyFragment;
import com.synomex.scroll.ResponseListener;
import com.synomex.model.ApiError;
import com.synomex.model.EconomyItem;
import com.synomex.model.MapLocationModel;
import com.synomex.model.PlacePrediction;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.MyListRequest;
import com.synomex.utils.AppUtils;
import com.synomex.utils.DirectionsParser;
import com.synomex.utils.ThemeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the pager, click, connection, location and map-ready listener, so every
 * registration below passes this and all callbacks share the same fields.
 */
public class MapActivity extends BaseActivity2 implements
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {

    public static final String LOG_TAG = "MapActivity";
    public ListView placesListView;
    public TabLayout tabLayout;
    public ImageButton searchButton;
    public Button bottomButton;
    public AutoCompleteTextView searchEditText;
    /**
     * Holds the last backend response stored by loadNearbyLocations. Search by name filters this
     * cached object locally with showNearbyPlaces instead of making a new request.
     */
    public JSONObject nearbyJson;
    public Toolbar toolbar;


    private MapEconomyFragment rideFragment;
    private Location currentLocation;
    private LocationRequest locationRequest;
    private GoogleMap googleMap;
    /**
     * Route endpoints. They are set from the intent in route mode and by PlaceDetailsTask, and
     * directionsUrl overwrites them every time a directions URL is built.
     */
    private LatLng origin, destination;
    private LatLng currentLatLng;
    private static LatLngBounds bounds;
    private boolean initialized;
    /**
     * Both are copied from mapLocationModel. requestType equal to modeRoute selects route
     * planning, and pickMode 1 selects the place-search layout in onMapReady.
     */
    private int requestType, pickMode;
    /**
     * Set to 1 when the source field was last edited and to 2 for the destination.
     * handlePlaceDetails reads it when a result arrives to decide which endpoint to fill, and
     * showPlaceSelected reads it to decide which marker to draw.
     */
    private int activeField;
    private EditText sourceEditText, destinationEditText;
    /**
     * 0 until a car marker is first placed by updateCarMarker or showCarMarker, then 1. In state
     * 1, updateCarMarker animates the existing marker instead of adding a new one.
     */
    private int markerState;
    private List<LatLng> polylinePoints;
    private String pendingText = "";
    /**
     * Camera zoom used for nearby results and for initial centering. startNavigation passes 15
     * instead.
     */
    int zoomLevel = 10;
    /**
     * Points of the route most recently built by drawRoute. It is set to null when parsing gave no
     * routes, which makes drawRoute skip adding a polyline.
     */
    private ArrayList routePoints = null;
    private MapView mapView;
    /**
     * Compared with requestType. Any value other than modeRoute takes the tap-to-pick branch in
     * onMapReady.
     */
    private final int modeRoute = 1;
    private final int modeNearby = 2;
    /**
     * Set to true after drawRoute adds a polyline, and to false when the parsed result was empty.
     */
    private boolean routeAdded;
    private boolean started = false;
    /**
     * Set by startNavigation. While it is true, each fix moves the car marker, refreshes the route
     * and reports the geocoded position to the server.
     */
    private boolean trackingLocation = false;
    private Marker carMarker = null;
    private Marker yourLocationMarker = null, destinationPinMarker = null;
    /**
     * Polylines currently on the map. Each tracked fix removes them before a new directions
     * request, so only the newest route stays drawn.
     */
    private List<Polyline> polylines;
    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    private TextView categoryTextView, specialityTextView;
    private Button continueButton;
    private LinearLayout rideSelectLayout;
    private Button startNavButton;
    private WebView confirmWebView;
    /**
     * A LinkedHashMap keeps categories in insertion order, so onPageSelected can turn a page index
     * into a key by its position in keySet.
     */
    private LinkedHashMap<String, ArrayList<EconomyItem>> rideCategories = new LinkedHashMap<String, ArrayList<EconomyItem>>();
    /**
     * Ride data parsed by bindRideViews in route mode. Each top-level key is a category whose
     * array holds objects with category, speciality, imagePath and fare; here there are three
     * categories with three entries each.
     */
    public static String sampleRideJson = "{\n" +
            "  \"Economy\": [\n" +
            "      {\n" +
            "        \"category\":\"POOL\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://api.androidhive.info/images/glide/medium/deadpool.jpg\",\n" +
            "        \"fare\":\"50.00\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"category\":\"AUTO\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://api.androidhive.info/images/glide/medium/deadpool.jpg\",\n" +
            "        \"fare\":\"50.00\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"category\":\"GO\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://api.androidhive.info/images/glide/medium/deadpool.jpg\",\n" +
            "        \"fare\":\"50.00\"\n" +
            "      }\n" +
            "    ],\n" +
            "    \"Premium\":[\n" +
            "        {\n" +
            "        \"category\":\"POOL\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://www.simplifiedcoding.net/wp-content/uploads/2015/10/advertise.png\",\n" +
            "        \"fare\":\"100.00\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"category\":\"AUTO\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://www.simplifiedcoding.net/wp-content/uploads/2015/10/advertise.png\",\n" +
            "        \"fare\":\"100.00\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"category\":\"GO\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://www.simplifiedcoding.net/wp-content/uploads/2015/10/advertise.png\",\n" +
            "        \"fare\":\"100.00\"\n" +
            "      }\n" +
            "      ],\n" +
            "     \"More\":[\n" +
            "          {\n" +
            "        \"category\":\"POOL\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://i.imgur.com/tGbaZCY.jpg\",\n" +
            "        \"fare\":\"50.00\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"category\":\"AUTO\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://i.imgur.com/tGbaZCY.jpg\",\n" +
            "        \"fare\":\"50.00\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"category\":\"GO\",\n" +
            "        \"speciality\":\"speciality\",\n" +
            "        \"imagePath\":\"https://i.imgur.com/tGbaZCY.jpg\",\n" +
            "        \"fare\":\"50.00\"\n" +
            "      }\n" +
            "    ]\n" +
            "  }";
    /**
     * Recreated for each search and hidden again when results arrive or when no location is
     * available.
     */
    private ProgressDialog nearbyProgressDialog;
    /**
     * Latest known position. Fused fixes set it, and in pick mode the passive provider sets it
     * too. Nearby searches use it as their centre and are skipped while it is null.
     */
    private Location lastLocation = null;
    private PolylineOptions routeLine = null;
    Marker originMarker;
    Marker destinationMarker;
    private RelativeLayout fromToLayout;
    private boolean fromToVisible = false;
    private PlacesAutoCompleteAdapter locationAdapter;
    private GoogleApiClient apiClient;
    private PlacePrediction selectedPrediction;
    /**
     * The address and coordinates from the last map tap that the geocoder resolved.
     * finishWithResult returns them to the caller; the coordinates stay 0.0 if nothing was
     * resolved.
     */
    private String clickAddress;
    private double clickLatitude;
    private double clickLongitude;
    private MapLocationModel mapLocationModel;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final PlacePrediction suggestion = selectedPrediction = locationAdapter.getPlace(position);
            String id2 = String.valueOf(suggestion.getPlaceId());

            Log.i(LOG_TAG, "Selected: " + suggestion.getMainText());

            new PlaceDetailsTask().execute(placeDetailsUrl(id2));
            Log.i(LOG_TAG, "Fetching details for ID: " + suggestion.getPlaceId());
        }
    };

    /**
     * Makes loadNearbyLocations run once, on the first non-null fix, and only when the screen type
     * is 1.
     */
    boolean awaitingFirstFix = true;


    /**
     * Builds one EconomyItem per array element and tags each with the enclosing category key as
     * its ride type. Each value is concatenated with "" so the setters always receive a String,
     * whatever type getJsonValue returns.
     */
    private ArrayList<EconomyItem> parseRides(JSONArray jsonArray, String categoryName) throws JSONException {
        ArrayList<EconomyItem> rides = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            EconomyItem m = new EconomyItem();
            // Re-parses the element from its string form, so the item reads from a separate
            // JSONObject and not from the array's own element.
            JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.getJSONObject(i)));
            m.setRideType(categoryName);
            m.setSpeciality("" + AppUtils.getJsonValue(jsonObject, "speciality"));
            m.setCategory("" + AppUtils.getJsonValue(jsonObject, "category"));
            m.setImagePath("" + AppUtils.getJsonValue(jsonObject, "imagePath"));
            m.setFare("" + AppUtils.getJsonValue(jsonObject, "fare"));
            rides.add(m);
        }
        return rides;
    }

    /**
     * Written by sendLocationUpdate. saveResponse keeps the raw reply from the last successful
     * post and is written from the background thread.
     */
    private String authToken = "", authSecretKey = "", recordId = "", saveResponse = "";
    private JSONObject currentLocationJson, requestJson;

    /**
     * Reads the credentials from PreferenceStore on every call, builds {secretKey, tokenKey,
     * currentLocation:{longitude, latitude, address}, recordID} and posts it. Any exception while
     * building the payload is swallowed and nothing is sent.
     */
    private void sendLocationUpdate(double lat, double longi, String address) {
        try {
            PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
            authSecretKey = preferenceStore.getString("authSecretKey");
            authToken = preferenceStore.getString("authToken");
            recordId = preferenceStore.getRecordId();
            // New objects on every call, so building this payload never changes one already passed
            // to an earlier task.
            currentLocationJson = new JSONObject();
            requestJson = new JSONObject();
            currentLocationJson.put("longitude", longi);
            currentLocationJson.put("latitude", lat);
            currentLocationJson.put("address", address);
            requestJson.put("secretKey", authSecretKey);
            requestJson.put("tokenKey", authToken);
            requestJson.put("currentLocation", currentLocationJson);
            requestJson.put("recordID", recordId);
            // SaveLocationTask posts the string passed to execute, so each call sends its own
            // payload even when a newer call is made before its background step runs.
            new SaveLocationTask().execute(requestJson.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Sends the location payload as a single form field in the background and logs the server's
     * status on the UI thread.
     */
    private class SaveLocationTask extends AsyncTask<String, String, String> {

        protected String postLocation(String... jsonToSend) {
            // Each call gets its own client. The finally block shuts its connection manager down
            // whether the post succeeded or threw.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postUrl = new HttpPost(Constants.host("https://location-service.example/LocationService/save_location"));
            BasicNameValuePair param1 = new BasicNameValuePair("latLongAddressUpdate", jsonToSend[0]);
            List<BasicNameValuePair> postParameters = new ArrayList<>();
            postParameters.add(param1);
            try {
                // The JSON text is URL-encoded as UTF-8 under the form field name
                // latLongAddressUpdate.
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
                postUrl.setEntity(formEntity);
                try {
                    HttpResponse httpResponse = httpClient.execute(postUrl);
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String bufferedStrChunk = null;
                    // Lines are joined without separators, which keeps a JSON body intact but
                    // drops line breaks.
                    while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                        stringBuilder.append(bufferedStrChunk);
                    }
                    bufferedReader.close();
                    saveResponse = stringBuilder.toString();
                    return stringBuilder.toString();
                } catch (ClientProtocolException cpe) {
                    System.out.println("First Exception of HttpResponese :" + cpe);
                    cpe.printStackTrace();
                } catch (IOException ioe) {
                    System.out.println("Second Exception of HttpResponse :" + ioe);
                    ioe.printStackTrace();
                }
            } catch (UnsupportedEncodingException uee) {
                System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + uee);
                uee.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // On any exception this returns "".
            return "";
        }

        @Override
        protected String doInBackground(String... strings) {
            return postLocation(strings);
        }

        @Override
        protected void onPostExecute(String response) {
            handleSaveResponse(response);
        }

        /**
         * Expects a JSON object with status, data and error. getString throws if data or error is
         * missing, and that skips the log. Status 0 logs the success title, and any other value
         * logs the failure title. Parse errors, missing keys and a null result from toJsonObject
         * all end in the catch.
         */
        protected void handleSaveResponse(String response) {
            super.onPostExecute(response);
            JSONObject jsonObject = AppUtils.toJsonObject(response);
            String title;

            String message;
            try {
                int status = jsonObject.getInt("status");
                jsonObject.getString("data");
                jsonObject.getString("error");
                if (status == 0) {
                    title = "LatLong Updated Successfully";
                    message = status + "";
                } else {
                    title = "Something went Wrong !!";
                    message = status + "";
                }
                Log.e(title, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts this activity for a result with request code 2304. The caller gets back the extras
     * written by finishWithResult.
     */
    public static void launch(Activity activity, MapLocationModel mapLocationModel) {
        Intent intent = new Intent(activity, MapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("mapLocationModel", mapLocationModel);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 2304);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // The lists are created before getMapAsync and before any task that adds to or clears them
        // can run.
        polylines = new ArrayList<>();
        polylinePoints = new ArrayList<>();
        initialized = true;
        if (!AppUtils.isInitialized()) {
            AppUtils.initialize(this);
        }

        // Building the client here keeps apiClient non-null in onResume even when
        // checkPlayServices fails there and skips the rebuild.
        buildApiClient();

        mapView = (MapView) findViewById(R.id.map);
        markerState = 0;
        placesListView = (ListView) findViewById(R.id.lvPlaces);
        viewPager = (ViewPager) findViewById(R.id.viewPagerMapLayout);
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);


        viewPager.setOnPageChangeListener(this);
        sourceEditText = (EditText) findViewById(R.id.etEnterLocation);
        destinationEditText = (EditText) findViewById(R.id.etEnterDestination);
        fromToLayout = (RelativeLayout) findViewById(R.id.layoutFromTo);
        rideSelectLayout = (LinearLayout) findViewById(R.id.layoutSelectRide);
        continueButton = (Button) findViewById(R.id.buttonContinue);
        continueButton.setOnClickListener(this);
        startNavButton = (Button) findViewById(R.id.btnStartNav);
        // MapView needs the lifecycle forwarded to it; onResume, onPause and onDestroy do the
        // same. getMapAsync calls onMapReady later, so googleMap is null until then.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        MapsInitializer.initialize(this);
        // readIntentExtras uses sourceEditText, destinationEditText and startNavButton, so it must
        // run after they are looked up above.
        readIntentExtras();
        // The ride categories follow the request type, which readIntentExtras reads.
        if (requestType == modeRoute) {
            try {
                bindRideViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Outside route mode rideCategories is empty, so the pager gets a null list and a count of
        // 0 and shows no pages. In route mode the count is 3, one page per category.
        pagerAdapter.setCategories(rideCategories.get("Economy"));
        pagerAdapter.setCount(rideCategories.size());
        pagerAdapter.notifyDataSetChanged();

        // setupToolbar and setupSearch read mapLocationModel, so they must come after
        // readIntentExtras.
        setupToolbar();
        setupSearch();

        setupWebView();
        loadConfirmationPage();
    }

    /**
     * Packs the model together with the tapped address and coordinates, sets the result and
     * finishes. Values from a previous tap remain if later taps gave no address.
     */
    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mapLocationModel", mapLocationModel);
        bundle.putString("extra_map_click_address_details", clickAddress);
        bundle.putDouble("extra_latitude", clickLatitude);
        bundle.putDouble("extra_longitude", clickLongitude);
        intent.putExtras(bundle);
        this.setResult(resultCode, intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page index chooses the category key by its order, and the same index then chooses an
        // item inside that category. For example, position 1 gives key "Premium", item 1 is its
        // AUTO entry, and the category text shows the ride type "Premium".
        String plan = (String) rideCategories.keySet().toArray()[position];
        EconomyItem item = rideCategories.get(plan).get(position);
        categoryTextView.setText(item.getRideType());
        specialityTextView.setText(item.getSpeciality());
        // rideFragment is whichever fragment getItem created most recently, so this updates that
        // one fragment with the selected category's list.
        rideFragment.showItems(rideCategories.get(plan));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // No fixes are delivered while paused. onResume reconnects and requests updates again.
        stopLocationUpdates();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        // When Play services are available, the client is rebuilt on every resume and the old one
        // is disconnected first. createLocationRequest runs only in this branch.
        if (checkPlayServices()) {
            if (apiClient != null) {
                apiClient.disconnect();
            }
            buildApiClient();
            createLocationRequest();
        }
        // connect is asynchronous. If the client is not yet connected at the check below,
        // onConnected requests updates once the connection completes.
        apiClient.connect();
        super.onResume();
        if (apiClient.isConnected()) {
            requestLocationUpdates();
        }
        applyToolbarColor(toolbar);

        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
        ThemeUtils.applyTabLayoutTheme(this, tabLayout, currentUser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartNav:
                startNavigation();
                break;
            case R.id.buttonContinue:
                showLocationInputs();
                break;
            // Filters the cached nearbyJson by the typed name without a network request. Blank or
            // whitespace-only input shows a toast instead.
            case R.id.button_search_teacher:
                if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                    showNearbyPlaces(nearbyJson, searchEditText.getText().toString());
                    AppUtils.hideKeyboard(this, getWindow().getDecorView().getWindowToken());
                } else {
                    Toast.makeText(MapActivity.this, "Please enter name", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }


    @Override
    public void onBackPressed() {
        // Back always ends the screen with RESULT_OK plus the extras, so the caller receives the
        // last picked location.
        finishWithResult(Activity.RESULT_OK);
    }

    /**
     * count is 3 until setCount replaces it. FragmentPagerAdapter calls getItem only for pages
     * whose fragment does not exist yet. Each such call creates a MapEconomyFragment from the
     * current categories list and stores it in rideFragment.
     */
    class CategoryPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<EconomyItem> categories;

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private int count = 3;

        public void setCount(int count) {
            this.count = count;
        }

        public void setCategories(ArrayList<EconomyItem> categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            if (position < count) {
                rideFragment = MapEconomyFragment.newInstance(categories);
                return rideFragment;
            } else
                return null;
        }
    }

    /**
     * Downloads a Places nearby-search response in the background and turns its results into map
     * markers on the UI thread.
     */
    private class NearbySearchTask extends AsyncTask<String, Integer, String> {

        protected String fetchNearby(String... url) {
            try {
                return downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return "";
        }


        @Override
        protected String doInBackground(String... strings) {
            return fetchNearby(strings);

        }

        @Override
        protected void onPostExecute(String response) {
            parseNearbyResults(response);
        }

        /**
         * Hides the progress dialog first. With status OK it clears the map and adds one marker
         * per result; any other status shows a toast. Ion's get() waits for each icon bitmap
         * before its marker is added. The camera animates to each result in turn, so it ends on
         * the last one.
         */
        protected void parseNearbyResults(String response) {
            super.onPostExecute(String.valueOf(response));
            try {
                AppUtils.showProgress(nearbyProgressDialog, false);
                // An empty body from a failed download fails here and is caught by the outer
                // catch; the dialog has already been hidden.
                JSONObject json = new JSONObject(response);
                String markerLabel = null;
                try {
                    JSONArray jArray = json.getJSONArray("results");
                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("OK")) {

                        googleMap.clear();
                        for (int j = 0; j < jArray.length(); j++) {
                            JSONObject obj = jArray.getJSONObject(j);
                            // These values are not stored, but getString throws if a key is
                            // missing. A result without id, place_id or reference therefore ends
                            // the loop in the JSONException catch, and markers already added stay
                            // on the map.
                            obj.getString("id");
                            obj.getString("place_id");
                            if (!obj.isNull("name")) {
                                markerLabel = obj.getString("name");
                            }
                            if (!obj.isNull("vicinity")) {
                                obj.getString("vicinity");
                            }
                            double Latitude = obj
                                    .getJSONObject("geometry")
                                    .getJSONObject("location").getDouble("lat");
                            double Longitude = obj
                                    .getJSONObject("geometry")
                                    .getJSONObject("location").getDouble("lng");
                            obj.getString("reference");
                            String icon = obj.getString("icon");
                            Bitmap bitmap = Ion.with(getApplicationContext())
                                    .load(icon.toString())
                                    .asBitmap()
                                    .get();

                            MarkerOptions markerOptions = new MarkerOptions();
                            LatLng latLng = new LatLng(Latitude, Longitude);
                            markerOptions.position(latLng);
                            markerOptions.title(markerLabel);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            googleMap.addMarker(markerOptions);
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
                            googleMap.animateCamera(cameraUpdate);
                            destinationEditText.setText("");
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "No near by found in 5KM radius.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                    Log.e(LOG_TAG, "parseLocationResult: Error=" + jse.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the keyword is percent-encoded. For example, lat 12.5, lon 77.25, radius "10000",
     * keyword "tea shop" and types "" give
     * location=12.5,77.25&radius=10000&name=tea%20shop&types=& followed by the key from resources.
     */
    public String nearbySearchUrl(double lat, double lon, String radius, String keyWord, String types) {
        String strLatlng = "location=" + lat + "," + lon;
        String strRadius = "radius=" + radius;
        String strKeyword = "name=" + Uri.encode(keyWord);
        String strType = "types=" + types;
        String placeQueryUrl = Constants.host("https://maps.googleapis.com/maps/api/place/nearbysearch/json?")
                + strLatlng + "&"
                + strRadius + "&"
                + strKeyword + "&"
                + strType + "&"
                + "key=" + getResources().getString(R.string.map_api_key);


        return placeQueryUrl;
    }

    /**
     * Builds a Place Details request for one place id, with the API key from resources appended.
     */
    public String placeDetailsUrl(String placeId) {
        String strPlaceId = "placeid=" + placeId;
        String placeQueryUrl = Constants.host("https://maps.googleapis.com/maps/api/place/details/json?") +
                strPlaceId + "&" +
                "key=" + getResources().getString(R.string.map_api_key);
        return placeQueryUrl;
    }

    /**
     * The client delivers connection events to this activity, which requests location updates once
     * connected. onResume calls this again on each resume.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Requests updates again if the client still reports that it is connected.
        if (apiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        lastLocation = location;
        // On the first non-null fix on screen type 1, the backend list of nearby places is loaded
        // once.
        if (location != null && awaitingFirstFix && mapLocationModel.getScreenType() == 1) {
            awaitingFirstFix = false;
            loadNearbyLocations();
        }
        Log.e(LOG_TAG, "onLocationChanged");
        // Everything below runs only after startNavigation has turned tracking on.
        if (trackingLocation) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            showCarMarker(googleMap, location.getLatitude(), location.getLongitude());
            displayLocation();
            if (location != null) {
                origin = new LatLng(location.getLatitude(), location.getLongitude());
                try {
                    // Removes each drawn route from the map and from the list before a new one is
                    // requested. The new polyline is added later by drawRoute, after the clear
                    // calls below have run.
                    for (Iterator<Polyline> lineIterator = polylines.iterator(); lineIterator.hasNext(); ) {
                        Polyline line = lineIterator.next();
                        line.remove();
                        lineIterator.remove();
                    }
                    LatLng startLatLng = origin;
                    LatLng endLatLng = destination;
                    // Runs directions from this fix to the destination. directionsUrl also writes
                    // these values back into origin and destination.
                    postFetchDirections(startLatLng, endLatLng);

                    polylines.clear();
                    polylinePoints.clear();
                } catch (ConcurrentModificationException concurrentModificationException) {
                    concurrentModificationException.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (origin == null) {
                    if ((origin.latitude == 0.0) && (origin.longitude == 0)) {
                        sourceEditText.setHint("Your Location");
                        sourceEditText.setEnabled(true);
                    }
                }
            } else {
                Log.e("Location Isssue :", " Location is Null" + location);
            }
            // Geocoding and the server report happen only while tracking, on a worker thread. Any
            // failure here, including an empty geocoder result, is dropped silently by the catch
            // below.
            final Location fix = location;
            // Geocoding blocks, so it runs on a worker thread. The address lines are joined with
            // spaces; for example lines "A" and "B" give "A B ". Fixes with a zero latitude or
            // longitude are not reported.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Geocoder geocoder;
                    List<Address> addresses;
                    try {
                        geocoder = new Geocoder(MapActivity.this, Locale.ENGLISH);
                        addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                        if (addresses.size() > 0) {
                            Address returnAddress = addresses.get(0);
                            final StringBuilder strReturnedAddress = new StringBuilder();
                            for (int i = 0; i <= returnAddress.getMaxAddressLineIndex(); i++) {
                                strReturnedAddress.append(returnAddress.getAddressLine(i)).append(" ");
                            }
                            if (strReturnedAddress.toString() != null &&
                                    fix.getLatitude() != 0.0 && fix.getLongitude() != 0.0) {
                                // The post goes back to the UI thread because an AsyncTask must be
                                // created and executed on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendLocationUpdate(fix.getLatitude(), fix.getLongitude(), strReturnedAddress.toString());
                                    }
                                });
                            }
                        }

                    } catch (Exception e) {

                    }
                }
            }).start();

        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e(LOG_TAG, "onConnected");
        // Requests updates as soon as the client connects, which covers the case where onResume
        // found it still connecting.
        if (apiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs the error code. No location updates are requested after a failed connection.
        Log.i(LOG_TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onMapReady(GoogleMap googleMapArg) {
        googleMap = googleMapArg;
        // The my-location layer is turned on only when either location permission has already been
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setTrafficEnabled(false);
        googleMap.setIndoorEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Move the "My Location" button to the bottom left corner
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {

            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent())
                    .findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            rlp.addRule(RelativeLayout.ALIGN_END, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.setMargins((int) AppUtils.getDimension(R.dimen.activity_horizontal_margin_16), 0, 0, (int) AppUtils.getDimension(R.dimen.activity_horizontal_margin_16));

        }

        // Pick mode styles and centres the map and reads the passive provider's last location,
        // which is the centre for searchNearby. It repurposes startNavButton as a search button
        // that calls searchNearby with the destination text.
        if (pickMode == 1) {
            styleAndCenterMap(googleMap, zoomLevel);

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            sourceEditText.setVisibility(View.GONE);
            destinationEditText.setHint("Enter Your Favorite Place");
            if (mapLocationModel.getScreenType() == 1) {
                findViewById(R.id.layoutFromTo).setVisibility(View.GONE);
            } else {
                startNavButton.setVisibility(View.VISIBLE);
                findViewById(R.id.layoutFromTo).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.search_by_key_layout).setVisibility(View.GONE);
            startNavButton.setText("Search");
            // A view holds a single click listener, so this replaces any listener set on
            // startNavButton earlier.
            startNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (destinationEditText != null && !destinationEditText.getText().toString().equals("")) {
                        searchNearby(destinationEditText.getText().toString());
                    } else {
                        destinationEditText.setError("Please enter place.");

                    }
                }
            });
        }
        // Route mode sets up the place suggestions. When both endpoints are already known, it
        // draws their markers, requests the route and fits the camera to them.
        if (requestType == modeRoute) {
            setupPlacesList();
            if (hasBothLocations()) {
                showRouteEndpoints(origin, destination);
                postFetchDirections(origin, destination);
                zoomToRoute();
            }
        } else {
            // Tap-to-pick: each tap clears the map and drops a car marker titled with the
            // geocoder's list text. Only when an address comes back are clickAddress and the
            // coordinates updated for finishWithResult. On an empty list or an IOException the
            // previous values stay.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (pickMode == 1) {
                        return;
                    }


                    googleMap.clear();
                    Geocoder geocoder;
                    List<Address> addresses;

                    geocoder = new Geocoder(MapActivity.this, Locale.ENGLISH);

                    if (Geocoder.isPresent()) {
                        try {
                            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                            Bitmap carBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
                            carBitmap = Bitmap.createScaledBitmap(carBitmap, 45, 80, false);
                            MarkerOptions markerOptions = new MarkerOptions();
                            googleMap.addMarker(markerOptions.position(new LatLng(latLng.latitude, latLng.longitude)).title(addresses.toString()).flat(true).
                                    anchor(0.5f, 0.5f).
                                    icon(BitmapDescriptorFactory.fromBitmap(carBitmap)));


                            if (addresses.size() > 0) {
                                Address returnAddress = addresses.get(0);
                                StringBuilder strReturnedAddress = new StringBuilder();

                                for (int i = 0; i <= returnAddress.getMaxAddressLineIndex(); i++) {
                                    strReturnedAddress.append(returnAddress.getAddressLine(i)).append(" ");
                                }
                                clickAddress = strReturnedAddress.toString();
                                clickLatitude = latLng.latitude;
                                clickLongitude = latLng.longitude;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Initial bearing from start to end in degrees, normalized to [0, 360), using 3.14159 for pi
     * in the radian conversion. For example, (0,0) to (0,1) gives y>0 and x=0, so 90; (0,0) to
     * (1,0) gives 0. A raw result of -90 becomes 270.
     */
    private double bearingBetween(LatLng startPoint, LatLng endPoint) {

        double PI = 3.14159;
        double lat1 = startPoint.latitude * PI / 180;
        double long1 = startPoint.longitude * PI / 180;
        double lat2 = endPoint.latitude * PI / 180;
        double long2 = endPoint.longitude * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        brng = (brng + 360) % 360;

        return brng;
    }

    /**
     * In state 0 it adds the car marker at origin, filling origin from currentLocation when the
     * source field is empty, moves the camera to the given point, switches to state 1 and requests
     * updates if permitted. In state 1 it animates carMarker from currentLatLng to origin.
     */
    public void updateCarMarker(GoogleMap googleMap, double latitude, double longitude) {
        if (markerState == 1) {
            animateMarker(currentLatLng, origin, carMarker);
        } else if (markerState == 0) {
            this.googleMap = googleMap;
            if (sourceEditText.getText().toString().isEmpty()) {
                origin = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            LatLng pickupLatLng = new LatLng(latitude, longitude);
            carMarker = addCarMarker();
            if (carMarker != null) {
                carMarker.showInfoWindow();
            } else {
                Bitmap carBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
                Bitmap.createScaledBitmap(carBitmap, 45, 80, false);
            }
            Log.e(LOG_TAG, "added car marker");

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pickupLatLng, zoomLevel);
            this.googleMap.animateCamera(cameraUpdate);
            markerState = 1;
            // Without either location permission it returns after the marker is placed and does
            // not request updates.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            requestLocationUpdates();
        }
    }

    /**
     * Values come from Constants. The smallest displacement means fixes closer than
     * MIN_DISPLACEMENT metres to the last delivered one are not delivered.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(Constants.UPDATE_INTERVAL);
        locationRequest.setFastestInterval(Constants.FASTEST_UPDATE_INTERVAL);
        // High accuracy is requested so navigation fixes come from the most precise source
        // available.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(Constants.MIN_DISPLACEMENT);
    }

    /**
     * Replaces the single originMarker with a car icon at the given point. The icon is rotated by
     * the bearing from origin to currentLatLng, and the marker is then animated from currentLatLng
     * to currentLocation's position.
     */
    public void showCarMarker(GoogleMap googleMap, double latitude, double longitude) {

        Bitmap carIcon_Bitmap = ((BitmapDrawable) getResources().
                getDrawable(R.drawable.car)).getBitmap();
        carIcon_Bitmap = Bitmap.createScaledBitmap(carIcon_Bitmap, 45, 80, false);
        this.googleMap = googleMap;
        LatLng originalLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        if (originMarker != null) {
            originMarker.remove();
        }

        originMarker = this.googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).
                icon(BitmapDescriptorFactory.fromBitmap(carIcon_Bitmap)).flat(true).anchor(0.5f, 0.5f).rotation((float) bearingBetween(origin, currentLatLng)));

        double dx = bearingBetween(origin, currentLatLng);
        originMarker.setRotation((float) dx);
        animateMarker(currentLatLng, originalLatLng, originMarker);

        markerState = 1;
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one, such as the main thread. A frame is posted about every 16 ms for 5000 ms.
     * Position moves linearly with t; for example, after 2500 ms t is 0.5 and the marker sits at
     * the midpoint.
     */
    private void animateMarker(final LatLng from, final LatLng to, final Marker marker) {

        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        final float durationInMs = 5000;

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;

                float t = elapsed / durationInMs;
                float v = interpolator.getInterpolation(t);

                LatLng currentPosition = new LatLng(from.latitude
                        * (1 - t) + to.latitude * t, from.longitude *
                        (1 - t) + to.longitude * t);

                marker.setPosition(currentPosition);

                marker.setRotation((float) (bearingBetween(from, to)));

                // Reposting stops once the elapsed time reaches the duration, and the marker is
                // then made visible.
                if (t < 1) {
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(true);
                }
            }
        });
    }

    /**
     * Draws a car icon at the start and a red default pin at the destination. The pin is kept in
     * carMarker and its info window is opened.
     */
    public void showRouteEndpoints(LatLng curLatLng, LatLng destLatLng) {

        Bitmap carBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
        carBitmap = Bitmap.createScaledBitmap(carBitmap, 45, 80, false);
        MarkerOptions markerOptions = new MarkerOptions();

        googleMap.addMarker(markerOptions.position(curLatLng).
                title("Your Location").flat(true).
                anchor(0.5f, 0.5f).
                icon(BitmapDescriptorFactory.fromBitmap(carBitmap)));
        carMarker = googleMap.addMarker(new MarkerOptions().position(destLatLng).title("Destination").
                icon(BitmapDescriptorFactory.defaultMarker(0.0f)));
        carMarker.showInfoWindow();
    }

    /**
     * Collects all keys first. getJSONArray throws for a key whose value is not an array, which
     * stops the method before any category is stored. Each array is then parsed into
     * rideCategories in the order keys() produced. An existing key is overwritten, so calling this
     * again replaces the lists.
     */
    public void parseCategories(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        ArrayList<String> categories = new ArrayList<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            jsonObject.getJSONArray(key);
            categories.add(key);
        }

        for (int i = 0; i < categories.size(); i++) {
            String category = categories.get(i);
            JSONArray jsonArray = jsonObject.getJSONArray(category);
            rideCategories.put(categories.get(i), parseRides(jsonArray, categories.get(i)));
        }
    }

    /**
     * Like showRouteEndpoints, but it stores the markers in originMarker and destinationMarker, so
     * showCarMarker can later remove the start marker when tracking moves it.
     */
    public void showRouteMarkers(LatLng curLatLng, LatLng destLatLng) {


        Bitmap carBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
        carBitmap = Bitmap.createScaledBitmap(carBitmap, 45, 80, false);
        originMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(
                curLatLng.latitude, curLatLng.longitude)).
                flat(true).
                anchor(0.5f, 0.5f).
                icon(BitmapDescriptorFactory.fromBitmap(carBitmap)));
        destinationMarker = googleMap.addMarker(new MarkerOptions().position(destLatLng).title("Destination").
                icon(BitmapDescriptorFactory.defaultMarker(0.0f)));
        destinationMarker.showInfoWindow();
    }

    /**
     * Starts the chain DirectionsTask, then DirectionsParserTask, then drawRoute. Nothing happens
     * when the network is unavailable or either end is null, and exceptions are only logged.
     */
    public void fetchDirections(LatLng startLatLng, LatLng endLatLng) {
        try {
            String routeQueryUrl;
            DirectionsTask directionsTask;
            if (AppUtils.isNetworkAvailable((Context) this) && startLatLng != null && endLatLng != null) {
                routeQueryUrl = directionsUrl(startLatLng, endLatLng);

                directionsTask = new DirectionsTask();


                directionsTask.execute(routeQueryUrl);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "" + ex.getMessage());
        }
    }

    /**
     * Downloads directions JSON in the background. Its onPostExecute, on the UI thread, starts the
     * parsing task with the body, which may be "" after a failed download.
     */
    public class DirectionsTask extends AsyncTask<String, Integer, String> {

        protected String fetchDirectionsJson(String... url) {
            try {
                return downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return "";
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetchDirectionsJson(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            startParsing(result);
        }

        /**
         * The parser task is started from onPostExecute, which runs on the UI thread, where
         * AsyncTask requires execute to be called.
         */
        protected void startParsing(String result) {
            super.onPostExecute(result);
            DirectionsParserTask parserTask = new DirectionsParserTask();
            parserTask.execute(result);
        }
    }

    /**
     * Runs DirectionsParser in the background. The result is a list of routes, each a list of maps
     * with "lat" and "lng" strings, as drawRoute reads them. Any parse failure yields null.
     */
    private class DirectionsParserTask extends
            AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        protected List<List<HashMap<String, String>>> parseRouteJson(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsParser parser = new DirectionsParser();
                routes = parser.parseRoutes(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(
                String... jsonData) {
            return parseRouteJson(jsonData);
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            drawRoute(result);
        }

        /**
         * For each route it rebuilds routePoints and routeLine, so only the route built last in
         * the loop is added. For example, two routes give one polyline, from the second.
         * polylinePoints is replaced with the drawn points.
         */
        protected void drawRoute(List<List<HashMap<String, String>>> result) {
            // A null or empty result clears both fields, so the check below sets routeAdded to
            // false and draws nothing.
            if (result == null || result.isEmpty()) {
                Log.e("ParserTask", "result is null");
                routeLine = null;
                routePoints = null;
            } else {
                for (int i = 0; i < result.size(); i++) {
                    routePoints = new ArrayList<>();
                    routeLine = new PolylineOptions();
                    routeLine.geodesic(true);
                    routeLine.color(Color.BLACK);

                    List<HashMap<String, String>> path = result.get(i);

                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        double lat = Double.parseDouble(String.valueOf(point.get("lat")));
                        double lng = Double.parseDouble(String.valueOf(point.get("lng")));
                        LatLng position = new LatLng(lat, lng);
                        routePoints.add(position);
                    }
                    routeLine.addAll(routePoints);
                }
            }
            if (routeLine != null && routePoints != null) {
                polylines.add(googleMap.addPolyline(routeLine));
                polylinePoints.clear();
                polylinePoints.addAll(routeLine.getPoints());
                routeAdded = true;
            } else {
                routeAdded = false;
            }
        }
    }

    /**
     * Builds the directions URL and also stores both ends in origin and destination as a side
     * effect. For example, (12.9,77.6) to (13.0,77.7) gives
     * origin=12.9,77.6&destination=13.0,77.7&sensor=false&mode=driving after the key.
     */
    public String directionsUrl(LatLng startLatLng, LatLng endLatLng) {
        String routePath = "";
        this.origin = startLatLng;
        this.destination = endLatLng;
        String str_origin = "origin=" + startLatLng.latitude + "," + startLatLng.longitude;
        String str_dest = "destination=" + endLatLng.latitude + "," + endLatLng.longitude;
        String sensor = "sensor=false";
        String mode = "mode=driving";
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + mode;
        String output = "json";
        routePath =
                Constants.host("https://maps.googleapis.com/maps/api/directions/") + output + "?" +
                        "key=" + getResources().getString(R.string.map_api_key) + "&" +
                        parameters;
        return routePath;
    }

    /**
     * Performs a GET and joins the response lines without separators. Any exception while
     * connecting or reading is logged and gives "". Only closing the stream in finally can throw
     * IOException to the caller.
     */
    private String downloadUrl(String urlString) throws IOException {

        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Writes the title into the toolbar's child view with id android.R.id.text1, removes its
     * compound drawables and sets left gravity on its existing layout params.
     */
    public void setToolbarTitle(String title) {
        TextView tv = (TextView) toolbar.findViewById(android.R.id.text1);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        tv.setText(title);
        Toolbar.LayoutParams params = ((Toolbar.LayoutParams) tv.getLayoutParams());
        params.gravity = Gravity.LEFT;
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * 0 is ConnectionResult.SUCCESS. A user-resolvable problem shows the Play services dialog, any
     * other problem shows a toast, and both return false.
     */
    public boolean checkPlayServices() {
        int REQUEST_CHECK_SETTINGS = 0;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        REQUEST_CHECK_SETTINGS).show();
                return false;
            }
            Toast.makeText(this, "Cannot Connect To Play Services", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Removes the fused-location listener only while the client is connected. The log line is
     * written either way.
     */
    protected void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        Log.d(LOG_TAG, "Location update stopped");
    }

    /**
     * Without permission it asks for fine location with request code 0 and returns. With
     * permission, updates start only on a connected client, using the locationRequest built by
     * createLocationRequest.
     */
    public void requestLocationUpdates() {
        int REQUEST_CHECK_SETTINGS = 0;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CHECK_SETTINGS);
            return;
        }
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    apiClient, locationRequest, this);
        }
    }

    /**
     * Called only in route mode. It binds the TextViews that onPageSelected writes to and fills
     * rideCategories from sampleRideJson.
     */
    public void bindRideViews() throws JSONException {
        categoryTextView = (TextView) findViewById(R.id.tvCategory);
        specialityTextView = (TextView) findViewById(R.id.tvSpeciality);
        continueButton = (Button) findViewById(R.id.buttonContinue);
        parseCategories(sampleRideJson);
    }

    /**
     * Asks for permission and returns if neither location permission is granted. Otherwise it
     * takes the fused provider's last location and, if there is one, passes it to updateCarMarker.
     */
    private void displayLocation() {
        Log.e(LOG_TAG, "displayLocation");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION }, 0);
            return;
        }
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (currentLocation != null) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            String coordinates = latitude + " ," + longitude + " ";
            updateCarMarker(googleMap, latitude, longitude);
        }
    }

    /**
     * Adds the car icon at origin, scaled to 45 by 80 pixels. Any exception is logged and null is
     * returned, which updateCarMarker checks before opening the info window.
     */
    private Marker addCarMarker() {
        Marker marker = null;
        try {
            int height = 80;
            int width = 45;
            Bitmap carIcon_Bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).
                    getBitmap();
            carIcon_Bitmap = Bitmap.createScaledBitmap(carIcon_Bitmap, width, height, false);
            MarkerOptions options = new MarkerOptions();

            options.position(origin).title("Your Location").
                    flat(true).
                    anchor(0.5f, 0.5f).
                    icon(BitmapDescriptorFactory.fromBitmap(carIcon_Bitmap));

            marker = googleMap.addMarker(options);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage());
            marker = null;
        }
        return marker;
    }

    /**
     * Fits both endpoints on screen with padding of 30% of the screen width; for example, a width
     * of 1080 gives 324 pixels. The same update is applied instantly and then animated. An
     * IllegalStateException from building or applying the bounds is caught and printed.
     */
    private void zoomToRoute() {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(origin);
            builder.include(destination);

            LatLngBounds bounds = builder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (width * 0.30);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            googleMap.moveCamera(cameraUpdate);
            googleMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows both input fields and hides the ride selection, which is what buttonContinue does.
     */
    private void showLocationInputs() {
        sourceEditText.setVisibility(View.VISIBLE);
        destinationEditText.setVisibility(View.VISIBLE);
        rideSelectLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the map and draws only the marker for the field being edited, so the other endpoint's
     * marker is gone until showRouteEndpoints redraws both. setText fires the field's TextWatcher,
     * which shows the suggestion list again, so hiding the list must come after it.
     */
    private void showPlaceSelected(String toString) {
        MarkerOptions markerOptions;

        googleMap.clear();
        if (activeField == 1) {
            sourceEditText.setText("" + toString);
            Bitmap carIcon_Bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
            carIcon_Bitmap = Bitmap.createScaledBitmap(carIcon_Bitmap, 45, 80, false);
            markerOptions = new MarkerOptions();
            yourLocationMarker = googleMap.addMarker(markerOptions.position(origin).title("Your Location").flat(true).anchor(0.5f, 0.5f).
                    icon(BitmapDescriptorFactory.fromBitmap(carIcon_Bitmap)));
            yourLocationMarker.showInfoWindow();
        } else {
            markerOptions = new MarkerOptions();
            destinationEditText.setText("" + toString);
            destinationPinMarker = googleMap.addMarker(markerOptions.position(destination).title("Destination").
                    icon(BitmapDescriptorFactory.defaultMarker(0.0f)));
            destinationPinMarker.showInfoWindow();
        }

        // The navigation button appears, bound to this activity's onClick, only once both fields
        // contain text.
        if (!(sourceEditText.getText().toString().isEmpty()) &&
                !(destinationEditText.getText().toString().isEmpty())
                ) {
            startNavButton.setVisibility(View.VISIBLE);
            startNavButton.setOnClickListener(this);

        }
        AppUtils.hideKeyboard(this, getWindow().getDecorView().getWindowToken());
        placesListView.setVisibility(View.GONE);
    }

    /**
     * Shows a non-cancelable progress dialog and requests the backend's list around lastLocation
     * with radius 10000 and the model's list filter. The reply is handled on the main thread. An
     * error shows a toast. A response is cached in nearbyJson and drawn without a name filter.
     */
    private void loadNearbyLocations() {
        nearbyProgressDialog = new ProgressDialog(MapActivity.this);
        nearbyProgressDialog.setCancelable(false);
        AppUtils.showProgress(nearbyProgressDialog, true);
        AppUtils.hideKeyboard(this, getWindow().getDecorView().getWindowToken());
        if (lastLocation != null) {
            MyListRequest request = new MyListRequest(this, lastLocation.getLatitude(),
                    lastLocation.getLongitude(), 10000, mapLocationModel.getListFilter());
            request.setLooper(Looper.getMainLooper());
            request.setListener(new ResponseListener() {
                @Override
                public void onResponse(final ApiError apiError, final Object response,
                                       final ClientEvent clientEvent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppUtils.showProgress(nearbyProgressDialog, false);
                                if (apiError != null) {
                                    Toast.makeText(MapActivity.this,
                                            "Error while retriving locations.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (response != null) {
                                    nearbyJson = (JSONObject) response;
                                    showNearbyPlaces(nearbyJson, null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
            request.fire();
        }
    }

    /**
     * Reads the data array and adds a marker per entry titled with restaurantName. A non-empty key
     * adds only names that contain it, ignoring case; for example "cafe" matches "Blue Cafe". The
     * map is cleared only when data has entries. Any exception ends the loop, and markers already
     * added stay.
     */
    private void showNearbyPlaces(JSONObject response, String key) {
        try {
            JSONArray data = (JSONArray) AppUtils.getJsonValue(response, "data");
            if (data != null && data.length() > 0) {
                googleMap.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObject = data.getJSONObject(i);
                    String fullName = AppUtils.getJsonString(jsonObject, "restaurantName");
                    JSONObject omDetails1 = (JSONObject) AppUtils.getJsonValue(jsonObject, "geoaddr");
                    JSONArray geoaddr = (JSONArray) AppUtils.getJsonValue(omDetails1, "coordinates");
                    // Coordinates are stored longitude first. For example, [77.6, 12.9] gives lat
                    // 12.9 and lng 77.6.
                    double lat = geoaddr.getDouble(1);
                    double lng = geoaddr.getDouble(0);
                    String icon = AppUtils.getJsonString(jsonObject, "icon");
                    // Every marker uses this one generic icon, and Ion's get() waits for it on
                    // each pass through the loop.
                    String st = Constants.host("https://maps.gstatic.com/mapfiles/place_api/icons/generic_business-71.png").toString();
                    Bitmap bitmap = Ion.with(getApplicationContext())
                            .load(st)
                            .asBitmap()
                            .get();

                    MarkerOptions markerOptions = new MarkerOptions();
                    LatLng latLng = new LatLng(lat, lng);
                    markerOptions.position(latLng);
                    markerOptions.title(fullName);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(fullName)) {
                        if (fullName.toLowerCase().contains(key.toLowerCase())) {
                            googleMap.addMarker(markerOptions);
                        }
                    } else {
                        googleMap.addMarker(markerOptions);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a Places nearby search for the text around lastLocation with radius "10000" and no type
     * filter. Without a location the dialog is hidden again and no request is made.
     */
    private void searchNearby(String searchText) {
        nearbyProgressDialog = new ProgressDialog(MapActivity.this);
        AppUtils.showProgress(nearbyProgressDialog, true);
        String searchQueryUrl;
        NearbySearchTask nearbySearchTask;
        AppUtils.hideKeyboard(this, getWindow().getDecorView().getWindowToken());
        if (lastLocation != null) {
            searchQueryUrl = nearbySearchUrl(lastLocation.getLatitude(), lastLocation.getLongitude(), "10000", searchText, "");
            nearbySearchTask = new NearbySearchTask();
            nearbySearchTask.execute(searchQueryUrl);
        } else {
            AppUtils.showProgress(nearbyProgressDialog, false);
        }
    }


    /**
     * Calls fetchDirections on the UI thread, because the AsyncTasks it starts must be executed
     * there.
     */
    private void postFetchDirections(final LatLng startLatLng, final LatLng endLatLng) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchDirections(startLatLng, endLatLng);
            }
        });

    }

    /**
     * Sets up the toolbar with a back arrow and an empty action-bar title, then writes "HOME" for
     * screen type 1 and "MAP" otherwise.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle("");
        setToolbarTitle(mapLocationModel.getScreenType() == 1 ?
                "HOME" : "MAP");
    }

    /**
     * Adds two tabs: the first hides the name search box and the second shows it. The tabs are
     * visible only for screen type 1. Search by button or the IME search action filters the cached
     * list by name, and clearing the text redraws the full list.
     */
    private void setupSearch() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        searchButton = (ImageButton) findViewById(R.id.button_search_teacher);
        bottomButton = (Button) findViewById(R.id.button_bottom);
        bottomButton.setOnClickListener(this);
        searchEditText = (AutoCompleteTextView) findViewById(R.id.edittext_search_by_key);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.getString(R.string.near_me_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.getString(R.string.search_teacher_tab)));
        tabLayout.setVisibility(
                mapLocationModel.getScreenType() ==
                        1 ? View.VISIBLE : View.GONE);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    findViewById(R.id.search_by_key_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.search_by_key_layout).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        searchButton.setOnClickListener(this);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                        showNearbyPlaces(nearbyJson, searchEditText.getText().toString());
                        AppUtils.hideKeyboard(MapActivity.this, getWindow().getDecorView().getWindowToken());
                    } else {
                        Toast.makeText(MapActivity.this, "Please enter name", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    showNearbyPlaces(nearbyJson, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * The page is visible only when getShowConfirmation() is 1. It enables JavaScript, DOM storage
     * and window opening, allows mixed content in compatibility mode on API 21+, and turns off
     * cross-origin access from file URLs on API 16+. The layer type is hardware on API 19+ and
     * software below that.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        confirmWebView = (WebView) findViewById(R.id.webview_confirm);
        confirmWebView.setVisibility(mapLocationModel.getShowConfirmation() == 1 ? View.VISIBLE : View.GONE);
        WebSettings settings = confirmWebView.getSettings();
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        confirmWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        confirmWebView.setWebChromeClient(new WebChromeClient() {
        });
        if (Build.VERSION.SDK_INT >= 19) {
            confirmWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            confirmWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Loads an HTML file from the app directory through a file URI. Uri.decode undoes the
     * percent-escaping that fromFile applies to the path.
     */
    private void loadConfirmationPage() {
        String pageUrl = Uri.fromFile(new File(AppUtils.getAppDirectory() + File.separator
                + "confirmbooking_5ab919f138e8041098617475.html")).toString();
        confirmWebView.loadUrl(Uri.decode(pageUrl));
    }

    /**
     * A zero coordinate counts as unset. Any endpoint with latitude or longitude exactly 0.0 fails
     * the check; for example (0.0, 77.6) is treated as missing.
     */
    private boolean hasBothLocations() {
        return (origin != null && destination != null &&
                origin.latitude != 0.0 && origin.longitude != 0.0 &&
                destination.latitude != 0.0 && destination.longitude != 0.0);

    }

    /**
     * A missing key or a null parcelable falls back to a new MapLocationModel. In route mode with
     * both endpoints valid, the inputs are hidden and the button starts navigation straight away.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mapLocationModel = bundle.containsKey("mapLocationModel") ?
                    (MapLocationModel) bundle.getParcelable("mapLocationModel") :
                    new MapLocationModel();
            if (mapLocationModel == null) {
                mapLocationModel = new MapLocationModel();
            }
            requestType = mapLocationModel.getRequestType();
            pickMode = mapLocationModel.getPickMode();
            if (requestType == modeRoute) {
                origin = new LatLng(mapLocationModel.getSourceLatitude(), mapLocationModel.getSourceLongitude());
                destination = new LatLng(mapLocationModel.getDestinationLatitude(), mapLocationModel.getDestinationLongitude());
                if (hasBothLocations()) {
                    sourceEditText.setVisibility(View.GONE);
                    destinationEditText.setVisibility(View.GONE);
                    startNavButton.setVisibility(View.VISIBLE);
                    startNavButton.setText("Start Navigation");
                    startNavButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startNavigation();
                        }
                    });
                }
            }
        }
    }

    /**
     * Attaches the place-suggestion adapter to the list. When an endpoint is missing, it shows the
     * from/to inputs and wires their watchers. When both endpoints are known, the inputs stay
     * hidden.
     */
    private void setupPlacesList() {
        locationAdapter = new PlacesAutoCompleteAdapter(this, R.id.locationTextView);
        placesListView.setAdapter(locationAdapter);
        placesListView.setTextFilterEnabled(true);

        if (!hasBothLocations()) {
            fromToVisible = true;
            fromToLayout.setVisibility(View.VISIBLE);
            setupTextWatchers();
        } else if (origin != null && origin.latitude == 0 && origin.longitude == 0) {
            fromToVisible = true;
            fromToLayout.setVisibility(View.VISIBLE);

            sourceEditText.setHint("Your Location");
            sourceEditText.setEnabled(false);
            origin = currentLatLng;
        } else {
            fromToVisible = false;
        }
    }

    /**
     * Each keystroke marks which field is active and filters the suggestions with the typed text.
     * The list is shown while the field has text and hidden when the field is empty.
     */
    private void setupTextWatchers() {
        sourceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activeField = 1;
                locationAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                placesListView.setVisibility(View.VISIBLE);
                if (s.toString().isEmpty() == true) {
                    placesListView.setVisibility(View.GONE);
                }
            }
        });
        destinationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activeField = 2;
                locationAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                placesListView.setVisibility(View.VISIBLE);
                if (s.toString().isEmpty() == true) {
                    placesListView.setVisibility(View.GONE);
                }

            }
        });

        placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the chosen prediction for handlePlaceDetails, which uses its texts once
                // the details arrive.
                selectedPrediction = (PlacePrediction) parent.getAdapter().getItem(position);
                if (apiClient == null) {
                    buildApiClient();
                }
                if (activeField == 1) {
                    new PlaceDetailsTask().execute(placeDetailsUrl(selectedPrediction.getPlaceId())); //origin marker
                } else {
                    new PlaceDetailsTask().execute(placeDetailsUrl(selectedPrediction.getPlaceId())); //destination marker
                }
            }
        });

    }

    /**
     * Fetches Place Details JSON in the background and applies the chosen place's coordinates to
     * an endpoint on the UI thread.
     */
    private class PlaceDetailsTask extends AsyncTask<String, Integer, String> {

        protected String fetchPlaceDetailsJson(String... url) {
            try {
                return downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return "";
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetchPlaceDetailsJson(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            handlePlaceDetails(result);
        }

        /**
         * Reads result.geometry.location into origin or destination, depending on activeField at
         * the time the result arrives. It then shows the selection and, when both endpoints are
         * valid, draws the markers, requests the route and fits the camera. Missing keys are
         * caught and printed.
         */
        protected void handlePlaceDetails(String result) {
            super.onPostExecute(result);
            JSONObject jsonResult = AppUtils.toJsonObject(result);
            if (jsonResult != null) {
                try {
                    JSONObject locationResult = jsonResult.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                    if (activeField == 1) {
                        origin = new LatLng(locationResult.getDouble("lat"), locationResult.getDouble("lng"));
                    } else {
                        destination = new LatLng(locationResult.getDouble("lat"), locationResult.getDouble("lng"));
                    }
                    showPlaceSelected(selectedPrediction.getMainText() + ", " + selectedPrediction.getSecondaryText());
                    if (hasBothLocations()) {
                        showRouteEndpoints(origin, destination);
                        postFetchDirections(origin, destination);
                        zoomToRoute();
                    }

                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns tracking on so that later fixes move the car and refresh the route. The start is the
     * passive provider's last location, or the previous currentLatLng if there is none. It then
     * clears the map, requests the route, places the markers, hides the inputs and zooms to 15.
     */
    private void startNavigation() {
        LatLng startLatLng, endLatLng;


        trackingLocation = true;
        googleMap.clear();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location lastKnownLocation = null;
        if (locationManager != null) {
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (lastKnownLocation != null) {
            currentLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }
        startLatLng = currentLatLng;
        endLatLng = destination;
        postFetchDirections(startLatLng, endLatLng);
        showRouteMarkers(startLatLng, endLatLng);
        sourceEditText.setVisibility(View.GONE);
        destinationEditText.setVisibility(View.GONE);
        startNavButton.setText("Navigation Started");

        styleAndCenterMap(googleMap, 15);

    }

    /**
     * Applies the raw map style and only logs a parse failure or a missing resource. Without
     * either location permission it returns before centering. Otherwise it centres on the passive
     * provider's last location, if any, and stores that position in currentLatLng and bounds.
     */
    private void styleAndCenterMap(GoogleMap googleMap, int zoomLevel) {
        try {
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.google_map_style_map));

            if (!success) {
                Log.e("onMapReady", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("onMapReady", "Can't find style. Error: ", e);
        }

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        Location location = null;

        if (locationManager != null) {
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        if (location == null) {
            return;
        }
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        bounds = new LatLngBounds(new LatLng(currentLatitude, currentLongitude), new LatLng(currentLatitude, currentLongitude));

        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), zoomLevel);
        this.googleMap.animateCamera(center);
    }
}
