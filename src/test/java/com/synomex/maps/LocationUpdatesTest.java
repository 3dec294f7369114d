package com.synomex.maps;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.alphabiov3.R;
import com.google.android.gms.location.LocationResult;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.synomex.MapsAppCompactActivity;
import com.synomex.WebAppActivity;
import com.synomex.locationProvider.LocationClient;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static com.synomex.maps.MapPage.fix;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A page's location calls: the current position handed to the page, navigation to an address, and tracking to the page's tracking URL. */
@Config(shadows = {StoredPlacesGeocoder.class, DevicePlayServices.class},
        instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class LocationUpdatesTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String alice;
    private LocationManager device;
    private WebAppActivity web;
    private WebView view;

    @Before
    public void openPage() throws Exception {
        alice = SignIn.as(SignIn.ALICE);
        device = app.getSystemService(LocationManager.class);
        shadowOf(device).simulateLocation(fix(1.2838, 103.8603));
        web = MapPage.open(backend, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view = web.findViewById(R.id.webkitWebView1);
    }

    private void page(String method, Object json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePageGetsTheCurrentPosition() throws Exception {
        page("getCurrentLatLong", new JSONObject().put("nextButtonCallback", "onPosition"));
        waitUntil("the position", () -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).startsWith("javascript:onPosition("));
        String call = shadowOf(view).getLastEvaluatedJavascript();
        JSONObject position = new JSONObject(call.substring("javascript:onPosition(".length(), call.length() - 1));
        assertEquals("10 Bayfront Avenue, Singapore", position.getString("address"));
        assertEquals("1.2838", position.getString("lat"));
        assertEquals("onPosition", position.getJSONObject("response").getString("nextButtonCallback"));
    }

    @Test
    public void withLocationRefusedThePageIsToldSo() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        page("getCurrentLatLong", new JSONObject().put("nextButtonCallback", "onPosition"));
        Intent ask = shadowOf(web).getNextStartedActivity();
        TedPermissionActivity asking = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
        String[] asked = ask.getStringArrayListExtra("permissions").toArray(new String[0]);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked));
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(1, asked, refused);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onPosition({})", shadowOf(view).getLastEvaluatedJavascript());
        assertEquals("The map will not be loaded until you allow to access the current location. ", ShadowToast.getTextOfLatestToast());
    }

    /** Navigation to an address, with the page asking to choose the navigation app (isShowWaze). */
    @Test
    public void navigatingToAnAddressOffersTheNavigationApps() throws Exception {
        page("loadMapViewByConfig", new JSONObject().put("isNavigation", 1).put("isNavigationOn", 1)
                .put("addressString", "1.2903, 103.8520").put("isShowWaze", 1));
        waitUntil("the choice of navigation app", () -> web.getSupportFragmentManager().findFragmentByTag("navigation") != null);
    }

    /** A position the fused provider delivered in the background, to the receiver the manifest declares; then the page starts tracking and the stored position goes first. */
    private void startTrackingWithAStoredPosition() throws Exception {
        new LocationClient(web, web, true).createPendingIntent().send(app, 0, new Intent().putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix(1.3012, 103.8381)))));
        shadowOf(Looper.getMainLooper()).idle();

        page("startOrStopCurrentLocationUpdate", new JSONObject().put("apiName", backend.url() + "/api/trackLocation")
                .put("isOnline", true).put("status", "On duty"));
        waitUntil("the stored position sent", () -> backend.store().user(alice).has("track"));
        JSONArray stored = backend.store().user(alice).getJSONArray("track").getJSONObject(0).getJSONArray("locations");
        assertEquals(1, stored.length());
        assertEquals(1.3012, stored.getJSONObject(0).getDouble("latitude"), 1e-9);
    }

    @Test
    public void trackingSendsThePositionsToTheTrackingUrl() throws Exception {
        startTrackingWithAStoredPosition();

        // The next position, once the request's interval (10 s) has passed, goes to the tracking URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(device).simulateLocation(fix(1.2840, 103.8600));
        waitUntil("the position tracked", () -> backend.store().user(alice).getJSONArray("track").length() > 1);
        JSONObject tracked = backend.store().user(alice).getJSONArray("track").getJSONObject(1);
        assertEquals("[\"103.86\",\"1.284\"]", tracked.getJSONObject("geoaddress").getJSONArray("coordinates").toString());
    }

    /** The same from the page of the map that the news page opens (loadMapViewByConfig). */
    @Test
    public void theMapPageSendsTheStoredPositions() throws Exception {
        page("loadMapViewByConfig", new JSONObject().put("pageTitle", "Leads"));
        MapsAppCompactActivity map = Robolectric.buildActivity(MapsAppCompactActivity.class, shadowOf(web).getNextStartedActivityForResult().intent).setup().get();
        view = map.findViewById(R.id.webview_overlay);
        startTrackingWithAStoredPosition();
    }
}
