package com.synomex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.alphabiov3.R;
import com.synomex.ViewContactActivity;
import com.synomex.model.Contact2;
import com.synomex.model.UserContact;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactInfoFragmentTest extends AppTest {

    private static final String BOB = "5f1e0c0a2b3c4d5e6f708202";

    @Test
    public void favouriteBlockUnblockAndCallFromTheContactsPage() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        ContactSynchronizer.getInstance().requestSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contact sync", () -> Contact2.findByUserId(BOB) != null);
        ViewContactActivity activity = open(Contact2.findByUserId(BOB));
        JSONObject aliceStored = backend.store().user(alice);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_favorite));
        waitUntil("the favourite stored", () -> aliceStored.optJSONObject("favorites") != null
                && aliceStored.getJSONObject("favorites").has(BOB) && UserContact.isFavorite(activity, BOB));

        Button block = activity.findViewById(R.id.buttonBlock);
        block.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("bob blocked", () -> aliceStored.optJSONArray("blocked") != null && aliceStored.getJSONArray("blocked").length() == 1);
        assertEquals("Unblock", block.getText().toString());
        block.performClick();
        waitUntil("bob unblocked", () -> aliceStored.getJSONArray("blocked").length() == 0);
        assertEquals("Block", block.getText().toString());

        activity.findViewById(R.id.make_call_layout).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100202", dial.getDataString());
    }

    /** Opens the contact's page with the Intent that ViewContactActivity.start builds. */
    static ViewContactActivity open(Contact2 contact) {
        Activity list = Robolectric.setupActivity(Activity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", contact);
        ViewContactActivity.start(list, bundle);
        return Robolectric.buildActivity(ViewContactActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }
}
