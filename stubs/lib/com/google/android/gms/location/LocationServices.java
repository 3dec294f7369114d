package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Play services' LocationServices: the fused location provider runs inside the
 * device's Google Play services, which this host lacks. The position comes from the platform's
 * LocationManager instead (DeviceLocation); GoogleApiClients built with API connect without Play
 * services, and the settings check reads whether the platform's location providers are on.
 */
public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new DeviceLocation.Builder(), new Api.ClientKey<DeviceLocation.Client>());

    public static final FusedLocationProviderApi FusedLocationApi = new DeviceLocation.FusedApi();

    public static final SettingsApi SettingsApi = new DeviceLocation.Settings();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
