package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Play services' MapView: map rendering comes from the device's Google Play services,
 * which this host lacks, so nothing is drawn. The view keeps one GoogleMap (markers, lines, camera)
 * and hands it to getMapAsync's callbacks on the main thread once onCreate has run, as the real
 * view does when its map is ready.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private boolean created;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onDestroy() {
        created = false;
    }

    public final void onLowMemory() {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (created) {
                    callback.onMapReady(map);
                } else {
                    post(this);
                }
            }
        });
    }
}
