package com.synomex.chat;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.MainActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.ViewContactActivity;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.service.GroupService;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The composer's mentions in a group chat, and the other member's presence in a chat's toolbar
 * and on their contact page.
 */
public class MentionsAndPresenceTest extends AppTest {

    private static final String GENERAL = "5f1e0c0a2b3c4d5e6f708301";
    private static final String TODAY = "last seen today at \\d{1,2}:\\d{2} [AP]M";

    /** Runs the main looper with its clock on, for what the screens post with a delay. */
    private static boolean later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return true;
    }

    /** Taps the row the list shows at the position, as a finger does. */
    private static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        int[] at = {row.getLeft() + row.getWidth() / 2, row.getTop() + row.getHeight() / 2};
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    @Test
    public void aMemberPickedAfterTheAtSignIsNamedInTheMessageSent() throws Exception {
        SignIn.as(SignIn.ALICE);
        Peer bobsDevice = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        String bob = bobsDevice.userId;
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        GroupService.getInstance().fetchGroup(GENERAL);
        waitUntil("the group and its people", () -> Group.findByGroupId(GENERAL) != null && Contact2.findByUserId(bob) != null);
        Contact2 general = new Contact2();
        general.serverName = GENERAL;
        general.name = "General";
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class,
                new Intent().putExtra("extra_user_details", general)).setup().get();
        RecyclerView members = chat.findViewById(R.id.mentions_panel).findViewById(R.id.recyclerView);
        waitUntil("the members to mention", () -> later() && members.getAdapter() != null && members.getAdapter().getItemCount() > 0);

        EditText input = chat.findViewById(R.id.message_edit_text);
        input.setText("Please review ");
        input.setSelection(input.length());
        input.getText().insert(input.getSelectionStart(), "@bui");
        waitUntil("bob offered", () -> later() && chat.findViewById(R.id.mentions_panel).isShown()
                && members.getAdapter().getItemCount() == 1 && members.getChildCount() == 1);
        tap(members, 0);
        assertEquals("Please review @Bob Builder ", input.getText().toString());
        input.append("today");
        chat.findViewById(R.id.send_button).performClick();

        waitUntil("the message at bob's", () -> !bobsDevice.events("newChatMessages").isEmpty());
        JSONObject received = bobsDevice.events("newChatMessages").get(0);
        assertEquals("Please review @Bob Builder today", received.getString("message"));
        assertEquals(bob, new JSONArray(String.valueOf(received.get("mentions"))).getString(0));
    }

    @Test
    public void theChatsToolbarShowsTheOtherMemberOnlineThenLastSeen() throws Exception {
        TextView status = bobsChatStatus();
        String online = status.getContext().getString(R.string.online);

        Peer bobsDevice = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        waitUntil("bob online", () -> status.isShown() && online.equals(status.getText().toString()));
        bobsDevice.close();
        waitUntil("the time bob left", () -> status.isShown() && status.getText().toString().matches(TODAY));
    }

    /** Bob hid his last seen with the profile's switch (it stores 2): Alice's chat with him shows none. */
    @Test
    public void aHiddenLastSeenIsNotShown() throws Exception {
        Peer bobsDevice = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        bobsDevice.call("updateProfileV2", new JSONObject().put("lastSeenPrivacy", 2));
        bobsDevice.close();
        TextView status = bobsChatStatus();
        waitUntil("the chat's requests answered", () -> !backend.busy(1000));
        assertFalse(status.getText().toString(), status.isShown());
    }

    /** "@" typed as soon as the group's chat opens offers its members. */
    @Test
    public void theAtSignTypedAtOnceOffersTheMembers() throws Exception {
        UserCommunicationActivity chat = ChatTest.openRecent(ChatTest.signInToHome(SignIn.ALICE), "General");
        ((EditText) chat.findViewById(R.id.message_edit_text)).append("@");
        RecyclerView members = chat.findViewById(R.id.mentions_panel).findViewById(R.id.recyclerView);
        waitUntil("bob and carol offered", () -> chat.findViewById(R.id.mentions_panel).isShown()
                && members.getAdapter().getItemCount() == 2);
    }

    /** Bob has left: the chat's toolbar says when, once. */
    @Test
    public void theLastSeenReadsOnceWithTheTime() throws Exception {
        Peer bobsDevice = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        bobsDevice.call("sendNewChatMessageV2", ChatTest.text(ChatTest.ALICE, "Back at three"));
        bobsDevice.close();
        UserCommunicationActivity chat = ChatTest.openRecent(ChatTest.signInToHome(SignIn.ALICE), "Bob Builder");
        TextView status = chat.findViewById(R.id.chat_status_text);
        waitUntil("bob's last seen", () -> status.isShown() && status.getText().toString().startsWith("last seen "));
        assertTrue(status.getText().toString(), status.getText().toString().matches(TODAY));
    }

    /** Bob has left: his page, opened with the long-press on his Recent row, says when. */
    @Test
    public void theContactPageSaysWhenTheContactWasLastSeen() throws Exception {
        Peer bobsDevice = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        bobsDevice.call("sendNewChatMessageV2", ChatTest.text(ChatTest.ALICE, "Back at three"));
        bobsDevice.close();
        MainActivity home = ChatTest.signInToHome(SignIn.ALICE);
        RecyclerView chats = home.findViewById(R.id.recentChatList);
        waitUntil("bob on the Recent tab", () -> PostsAndNotesTest.lists(chats, "Bob Builder"));
        View row = ChatTest.row(chats, "Bob Builder");
        long now = SystemClock.uptimeMillis();
        chats.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A contact's options start with Contact info.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ViewContactActivity page = Robolectric.buildActivity(ViewContactActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView lastSeen = page.findViewById(R.id.last_seen_time);
        assertTrue(lastSeen.getText().toString(), lastSeen.isShown() && lastSeen.getText().toString().matches(TODAY));
    }

    /** Signs alice in with her contacts and opens her chat with bob; returns its toolbar's status line. */
    private TextView bobsChatStatus() throws Exception {
        SignIn.as(SignIn.ALICE);
        String bob = backend.store().userByEmail(SignIn.BOB).getString("userID");
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(bob) != null);
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class,
                new Intent().putExtra("extra_user_details", Contact2.findByUserId(bob))).setup().get();
        return chat.findViewById(R.id.chat_status_text);
    }
}
