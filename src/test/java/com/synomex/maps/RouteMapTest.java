package com.synomex.maps;

import android.Manifest;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StandInMap;
import com.google.android.gms.maps.model.LatLng;
import com.synomex.MapActivity;
import com.synomex.NewMapActivity;
import com.synomex.WebAppActivity;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static com.synomex.maps.MapPage.fix;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The route map a page opens (loadCustomMap): places picked for source and destination, the route between them, the ride categories, and the position saved while navigating; and the navigation map (loadMapViewByConfig). */
@Config(shadows = {StoredPlacesGeocoder.class, DevicePlayServices.class},
        instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class RouteMapTest extends AppTest {

    private String alice;
    private WebAppActivity web;

    @Before
    public void openPage() throws Exception {
        alice = SignIn.as(SignIn.ALICE);
        web = MapPage.open(backend, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The page's loadCustomMap call, and the route map it starts. */
    private MapActivity openMap(JSONObject config) throws Exception {
        WebView view = web.findViewById(R.id.webkitWebView1);
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        bridge.getClass().getMethod("loadCustomMap", String.class).invoke(bridge, config.put("requestType", 1).toString());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(2304, opened.requestCode);
        return Robolectric.buildActivity(MapActivity.class, opened.intent).setup().get();
    }

    private static GoogleMap mapOf(MapActivity map) throws Exception {
        final GoogleMap[] google = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map)).getMapAsync(m -> google[0] = m);
        waitUntil("the map", () -> google[0] != null);
        return google[0];
    }

    /** Types into a field, picks the first place the stand-in suggests and waits for the field to show it. */
    private static void pick(MapActivity map, int field, String text, String place) throws Exception {
        final EditText input = map.findViewById(field);
        input.setText(text);
        final ListView places = map.findViewById(R.id.lvPlaces);
        waitUntil("suggestions for " + text, () -> places.getAdapter().getCount() > 0);
        places.performItemClick(null, 0, 0);
        waitUntil("the place picked", () -> input.getText().toString().startsWith(place + ", "));
    }

    @Test
    public void aRouteIsDrawnBetweenThePickedPlaces() throws Exception {
        MapActivity map = openMap(new JSONObject().put("pageTitle", "Ride"));
        GoogleMap google = mapOf(map);
        pick(map, R.id.etEnterLocation, "orchard", "Orchard Road Cafe");
        pick(map, R.id.etEnterDestination, "bayfront", "Marina Bay Sands");
        waitUntil("the route", () -> !StandInMap.polylines(google).isEmpty());
        List<LatLng> route = StandInMap.polylines(google).get(0).getPoints();
        assertEquals(new LatLng(1.3012, 103.8381), route.get(0));
        assertEquals(new LatLng(1.2834, 103.8607), route.get(route.size() - 1));

        // The ride categories under the map.
        ViewPager rides = map.findViewById(R.id.viewPagerMapLayout);
        rides.measure(0, 0);
        rides.layout(0, 0, 480, 300);
        GridView economy = (GridView) rides.getChildAt(0).findViewById(R.id.gridViewUberEconomy);
        assertEquals(3, economy.getAdapter().getCount());
        assertEquals("POOL", ((TextView) economy.getAdapter().getView(0, null, economy).findViewById(R.id.tvCategoryTitle)).getText().toString());
    }

    @Test
    public void navigatingSavesMyLocation() throws Exception {
        MapActivity map = openMap(new JSONObject().put("pageTitle", "Ride").put("Latitude", 1.2834).put("Longitude", 103.8607)
                .put("DestLatitude", 1.3012).put("DestLongitude", 103.8381));
        mapOf(map);
        LocationManager device = map.getSystemService(LocationManager.class);
        shadowOf(device).simulateLocation(fix(1.2838, 103.8603));
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.btnStartNav).performClick();
        // The next fix, once the request's interval (10 s) has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(device).simulateLocation(fix(1.2840, 103.8600));
        waitUntil("my saved location", () -> backend.store().user(alice).has("location"));
        JSONObject saved = backend.store().user(alice).getJSONObject("location");
        assertEquals(1.284, saved.getDouble("latitude"), 1e-9);
        assertEquals("10 Bayfront Avenue, Singapore ", saved.getString("address"));
    }

    /** The navigation map of a route that the page opens (loadMapViewByConfig, mapMode 1), started before the device has a fix, then left and come back to. */
    @Test
    public void navigationStartsWithoutAFixAndAsksForFixesOnlyWhileShown() throws Exception {
        LocationManager device = web.getSystemService(LocationManager.class);
        int others = shadowOf(device).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        WebView view = web.findViewById(R.id.webkitWebView1);
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        bridge.getClass().getMethod("loadMapViewByConfig", String.class).invoke(bridge, new JSONObject().put("mapMode", 1).put("isRoute", 1)
                .put("pageTitle", "Trip").put("Latitude", 1.2834).put("Longitude", 103.8607).put("DestLatitude", 1.3012).put("DestLongitude", 103.8381).toString());
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<NewMapActivity> map = Robolectric.buildActivity(NewMapActivity.class, shadowOf(web).getNextStartedActivity()).setup();
        Button start = map.get().findViewById(R.id.btnStartNav);
        waitUntil("the route to start", () -> "Start Navigation".equals(start.getText().toString()));
        start.performClick();
        assertEquals("Navigation Started", start.getText().toString());

        waitUntil("the map asking for fixes", () -> shadowOf(device).getLocationRequests(LocationManager.GPS_PROVIDER).size() > others);
        map.pause();
        assertEquals(others, shadowOf(device).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        map.resume();
        waitUntil("the map asking again", () -> shadowOf(device).getLocationRequests(LocationManager.GPS_PROVIDER).size() > others);
    }
}
