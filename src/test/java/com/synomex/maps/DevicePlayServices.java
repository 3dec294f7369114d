package com.synomex.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services in the map tests: installed and up to date, as on a phone
 * (the maps and fused location they serve come from the stand-ins in stubs/lib). Needs
 * GoogleApiAvailability in the test's instrumentedPackages.
 */
@Implements(GoogleApiAvailability.class)
public class DevicePlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
