package com.synomex.maps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alphabiov3.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.synomex.MapsAppCompactActivity;
import com.synomex.model.MapLocationModel;
import com.synomex.model.PlacePrediction;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leads map that a web page opens (loadMapViewByConfig), against the stand-in's map services. */
public class LeadsMapTest extends AppTest {

    /** The page's map opens as WebAppActivity opens it: MapsAppCompactActivity.open with the page's config. */
    private static MapsAppCompactActivity openMap(String config) {
        Activity page = Robolectric.setupActivity(Activity.class);
        MapLocationModel model = new MapLocationModel();
        model.setRawJson(config);
        model.setJsonData(config);
        MapsAppCompactActivity.open(page, model);
        Intent intent = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(MapsAppCompactActivity.class, intent).setup().get();
    }

    @Test
    public void typingAnAddressOffersPlacesFromTheServer() throws Exception {
        SignIn.as(SignIn.ALICE);
        MapsAppCompactActivity map = openMap("{\"pageTitle\":\"Leads\",\"isSearchAutoComplete\":1}");
        final AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.auto_complete_text_search_address);
        search.setText("orchard");
        final ListAdapter suggestions = search.getAdapter();
        waitUntil("the suggestions", () -> suggestions.getCount() > 0);
        assertEquals(1, suggestions.getCount());
        PlacePrediction place = (PlacePrediction) suggestions.getItem(0);
        assertEquals("Orchard Road Cafe", place.getMainText());
        assertEquals("313 Orchard Road, Singapore", place.getSecondaryText());
    }

    /** A page that shows only my location: its card's field holds the address of my position. */
    @Test
    @Config(shadows = {StoredPlacesGeocoder.class, DevicePlayServices.class},
            instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
    public void theOnlyMyLocationCardShowsMyAddress() throws Exception {
        SignIn.as(SignIn.ALICE);
        StoredPlacesGeocoder.places = backend.store().places();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapsAppCompactActivity map = openMap("{\"pageTitle\":\"Leads\",\"showOnlyMyLocationCard\":true}");
        final GoogleMap[] google = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map)).getMapAsync(m -> google[0] = m);
        waitUntil("the map", () -> google[0] != null);
        // A position fix once the map is there (the location request's interval, 10 s, has passed).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(MapPage.fix(1.2838, 103.8603));
        final TextView mine = map.findViewById(R.id.auto_complete_text_my_location);
        waitUntil("my address", () -> mine.getText().toString().startsWith("10 Bayfront Avenue, Singapore"));
        assertTrue(mine.isShown() && mine.getWidth() > 0);
    }
}
