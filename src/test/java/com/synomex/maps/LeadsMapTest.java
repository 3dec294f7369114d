package com.synomex.maps;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.alphabiov3.R;
import com.synomex.MapsAppCompactActivity;
import com.synomex.model.MapLocationModel;
import com.synomex.model.PlacePrediction;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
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
}
