package com.synomex.maps;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.alphabiov3.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StandInMap;
import com.google.android.gms.maps.model.Marker;
import com.synomex.MapsAppCompactActivity;
import com.synomex.WebAppActivity;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leads map a page opens: a marker for each lead the stand-in lists near the point, narrowed by a filter or a search, and the navigate, call and SMS intents. */
public class LeadsMarkersTest extends AppTest {

    /** What a page's script does: Android.method(json) on the view's bridge. */
    private static void page(WebView view, String method, Object json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : StandInMap.markers(map)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private MapsAppCompactActivity map;
    private GoogleMap google;

    /** The page's loadMapViewByConfig for the leads within 5 km of the Singapore river (the cafe and the bay, not the airport), the map it starts and the leads' markers. */
    private void openLeads(JSONObject config) throws Exception {
        SignIn.as(SignIn.ALICE);
        WebAppActivity web = MapPage.open(backend);
        page((WebView) web.findViewById(R.id.webkitWebView1), "loadMapViewByConfig", config.put("pageTitle", "Leads")
                .put("apiName", backend.url() + "/api/mylist").put("locationKey", "geoaddress").put("radius", 5000)
                .put("isOtherNearbyLocation", true).put("lat", 1.2900).put("long", 103.8500));
        ShadowActivity.IntentForResult opened = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(2400, opened.requestCode);
        map = Robolectric.buildActivity(MapsAppCompactActivity.class, opened.intent).setup().get();
        final GoogleMap[] google = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map)).getMapAsync(m -> google[0] = m);
        waitUntil("the leads' markers", () -> google[0] != null && titles(google[0]).contains("Orchard Road Cafe"));
        this.google = google[0];
    }

    @Test
    public void leadsAreMarkedAndAMarkerGoesBackToThePage() throws Exception {
        openLeads(new JSONObject().put("isMarkerClickCallback", 1));
        List<String> titles = titles(google);
        assertEquals("[Orchard Road Cafe, Marina Bay Sands]", titles.toString());

        // The map's own page: navigate to a lead, call it, text it.
        WebView overlay = (WebView) map.findViewById(R.id.webview_overlay);
        page(overlay, "loadMapViewByConfig", new JSONObject().put("openMapApp", true).put("isShowDirections", true)
                .put("Latitude", 1.29).put("Longitude", 103.85).put("DestLatitude", 1.3012).put("DestLongitude", 103.8381));
        Intent navigate = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("http://maps.google.com/maps?saddr=1.290000,103.850000&daddr=1.301200,103.838100", navigate.getDataString());
        page(overlay, "callAction", new JSONObject().put("phone", "+6561234567"));
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+6561234567"), call.getData());
        page(overlay, "messageAction", new JSONObject().put("phone", "+6561234567").put("smsBody", "On my way"));
        Intent sms = shadowOf(map).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+6561234567", sms.getStringExtra("address"));
        assertEquals("On my way", sms.getStringExtra("sms_body"));

        // A tap on a lead's marker hands the lead back to the page.
        Marker cafe = StandInMap.markers(google).get(titles.indexOf("Orchard Road Cafe"));
        StandInMap.tap(google, cafe);
        assertTrue(map.isFinishing());
        JSONObject lead = new JSONObject(shadowOf(map).getResultIntent().getStringExtra("extra_result_callback"));
        assertEquals("place-orchard-cafe", lead.getString("recordID"));
    }

    @Test
    public void aFilterNarrowsTheLeads() throws Exception {
        openLeads(new JSONObject());
        // The map's page sends the filter the user chose; the list is asked for again with it.
        page((WebView) map.findViewById(R.id.webview_overlay), "reloadMapViewWithSettings", new JSONObject().put("types", "cafe"));
        waitUntil("the cafes alone", () -> titles(google).size() == 1);
        assertEquals("[Orchard Road Cafe]", titles(google).toString());
    }

    @Test
    public void aSearchNarrowsTheLeadsByKey() throws Exception {
        openLeads(new JSONObject().put("isShowTab", 1).put("searchKey", "markerPopupText").put("isSearchAutoComplete", 1));
        ((TabLayout) map.findViewById(R.id.tabs)).getTabAt(1).select();
        final AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.edittext_search_by_key);
        search.setText("bay");
        waitUntil("the leads offered", () -> search.getAdapter().getCount() == 1);
        assertEquals("Marina Bay Sands", ((JSONObject) search.getAdapter().getItem(0)).getString("markerPopupText"));
        map.findViewById(R.id.button_search_teacher).performClick();
        assertEquals("[Marina Bay Sands]", titles(google).toString());
    }
}
