package com.synomex.maps;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.GeoLeadAppCompactActivity;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The geo-leads list: the leads (content type 11) assigned to the user, and no other message. */
public class GeoLeadsTest extends AppTest {

    @Test
    public void listsTheLeadsAssignedToTheUser() throws Exception {
        String bob = SignIn.as(SignIn.BOB);
        Peer alice = new Peer(backend, SignIn.ALICE, "alice-pass", "cherryconsulting");
        alice.call("sendNewChatMessageV2", new JSONObject().put("tID", bob).put("tT", 1).put("cT", 11)
                .put("m", "Call the cafe on Orchard Road"));
        alice.call("sendNewChatMessageV2", new JSONObject().put("tID", bob).put("tT", 1).put("cT", 0)
                .put("m", "Just a chat"));
        alice.close();

        GeoLeadAppCompactActivity leads = Robolectric.setupActivity(GeoLeadAppCompactActivity.class);
        final RecyclerView list = (RecyclerView) leads.findViewById(R.id.star_msg_recyclerView);
        waitUntil("the leads", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Call the cafe on Orchard Road",
                ((TextView) list.getChildAt(0).findViewById(R.id.profile_name_textview)).getText().toString());
        assertEquals("Assigned by Alice Admin",
                ((TextView) list.getChildAt(0).findViewById(R.id.last_chat_message_textview)).getText().toString());
        TextView view = list.getChildAt(0).findViewById(R.id.msg_count_textview);
        assertTrue(view.isShown() && view.getWidth() > 0);
        assertEquals("View", view.getText().toString());
    }
}
