/*
 * Lists the contacts that carry one tag, whose id comes from the "extra_tag_id" argument, in a
 * sectioned RecyclerView with search. onCreateView reads the arguments, binds the views, builds
 * the adapter and only then loads the members, since loading writes into that adapter. Search text
 * filters the adapter, and each filter completion recomputes which of two empty messages shows.
 * Tapping a member opens the user's own profile, or opens a conversation and finishes the host.
 */
package com.synomex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.adapter.MemberAdapter;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.utils.AppUtils;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;

public class TagMembersFragment extends BaseSearchFragment implements SearchView.OnQueryTextListener,
        Filter.FilterListener,
        RecyclerClickHelper.ItemClickListener {
    public static final String TAG = ContactSelectFragment.class.getSimpleName();

    private String tagId;
    private IndexableRecyclerView recyclerView;
    private MemberAdapter adapter;
    private TextView emptyView;
    private TextView noResultsView;
    private SearchView searchView;
    private ArrayList<Contact2> contacts;

    /**
     * Only stores the arguments; the caller is responsible for adding the fragment to a container.
     */
    public static final BaseSearchFragment newInstance(Context context, Bundle data) {
        TagMembersFragment f = new TagMembersFragment();
        f.setArguments(data);
        return f;
    }

    private void readArguments() {

        if (getArguments() == null) {
            return;
        }

        Bundle args = getArguments();

        // Without arguments or this key, tagId stays null, and loadTagMembers passes that null on
        // to loadTaggedContacts.
        tagId = (args.containsKey("extra_tag_id")) ? args.getString("extra_tag_id") : null;

    }

    /**
     * Both messages are hidden first, so at most one shows. A tag with no contacts shows
     * no_people_found. Contacts that the current filter removes entirely show no_member_available;
     * for example, three members and the query "zz" leave the adapter empty. Otherwise nothing
     * shows.
     */
    private void updateEmptyState() {

        emptyView.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);

        if (recyclerView == null || adapter == null) {
            return;
        }

        if (contacts == null || contacts.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            noResultsView.setText(R.string.no_people_found);
            return;
        }

        if (!adapter.isEmpty()) {
            return;
        }

        noResultsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.no_member_available);

    }

    /**
     * Needs setupRecyclerView to have created the adapter; contacts is kept because
     * updateEmptyState uses it to tell "no members at all" from "none match the filter".
     */
    private void loadTagMembers() {

        contacts = Contact2.loadTaggedContacts(tagId);

        adapter.setItems(SelectContactFragment3.groupContacts(contacts, null));

        updateEmptyState();
    }

    /**
     * screenOrientation comes from BaseSearchFragment. Headers are enabled for the groups from
     * SelectContactFragment3.groupContacts, and this fragment receives the filter and click
     * callbacks.
     */
    public void setupRecyclerView() {

        recyclerView.setHasFixedSize(true);
        recyclerView.setFastScrollEnabled(false);
        recyclerView.setOrientation(screenOrientation);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        adapter = new MemberAdapter(getActivity());

        if (adapter != null) {
            recyclerView.setAdapter(adapter);

            adapter.setFilterListener((Filter.FilterListener) this);
            adapter.setHeadersEnabled(true);
            adapter.setItemClickListener((RecyclerClickHelper.ItemClickListener) this);

        }

        recyclerView.setAdapter(adapter);
    }

    /**
     * Opening a conversation also finishes the host activity, while opening one's own profile
     * leaves it running.
     */
    @Override
    public void onItemClick(View view, int position) {

        Contact2 contact = (Contact2) adapter.getItem(position);
        if (contact != null) {

            Bundle args = new Bundle();
            args.putParcelable("extra_user_details", contact);

            if (AuthenticatedUser.getInstance().getUserId().equals(contact.getUserId())) {
                UserProfileActivity.open(getActivity(), null);
                return;
            }

            UserCommunicationActivity.open(getActivity(), args);
            getActivity().finish();
        }

    }

    /**
     * Photo taps and long presses are required by RecyclerClickHelper.ItemClickListener but do
     * nothing here.
     */
    @Override
    public void onPhotoClick(View view, int position) {

    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    public void bindViews(View v) {
        emptyView = (TextView) v.findViewById(R.id.emptyElement);
        recyclerView = (IndexableRecyclerView) v.findViewById(R.id.lst_view);
        noResultsView = (TextView) v.findViewById(R.id.txtEmpty);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.select_contact_menu, menu);

        // Init search view
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        AppUtils.styleSearchView(searchView);

        searchView.setQueryHint(getString(R.string.hint_search));
        // The base class theme is applied after AppUtils styling, so its settings take effect
        // last.
        applySearchViewTheme(searchView);
        searchView.setOnQueryTextListener(this);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.field_tags_layout_rv, container, false);

        readArguments();
        bindViews(v);

        setupRecyclerView();
        loadTagMembers();

        return v;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null query, or one that arrives before the adapter exists, is not handled; otherwise
        // filtering runs and onFilterComplete updates the empty messages.
        if (newText == null || adapter == null) {
            return false;
        }
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onFilterComplete(int count) {

        updateEmptyState();

    }
}
