package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' SettingsClient (see LocationServices): location settings are met when
 * one of the platform's location providers is on; otherwise the answer needs a resolution, which
 * opens the system's location settings.
 */
public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationSettingsResult result = check(context);
        if (!result.getStatus().isSuccess()) {
            return Tasks.forException(new ResolvableApiException(result.getStatus()));
        }
        LocationSettingsResponse response = new LocationSettingsResponse();
        response.setResult(result);
        return Tasks.forResult(response);
    }

    static LocationSettingsResult check(Context context) {
        boolean gps = DeviceLocation.enabled(context, android.location.LocationManager.GPS_PROVIDER);
        boolean network = DeviceLocation.enabled(context, android.location.LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gps, network, false, true, true, false);
        if (gps || network) {
            return new LocationSettingsResult(Status.RESULT_SUCCESS, states);
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return new LocationSettingsResult(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings), states);
    }
}
