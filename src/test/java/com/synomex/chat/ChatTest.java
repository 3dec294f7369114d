package com.synomex.chat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.model.Contact2;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * The chat between two users, each on their own device against the stand-in: here the app is
 * Alice's, Bob's side is a Peer.
 */
public class ChatTest extends AppTest {

    static final String BOB = "5f1e0c0a2b3c4d5e6f708202";

    @Test
    public void textsSentFromTheChatScreenReachTheOtherUser() throws Exception {
        SignIn.as(SignIn.ALICE);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("Bob among the contacts", () -> Contact2.findByUserId(BOB) != null);
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class,
                new Intent().putExtra("extra_user_details", Contact2.findByUserId(BOB))).setup().get();

        EditText input = chat.findViewById(R.id.message_edit_text);
        input.setText("Hello Bob");
        chat.findViewById(R.id.send_button).performClick();
        input.setText("Lunch at noon?");
        chat.findViewById(R.id.send_button).performClick();

        waitUntil("both texts at Bob", () -> bob.events.size() >= 2);
        assertEquals("Hello Bob", bob.events.get(0).getString("message"));
        assertEquals("Lunch at noon?", bob.events.get(1).getString("message"));
        JSONObject held = bob.call("getMessageDetailsByID", new JSONObject().put("messageID", bob.events.get(1).getString("messageID")));
        assertEquals(BOB, held.getJSONObject("message").getString("targetID"));
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());
        bob.close();
    }
}
