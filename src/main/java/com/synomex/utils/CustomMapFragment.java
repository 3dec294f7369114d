/*
 * Wraps the map view built by SupportMapFragment in a DragFrameLayout. The wrapper is what goes
 * into the layout, while getView returns the inner map view, so callers reach the map rather than
 * the container.
 */
package com.synomex.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CustomMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    private View mapView;
    private DragFrameLayout container;

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, viewGroup, savedInstanceState);

        container = new DragFrameLayout(getActivity());
        container.addView(mapView);

        return container;
    }
}
