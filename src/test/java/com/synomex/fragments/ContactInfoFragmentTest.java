package com.synomex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alphabiov3.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.ViewContactActivity;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.UserContact;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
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
        View avatar = activity.findViewById(R.id.profile_pic_img_view);
        assertTrue("a round letter avatar", avatar.getWidth() > 0 && avatar.getWidth() == avatar.getHeight());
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

    @Test
    public void allMediaListsTheFilesOfTheChatAndMessageOpensIt() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        ContactSynchronizer.getInstance().requestSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contact sync", () -> Contact2.findByUserId(BOB) != null);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        String media = bob.upload("5f1e0c0a2b3c4d5e6f70f001", "report.pdf", "%PDF-1.4".getBytes());
        String sent = bob.call("sendNewChatMessageV2", new JSONObject().put("tID", alice).put("tT", 1).put("cT", 1)
                .put("mID", "5f1e0c0a2b3c4d5e6f70f002").put("mediaID", media)).getString("messageID");
        bob.close();
        waitUntil("the file in alice's app", () -> ChatMessage.getMessageByMessageId(sent) != null);
        ViewContactActivity activity = open(Contact2.findByUserId(BOB));

        activity.findViewById(R.id.all_media_layout).performClick();
        waitUntil("the chat's files", () -> activity.findViewById(R.id.fileListView) != null
                && ((ListView) activity.findViewById(R.id.fileListView)).getAdapter().getCount() > 0);
        activity.onBackPressed();
        NewGroupFragmentTest.backAsOnDevice(activity);
        activity.findViewById(R.id.buttonMessage).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserCommunicationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(BOB, ((Contact2) chat.getParcelableExtra("extra_user_details")).userId);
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
