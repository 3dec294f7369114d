package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' MapsInitializer: the stand-in map (MapView, CameraUpdateFactory,
 * BitmapDescriptorFactory) needs no renderer loaded from Play services, so it is always ready.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
