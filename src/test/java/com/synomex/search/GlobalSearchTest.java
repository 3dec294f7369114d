package com.synomex.search;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.GlobalSearchActivity;
import com.synomex.MainActivity;
import com.synomex.model.Contact2;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.service.SearchService;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.widgets.SearchSuggetionCompletionView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;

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

    /** Opens the search from the home's toolbar. */
    private GlobalSearchActivity openSearch() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_search);
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(GlobalSearchActivity.class.getName()));
        GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class, started).setup().get();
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

    /** The texts of the result rows the shown tab lists. */
    private static String results(GlobalSearchActivity search) {
        ViewPager pager = search.findViewById(R.id.pager);
        ListView list = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.searchListView);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return text.toString();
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
}
