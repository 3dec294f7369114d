package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Part of the Play services location stand-in (see LocationServices), with no counterpart in the
 * real library: positions from the platform's LocationManager (its GPS provider, else the network
 * one), and the pieces that plug them into the library's API: a client that connects at once
 * without Play services, the FusedLocationApi and the SettingsApi.
 */
final class DeviceLocation {

    /** Receives each new position. */
    interface Fix {
        void on(Location location);
    }

    /** The platform listeners standing for the app's callbacks, listeners and PendingIntents. */
    private static final Map<Object, android.location.LocationListener> listeners = new HashMap<>();

    private DeviceLocation() {
    }

    static boolean enabled(Context context, String provider) {
        return manager(context).isProviderEnabled(provider);
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    static Location last(Context context) {
        Location gps = manager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager(context).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null || network != null && network.getTime() > gps.getTime()) {
            return network;
        }
        return gps;
    }

    /** Hands each position of the GPS provider to fix, as often as the request asks, until remove(key). */
    @SuppressWarnings("MissingPermission")
    static synchronized void request(Context context, LocationRequest request, Object key, final Fix fix, Looper looper) {
        remove(context, key);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fix.on(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(key, listener);
        manager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), listener, looper != null ? looper : Looper.getMainLooper());
    }

    static synchronized void remove(Context context, Object key) {
        android.location.LocationListener listener = listeners.remove(key);
        if (listener != null) {
            manager(context).removeUpdates(listener);
        }
    }

    /** Builds the client behind LocationServices.API. */
    static final class Builder extends Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions> {
        @Override
        public Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                  GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
            return new Client(looper, callbacks);
        }
    }

    /** The API's client: nothing to bind to, so it is connected as soon as it is asked to connect. */
    static final class Client implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        Client(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /** Reports on the GoogleApiClient's own thread, as a bound client does. */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOut) {
            signOut.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("DeviceLocation.Client connected=").println(connected);
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "android";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }

    /** LocationServices.FusedLocationApi: the client's context asks the platform. */
    static final class FusedApi implements FusedLocationProviderApi {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return last(client.getContext());
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            request(client.getContext(), request, listener, new Fix() {
                @Override
                public void on(Location location) {
                    listener.onLocationChanged(location);
                }
            }, client.getLooper());
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        /** Each position is sent through the PendingIntent as a LocationResult, as the fused provider's broadcasts carry it. */
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
            final Context context = client.getContext();
            request(context, request, callbackIntent, new Fix() {
                @Override
                public void on(Location location) {
                    Intent result = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                            LocationResult.create(Collections.singletonList(location)));
                    try {
                        callbackIntent.send(context, 0, result);
                    } catch (PendingIntent.CanceledException e) {
                        remove(context, callbackIntent);
                    }
                }
            }, Looper.getMainLooper());
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            remove(client.getContext(), listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            remove(client.getContext(), callbackIntent);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** LocationServices.SettingsApi: the same answer as SettingsClient's. */
    static final class Settings implements SettingsApi {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            return PendingResults.immediatePendingResult(SettingsClient.check(client.getContext()));
        }
    }
}
