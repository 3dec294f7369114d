package com.synomex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.alphabiov3.R;
import com.synomex.CommonAppCompactActivity;
import com.synomex.adapter.MemberAdapter;
import com.synomex.model.Contact2;
import com.synomex.model.SyncItem;
import com.synomex.model.SyncItem;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ContactListFragmentTest extends AppTest {

    @Test
    public void pullToRefreshListsTheTeamThenSearchAndGroupByTag() throws Exception {
        SignIn.as(SignIn.ALICE);
        // The web app's contacts tab opens the list as chat tab type 2.
        MemberAdapter adapter = contacts();
        CommonAppCompactActivity activity = lastScreen;
        assertEquals(0, adapter.getItemCount());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        waitUntil("the team's people", () -> !swipe.isRefreshing());
        assertEquals(listOf("Bob Builder", "Carol New"), names(adapter));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("car", false);
        waitUntil("the search", () -> adapter.getItemCount() == 1);
        assertEquals(listOf("Carol New"), names(adapter));
        search.setQuery("", false);
        waitUntil("the full list", () -> adapter.getItemCount() == 2);

        activity.findViewById(R.id.action_group_inner_layout).performClick();
        waitUntil("the team's tags", () -> ShadowDialog.getLatestDialog() != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list)).getCount() == 3);
        ListView tags = ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
        for (int i = 1; i < tags.getCount(); i++) {
            if ("Sales".equals(((SyncItem) tags.getItemAtPosition(i)).getSortName())) {
                shadowOf(tags).performItemClick(i);
            }
        }
        waitUntil("grouped by Sales", () -> adapter.getSectionCount() == 2);
        assertEquals(listOf("north", "south"), adapter.getSectionKeys());
    }

    static CommonAppCompactActivity lastScreen;

    /** The contacts screen, opened as the web app's contacts tab opens it (chat tab type 2). */
    static MemberAdapter contacts() {
        Activity web = Robolectric.setupActivity(Activity.class);
        CommonAppCompactActivity.start(web, 2, "Contacts", null);
        Intent intent = shadowOf(web).getNextStartedActivity();
        lastScreen = Robolectric.buildActivity(CommonAppCompactActivity.class, intent).setup().get();
        return (MemberAdapter) ((RecyclerView) lastScreen.findViewById(R.id.lst_view)).getAdapter();
    }

    static List<String> names(MemberAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((Contact2) adapter.getItem(i)).name);
        }
        return names;
    }

    private static List<String> listOf(String... names) {
        return java.util.Arrays.asList(names);
    }
}
