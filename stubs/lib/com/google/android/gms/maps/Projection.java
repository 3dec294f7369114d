package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Play services' Projection (see MapView): the region a Web Mercator map of the
 * view's size shows around the camera's target at its zoom (256 pixels span the world at zoom 0).
 */
public final class Projection {

    private final double north, south, west, east;

    Projection(LatLng target, float zoom, int width, int height) {
        double world = 256 * Math.pow(2, zoom);
        double halfLng = width / 2.0 / world * 360;
        double y = mercatorY(target.latitude);
        north = latitude(y + height / 2.0 / world);
        south = latitude(y - height / 2.0 / world);
        west = target.longitude - Math.min(halfLng, 180);
        east = target.longitude + Math.min(halfLng, 180);
    }

    /** Mercator y of a latitude, in world widths (0 at the equator). */
    static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y * 2 * Math.PI)) - Math.PI / 2);
    }

    public final VisibleRegion getVisibleRegion() {
        LatLng nearLeft = new LatLng(south, west), nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west), farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
