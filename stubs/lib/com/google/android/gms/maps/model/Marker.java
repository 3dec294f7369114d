package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Play services' Marker (see maps.MapView): the marker's state, kept on the stand-in map. */
public final class Marker {

    private final List<Marker> map;
    private LatLng position;
    private String title, snippet;
    private boolean visible, flat, infoWindowShown;
    private float rotation;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        visible = options.isVisible();
        flat = options.isFlat();
        rotation = options.getRotation();
    }

    public final void remove() {
        map.remove(this);
    }

    public final void setPosition(LatLng position) {
        this.position = position;
    }

    public final LatLng getPosition() {
        return position;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public final void showInfoWindow() {
        infoWindowShown = true;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setFlat(boolean flat) {
        this.flat = flat;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final Object getTag() {
        return tag;
    }
}
