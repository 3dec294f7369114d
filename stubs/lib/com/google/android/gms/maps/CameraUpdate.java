package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Play services' CameraUpdate (see MapView): a new target, with a zoom or with
 * bounds the camera must show, applied by the stand-in GoogleMap.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;
    final int width, height;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this update, for a map view of the given size in pixels (unless the update names its own). */
    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
        int width = this.width > 0 ? this.width : viewWidth, height = this.height > 0 ? this.height : viewHeight;
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
        }
        float fit = current.zoom;
        int w = width - 2 * padding, h = height - 2 * padding;
        if (w > 0 && h > 0) {
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360;
            }
            double ySpan = Projection.mercatorY(bounds.northeast.latitude) - Projection.mercatorY(bounds.southwest.latitude);
            double zx = lngSpan > 0 ? Math.log(w / 256.0 * 360 / lngSpan) / Math.log(2) : 21;
            double zy = ySpan > 0 ? Math.log(h / 256.0 / ySpan) / Math.log(2) : 21;
            fit = (float) Math.max(0, Math.min(21, Math.min(zx, zy)));
        }
        return new CameraPosition(bounds.getCenter(), fit, current.tilt, current.bearing);
    }
}
