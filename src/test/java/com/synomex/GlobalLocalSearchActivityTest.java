package com.synomex;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.adapter.ContactListAdapter;
import com.synomex.model.Contact2;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GlobalLocalSearchActivityTest extends AppTest {

    @Test
    public void aTypedWordFindsTheContactsThatHoldIt() throws Exception {
        SignIn.as(SignIn.ALICE);
        ContactSynchronizer.getInstance().requestSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contact sync", () -> Contact2.findByUserId("5f1e0c0a2b3c4d5e6f708203") != null);
        Activity home = Robolectric.setupActivity(Activity.class);
        GlobalLocalSearchActivity.start(home);
        GlobalLocalSearchActivity screen = Robolectric.buildActivity(GlobalLocalSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView results = screen.findViewById(R.id.recyclerView);
        ContactListAdapter adapter = (ContactListAdapter) results.getAdapter();

        ((EditText) screen.findViewById(R.id.searchTextView)).setText("buil");
        waitUntil("the hits", () -> adapter.getItemCount() > 0 && results.isShown());
        assertEquals("Bob Builder", ((Contact2) adapter.getItem(hitPosition(adapter))).getName());

        ((EditText) screen.findViewById(R.id.searchTextView)).setText("nobody here");
        waitUntil("no hits", () -> !hasHits(adapter));
    }

    private static int hitPosition(ContactListAdapter adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Contact2) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasHits(ContactListAdapter adapter) {
        return hitPosition(adapter) != -1;
    }
}
