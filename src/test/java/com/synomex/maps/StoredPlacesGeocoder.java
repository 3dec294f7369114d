package com.synomex.maps;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder in the map tests (the platform's geocoding service is not on this host):
 * the address of the stand-in's stored place within 500 m of the point, none elsewhere.
 */
@Implements(Geocoder.class)
public class StoredPlacesGeocoder {

    static JSONArray places = new JSONArray();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws JSONException {
        List<Address> found = new ArrayList<>();
        for (int i = 0; i < places.length() && found.size() < maxResults; i++) {
            JSONObject place = places.getJSONObject(i);
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, place.getDouble("lat"), place.getDouble("lng"), metres);
            if (metres[0] <= 500) {
                Address address = new Address(Locale.ENGLISH);
                address.setAddressLine(0, place.getString("address"));
                address.setLatitude(place.getDouble("lat"));
                address.setLongitude(place.getDouble("lng"));
                found.add(address);
            }
        }
        return found;
    }
}
