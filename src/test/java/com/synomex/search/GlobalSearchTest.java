package com.synomex.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.GlobalLocalSearchActivity;
import com.synomex.GlobalSearchActivity;
import com.synomex.MainActivity;
import com.synomex.adapter.ContactListAdapter;
import com.synomex.integration.SearchKeyStore;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.service.SearchService;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;
import com.synomex.widgets.SearchSuggetionCompletionView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server search of messages and files, opened from the home's search, with its from:/to:/in:/has:
 * tokens, its history and its empty state, against the stand-in's search host.
 */
public class GlobalSearchTest extends AppTest {

    private String alice, bob, carol;

    /** Signs alice in, syncs her contacts, and has bob and carol write to her. */
    private void signInWithMessages() throws Exception {
        alice = SignIn.as(SignIn.ALICE);
        bob = backend.store().userByEmail(SignIn.BOB).getString("userID");
        carol = backend.store().userByEmail(SignIn.CAROL).getString("userID");
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(bob) != null);
        write(bob, 9, "Release notes for the launch");
        write(bob, 0, "Release notes are in the shared folder");
        write(carol, 9, "Release notes of last year");
    }

    private void write(String from, int contentType, String text) throws Exception {
        backend.callAs(from, "sendNewChatMessageV2", new JSONObject().put("tT", 1).put("tID", alice)
                .put("cT", contentType).put("m", text));
    }

    /** Opens the search that the home's toolbar opens. */
    private static <T extends Activity> T openSearch(Class<T> screen) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_search);
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private GlobalSearchActivity openSearch() throws Exception {
        GlobalSearchActivity search = openSearch(GlobalSearchActivity.class);
        SearchSuggetionCompletionView field = search.findViewById(R.id.custombar_text);
        waitUntil("the suggestions", () -> field.getAdapter() != null);
        return search;
    }

    /** Types the text into the search field and picks the suggestion of that name. */
    private static void pick(SearchSuggetionCompletionView field, String typed, String name) throws Exception {
        field.requestFocus();
        field.append(typed);
        ListAdapter suggestions = field.getAdapter();
        waitUntil("the suggestion " + name, () -> position(suggestions, name) >= 0);
        field.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position(suggestions, name));
    }

    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null && name.equals(SearchService.getDisplayName(item))) {
                return i;
            }
        }
        return -1;
    }

    /** Types the word and taps the keyboard's search key. */
    private static void searchFor(GlobalSearchActivity search, String word) {
        SearchSuggetionCompletionView field = search.findViewById(R.id.custombar_text);
        field.requestFocus();
        field.append(word);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The texts of the result rows the shown tab lists. */
    private static String results(GlobalSearchActivity search) {
        ListView list = shownTab(search).findViewById(R.id.searchListView);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return text.toString();
    }

    private static View shownTab(GlobalSearchActivity search) {
        ViewPager pager = search.findViewById(R.id.pager);
        return pager.getChildAt(pager.getCurrentItem());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void fromAndHasTokensFindOnlyTheMatchingMessages() throws Exception {
        signInWithMessages();
        GlobalSearchActivity search = openSearch();
        SearchSuggetionCompletionView field = search.findViewById(R.id.custombar_text);
        pick(field, "from:buil", "Bob Builder");
        pick(field, "has:no", "Notes");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the results", () -> search.findViewById(R.id.pager).isShown() && !results(search).isEmpty());
        String shown = results(search);
        assertTrue(shown, shown.contains("Release notes for the launch"));
        assertEquals(shown, 1, shown.split("\n").length);
    }

    @Test
    public void hasAttachmentFindsASentFile() throws Exception {
        signInWithMessages();
        Peer peer = new Peer(backend, SignIn.BOB, "bob-pass", SignIn.TEAM);
        String mediaId = peer.upload(AppUtils.generateId(), "site-plan.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        peer.call("sendNewChatMessageV2", new JSONObject().put("tID", alice).put("tT", 1).put("cT", 7).put("mediaID", mediaId));
        GlobalSearchActivity search = openSearch();
        SearchSuggetionCompletionView field = search.findViewById(R.id.custombar_text);
        pick(field, "has:att", "Attachment");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the file", () -> search.findViewById(R.id.pager).isShown() && results(search).contains("site-plan.pdf"));
    }

    @Test
    public void searchedWordsAreOfferedWhenTheSearchOpensAgain() throws Exception {
        signInWithMessages();
        searchFor(openSearch(), "launch");
        waitUntil("the word kept", () -> !SearchKeyStore.loadSearchKeys(App.getInstance()).isEmpty());
        SearchSuggetionCompletionView field = openSearch().findViewById(R.id.custombar_text);
        field.requestFocus();
        field.append("lau");
        waitUntil("the word offered", () -> position(field.getAdapter(), "launch") >= 0);
    }

    @Test
    public void aSearchWithoutHitsShowsTheEmptyState() throws Exception {
        signInWithMessages();
        GlobalSearchActivity search = openSearch();
        searchFor(search, "zebra");
        waitUntil("the empty state", () -> search.findViewById(R.id.pager).isShown()
                && shownTab(search) != null && shownTab(search).findViewById(R.id.txtEmpty).isShown());
        assertEquals(0, ((ListView) shownTab(search).findViewById(R.id.searchListView)).getAdapter().getCount());
    }

    @Test
    public void offlineTheLocalSearchFindsTheMessagesThatHoldAWord() throws Exception {
        signInWithMessages();
        write(bob, 7, "");
        waitUntil("the messages and a file", () -> ChatMessage.countMessages(App.getInstance(), bob, false) == 3);
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GlobalLocalSearchActivity search = openSearch(GlobalLocalSearchActivity.class);
        RecyclerView results = search.findViewById(R.id.recyclerView);
        ContactListAdapter adapter = (ContactListAdapter) results.getAdapter();
        ((EditText) search.findViewById(R.id.searchTextView)).setText("folder");
        waitUntil("the hit", () -> adapter.getItemCount() > 0 && results.isShown());
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            row = adapter.getItem(i) instanceof ChatMessage ? i : row;
        }
        assertEquals("Release notes are in the shared folder", ((ChatMessage) adapter.getItem(row)).getContent().getText().toString());
        // Its row is headed by the name of the one who wrote it.
        RecyclerView.ViewHolder shown = adapter.createViewHolder(results, adapter.getItemViewType(row));
        adapter.bindViewHolder(shown, row);
        assertEquals("Bob Builder", ((TextView) shown.itemView.findViewById(R.id.profile_name_text_view)).getText().toString());
    }
}
