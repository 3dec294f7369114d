package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Part of the Play services maps stand-in (see MapView), with no counterpart in the real library:
 * what a user would see on the stand-in map (its markers and lines) and a user's taps on it.
 */
public final class StandInMap {

    private StandInMap() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.getMarkers();
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return map.getPolylines();
    }

    public static void tap(GoogleMap map, Marker marker) {
        map.clickMarker(marker);
    }

    public static void tap(GoogleMap map, LatLng latLng) {
        map.clickMap(latLng);
    }
}
