/*
 * Wraps the fused location provider for a caller that implements LocationListener. Either
 * constructor builds a GoogleApiClient with this object as its connection callbacks, plus a
 * high-accuracy LocationRequest; connect() or startLocationUpdates() then starts the client. When
 * onConnected fires, fine and coarse location permissions are checked through TedPermission. Once
 * they are granted, requestLocationUpdates sends the last known fix to onLocation and registers
 * one of two delivery paths: the in-process LocationCallback, which forwards to onLocationUpdate,
 * or, when useCallback is set, a broadcast PendingIntent handled by
 * LocationUpdatesBroadcastReceiver. geocodeAsJson and geocodeAsText reverse-geocode a coordinate
 * on an AsyncTask and hand the result to a callback on the main thread.
 */
package com.synomex.locationProvider;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.config.Constants;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {
    public static final String KEY = "a";
    public LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Passed to setMaxWaitTime in every request built here, so the longest wait before batched
     * fixes are delivered equals UPDATE_INTERVAL.
     */
    private static final long updateIntervalMs = Constants.UPDATE_INTERVAL * 1;
    /**
     * Chooses the delivery path in requestLocationUpdates, and decides whether stopLocationUpdates
     * also removes the broadcast registration.
     */
    private boolean useCallback = false;
    private  String address = "";
    /**
     * Minimum distance in metres between fixes, used only when requestLocationUpdates builds its
     * request; it defaults to 10 until setSmallestDisplacement changes it.
     */
    private int smallestDisplacement = 10;
    private GoogleApiClient apiClient;
    private Bundle savedState = null;
    private Context context;
    private LocationListener listener;


    /**
     * Builds the client and the callback but does not connect. useCallback stays false, so updates
     * go to the in-process callback.
     */
    public LocationClient(Context context, final LocationListener listener) {

        this.context = context;
        // This object is registered for both connection success and failure, so onConnected and
        // onConnectionFailed decide what happens after connect().
        apiClient = new GoogleApiClient.Builder(context).
                addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this).
                addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).
                addApi(LocationServices.API).
                build();

            this.listener = listener;
            // This is only the initial request: requestLocationUpdates always builds a fresh one
            // before registering.
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                            setInterval(Constants.UPDATE_INTERVAL).
                            setSmallestDisplacement(Constants.MIN_DISPLACEMENT).
                            setFastestInterval(Constants.FASTEST_UPDATE_INTERVAL).
                            setMaxWaitTime(updateIntervalMs);

            // Only the first non-null location of each batch reaches onLocationUpdate. A batch of
            // [null, A, B] delivers A and drops B; a null result delivers nothing.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            listener.onLocationUpdate(location);
                            break;
                        }
                    }
                }
            };

    }


    /**
     * Same setup as the two-argument constructor, plus the delivery choice. True routes updates
     * through createPendingIntent to the broadcast receiver, so fixes still arrive while no screen
     * is in the foreground.
     */
    public LocationClient(Context context, final LocationListener listener, boolean useCallback) {
        this.context = context;

        apiClient = new GoogleApiClient.Builder(context).
                addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this).
                addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).
                addApi(LocationServices.API).
                build();

            this.listener = listener;
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                            setInterval(Constants.UPDATE_INTERVAL).
                            setFastestInterval(Constants.FASTEST_UPDATE_INTERVAL).
                            setMaxWaitTime(updateIntervalMs).
                    setSmallestDisplacement(Constants.MIN_DISPLACEMENT);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            listener.onLocationUpdate(location);
                            break;
                        }
                    }
                }
            };

        this.useCallback = useCallback;
    }

    /**
     * Called from doInBackground because getFromLocation blocks while it looks up one match in
     * English. The first Address is converted by AppUtils.addressToJson, and lat and long are
     * added as strings, so 12.5 becomes "12.5".
     */
    private JSONObject reverseGeocodeJson(double lat, double lng) {
        JSONObject result = null;
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                        builder.append(addr.getAddressLine(i));
                        builder.append(" ");
                    }
                    result = AppUtils.addressToJson(addr);
                    result.put("lat", String.valueOf(lat));
                    result.put("long", String.valueOf(lng));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // If no geocoder is present, no address is found, or any exception is thrown (including
        // one from a null conversion result), an empty object is returned instead of null. This
        // means onJson never receives null.
        if (result == null)
            result = new JSONObject();

        return result;
    }

    /**
     * Joins every address line of the first match, with a space after each one. For example, lines
     * "1 Main St" and "Springfield" give "1 Main St Springfield ". Any failure or empty match
     * yields an empty builder, never null.
     */
    private StringBuilder reverseGeocodeText(double lat, double lng) {
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                        builder.append(addr.getAddressLine(i));
                        builder.append(" ");
                    }
                    AppUtils.addressToJson(addr);
                    return builder;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return new StringBuilder();
    }
    public GoogleApiClient getApiClient() {
        return apiClient;
    }
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Each call starts a new AsyncTask. The lookup runs off the main thread, and onPostExecute
     * delivers the object to the callback on the main thread.
     */
    public void geocodeAsJson(double lat, double lng, final JsonCallback callback) {
        class DataFetcher extends AsyncTask<Double, Void, JSONObject> {
            protected JSONObject doInBackground(Double... args) {
                return reverseGeocodeJson(args[0], args[1]);
            }

            protected void onPostExecute(JSONObject json) {
                callback.onJson(json);
            }
        }
        new DataFetcher().execute(lat, lng);
    }

    /**
     * Because reverseGeocodeText never returns null, onText receives "" when nothing is found,
     * rather than throwing in toString.
     */
    public void geocodeAsText(double lat, double lng, final AddressCallback callback) {
        class DataFetcher extends AsyncTask<Double, Void, StringBuilder> {
            protected StringBuilder doInBackground(Double... args) {
                return reverseGeocodeText(args[0], args[1]);
            }

            protected void onPostExecute(StringBuilder text) {
                callback.onText(text.toString());
            }
        }

        new DataFetcher().execute(lat, lng);
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationUpdate(location);
    }

    @Override
    public void onConnected(Bundle bundle) {

        new TedPermission(context)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        requestLocationUpdates();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions){
                    }
                })
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).check();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolution dialog can only be started from an Activity. With any other Context, or
        // when no resolution exists, the failure is dropped and this class does not retry. The
        // outcome returns to that Activity with request code 9000.
        if (connectionResult.hasResolution() && context instanceof Activity) {
            try {
                connectionResult.startResolutionForResult((Activity) context, 9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Read only by requestLocationUpdates and stopLocationUpdates. If it is switched from true to
     * false between those two calls, stop does not remove the broadcast registration.
     */
    public void setUseCallback(boolean useCallback) {
        this.useCallback = useCallback;
    }

    /**
     * Connecting is asynchronous: the outcome arrives later in onConnected or onConnectionFailed.
     */
    public void connect() {
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Requests updates at once while connected; otherwise connects, and onConnected requests them
     * once the permissions are granted.
     */
    public void startLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            requestLocationUpdates();
        } else {
            connect();
        }
    }

    /**
     * Takes effect at the next requestLocationUpdates; it does not change a request that is
     * already running.
     */
    public void setSmallestDisplacement(int smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
    }

    /**
     * Acts only while connected. After pauseLocationUpdates has disconnected, the client must be
     * reconnected before this call can remove the broadcast registration.
     */
    public void stopLocationUpdates() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
                if (useCallback) {
                    // Removal matches the registration because createPendingIntent rebuilds the
                    // same intent, request code 0 and flags, which yields an equal PendingIntent.
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, createPendingIntent());
                }
                // Disconnect comes after both removals, since the PendingIntent removal goes
                // through apiClient and needs it connected.
                apiClient.disconnect();
            }
        }
    }

    public void pauseLocationUpdates (){
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                // The broadcast registration (useCallback) stays, so background fixes go on being
                // stored while the screen is stopped; stopLocationUpdates removes it.
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
                apiClient.disconnect();
            }
        }
    }

    /**
     * Reached from startLocationUpdates when already connected, and from the permission grant in
     * onConnected.
     */
    public void requestLocationUpdates() {
        try {
            // Rebuilt on every call, so the displacement from smallestDisplacement replaces the
            // MIN_DISPLACEMENT set in the constructor.
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                            setInterval(Constants.UPDATE_INTERVAL).
                            setFastestInterval(Constants.FASTEST_UPDATE_INTERVAL).
                            setMaxWaitTime(updateIntervalMs).
                            setSmallestDisplacement((float) smallestDisplacement);
            // The last known fix goes to onLocation, separately from the stream sent to
            // onLocationUpdate. A failed task, or a device with no cached fix, passes null, so
            // onLocation must accept null.
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    Location location = task.isSuccessful() ? task.getResult() : null;
                    listener.onLocation(location);
                }
            });


            // Only one path is registered per call: the broadcast path survives a disconnect
            // through pauseLocationUpdates, the in-process callback does not.
            if (useCallback) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, createPendingIntent());
            } else {
                // A null Looper makes the callback run on the calling thread's Looper, so this
                // must be called from a thread that has one, such as the main thread.
                LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, locationCallback, null);
            }

        } catch (SecurityException e) {
            // Thrown when location permission is missing, for example when requestLocationUpdates
            // is called directly without the TedPermission check. The exception is only logged,
            // and no updates start.
            e.printStackTrace();
        }
    }

    /**
     * The action must equal the string LocationUpdatesBroadcastReceiver.onReceive compares
     * against, or the receiver ignores the broadcast. Request code 0 with FLAG_UPDATE_CURRENT
     * makes every call return the same PendingIntent identity.
     */
    public PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * onLocation gets one last-known fix per request, which may be null. onLocationUpdate gets
     * each streamed fix; from the callback path it is never null.
     */
    public interface LocationListener {
        public void onLocation(Location location);
        public void onLocationUpdate(Location location);
    }

    public interface AddressCallback {
        void onText(String text);
    }

    public interface JsonCallback {
        void onJson(JSONObject json);
    }
}
