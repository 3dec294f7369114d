package com.synomex.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.synomex.App;
import com.synomex.MapActivity;
import com.koushikdutta.ion.Ion;
import com.synomex.adapter.PlacesAutoCompleteAdapter;
import com.synomex.config.Constants;
import com.synomex.model.EconomyItem;
import com.synomex.model.MapLocationModel;
import com.synomex.model.PlacePrediction;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.DirectionsParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for Play services connection events, location fixes, the
 * map-ready callback and pager page changes, so this same instance is passed to the API client
 * builder, to requestLocationUpdates and to the ViewPager.
 */
public class MapFragment extends BaseSearchFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback, ViewPager.OnPageChangeListener {

    /**
     * Log lines from this fragment are tagged with the activity's simple class name rather than
     * this class's, so filter on that name when reading the log.
     */
    public static final String LOG_TAG = MapActivity.class.getSimpleName();
    /**
     * Static, so every instance of the fragment shares one value; centerOnCurrentLocation
     * overwrites it with a box whose two corners are the same last-known point.
     */
    private static LatLngBounds bounds;
    //************************ CONSTANTS **************************//

    private final int startMode = 1;
    private final int endMode = 2;

    //************************ VARIABLES **************************//
    public ListView placesList;
    public Toolbar toolbar;
    Context context;
    /**
     * Assigned in onMapReady (and again in placeCurrentMarker from its argument); the marker,
     * polyline, click and camera calls go through this field, so code reached before the
     * asynchronous map callback has no map to draw on.
     */
    private GoogleMap map; // Might be null if Google Play services APK is not available.
    /**
     * DirectionsParserTask appends each polyline it draws here, while polylinePoints below is
     * cleared and refilled, so it only ever holds the points of the line drawn last.
     */
    private List<Polyline> polylines;
    private List<LatLng> polylinePoints;
    private List<Marker> markers;
    private MapView mapView;
    Marker sourceMarker;
    Marker destMarker;
    /**
     * Both addDropPin and addCarMarker write this field, so it holds whichever of those markers
     * was added most recently, not a specific pin.
     */
    Marker pinMarker = null;
    float markerScale = 22.0f;
    private ArrayList<LatLng> routePoints = null;
    private PolylineOptions routeOptions = null;
    /**
     * Filled from the passive last-known fix by centerOnCurrentLocation and startNavigation, from
     * the fused fix by startNavigation, and from every fix in onLocationChanged while navigation
     * is running.
     */
    private LatLng currentLatLng;
    /**
     * The four mode flags are copied from tripData in readIntentExtras and each is compared
     * against 1 in onMapReady; without intent extras they keep their default 0 and no mode runs.
     */
    private int trackingFlag;
    private int searchFlag;
    private int routeFlag;
    private int liveTrackingFlag;
    private LatLng lastOrigin = null;
    private LatLng lastDestination = null;
    /**
     * Set true after DirectionsParserTask adds a polyline and false when it has nothing to draw.
     */
    private boolean routeReady; // to check whether we have point to draw route.
    private boolean initialized;
    /**
     * At most one timer is kept: cancelRefreshTimer stops and drops the old one before
     * FetchLiveLocationsTask starts a new one.
     */
    private CountDownTimer refreshTimer;
    private MapEconomyFragment listFragment;
    private TextView categoryView;
    private TextView specialityView;
    private Button continueButton;
    private Button startNavButton;
    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    private EditText sourceInput;
    private EditText destinationInput;
    private RelativeLayout fromToLayout;
    private LinearLayout routeSelectLayout;
    private Location searchLocation = null;
    private PlacesAutoCompleteAdapter placesAdapter;
    private Marker yourLocationMarker;
    private Marker destinationMarker;
    private LatLng origin;
    private LatLng destination;
    private boolean navigationStarted = false;
    private boolean needsLocation = false;
    /**
     * 1 when the source field was edited last and 2 for the destination field; the text watchers
     * set it on every keystroke, and PlaceDetailsTask and onLocationPicked read it to decide which
     * endpoint the picked place fills.
     */
    private int activeField;
    private PlacePrediction selectedPlace;
    private String searchText = "";
    /**
     * A LinkedHashMap keeps groups in the order parseFares inserted them, which is what lets
     * onPageSelected turn a page index into a group key by position.
     */
    private LinkedHashMap<String, ArrayList<EconomyItem>> categoryFares = new LinkedHashMap<>();
    /**
     * Both the live-location poll in FetchLiveLocationsTask and the position upload in
     * SendLocationTask post to this one URL, taken from tripData in readIntentExtras.
     */
    private String trackingUrl;
    private JSONObject locationPayload;

    private String pickupAddress;
    private double pickupLng;
    private double pickupLat;
    private String authToken = "";
    private String authSecretKey = "";
    private JSONObject configJson;
    private MapLocationModel tripData;
    private String extraValue = "";
    private boolean routeFetched = false;
    /**
     * Starts at 0 in onCreateView and becomes 1 once placeCurrentMarker has drawn a moving car
     * marker.
     */
    private int markerState;
    private Marker liveDestMarker = null;
    /**
     * Downloaded from the trip's marker icon in loadCarIcon; while it is null, car markers fall
     * back to the bundled car drawable scaled to 45 by 80 pixels.
     */
    private Bitmap customIcon = null;
    private Bitmap carBitmap = null;

    /**
     * Three groups of three entries each; bindViews parses it into categoryFares only in route
     * mode, and parseCategory reads the category, speciality, imagePath and fare fields of every
     * entry.
     */
    private String fareJson="{\n" +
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
     * The four live-tracking maps are created only in onMapReady when liveTrackingFlag is 1, and
     * each is keyed by the userId from the tracking response.
     */
    private HashMap<String, Marker> markerMap;
    private HashMap<String, LatLng> liveLocations;
    private HashMap<String, String> liveTooltips;
    /**
     * Holds the positions from the previous poll; updateLiveMarkers removes every key it sees
     * again, so the keys left over belong to users missing from the latest data.
     */
    private HashMap<String, LatLng> previousLocations;
    private Bitmap sourceIcon=null;
    private Bitmap destIcon=null;
    /**
     * The most recent fused location fix, set at the start of onLocationChanged and read by
     * startNavigation and placeCurrentMarker.
     */
    private Location lastLocation;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private boolean isPermission;
    private ProgressDialog progressDialog;

    //*********************** CONSTRUCTOR **************************//
    public MapFragment() {

    }


    //************************* AUXILARY METHODS *************************/
    private ArrayList<EconomyItem> parseCategory(JSONArray array, String categoryName) throws JSONException {
        // Builds one EconomyItem per array element and tags each with the group key, so items keep
        // the name of the group they came from once the groups are flattened into the pager.
        ArrayList<EconomyItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            EconomyItem item = new EconomyItem();
            // The element is turned into its JSON text and parsed again, so the item is read from
            // a separate JSONObject instead of the one held by the array.
            JSONObject json = new JSONObject(String.valueOf(array.getJSONObject(i)));
            item.setGroupName(categoryName);
            // If getJsonValue yields null, String.valueOf stores the four-letter text null in the
            // item rather than a null reference, so callers cannot test these fields with a null
            // check.
            item.setSpeciality(String.valueOf(AppUtils.getJsonValue(json,"speciality")));
            item.setCategory(String.valueOf(AppUtils.getJsonValue(json,"category")));
            item.setImagePath(String.valueOf(AppUtils.getJsonValue(json,"imagePath")));
            item.setFare(String.valueOf(AppUtils.getJsonValue(json,"fare")));
            list.add(item);
        }
        return list;
    }



    private void sendLatLong(double latval, double lngval, String address){

        try {

            // The auth token and secret are read from preferences on every call, so a value
            // changed elsewhere is picked up by the next upload.
            PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
            authSecretKey = prefs.getString("authSecretKey");
            authToken = prefs.getString("authToken");

            // Coordinates are sent as strings, e.g. 12.97 becomes "12.97"; the field is replaced
            // on every call and the task gets its own reference to the new object.
            locationPayload = new JSONObject();
            locationPayload.put("longitude",String.valueOf(lngval));
            locationPayload.put("latitude",String.valueOf(latval));
            locationPayload.put("secretKey",authSecretKey);
            locationPayload.put("tokenKey",authToken);

            SendLocationTask task = new SendLocationTask();
            task.execute(locationPayload);

        }catch (Exception ex){
            // Any failure while building or starting the upload is only printed, so the caller in
            // onLocationChanged carries on as if it succeeded.
            ex.printStackTrace();
        }

    }


    /**
     * Applies the map style and centers map on latest known location.
     */
    private void centerOnCurrentLocation(GoogleMap googleMap, int zoom) {

        // Styling errors are only logged, so the method still goes on to move the camera when the
        // raw style resource is missing or cannot be parsed.
        try {
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.google_map_style_map));

            if (!success) {
                Log.e("onMapReady", "Style parsing failed.");
            }

        } catch (Resources.NotFoundException e) {
            Log.e("onMapReady", "Can't find style. Error: ", e);
        }

        // Without fine or coarse location permission it returns before reading any location,
        // leaving currentLatLng, bounds and the camera as they were.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);

        Location lastKnownLocationGPS = null;
        if (mLocationManager != null) {
            // The passive provider only returns a fix some other provider already obtained and
            // starts no new request, so it can be null on a fresh device, and then the camera is
            // not moved.
            lastKnownLocationGPS = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (lastKnownLocationGPS != null) {
            double Latitude = lastKnownLocationGPS.getLatitude();
            double Longitude = lastKnownLocationGPS.getLongitude();
            currentLatLng = new LatLng(lastKnownLocationGPS.getLatitude(), lastKnownLocationGPS.getLongitude());
            LatLng latLng = new LatLng(Latitude, Longitude);
            LatLng latLng1 = new LatLng(Latitude, Longitude);
            bounds = new LatLngBounds(latLng, latLng1);

            // Zoom 15 is passed for normal and place-search mode and 18 from startNavigation, so
            // the same fix is shown closer once navigation starts.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Latitude, Longitude), zoom);
            map.animateCamera(cameraUpdate);
        }
    }


    /**
     * Adds a drop pin marker at the given location.
     */
    private void addDropPin(LatLng latLng) {
        // A flat marker anchored at its centre lies on the map and turns with it, with the middle
        // of the icon on the exact point.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .flat(true)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.drop_location));

        pinMarker = map.addMarker(markerOptions);
    }

    /**
     * Sliding animation for marker
     */

    private void animateMarker(final LatLng from, final LatLng to, final Marker marker) {

        // The Handler is bound to the calling thread's looper, so this must be called from a
        // thread that has one, in practice the UI thread where marker updates are allowed.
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
                // Progress runs from 0 to 1 over 3000 ms; for example 1500 ms after start t is
                // 0.5.
                t = elapsed / 3000.0f;
                v = interpolator.getInterpolation(t);

                // Position is a straight blend of the raw coordinates: from (10, 20) to (12, 24)
                // at t = 0.25 gives (10.5, 21).
                LatLng currentPosition = new LatLng(
                        from.latitude * (1 - t) + to.latitude * t,
                        from.longitude * (1 - t) + to.longitude * t);
                marker.setPosition(currentPosition);

                marker.setFlat(true);
                // The runnable reposts itself every 16 ms until t reaches 1, so a full slide takes
                // about 188 frames before the marker is made visible.
                if (t < 1.0) {
                    // Post again 16ms later == 60 frames per second
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(true);
                }
            }
        });
    }


    /**
     * Adds a Car Marker to Google Map View
     */
    private void addCarMarker(String key, LatLng latLng) {

        // The bundled car drawable is scaled to 45 by 80 pixels on every call and used only when
        // customIcon has not been downloaded.
        Bitmap smallMarker = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap(), 45, 80, false);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .flat(true)
                .alpha(0.91f)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(customIcon != null ? customIcon : smallMarker));

        pinMarker = map.addMarker(markerOptions);
        // A tooltip from the tracking response is set as title, snippet and tag; the info window
        // adapter in onMapReady renders the tag text as HTML.
        if (liveTooltips.get(key) != null) {
            // a tooltip was received for this marker.
            pinMarker.setTitle(liveTooltips.get(key));
            pinMarker.setSnippet(liveTooltips.get(key));
            pinMarker.setTag(liveTooltips.get(key));
        }
        // Storing the marker under the user id lets the next poll find it and slide it rather than
        // add a second one.
        markerMap.put(key, pinMarker);
    }


    /**
     * Build places url
     */
    public String buildPlacesUrl(double lat, double lng, String radius, String name, String types) {
        // The name is URL-encoded as UTF-8, so "Coffee & Tea" is sent as Coffee+%26+Tea; if
        // encoding throws, the raw name is used, and a null name is appended as the text null by
        // the string concatenation.
        String encodedName = name;
        try {
            if (name != null) {
                encodedName = URLEncoder.encode(name, "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        StringBuilder placesSearchStr = new StringBuilder(Constants.host("https://maps.googleapis.com/maps/api/place/nearbysearch/json?"));

        // For lat 12.5, lng 77.6 and radius "10000" the query starts
        // location=12.5,77.6&radius=10000; types is appended as given, even when empty as in
        // setupPlaceSearch.
        placesSearchStr.append("location=" + lat + "," + lng);
        placesSearchStr.append("&radius=" + radius);
        placesSearchStr.append("&name=" + encodedName);
        placesSearchStr.append("&types=" + types);
        placesSearchStr.append("&key=" + getResources().getString(R.string.map_api_key));

        return placesSearchStr.toString();
    }

    /**
     * Moves known live markers, adds new ones and removes the ones no longer reported.
     */
    private void updateLiveMarkers(final HashMap<String, LatLng> markerList) {
        // Compares the new positions with previousLocations: a key seen last time slides its
        // existing marker to the new point and is taken out of previousLocations, a new key gets a
        // fresh car marker, and keys still left in previousLocations afterwards have their markers
        // removed. Last, previousLocations is replaced with the whole new map so the next call
        // compares against it.
        try {
            Set<String> array = markerList.keySet();
            Iterator<String> iterator = array.iterator();

            int isCenter = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                LatLng latLng = markerList.get(key);

                if (isCenter == 0) {
                    isCenter = 1;
                }

                if (previousLocations.containsKey(key)) {
                    LatLng previousLatLng = previousLocations.get(key);
                    // The slide runs from the position recorded for this key last time to the new
                    // one over 3 seconds; removing the key marks the user as still present.
                    animateMarker(previousLatLng, latLng, markerMap.get(key));
                    markerMap.put(key, markerMap.get(key));
                    previousLocations.remove(key);
                } else {
                    this.addCarMarker(key, latLng);
                }
            }

            if (!previousLocations.isEmpty()) {

                Set<String> previousKeys = previousLocations.keySet();
                for (int i = 0; i < previousLocations.size(); i++) {
                    for (final String key : previousKeys) {
                        final Marker markerOld = markerMap.get(key);
                        // When this method runs on the UI thread, as it does from
                        // FetchLiveLocationsTask, runOnUiThread executes the runnable at once, so
                        // the marker is removed while markerMap still holds it and only then is
                        // the entry dropped.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markerMap.get(key).remove();
                            }
                        });
                        markerMap.remove(key);
                    }
                }
            }

            // Whatever markerList holds now becomes the baseline for the next comparison.
            previousLocations.clear();
            previousLocations.putAll(markerList);

        } catch (Exception ex) {
            // Any failure, including a missing map created only in live-tracking mode, is printed
            // and the markers are left as they stood.
            ex.printStackTrace();
        }
    }

    /**
     * Starts GeoRefresh timer
     */
    private void startRefreshTimer(int millis) {
        // Ticks every second but does nothing on them; only onFinish matters, so with 30000 passed
        // the next poll starts 30 seconds after the previous response was handled.
        refreshTimer = new CountDownTimer(millis, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                startLiveTracking();
            }
        }.start();
    }

    /**
     * Setup Toolbar View
     */
    private void setupToolbar(View view) {
        // Installs the fragment's toolbar as the activity's support action bar with a back arrow
        // and an empty built-in title, then writes the page title into the toolbar's own text
        // view; tripData must already be set by readIntentExtras, and an empty or null page title
        // shows Map.
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        setToolbarTitle(TextUtils.isEmpty(tripData.getPageTitle()) ? "Map" : tripData.getPageTitle());
    }

    /*************************** BACKGROUND TASKS ************************/
    private String fetchUrl(String destinationAddress) throws IOException {
        // Performs a blocking GET, so it is only called from AsyncTask background work. Body lines
        // are joined without line breaks, which is harmless for JSON. A failure while connecting
        // or reading is logged and an empty string returned; only an exception thrown while
        // closing the stream reaches the caller as IOException.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(destinationAddress);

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
     * AsyncTask.execute must be invoked on the main thread, so the request is posted there; when
     * the caller is already on the UI thread the runnable runs immediately.
     */
    private void fetchDirectionsOnUi(final LatLng origin, final LatLng destination) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchDirections(origin, destination);
            }
        });
    }

    public void fetchDirections(LatLng origin, LatLng destination) {
        // Does nothing, without any message, when the network is unavailable or either point is
        // null; buildDirectionsUrl also writes both points into the origin and destination fields.
        try {
            if (AppUtils.isNetworkAvailable(getActivity()) && origin != null && destination != null) {
                // Getting URL to the Google Directions API
                String url = buildDirectionsUrl(origin, destination);
                DirectionsFetchTask task = new DirectionsFetchTask();
                task.execute(new String[]{url});
            }


        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage() + "");
        }
    }

    public void parseFares(String jsonFares) throws JSONException {
        // Collects the top-level keys first and then parses each group's array, storing the list
        // under its key in the order JSONObject returned the keys; a key already in categoryFares
        // has its list replaced.
        JSONObject object = new JSONObject(jsonFares);

        ArrayList<String> keys = new ArrayList<>();

        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // getJSONArray throws JSONException here if any top-level value is not an array, so a
            // bad group stops parsing before any group is stored.
            JSONArray jsonArray = object.getJSONArray(key);
            keys.add(key);
        }

        for (int i = 0; i < keys.size(); i++) {
            JSONArray array = object.getJSONArray(keys.get(i));
            ArrayList<EconomyItem> list = parseCategory(array, keys.get(i));
            categoryFares.put(keys.get(i), list);
        }
    }

    public boolean checkPlayServices() {
        // Returns true only for a SUCCESS result; otherwise it shows the system resolution dialog
        // for errors the user can fix, or a toast for the rest, and returns false so onResume
        // keeps the existing client and request.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // the error can be resolved by the user
                apiAvailability.getErrorDialog(getActivity(), resultCode, 0).show();
            } else {
                Toast.makeText(getActivity(), "Cannot Connect To Play Services", Toast.LENGTH_SHORT).show();
            }

            return false;
        }
        return true;
    }

    /**
     * Build the Directions URL
     */
    public String buildDirectionsUrl(LatLng origin, LatLng dest) {
        // Besides building the URL it stores both points in the origin and destination fields, so
        // each directions request, including the one startNavigation makes from the current
        // position, changes what hasValidPoints and zoomToBounds later see. Example: origin (12.9,
        // 77.5) and dest (13.0, 77.6) give
        // origin=12.9,77.5&destination=13.0,77.6&sensor=false&mode=driving.
        this.origin = origin;
        this.destination = dest;

        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String sensor = "sensor=false";
        String mode = "mode=driving";// Building the parameters to the web service

        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + mode;

        // Output format
        String output = "json";
        String url = Constants.host("https://maps.googleapis.com/maps/api/directions/") + output + "?key=" + getResources().getString(R.string
                .map_api_key) + "&" + parameters; // Building the url to the web service
        // Only the parameter part is printed, so the key appended to the URL does not reach
        // standard output.
        System.out.println("MAP ROUTE URL: " + parameters);
        return url;


    }


    //******************* LISTENERS *******************//

    public String buildPlaceDetailsUrl(String placeId) {
        StringBuilder detailsUrl = new StringBuilder(Constants.host("https://maps.googleapis.com/maps/api/place/details/json?"));
        // The place id from the chosen autocomplete prediction is appended as given, without URL
        // encoding.
        detailsUrl.append("placeid=" + placeId);
        detailsUrl.append("&key=" + getResources().getString(R.string.map_api_key));
        return detailsUrl.toString();
    }

    /**
     * Each call replaces apiClient with a new client that is not yet connected. onResume connects
     * it after building, and onPause disconnects it.
     */
    protected synchronized void buildGoogleApiClient() {
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
    }

    public void requestLocationUpdates() {
        // Without either location permission it asks only for fine location with request code 0
        // and returns, so updates start on a later call once permission is granted. With
        // permission, updates are registered only if the client is already connected, which is why
        // onConnected calls this again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            // Permission has already been granted

            if (apiClient != null && apiClient.isConnected())
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, this.locationRequest, this);

        }
    }

    public void addTripMarkers(LatLng source, LatLng dest) {
        // The source marker prefers the configured source icon, then the downloaded car icon, and
        // otherwise keeps the default pin; it is not stored in a field, so only map.clear removes
        // it.
        MarkerOptions sourceOptions = new MarkerOptions()
                .position(source).title("Your Location")
                .flat(true)
                .anchor(0.5f, 0.5f);
        if (sourceIcon !=null){
            sourceOptions.icon(BitmapDescriptorFactory.fromBitmap(sourceIcon));
        }else if(customIcon!=null){
            sourceOptions.icon(BitmapDescriptorFactory.fromBitmap(customIcon));
        }

         map.addMarker(sourceOptions);

        MarkerOptions destOptions = new MarkerOptions()
                .position(dest).title("Destination");

        // The destination uses the configured icon if one was downloaded, else the default marker
        // with hue 0, which is red.
        if (destIcon!=null){
            destOptions.icon(BitmapDescriptorFactory.fromBitmap(destIcon));
        }else {
            destOptions.icon(BitmapDescriptorFactory.defaultMarker(0.0f));
        }

        liveDestMarker = map.addMarker(destOptions);

    }

    public void startLiveTracking() {
        // Builds the poll body from stored auth values and the trip's record id and starts the
        // request; the response handler arms the 30-second timer whose onFinish calls back here,
        // which keeps the polling going. It must run on the main thread because AsyncTask.execute
        // requires it, and both onMapReady and the timer's onFinish do.
        try {
            System.out.println("liveTracking : adminLogin();");
            PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
            authSecretKey = prefs.getString("authSecretKey");
            authToken = prefs.getString("authToken");

            JSONObject payLoad = new JSONObject();
            payLoad.put("tokenKey", authToken);
            payLoad.put("secretKey", authSecretKey);
            payLoad.put("recordID", tripData.getRecordId());

            FetchLiveLocationsTask task = new FetchLiveLocationsTask();
            task.execute(payLoad);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void enableTapGeocoding() {

        // Each tap clears every marker and line, reverse-geocodes the point into at most one
        // address, drops a car marker there titled with the text of the address list, and stores
        // the joined address lines with the tap's coordinates as the pickup point.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // The map is cleared before the geocoder check, so when no geocoder backend is
                // present a tap empties the map and adds nothing.
                map.clear();

                Geocoder dlocation = new Geocoder(getActivity(), Locale.ENGLISH);
                if (!Geocoder.isPresent()) {
                    return;
                }

                try {

                    // An empty result still gets a marker below, but the pickup fields keep their
                    // previous values because they are only written when an address came back.
                    List<Address> addresses = dlocation.getFromLocation(point.latitude, point.longitude, 1);

                    Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();
                    Bitmap smallMarker = Bitmap.createScaledBitmap(b, 45, 80, false);

                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(point.latitude, point.longitude))
                            .title(addresses.toString())
                            .flat(true)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));

                    if (addresses.size() > 0) {
                        Address addressObj = addresses.get(0);
                        StringBuilder addressS = new StringBuilder();
                        for (int i = 0; i <= addressObj.getMaxAddressLineIndex(); i++) {
                            addressS.append(addressObj.getAddressLine(i)).append(" ");
                        }

                        pickupAddress = addressS.toString();
                        pickupLat = point.latitude;
                        pickupLng = point.longitude;
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    private void loadCarIcon(){
        // Ion's get() waits for the download, so onCreateView returns only after it finishes or
        // fails; any exception, including a null icon value from tripData, leaves customIcon null
        // and the car drawable is used instead.
        try {

            customIcon = Ion.with(this).load(tripData.getMarkerIcon().toString()).asBitmap().get();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadCarBitmap() {
        // Scaled once at view creation to 45 by 80 pixels and used by addRouteMarkers as the last
        // fallback for the source icon.
        Bitmap smallMarker = Bitmap.createScaledBitmap(((BitmapDrawable) (getResources().getDrawable(R.drawable.car))).getBitmap(), 45, 80, false);
        carBitmap = smallMarker;
    }

    /***************************** INITIALIZATION *********************************/

    private void readIntentExtras() {

        // With no extras at all tripData stays null and every flag stays 0; with extras but no
        // mapData entry, or a null parcel, an empty MapLocationModel is used so later getters have
        // an object to read.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {

            if (bundle.containsKey("mapData")) {
                tripData = bundle.getParcelable("mapData");
            } else {
                tripData = new MapLocationModel();
            }

            if (tripData == null) {
                tripData = new MapLocationModel();
            }

            trackingFlag = tripData.getTrackingFlag();
            routeFlag = tripData.getRouteFlag();
            searchFlag = tripData.getSearchFlag();
            liveTrackingFlag = tripData.getLiveTrackingFlag();
            trackingUrl = tripData.getTrackingUrl();
            try {
                // A parse failure is only printed and configJson keeps its previous value, null on
                // first creation, so loadMarkerIcons then finds no icon names.
                configJson = new JSONObject(tripData.getConfigJson());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A latitude or longitude of exactly 0.0 counts as missing, so for example (0.0, 77.5) fails
     * the check just as a null point does.
     */
    private boolean hasValidPoints() {
        return origin != null && destination != null
                && origin.latitude != 0.0 && origin.longitude != 0.0
                && destination.latitude != 0.0 && destination.longitude != 0.0;
    }

    /**
     * The passive last-known fix is read first, then replaced by the fused lastLocation when that
     * exists. With neither, currentLatLng keeps its earlier value, and with none at all it starts
     * at the route's origin; the first fix moves the marker on from there.
     */
    private void startNavigation() {
        // The flag is set first so that fixes arriving from now on take the navigation branch of
        // onLocationChanged; map.clear removes the preview markers and route before the new ones
        // are drawn.
        navigationStarted = true; map.clear();

        LocationManager mLocationManager;
        //GPS Track
        mLocationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        Location lastKnownLocationGPS = null;
        if (mLocationManager != null) {
            lastKnownLocationGPS = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (lastKnownLocationGPS != null) {
            currentLatLng = new LatLng(lastKnownLocationGPS.getLatitude(), lastKnownLocationGPS.getLongitude());
        }
        if (lastLocation != null) {
            currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        if (currentLatLng == null) {
            currentLatLng = origin;
        }

        // The route and markers start from the device position, not the planned origin, and the
        // directions request then stores currentLatLng as origin through buildDirectionsUrl.
        fetchDirectionsOnUi(currentLatLng, destination);
        addRouteMarkers(currentLatLng, destination);
        sourceInput.setVisibility(View.GONE);
        destinationInput.setVisibility(View.GONE);
        startNavButton.setText("Navigation Started");

		centerOnCurrentLocation(map, 18); // navigation mode
    }

    private void loadMarkerIcons() {
        try {
            // Blocking Ion downloads of the optional source and destination icons named in
            // configJson; an empty or absent name leaves that icon null so marker code falls back,
            // and a failure on the first download leaves the second one unloaded as well.
            String sourceIconStr = AppUtils.getJsonString(configJson, "sourceMarkerIcon");
            String destIconStr = AppUtils.getJsonString(configJson, "destMarkerIcon");

            if (!TextUtils.isEmpty(sourceIconStr)) {
                sourceIcon = Ion.with(getActivity()).load(sourceIconStr).asBitmap().get();
            }

            if (!TextUtils.isEmpty(destIconStr)) {
                destIcon = Ion.with(getActivity()).load(destIconStr).asBitmap().get();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showSearchFields() {
        // Reached from the continue button; it hides the ride selection layout to make room for
        // the from and to inputs.
        sourceInput.setVisibility(View.VISIBLE);
        destinationInput.setVisibility(View.VISIBLE);
        routeSelectLayout.setVisibility(View.GONE);
    }

    private void followCurrentLocation() {
        try {
            // Pans without changing zoom, and only when the point has left the visible region, so
            // small moves inside the screen do not recentre the camera. onLocationChanged calls
            // this before storing the new fix in currentLatLng, so the check uses the previous
            // fix.
            if (navigationStarted) {
                if (currentLatLng == null) {
                    return;
                }
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                if (!bounds.contains(currentLatLng)) {

                    map.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng));

                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    private void cancelRefreshTimer() {
        // The reference is cleared after cancelling, so a second call does nothing.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void showRouteFromIntent() {
        // Both endpoints come from tripData; only when all four coordinates are non-zero are the
        // inputs hidden, the Start Navigation button offered, the markers placed, directions
        // requested and both points fitted on screen. Otherwise nothing is drawn and the fields
        // keep the zero points.
        origin = new LatLng(tripData.getSourceLatitude(), tripData.getSourceLongitude());
        destination = new LatLng(tripData.getDestinationLatitude(), tripData.getDestinationLongitude());

        if (hasValidPoints()) {
            sourceInput.setVisibility(View.GONE);
            destinationInput.setVisibility(View.GONE);
            startNavButton.setVisibility(View.VISIBLE);
            startNavButton.setText("Start Navigation");
            // This listener replaces any listener set earlier on the button, including the Search
            // one from setupPlaceSearch, and goes straight to startNavigation.
            startNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNavigation();
                }
            });
            addTripMarkers(origin, destination);
            fetchDirectionsOnUi(origin, destination);
            zoomToBounds();
        }
    }

    private void setupPlaceSearch() {

        // Centres the camera, keeps the passive last-known fix as the search centre, and turns the
        // destination field into a free-text search whose button queries places within 10000
        // metres of that fix.
        centerOnCurrentLocation(map, 15); // place search mode normal mode

        LocationManager mLocationManager;
        //GPS Track
        mLocationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        if (mLocationManager != null) {
            searchLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        sourceInput.setVisibility(View.GONE);
        destinationInput.setHint("Enter Your Favorite Place");
        startNavButton.setVisibility(View.VISIBLE);
        startNavButton.setText("Search");
        startNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text shows an error on the field instead of searching; otherwise the
                // progress dialog stays up until PlacesSearchTask has parsed a JSON response.
                if (destinationInput != null && !destinationInput.getText().toString().equals("")) {
                    AppUtils.showProgress(progressDialog, true);
                    AppUtils.hideKeyboard(getActivity(), getActivity().getWindow().getDecorView().getWindowToken());


                    PlacesSearchTask task = new PlacesSearchTask();
                    task.execute(new String[]{buildPlacesUrl(searchLocation.getLatitude(), searchLocation.getLongitude(), "10000", destinationInput.getText().toString(), "")});
                } else {
                    destinationInput.setError("Please Enter Place !!");
                }
            }
        });
    }

    private void setupPlaceAdapter() {

        // One autocomplete adapter serves both text fields; the text watchers filter it and the
        // list click reads predictions from it.
        placesAdapter = new PlacesAutoCompleteAdapter(getActivity(), R.id.locationTextView);
        placesList.setAdapter(placesAdapter);
        placesList.setTextFilterEnabled(true);

        // On first creation origin and destination are still null here, since showRouteFromIntent
        // sets them only in onMapReady, so this branch shows the from and to layout and attaches
        // the text watchers.
        if (!hasValidPoints()) {
            needsLocation = true;
            fromToLayout.setVisibility(View.VISIBLE);
            setupTextWatchers();
        } else {

            if (origin != null && origin.latitude == 0.0 && origin.longitude == 0.0) {
                needsLocation = true;
                fromToLayout.setVisibility(View.VISIBLE);
                sourceInput.setHint("Your Location");
                sourceInput.setEnabled(false);
                origin = currentLatLng;
            } else {
                needsLocation = false;
            }

        }
    }

    private void zoomToBounds() {
        try {
            // Fits both endpoints with padding of 30 percent of the screen width on every side,
            // e.g. 324 pixels on a 1080-pixel-wide screen; the whole screen size is used instead
            // of the map view's size.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(origin);
            builder.include(destination);
            LatLngBounds bounds = builder.build();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int padding = (int) (width * 0.30); // offset from edges of the map
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            map.moveCamera(cu);
            map.animateCamera(cu);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // The continue button reveals the inputs; btnStartNav reaches this method only after
        // onLocationPicked registers the fragment as its listener, since the other screens set
        // their own listeners.
        switch (v.getId()) {

            case R.id.buttonContinue:
                showSearchFields();
                break;

            case R.id.btnStartNav:
                startNavigation();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_newmap, null);
        // The route lists are created before any directions task can run, since
        // DirectionsParserTask adds to them.
        polylines = new ArrayList<>();
        polylinePoints = new ArrayList<>();
        markers = new ArrayList<>();
        progressDialog = new ProgressDialog(getActivity());
        context = getAppContext();
        initialized = true;
        // routeFlag, tripData and configJson are needed by bindViews, the icon loaders and
        // setupToolbar, so this must stay ahead of them.
        readIntentExtras();
        // Fares are parsed only in route mode; otherwise categoryFares stays empty and the pager
        // below gets a null item list and a page count of 0.
        if (routeFlag == 1) {
            try {
                bindViews(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Getting status
        if (!AppUtils.isStatusAvailable()) {
            // Showing status
            AppUtils.showStatus(getActivity());
        }

        // onResume builds another client when Play services are available, replacing this one
        // before it is connected.
        buildGoogleApiClient();

        mapView = view.findViewById(R.id.mapFragment);


        markerState = 0;

        placesList = view.findViewById(R.id.lvPlaces);

        viewPager =  view.findViewById(R.id.viewPagerMapLayout);

        pagerAdapter = new CategoryPagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Only the Economy list is handed to the adapter while the page count is the number of
        // groups, three for the embedded data, so every page is created with the Economy items
        // until onPageSelected swaps them.
        pagerAdapter.setItems(categoryFares.get("Economy"));
        pagerAdapter.setPageCount(categoryFares.size());
        pagerAdapter.notifyDataSetChanged();
        viewPager.setOnPageChangeListener(this);

        sourceInput = view.findViewById(R.id.etEnterLocation);
        destinationInput = view.findViewById(R.id.etEnterDestination);
        fromToLayout = view.findViewById(R.id.layoutFromTo);
        routeSelectLayout = view.findViewById(R.id.layoutSelectRide);
        continueButton = view.findViewById(R.id.buttonContinue);
        continueButton.setOnClickListener(this);
        startNavButton = view.findViewById(R.id.btnStartNav);

        // The MapView needs the fragment's lifecycle calls forwarded to it; getMapAsync delivers
        // onMapReady on the main thread once the map is ready.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        MapsInitializer.initialize(getContext());

        loadCarBitmap();

        // Both icon loaders wait for their downloads, so view creation is held up until they
        // finish or fail.
        loadCarIcon();

        loadMarkerIcons();

        // Needs placesList, sourceInput and fromToLayout found above, so it must stay after those
        // lookups.
        setupPlaceAdapter();

        setupToolbar(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops the polling loop; a tracking response that arrives later sees
        // no activity and does not rearm it.
        mapView.onDestroy();
        cancelRefreshTimer();
    }

    /************************* MAP CALLBACK *************************/

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The mode handlers below run in a fixed order and can combine: with searchFlag and
        // routeFlag both 1 the search setup runs first, and the route preview then hides the
        // inputs and takes over the button with Start Navigation.
        this.map = googleMap;

        this.map.setMyLocationEnabled(true);
        this.map.setTrafficEnabled(false);
        this.map.setIndoorEnabled(true);
        this.map.setBuildingsEnabled(true);

        this.map.getUiSettings().setMyLocationButtonEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setCompassEnabled(true);
        this.map.getUiSettings().setMapToolbarEnabled(false);


        //moving MyLocation button to bottom left corner and adjusting padding
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it on bottom left

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_END, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            layoutParams.setMargins((int) AppUtils.getDimension(R.dimen.activity_horizontal_margin_16), 0, 0, (int) AppUtils.getDimension(R.dimen.activity_horizontal_margin_16));
        }

        // getInfoWindow returns null so the default frame is kept and only the contents come from
        // getInfoContents; a marker with an empty or missing tag also returns null there and gets
        // the default title and snippet contents.
        GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                String message = (String) marker.getTag();
                if (TextUtils.isEmpty(message)) {
                    return null;
                }

                View v = getActivity().getLayoutInflater().inflate(R.layout.text_message_layout, null);

                TextView messageData = v.findViewById(R.id.messageData);

                messageData.setText(AppUtils.fromHtml(message));

                return v;
            }
        };

        this.map.setInfoWindowAdapter(infoWindowAdapter);

        // Place search uses the passive last-known fix as its centre, so a search needs some app
        // or provider to have produced a fix before this runs.
        if (searchFlag == 1) {
            //lets handle place search scenario. by placing source in markers and user will enter destination place
            setupPlaceSearch();
        }

        if (routeFlag == 1) {
            // we got source and dest points from intent. lets show them in maps and prepare for nav
            showRouteFromIntent();
        }

        if (trackingFlag == 1) {
            enableTapGeocoding();

        }

        // The live-tracking maps are created here, before the first poll, so updateLiveMarkers and
        // addCarMarker only find them in this mode.
        if (liveTrackingFlag == 1) {
            sourceInput.setVisibility(View.GONE);
            destinationInput.setVisibility(View.GONE);
            startNavButton.setVisibility(View.GONE);
            markerMap = new HashMap<String, Marker>();
            liveLocations = new HashMap<String, LatLng>();
            previousLocations = new HashMap<String, LatLng>();
            liveTooltips = new HashMap<String, String>();
            startLiveTracking();

        }

        // Runs after the mode handlers, so when a last-known fix exists its animation to zoom 15
        // takes over from the fit-to-route camera started by showRouteFromIntent.
        centerOnCurrentLocation(map, 15); // normal mode

        //Add Drop Pin If tracking */
        LatLng latLng = new LatLng(tripData.getDestinationLatitude(), tripData.getDestinationLongitude());
        // The drop pin is added in any mode whenever tripData carries a non-zero destination.
        if (tripData.getDestinationLatitude() != 0.0 && tripData.getDestinationLongitude() != 0.0) {
            addDropPin(latLng);
        }


    }

    public void placeCurrentMarker(GoogleMap googleMap, double Latitude, double Longitude) {
        BitmapDrawable bitdraw = (BitmapDrawable) getResources()
                .getDrawable(R.drawable.car);//here you can give image file name instead of car
        // Replaces the single source marker with a car marker at the given coordinates and then
        // slides it. onLocationChanged calls this after setting lastLocation to the new fix but
        // before updating currentLatLng, so the slide goes from the previous position to the new
        // one.
        Bitmap b = bitdraw.getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 45, 80, false);

        this.map = googleMap;
        LatLng oldlatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        if (sourceMarker != null) {
            sourceMarker.remove();
        }

        sourceMarker = this.map.addMarker(new MarkerOptions()
                .position(new LatLng(Latitude, Longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(customIcon != null ? customIcon : smallMarker))
                .flat(true)
                .anchor(0.5f, 0.5f));

        final float bearing = (float) computeBearing(origin, currentLatLng);

        animateMarker(currentLatLng, oldlatLng, sourceMarker);
        markerState = 1;

        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    public void addRouteMarkers(LatLng mylat, LatLng mydest) {
        // The source icon falls back from the configured icon to the downloaded car icon to the
        // scaled car bitmap, which loadCarBitmap always sets in onCreateView; both markers are
        // kept in fields.
        MarkerOptions sourceOptions = new MarkerOptions().position(new LatLng(mylat.latitude, mylat.longitude)).flat(true).anchor(0.5f, 0.5f);
        sourceOptions.icon(BitmapDescriptorFactory.fromBitmap(sourceIcon!=null ? sourceIcon : customIcon!=null ?customIcon : carBitmap));
        sourceMarker = this.map.addMarker(sourceOptions);

        MarkerOptions destOptions = new MarkerOptions().position(mydest).title("Destination");

        if(destIcon !=null)
            destOptions.icon(BitmapDescriptorFactory.fromBitmap(destIcon));
        else destOptions.icon(BitmapDescriptorFactory.defaultMarker(0.0f));

        destMarker = this.map.addMarker(destOptions);
    }

    @Override
    public void onResume() {
        // When Play services are usable a new client and location request replace the old ones;
        // connect is asynchronous, so isConnected is normally still false right after it and
        // updates are then started from onConnected.
        super.onResume();
        mapView.onResume();

        if (checkPlayServices()) {
            buildGoogleApiClient();
            createLocationRequest();
        }
        apiClient.connect();
        super.onResume();

        if (apiClient.isConnected()) {
            requestLocationUpdates();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume connects a new client, so this one stops its updates and disconnects here.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Sets the toolbar text.
     */
    public void setToolbarTitle(String txt) {
        // The title goes into a view with id android.R.id.text1 inside the toolbar layout, with
        // its drawables cleared and its gravity set to the left.
        TextView toolbarTextView = toolbar.findViewById(android.R.id.text1);
        toolbarTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        toolbarTextView.setText(txt);

        Toolbar.LayoutParams params = (Toolbar.LayoutParams) toolbarTextView.getLayoutParams();
        params.gravity = Gravity.LEFT;
        toolbarTextView.setVisibility(View.VISIBLE);
    }

    public void bindViews(View view) throws JSONException {

        // Called only in route mode; it finds the category labels used by onPageSelected and
        // parses the embedded fares so the pager can be filled right after.
        this.categoryView = view.findViewById(R.id.tvCategory);
        this.specialityView = view.findViewById(R.id.tvSpeciality);
        this.continueButton = view.findViewById(R.id.buttonContinue);
        parseFares(fareJson);

    }

    /**
     * A class to download data from Google Directions URL
     */
    private class DirectionsFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            // Download runs on the worker thread; an empty string from a failed fetch is still
            // handed on, and the parser task then fails to build a JSONObject and yields null.
            String data = "";
            try {
                data = fetchUrl(url[0]);
            } catch (Exception ex) {
                Log.d("Background Task", ex.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The parse step is a second task started from onPostExecute, which runs on the main
            // thread as AsyncTask.execute requires.
            new DirectionsParserTask().execute(new String[]{result});

        }
    }

    /**
     * A class to parse the Google Directions in JSON format
     */
    private class DirectionsParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            // DirectionsParser turns the response into a list of routes, each a list of points
            // held as maps with lat and lng entries; any exception leaves the result null, which
            // onPostExecute logs.
            List<List<HashMap<String, String>>> routes = null;
            try {
                JSONObject jObject = new JSONObject(jsonData[0]);
                DirectionsParser parser = new DirectionsParser();
                routes = parser.parseRoutes(jObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // routePoints and routeOptions are recreated on each pass, so with several routes only
            // the last one's options reach the drawing step below.
            if (result != null && !result.isEmpty()) {
                for (int i = 0; i < result.size(); i++) {
                    routePoints = new ArrayList<>();
                    routeOptions = new PolylineOptions();

                    // Fetching i-th route

                    routeOptions.geodesic(true);
                    // Each route is built as a black geodesic line, so long segments follow the
                    // curve of the earth instead of a straight line on the projection.
                    routeOptions.color(Color.BLACK);


                    List<HashMap<String, String>> path = result.get(i);
                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);
                        // Point values arrive as strings and are parsed to doubles, e.g. "12.9716"
                        // becomes 12.9716.
                        double lat = Double.parseDouble(String.valueOf(point.get("lat")));
                        double lng = Double.parseDouble(String.valueOf(point.get("lng")));
                        LatLng position = new LatLng(lat, lng);
                        routePoints.add(position);


                    }

                    routeOptions.addAll(routePoints);


                }
            } else {
                Log.e("ParserTask", "result is null");
            }


            // Drawing polyline in the Google Map for the i-th route
            if (routeOptions != null && routePoints != null) {
                Polyline polyLine = map.addPolyline(routeOptions);

                // Each drawn line is kept in polylines while polylinePoints is replaced, so it
                // holds only the points of the line drawn last.
                polylines.add(polyLine);
                polylinePoints.clear();
                polylinePoints.addAll(routeOptions.getPoints());

                routeReady = true;
            } else {
                routeReady = false;
            }
        }

    }

    /**
     * Fetches a nearby search response in the background; on the main thread it clears the map and
     * puts one marker per result, with that result's downloaded icon.
     */
    private class PlacesSearchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... placesUrl) {
            String data = "";
            try {
                data = fetchUrl(placesUrl[0]);
            } catch (Exception ex) {
                Log.d("Background Task", ex.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(String.valueOf(result));

            try {
                JSONObject resultJson = new JSONObject(result);

                // The progress dialog is hidden only after the response parses as JSON, so an
                // empty response from a failed fetch leaves it showing.
                AppUtils.showProgress(progressDialog, false);

                try{
                    String placename = null;
                    JSONArray jsonArr = resultJson.getJSONArray("results");

                    // The map is cleared only for status OK; any other status leaves the existing
                    // markers in place.
                    if (resultJson.getString("status").equalsIgnoreCase("OK") ) {

                        map.clear();

                        String icon = "", vicinity = "", reference = "", id = "", place_id = "";
                        double lat, lng;
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject place_found = jsonArr.getJSONObject(i);
                            id = place_found.getString("id");
                            place_id = place_found.getString("place_id");

                            if (!place_found.isNull("name")) {
                                placename = place_found.getString("name");
                            }
                            if (!place_found.isNull("vicinity")) {
                                vicinity = place_found.getString("vicinity");
                            }

                            lat = place_found.getJSONObject("geometry").getJSONObject("location")
                                    .getDouble("lat");
                            lng = place_found.getJSONObject("geometry").getJSONObject("location")
                                    .getDouble("lng");

                            reference = place_found.getString("reference");
                            icon = place_found.getString("icon");



                            Bitmap bmp;

                            // Each result's icon is downloaded and awaited before its marker is
                            // added, so N results mean N downloads one after another.
                            bmp = Ion.with(getActivity().getApplicationContext()).load(icon.toString()).asBitmap().get();

                            MarkerOptions markerOptions = new MarkerOptions();
                            LatLng latLng = new LatLng(lat, lng);
                            markerOptions.position(latLng);
                            markerOptions.title(placename);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));

                            map.addMarker(markerOptions);

                            //move map camera
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 11);
                            map.animateCamera(cameraUpdate);

                            destinationInput.setText("");
                        }

                        // The count in the toast is the number of results in the response.
                        Toast.makeText(getActivity(), jsonArr.length() + " Supermarkets found!", Toast.LENGTH_LONG).show();

                    } else if (resultJson.getString("status").equalsIgnoreCase("OK")) {

                        Toast.makeText(getActivity(), "No Supermarket found in 5KM radius!!!", Toast.LENGTH_LONG)
                                .show();

                    }
                }catch (JSONException ex){
                    ex.printStackTrace();
                    Log.e(LOG_TAG, "parseLocationResult: Error=" + ex.getMessage());
                }catch (InterruptedException ex){
                    ex.printStackTrace();
                }catch (ExecutionException e){
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private class PlaceDetailsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... placesUrl) {
            String data = "";
            try {
                data = fetchUrl(placesUrl[0]);
            } catch (Exception ex) {
                Log.d("Background Task", ex.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // AppUtils.toJsonObject is expected to return null for text it cannot parse, and then
            // nothing happens; otherwise the coordinates are read from result, geometry, location.
            JSONObject resultJson = AppUtils.toJsonObject(result);

            if (resultJson != null) {

                try {
                    JSONObject details = resultJson.getJSONObject("result");
                    JSONObject geometry = details.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");

                    // activeField picks which endpoint the picked place fills: after the source
                    // and then the destination are picked, the second response completes the pair
                    // and the route below is drawn.
                    if (activeField == 1) {
                        origin = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                    } else {
                        destination = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                    }
                    // onLocationPicked clears the map before drawing the picked marker, so
                    // addTripMarkers below draws both endpoints again.
                    onLocationPicked(selectedPlace.getMainText() + ", " + selectedPlace.getSecondaryText());

                    if (hasValidPoints()) {

                        addTripMarkers(origin, destination);
                        fetchDirectionsOnUi(origin, destination);
                        zoomToBounds();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class FetchLiveLocationsTask extends AsyncTask<JSONObject, Object, String> {


        @Override
        protected final String doInBackground(JSONObject... jsonObject) {
            JSONObject requestObj = jsonObject[0];
            String responseJson = "";

            try {
                System.out.println("liveTracking : inRequest();");

                URL url = new URL(trackingUrl);
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();

                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type", "application/json");
                httpcon.setDoInput(true);
                httpcon.setDoOutput(true);

                OutputStream os = httpcon.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestObj.toString());
                writer.flush();
                writer.close();
                os.close();

                int responseCode = httpcon.getResponseCode();
                if (responseCode == httpcon.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        responseJson += line;
                    }
                } else {
                    responseJson = "";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return responseJson;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A response after the fragment is destroyed schedules no further poll.
            if (getActivity() == null) {
                return;
            }
            // The timer is rearmed before the response is parsed, so polling goes on even when the
            // response is empty or malformed.
            cancelRefreshTimer();
            startRefreshTimer(30000);
            JSONObject resultJson = AppUtils.toJsonObject(result);
            System.out.println("liveTracking : inresponse : " + result);
            try {
                // A status of 0 means data holds a JSON array, as a string, of one object per
                // user; any other status is only logged.
                int status = resultJson.getInt("status");
                String response_ = resultJson.getString("data");

                if (status == 0) {

                    JSONArray jsonArray = new JSONArray(response_);
                    for (int i = 0, j = jsonArray.length(); i < j; i++) {
                        String objects = jsonArray.getString(i);

                        JSONObject jsonObj = new JSONObject(objects);
                        if (jsonObj != null) {
                            // The position object is read under the trip's geo address key, or
                            // under geoaddress when that key is empty; its coordinates list is
                            // longitude first, so [77.59, 12.97] becomes LatLng(12.97, 77.59).
                            JSONObject jObj = (JSONObject) AppUtils.getJsonValue(jsonObj, TextUtils.isEmpty(tripData.getGeoAddressKey()) ? "geoaddress" : tripData.getGeoAddressKey());
                            JSONArray coordinates = (JSONArray) AppUtils.getJsonValue(jObj, "coordinates");
                            Double lat, lng;
                            lat = coordinates.getDouble(1);
                            lng = coordinates.getDouble(0);
                            String userId = AppUtils.getJsonString(jsonObj, "userId");
                            String tooltip = AppUtils.getJsonString(jsonObj, "markerTooltip");
                            LatLng latLng = new LatLng(lat, lng);
                            // Entries are keyed by userId, so a repeated id overwrites its
                            // position; a tooltip is stored only when non-empty, so an earlier
                            // tooltip stays when a later one is blank.
                            liveLocations.put(userId, latLng);
                            if (!TextUtils.isEmpty(tooltip)) {
                                liveTooltips.put(userId, tooltip);
                            }
                        }
                    }

                    // onPostExecute already runs on the UI thread, so runOnUiThread executes this
                    // immediately.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (liveLocations != null) {
                                updateLiveMarkers(liveLocations);
                            }
                        }

                    });

                } else {
                    Log.e("Something went Wrong !!", "" + status);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class SendLocationTask extends AsyncTask<JSONObject, Object, String> {


        @Override
        protected final String doInBackground(JSONObject... jsonObject) {
            // Same POST as the live-tracking request, to the same URL, carrying the coordinate
            // payload from sendLatLong.
            JSONObject requestObj = jsonObject[0];
            String responseJson = "";

            try {
                URL url = new URL(trackingUrl);
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();

                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type", "application/json");
                httpcon.setDoInput(true);
                httpcon.setDoOutput(true);

                OutputStream os = httpcon.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestObj.toString());
                writer.flush();
                writer.close();
                os.close();

                int responseCode = httpcon.getResponseCode();
                if (responseCode == httpcon.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        responseJson += line;
                    }
                } else {
                    responseJson = "";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return responseJson;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject resultJson = AppUtils.toJsonObject(result);

            try {
                // status, data and error are all read first; if any of the three is missing, the
                // JSONException skips both log lines.
                int status = resultJson.getInt("status");
                String response_ = resultJson.getString("data");
                String errorStr = resultJson.getString("error");

                if (status == 0) {
                    Log.e("LatLong Updated Successfully", "" + status);
                } else {
                    Log.e("Something went Wrong !!", "" + status);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public void setupTextWatchers() {
        // Each keystroke records which field is being edited and filters the shared autocomplete
        // adapter with the field's text; the list is shown while the field has text and hidden
        // once it is empty.
        sourceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activeField = 1;
                placesAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                placesList.setVisibility(View.VISIBLE);
                if (s.toString().isEmpty()) {
                    placesList.setVisibility(View.GONE);

                }
            }
        });

        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                activeField = 2;
                placesAdapter.getFilter().filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {
                placesList.setVisibility(View.VISIBLE);
                if (s.toString().isEmpty()) {
                    placesList.setVisibility(View.GONE);
                }
            }
        });


        placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
                // The tapped prediction is kept in selectedPlace for onLocationPicked, and its
                // place id is fetched by PlaceDetailsTask; activeField at the moment the response
                // arrives decides which endpoint it fills.
                selectedPlace = (PlacePrediction) lv.getAdapter().getItem(position);
                buildGoogleApiClient();
                if (activeField == 1) {
                    PlaceDetailsTask task = new PlaceDetailsTask();
                    task.execute(new String[]{buildPlaceDetailsUrl(selectedPlace.getPlaceId())});

                } else {
                    PlaceDetailsTask task = new PlaceDetailsTask();
                    task.execute(new String[]{buildPlaceDetailsUrl(selectedPlace.getPlaceId())});
                }
            }


        });
    }

    private void onLocationPicked(String locationName) {
        // Clears the map and then draws only the marker for the field just set: a car marker at
        // origin titled Your Location, or a red default marker at destination.
        map.clear();
        if (activeField == 1) {
            sourceInput.setText("" + locationName);
            //add car marker
            BitmapDrawable bitDraw = (BitmapDrawable) getResources()
                    .getDrawable(R.drawable.car);//here you can give image file name instead of car
            Bitmap b = bitDraw.getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, 45, 80, false);

            MarkerOptions sourceOptions = new MarkerOptions().position(origin)
                    .title("Your Location")
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(customIcon != null ? customIcon : smallMarker));

            yourLocationMarker = this.map.addMarker(sourceOptions);

        } else {

            destinationInput.setText("" + locationName);
            MarkerOptions destOptions = new MarkerOptions()
                    .position(destination)
                    .title("Destination")
                    .icon(BitmapDescriptorFactory.defaultMarker(0.0f));

            destinationMarker = this.map.addMarker(destOptions);
        }

        // The start button is shown and wired to onClick only once both fields have text, which
        // then reaches startNavigation through the btnStartNav case.
        if (!sourceInput.getText().toString().isEmpty() && !destinationInput.getText().toString().isEmpty()) {
            startNavButton.setVisibility(View.VISIBLE);
            startNavButton.setOnClickListener(this);
        }

        AppUtils.hideKeyboard(getActivity(), getActivity().getWindow().getDecorView().getWindowToken());

        placesList.setVisibility(View.GONE);
    }

    //Utility method if we needed to rotate the car according
    //to bearing between users previous and current position
    private double computeBearing(LatLng startPoint, LatLng endPoint) {

        // Initial great-circle bearing from start to end in degrees clockwise from north. Example:
        // from (0, 0) to (0, 1) along the equator, x is 0 and y is positive, so atan2 gives 90
        // degrees, due east.
        double PI = 3.14159;
        double lat1 = startPoint.latitude * PI / 180;
        double long1 = startPoint.longitude * PI / 180;
        double lat2 = endPoint.latitude * PI / 180;
        double long2 = endPoint.longitude * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // Shifts the atan2 range of -180 to 180 into 0 to 360, e.g. -90 becomes 270.
        brng = (brng + 360) % 360;

        return brng;

    }

    //********************* FRAGMENT PAGE ADAPTER ******************************//
    class CategoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * Starts at 3 and is replaced in onCreateView by the number of fare groups.
         */
        private int pageCount = 3;

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setPageCount(int count) {
            this.pageCount = count;
        }

        private ArrayList<EconomyItem> items;

        public void setItems(ArrayList<EconomyItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only for positions it holds no fragment for yet,
            // so listFragment points at the page created last, not necessarily the one on screen;
            // every page is built from the same item list.
            if (position < pageCount) {
                listFragment = MapEconomyFragment.newInstance(items);
                return listFragment;
            }
            return null;
        }
    }

    protected void createLocationRequest() {
        // High-accuracy fixes are requested at the intervals held in Constants; the request is
        // rebuilt on each resume when Play services are usable.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(Constants.UPDATE_INTERVAL);
        locationRequest.setFastestInterval(Constants.FASTEST_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Fixes closer than Constants.MIN_DISPLACEMENT metres to the previous one are not delivered.
        locationRequest.setSmallestDisplacement(Constants.MIN_DISPLACEMENT);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Updates are registered again only if the client still reports itself connected.
        if (apiClient.isConnected()) {
            requestLocationUpdates();

        }
    }

    @Override
    public void onLocationChanged(final Location location) {

        try {

            // Stores each fix and pans if navigation has left it off screen; while navigating it
            // also moves the car marker and sets both currentLatLng and origin to the fix.
            lastLocation = location;
            followCurrentLocation();
            Log.e(LOG_TAG, "onLocationChanged");
            if (navigationStarted) {
                placeCurrentMarker(map, location.getLatitude(), location.getLongitude());
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                if (location != null) {
                    origin = new LatLng(location.getLatitude(), location.getLongitude());

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (origin == null && origin.latitude == 0.0 && origin.longitude == 0.0) {
                                sourceInput.setHint("Your Location");
                                sourceInput.setEnabled(true);
                            }
                        }
                    });

                } else
                    Log.e("Location Isssue :", " Location is Null" + location);


            }

            try {
                // In any mode, a fix with non-zero latitude and longitude is uploaded, so for
                // example a fix at (12.97, 0.0) is not sent.
                if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                    sendLatLong(location.getLatitude(), location.getLongitude(), "");
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The first point at which requestLocationUpdates can register, since it needs a connected
        // client.
        Log.e(LOG_TAG, "onConnected");

        if (apiClient.isConnected()) {
            requestLocationUpdates();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The failure is only logged; no new connection is attempted until the next onResume.
        Log.i(LOG_TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The page index is matched to a group key by its position in categoryFares' insertion
        // order, e.g. page 1 is the second group parsed; the labels come from the item at the same
        // index within that group, and the group's items are handed to listFragment.
        String key = categoryFares.keySet().toArray()[position] + "";
        ArrayList<EconomyItem> economyItems = categoryFares.get(key);

        EconomyItem item = economyItems.get(position);
        categoryView.setText(item.getGroupName());
        specialityView.setText(item.getSpeciality());
        listFragment.showItems(categoryFares.get(key));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
