package com.google.android.gms.maps;

/** Stand-in for Play services' UiSettings (see MapView): keeps which map controls are enabled. */
public final class UiSettings {

    private boolean zoomControls, compass = true, myLocationButton = true, indoorLevelPicker = true, mapToolbar = true;

    UiSettings() {
    }

    public final void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public final void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public final void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public final void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }

    public final void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
