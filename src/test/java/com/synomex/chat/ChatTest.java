package com.synomex.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.app.AlertDialog;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.ActionMode;
import android.view.View;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.CommonAppCompactActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.MainActivity;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.account.SignInScreen;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat between two users, each on their own device against the stand-in: here the app is
 * Alice's, Bob's side is a Peer.
 */
public class ChatTest extends AppTest {

    static final String ALICE = "5f1e0c0a2b3c4d5e6f708201";
    static final String BOB = "5f1e0c0a2b3c4d5e6f708202";

    /** Signs the user in, with the other side as a Peer, and syncs the contacts as the contacts tab does. */
    Peer signInWith(String me, String other) throws Exception {
        SignIn.as(me);
        Peer peer = new Peer(backend, other, SignIn.password(other), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(peer.userId) != null);
        return peer;
    }

    /** Opens the chat with the contact as the contacts list opens it. */
    static UserCommunicationActivity openChat(String userId) {
        return Robolectric.buildActivity(UserCommunicationActivity.class,
                new Intent().putExtra("extra_user_details", Contact2.findByUserId(userId))).setup().get();
    }

    /** Types the text into the chat's composer and taps Send. */
    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_edit_text)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    /** Long-presses the chat's row and chooses the item of the selection's action bar. */
    static void chooseAction(Activity chat, int row, int item) throws Exception {
        final ActionMode[] started = new ActionMode[1];
        chat.getWindow().setCallback(new WindowCallbackWrapper(chat.getWindow().getCallback()) {
            @Override
            public void onActionModeStarted(ActionMode mode) {
                started[0] = mode;
                super.onActionModeStarted(mode);
            }
        });
        ((RecyclerView) chat.findViewById(R.id.chat_recycler_view)).getChildAt(row).performLongClick();
        waitUntil("the selection's action bar", () -> started[0] != null);
        started[0].getMenu().performIdentifierAction(item, 0);
    }

    /** Taps the list row that shows the text. */
    public static void tapRow(View root, String text) {
        row(root, text).performClick();
    }

    /** The list row that shows the text. */
    static View row(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Signs the user in through the sign-in screens and opens the home they start, the first sync done. */
    static MainActivity signInToHome(String email) throws Exception {
        Intent next = SignInScreen.as(email, SignIn.password(email), SignIn.TEAM);
        waitUntil("the first sync", () -> AuthenticatedUser.getInstance().getSyncContactsDate() > 0);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Taps the chat's row on the home's Recent tab and opens the chat that the tap starts. */
    static UserCommunicationActivity openRecent(MainActivity home, String name) throws Exception {
        RecyclerView chats = home.findViewById(R.id.recentChatList);
        waitUntil(name + " on the Recent tab", () -> PostsAndNotesTest.lists(chats, name));
        shadowOf(home).clearNextStartedActivities();
        tapRow(chats, name);
        return Robolectric.buildActivity(UserCommunicationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    public static JSONObject text(String targetId, String text) throws Exception {
        return new JSONObject().put("tID", targetId).put("tT", 1).put("cT", 0).put("m", text);
    }

    @Test
    public void textsSentFromTheChatScreenReachTheOtherUser() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        UserCommunicationActivity chat = openChat(BOB);
        EditText input = chat.findViewById(R.id.message_edit_text);
        send(chat, "   ");
        send(chat, "Hello Bob");
        send(chat, "Lunch at noon?");

        waitUntil("both texts at Bob", () -> bob.events("newChatMessages").size() == 2);
        // The blank one was never sent: the first to arrive is the first text.
        List<JSONObject> texts = bob.events("newChatMessages");
        assertEquals("Hello Bob", texts.get(0).getString("message"));
        assertEquals("Lunch at noon?", texts.get(1).getString("message"));
        JSONObject held = bob.call("getMessageDetailsByID", new JSONObject().put("messageID", texts.get(1).getString("messageID")));
        assertEquals(BOB, held.getJSONObject("message").getString("targetID"));
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());

        // Bob reads the first text: Alice's screen shows it read.
        JSONObject first = texts.get(0);
        bob.call("messageStatusUpdate", new JSONObject().put("emitData", new JSONArray().put(new JSONObject()
                .put("serverEvent", "messageStatusUpdate").put("messageID", first.getString("messageID"))
                .put("senderUserID", ALICE).put("targetID", BOB).put("targetType", 1)
                .put("readDate", "2026-12-16T10:00:00.000Z").put("emitUsers", new JSONArray().put(ALICE).put(BOB)))));
        waitUntil("the read tick", () -> {
            Drawable tick = ((TextView) list.getChildAt(0).findViewById(R.id.dateTimeChatScreen)).getCompoundDrawables()[2];
            return shadowOf(tick).getCreatedFromResId() == R.drawable.ic_message_read;
        });
        bob.close();
    }

    @Test
    public void textsFromTheOtherUserShowLiveInRecentChatsAndTheChatThenGetRead() throws Exception {
        Peer alice = signInWith(SignIn.BOB, SignIn.ALICE);
        CommonAppCompactActivity recent = Robolectric.buildActivity(CommonAppCompactActivity.class,
                new Intent().putExtra("chatTabType", 1).putExtra("extra_args", new Bundle())).setup().get();
        alice.call("sendNewChatMessageV2", text(BOB, "Hi Bob"));
        alice.call("sendNewChatMessageV2", text(BOB, "Are you there?"));

        RecyclerView chats = recent.findViewById(R.id.recentChatList);
        waitUntil("Alice's chat with two unread", () -> chats.getChildCount() == 1
                && "2".equals(((TextView) chats.getChildAt(0).findViewById(R.id.msg_count_textview)).getText().toString()));
        assertEquals("Are you there?", ((TextView) chats.getChildAt(0).findViewById(R.id.last_chat_message_textview)).getText().toString());
        chats.getChildAt(0).performClick();
        Intent open = shadowOf(recent).getNextStartedActivity();
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class, open).setup().get();

        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("both texts in the chat", () -> list.getChildCount() == 2);
        waitUntil("the read receipts at Alice", () -> alice.events.stream().filter(e -> e.has("readDate")).count() == 2);
    }

    @Test
    public void deletedForEveryoneLeavesBothScreens() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        UserCommunicationActivity chat = openChat(BOB);
        send(chat, "Sent by mistake");
        JSONObject mine = bob.event("newChatMessages");
        JSONObject his = bob.call("sendNewChatMessageV2", text(ALICE, "Mine too"));
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("both texts", () -> list.getChildCount() == 2);

        chooseAction(chat, 0, R.id.action_delete);
        String mineId = mine.getString("messageID");
        waitUntil("the delete at Bob", () -> bob.events.stream().anyMatch(e -> e.has("deleteDate")
                && e.optString("messageID").equals(mineId)));
        assertTrue(bob.call("getMessageDetailsByID", new JSONObject().put("messageID", mineId))
                .getJSONObject("message").getBoolean("isDelete"));

        bob.call("messageStatusUpdate", new JSONObject().put("emitData", new JSONArray().put(new JSONObject()
                .put("serverEvent", "messageStatusUpdate").put("messageID", his.getString("messageID"))
                .put("senderUserID", BOB).put("targetID", ALICE).put("targetType", 1)
                .put("deleteDate", "2026-12-16T10:00:00.000Z").put("emitUsers", new JSONArray().put(ALICE).put(BOB)))));
        waitUntil("both gone from Alice's screen", () -> list.getChildCount() == 0);
    }

    @Test
    public void forwardedTextReachesTheChosenContact() throws Exception {
        Peer carol = signInWith(SignIn.ALICE, SignIn.CAROL);
        UserCommunicationActivity chat = openChat(BOB);
        send(chat, "Minutes are out");
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("the text stored", () -> list.getChildCount() == 1);

        chooseAction(chat, 0, R.id.action_forward);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        ForwardActionActivity choose = Robolectric.buildActivity(ForwardActionActivity.class, forward).setup().get();
        ((ViewPager) choose.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitUntil("Carol in the people tab", () -> hasText(choose, "Carol New"));
        tapRow(choose.getWindow().getDecorView(), "Carol New");
        confirm();
        JSONObject forwarded = carol.event("newChatMessages");
        assertEquals("Minutes are out", forwarded.getString("message"));
        assertEquals(ALICE, forwarded.getString("senderUserID"));
    }

    @Test
    public void textSharedFromAnotherAppLandsInTheChosenChat() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        ActivityInfo target = App.getInstance().getPackageManager().resolveActivity(share, 0).activityInfo;
        assertEquals(ForwardActionActivity.class.getName(), target.name);
        ForwardActionActivity choose = Robolectric.buildActivity(ForwardActionActivity.class, share).setup().get();
        ((ViewPager) choose.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitUntil("Bob in the people tab", () -> hasText(choose, "Bob Builder"));
        tapRow(choose.getWindow().getDecorView(), "Bob Builder");
        confirm();
        assertEquals("Look at this", bob.event("newChatMessages").getString("message"));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void aTextSharedOutWithNoOtherAppToTakeItLeavesTheChatOpen() throws Exception {
        signInWith(SignIn.ALICE, SignIn.BOB);
        UserCommunicationActivity chat = openChat(BOB);
        send(chat, "Minutes are out");
        waitUntil("the text stored", () -> ((RecyclerView) chat.findViewById(R.id.chat_recycler_view)).getChildCount() == 1);

        shadowOf(chat).clearNextStartedActivities();
        chooseAction(chat, 0, R.id.menu_item_share);
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertFalse(chat.isFinishing());
    }

    static boolean hasText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void theChatsToolbarShowsTheMembersName() throws Exception {
        signInWith(SignIn.ALICE, SignIn.BOB);
        assertEquals("Bob Builder", openChat(BOB).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void afterClearChatPullingDownBringsTheOlderMessagesBack() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        bob.call("sendNewChatMessageV2", text(ALICE, "Kept on the server"));
        UserCommunicationActivity chat = openChat(BOB);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("the text", () -> list.getChildCount() == 1);
        shadowOf(chat).clickMenuItem(R.id.menu_clear_chat);
        confirm();
        waitUntil("the chat cleared", () -> list.getChildCount() == 0);
        ((SwipeRefreshLayout.OnRefreshListener) chat.getFragmentManager().findFragmentByTag("chat_page_0")).onRefresh();
        waitUntil("the text back from the server", () -> hasText(chat, "Kept on the server"));
    }

    @Test
    public void eachSeesTheOtherTyping() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        UserCommunicationActivity chat = openChat(BOB);
        ((EditText) chat.findViewById(R.id.message_edit_text)).setText("Hel");
        JSONObject typing = bob.event("typing");
        assertTrue(typing.getBoolean("isTyping"));
        assertEquals(ALICE, typing.getString("senderUserID"));

        bob.call("typing", new JSONObject().put("emitUsers", new JSONArray().put(ALICE)).put("emitData", new JSONObject()
                .put("serverEvent", "typing").put("senderUserID", BOB).put("targetID", ALICE).put("targetType", 1).put("isTyping", true)));
        TextView status = chat.findViewById(R.id.chat_status_text);
        waitUntil("Bob typing on Alice's screen", () -> status.getText().toString().startsWith("Bob Builder is "));
    }

    @Test
    public void commentOnAPostReachesTheOtherMember() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        String id = bob.call("sendNewChatMessageV2", text(ALICE, "Release plan").put("cT", 8).put("ph", true)).getString("messageID");
        waitUntil("the post at Alice", () -> ChatMessage.getMessageByMessageId(id) != null);
        UserCommunicationActivity chat = openChat(BOB);
        UserCommunicationActivity.openMessage(chat, ChatMessage.getMessageByMessageId(id));
        Activity post = Robolectric.buildActivity(UpdatePostOrNoteMessageCompActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ((EditText) post.findViewById(R.id.comment_edit_text)).setText("Looks good");
        post.findViewById(R.id.button_send_comment).performClick();
        JSONObject comment = bob.event("messageUpdated");
        assertEquals(id, comment.optString("messageID"));
        assertEquals("Looks good", comment.getJSONObject("comment").getString("commentText"));
        assertEquals(ALICE, comment.getJSONObject("comment").getString("userId"));
    }

    /** A reply from the other member shows what it quotes; tapping the quote starts a reply to that reply. */
    @Test
    public void aReceivedReplyShowsItsQuoteWhichStartsAReply() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        UserCommunicationActivity chat = openChat(BOB);
        send(chat, "Lunch at noon?");
        String asked = bob.event("newChatMessages").getString("messageID");
        String answer = bob.call("sendNewChatMessageV2", text(ALICE, "Sure, at the cafe").put("cT", 12)
                .put("jsonData", new JSONObject().put("replyMessageID", asked).toString())).getString("messageID");
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("the reply", () -> list.getChildCount() == 2);
        View quote = list.getChildAt(1).findViewById(R.id.message_reply_layout);
        assertTrue(quote.isShown() && quote.getWidth() > 0);
        assertEquals("You", ((TextView) quote.findViewById(R.id.textview_name)).getText().toString());
        assertEquals("Lunch at noon?", ((TextView) quote.findViewById(R.id.textview_message_reply_content)).getText().toString());

        quote.performClick();
        assertTrue(chat.findViewById(R.id.reply_layout).isShown());
        send(chat, "See you there");
        waitUntil("the second text at Bob", () -> bob.events("newChatMessages").size() == 2);
        JSONObject reply = bob.events("newChatMessages").get(1);
        assertEquals(12, reply.getInt("contentType"));
        assertEquals(answer, new JSONObject(reply.getString("jsonData")).getString("replyMessageID"));
        bob.close();
    }

    /** Alice replies to Bob's plain text from its row: the reply goes out with the quoted id and shows the quote. */
    @Test
    public void aReplyToAPlainTextIsStartedFromItsRow() throws Exception {
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        String asked = bob.call("sendNewChatMessageV2", text(ALICE, "Lunch at noon?")).getString("messageID");
        UserCommunicationActivity chat = openRecent(signInToHome(SignIn.ALICE), "Bob Builder");
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("Bob's text", () -> list.getChildCount() == 1);

        chooseAction(chat, 0, R.id.action_reply);
        assertTrue(chat.findViewById(R.id.reply_layout).isShown());
        send(chat, "Sure");
        JSONObject reply = bob.event("newChatMessages");
        assertEquals(12, reply.getInt("contentType"));
        assertEquals(asked, new JSONObject(reply.getString("jsonData")).getString("replyMessageID"));
        waitUntil("the reply", () -> list.getChildCount() == 2);
        View quote = list.getChildAt(1).findViewById(R.id.message_reply_layout);
        assertTrue(quote.isShown());
        assertEquals("Lunch at noon?", ((TextView) quote.findViewById(R.id.textview_message_reply_content)).getText().toString());
        bob.close();
    }

    /** Opening the group's chat from the Recent tab leaves its row with the last message and its time. */
    @Test
    public void openingAGroupChatKeepsItsRecentRow() throws Exception {
        MainActivity home = signInToHome(SignIn.ALICE);
        RecyclerView chats = home.findViewById(R.id.recentChatList);
        waitUntil("General on the Recent tab", () -> PostsAndNotesTest.lists(chats, "General"));
        String time = ((TextView) row(chats, "General").findViewById(R.id.timestamp_textview)).getText().toString();
        UserCommunicationActivity chat = openRecent(home, "General");
        waitUntil("the group's activity messages", () -> !backend.busy(1000));
        chat.finish();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = row(chats, "General");
        assertEquals("Welcome to the team!", ((TextView) row.findViewById(R.id.last_chat_message_textview)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.timestamp_textview)).getText().toString());
    }
}
