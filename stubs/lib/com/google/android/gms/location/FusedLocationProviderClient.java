package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/** Stand-in for Play services' FusedLocationProviderClient (see LocationServices): the platform's positions as Tasks. */
public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The newest position the platform's providers know; null when there is none. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(DeviceLocation.last(context));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        DeviceLocation.request(context, request, callback, new DeviceLocation.Fix() {
            @Override
            public void on(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        }, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        DeviceLocation.remove(context, callback);
        return Tasks.forResult(null);
    }
}
