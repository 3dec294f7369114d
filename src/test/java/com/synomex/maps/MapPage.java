package com.synomex.maps;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.synomex.SplashHomeScreenActivity;
import com.synomex.WebAppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** Where the map tests start: the web page that opens the maps, and the positions the device reports. */
final class MapPage {

    private MapPage() {
    }

    /** The news page as the start screen opens it, with the stand-in's places as the device's geocoder and the permissions granted. */
    static WebAppActivity open(Backend backend, String... permissions) throws Exception {
        StoredPlacesGeocoder.places = backend.store().places();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        SplashHomeScreenActivity.openNewsBytes(Robolectric.buildActivity(SplashHomeScreenActivity.class).create().get());
        return Robolectric.buildActivity(WebAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
