package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' Polyline (see maps.MapView): the line's points, kept on the stand-in map. */
public final class Polyline {

    private final List<Polyline> map;
    private final List<LatLng> points;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
    }

    public final void remove() {
        map.remove(this);
    }

    public final List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
