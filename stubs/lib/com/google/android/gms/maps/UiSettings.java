package com.google.android.gms.maps;

/** Stand-in for Play services' UiSettings (see MapView): the map draws no controls, so their settings have nothing to act on. */
public final class UiSettings {

    UiSettings() {
    }

    public final void setZoomControlsEnabled(boolean enabled) {
    }

    public final void setCompassEnabled(boolean enabled) {
    }

    public final void setMyLocationButtonEnabled(boolean enabled) {
    }

    public final void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public final void setMapToolbarEnabled(boolean enabled) {
    }
}
