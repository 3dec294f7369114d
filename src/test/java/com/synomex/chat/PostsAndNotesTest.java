package com.synomex.chat;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.SendToCompActivity;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.integration.ReactionStore;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.service.GroupService;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posts and notes in a chat, written in the rich editor, edited, listed in their tabs, and sent to
 * many; reactions on messages. The app is Alice's; the others are Peers.
 */
public class PostsAndNotesTest extends AppTest {

    static final String GENERAL = "5f1e0c0a2b3c4d5e6f708301";

    /** Opens the chat's tab (1 posts, 2 notes) and taps its New button. */
    static Activity compose(UserCommunicationActivity chat, int tab) {
        ((ViewPager) chat.findViewById(R.id.pager)).setCurrentItem(tab);
        page(chat, tab).findViewById(R.id.buttonNew).performClick();
        return Robolectric.buildActivity(UpdatePostOrNoteMessageCompActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    static View page(UserCommunicationActivity chat, int tab) {
        Fragment page = chat.getFragmentManager().findFragmentByTag("chat_page_" + tab);
        return page.getView();
    }

    /** Types into the rich editor as its page reports each change (the re-callback link). */
    static void type(Activity composer, String html) {
        RichEditor editor = (RichEditor) ((LinearLayout) composer.findViewById(R.id.richLayout)).getChildAt(0);
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor, "re-callback://" + Uri.encode(html));
    }

    public static boolean lists(View page, String text) {
        ArrayList<View> found = new ArrayList<>();
        page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Signs Alice in with Bob on his own device, the contacts synced as the contacts tab syncs them. */
    Peer aliceWithBob() throws Exception {
        SignIn.as(SignIn.ALICE);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(bob.userId) != null);
        return bob;
    }

    /** Bob likes Alice's message as his app sends a like (messageUpdateV2 told to her as messagePostLikesAdded). */
    static void like(Peer bob, String id) throws Exception {
        JSONObject like = new JSONObject().put("messageID", id).put("userId", bob.userId).put("action", 1).put("serverId", 0)
                .put("shortcode", "like");
        bob.call("messageUpdateV2", new JSONObject().put("messageID", id).put("likes", like)
                .put("emitUsers", new JSONArray().put(ChatTest.ALICE)).put("emitData", new JSONObject(like.toString())
                        .put("serverEvent", "messagePostLikesAdded").put("targetID", ChatTest.ALICE).put("targetType", 1)));
    }

    @Test
    public void postAndNoteAreWrittenEditedAndListedInTheirTabs() throws Exception {
        Peer bob = aliceWithBob();
        UserCommunicationActivity chat = ChatTest.openChat(bob.userId);

        Activity post = compose(chat, 1);
        type(post, "<b>Release</b> on Friday");
        shadowOf(post).clickMenuItem(R.id.menu_next);
        JSONObject sent = bob.event("newChatMessages");
        assertEquals(8, sent.getInt("contentType"));
        assertEquals("<b>Release</b> on Friday", sent.getString("message"));
        waitUntil("the post in the Posts tab", () -> lists(page(chat, 1), "Release on Friday"));

        Activity note = compose(chat, 2);
        type(note, "Agenda");
        shadowOf(note).clickMenuItem(R.id.menu_next);
        waitUntil("the note at Bob", () -> bob.events("newChatMessages").size() == 2);
        waitUntil("the note in the Notes tab", () -> lists(page(chat, 2), "Agenda"));

        // The note opens in view mode; Edit opens the editor, Send saves the change.
        ChatTest.tapRow(page(chat, 2), "Agenda");
        Activity edit = Robolectric.buildActivity(UpdatePostOrNoteMessageCompActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertTrue(edit.findViewById(R.id.fabButtonEditNote).isShown());
        edit.findViewById(R.id.fabButtonEditNote).performClick();
        type(edit, "Agenda: budget");
        shadowOf(edit).clickMenuItem(R.id.menu_send);
        JSONObject edited = bob.event("messageUpdated");
        assertEquals("Agenda: budget", edited.getString("message"));
        String id = bob.events("newChatMessages").get(1).getString("messageID");
        assertEquals("Agenda: budget", bob.call("getMessageDetailsByID", new JSONObject().put("messageID", id))
                .getJSONObject("message").getString("message"));
        waitUntil("the edit in the Notes tab", () -> lists(page(chat, 2), "Agenda: budget"));

        // Opened again, the chat's tabs list what the database holds.
        UserCommunicationActivity again = ChatTest.openChat(bob.userId);
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(1);
        waitUntil("the post listed", () -> lists(page(again, 1), "Release on Friday"));
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(2);
        waitUntil("the note listed", () -> lists(page(again, 2), "Agenda: budget"));
    }

    @Test
    public void postSentToTwoPeopleAndAGroupArrivesInEachChat() throws Exception {
        SignIn.as(SignIn.ALICE);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        Peer carol = new Peer(backend, SignIn.CAROL, SignIn.password(SignIn.CAROL), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        GroupService.getInstance().fetchGroup(GENERAL);
        waitUntil("the contacts and the group", () -> Contact2.findByUserId(carol.userId) != null
                && Group.findByGroupId(GENERAL) != null);

        // A new post without a recipient (the new-chat screen's New post) asks for them after Next.
        Activity home = Robolectric.setupActivity(Activity.class);
        AppUtils.openComposer(home, null, 1);
        Activity post = Robolectric.buildActivity(UpdatePostOrNoteMessageCompActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        type(post, "Office closed on Monday");
        shadowOf(post).clickMenuItem(R.id.menu_next);
        Activity sendTo = Robolectric.buildActivity(SendToCompActivity.class, shadowOf(post).getNextStartedActivity()).setup().get();
        ViewPager tabs = sendTo.findViewById(R.id.viewpager);
        for (String name : new String[]{"Bob Builder", "Carol New", "General"}) {
            int tab = name.equals("General") ? 0 : 1;
            tabs.setCurrentItem(tab);
            View page = ((FragmentActivity) sendTo).getSupportFragmentManager().getFragments().get(tab).getView();
            waitUntil(name + " listed", () -> lists(page, name));
            ChatTest.tapRow(page, name);
        }
        sendTo.findViewById(R.id.btnSend).performClick();
        for (Peer peer : new Peer[]{bob, carol}) {
            waitUntil("both posts at " + peer.userId, () -> peer.events("newChatMessages").size() == 2);
            List<String> chats = new ArrayList<>();
            for (JSONObject got : peer.events("newChatMessages")) {
                assertEquals(8, got.getInt("contentType"));
                assertEquals("Office closed on Monday", got.getString("message"));
                chats.add(got.getString("targetID"));
            }
            assertTrue(chats.contains(peer.userId) && chats.contains(GENERAL));
        }
    }

    @Test
    public void reactionsOnAPostShowOnBothSidesWithWhoReacted() throws Exception {
        Peer bob = aliceWithBob();
        String id = bob.call("sendNewChatMessageV2", ChatTest.text(ChatTest.ALICE, "Release plan").put("cT", 8).put("ph", true))
                .getString("messageID");
        waitUntil("the post at Alice", () -> ChatMessage.getMessageByMessageId(id) != null);
        UserCommunicationActivity chat = ChatTest.openChat(bob.userId);
        ((ViewPager) chat.findViewById(R.id.pager)).setCurrentItem(1);
        waitUntil("the post listed", () -> lists(page(chat, 1), "Release plan"));

        // Alice likes it in the list; Bob's app hears who.
        page(chat, 1).findViewById(R.id.tvLike).performClick();
        JSONObject liked = bob.event("messagePostLikesAdded");
        assertEquals(ChatTest.ALICE, liked.getString("userId"));
        assertEquals("like", liked.getString("shortcode"));
        waitUntil("the reaction count", () -> "1".equals(((TextView) page(chat, 1).findViewById(R.id.tvEmojiCount))
                .getText().toString()));

        // Bob likes it too.
        like(bob, id);
        JSONArray held = bob.call("getMessageDetailsByID", new JSONObject().put("messageID", id))
                .getJSONObject("message").getJSONArray("likes");
        assertEquals(2, held.length());

        // The post's likes list who reacted.
        ChatTest.tapRow(page(chat, 1), "Release plan");
        Activity post = Robolectric.buildActivity(UpdatePostOrNoteMessageCompActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        waitUntil("Bob's like at Alice", () -> ReactionStore.countReactions(id) == 1
                && new ReactionStore(post).findReaction(post, "like", id).getUserCount() == 2);
        assertTrue(lists(post.findViewById(R.id.addLikeEmoji), "like  2"));
        post.findViewById(R.id.tvLikes).performClick();
        waitUntil("who reacted", () -> {
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            return lists(dialog, "like · 2 people") && lists(dialog, "Bob Builder");
        });
    }

    @Test
    public void reactionOfTheOtherUserOnATextShowsWithWhoReacted() throws Exception {
        Peer bob = aliceWithBob();
        UserCommunicationActivity chat = ChatTest.openChat(bob.userId);
        ChatTest.send(chat, "Ship it?");
        String id = bob.event("newChatMessages").getString("messageID");
        like(bob, id);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("Bob's reaction on the text's row", () -> lists(list.getChildAt(0).findViewById(R.id.reactionView), "like  1"));
        ChatTest.chooseAction(chat, 0, R.id.action_reaction);
        waitUntil("who reacted", () -> lists(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bob Builder"));
    }

    @Test
    public void anEmptyPostOrNoteIsRefused() throws Exception {
        Peer bob = aliceWithBob();
        UserCommunicationActivity chat = ChatTest.openChat(bob.userId);

        Activity post = compose(chat, 1);
        shadowOf(post).clickMenuItem(R.id.menu_next);
        assertEquals("The post is empty.", ShadowToast.getTextOfLatestToast());
        Activity note = compose(chat, 2);
        type(note, "   ");
        shadowOf(note).clickMenuItem(R.id.menu_next);
        assertEquals("The note is empty.", ShadowToast.getTextOfLatestToast());
        // Both stay open with nothing stored or sent.
        assertFalse(post.isFinishing() || note.isFinishing());
        assertTrue(UserCommunicationActivity.loadMessages(chat, bob.userId, false, 8, 10).isEmpty()
                && UserCommunicationActivity.loadMessages(chat, bob.userId, false, 9, 10).isEmpty());
    }
}
