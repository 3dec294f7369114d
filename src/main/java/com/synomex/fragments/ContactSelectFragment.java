/*
 * Shows the organisation's contacts in a searchable list and opens a new chat for the tapped
 * contact. onCreateView binds the views and builds the adapter in setupList. It then fills the
 * adapter from local storage in loadContacts, which also indexes each contact by display name in
 * contactsById. Later server responses arrive in onResponse and parseContacts merges them against
 * that index, adding new names and dropping names the server no longer sends. Typing in the search
 * view filters the adapter, and onFilterComplete then resets the empty and no-result views through
 * updateEmptyViews.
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
import com.synomex.CommonAppCompactActivity;
import com.synomex.adapter.PeopleAdapter;
import com.synomex.integration.ContactLoader;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.config.AppDefaults;
import com.synomex.model.SyncItem;
import com.synomex.request.ClientEvent;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSelectFragment extends BaseSearchFragment implements SearchView.OnQueryTextListener,
        Filter.FilterListener, ResponseListener, RecyclerClickHelper.ItemClickListener {

    public static final String TAG = ContactSelectFragment.class.getSimpleName();
    private IndexableRecyclerView contactList;
    private PeopleAdapter contactAdapter;

    /**
     * Keyed by display name, so two contacts that share a name occupy one entry. The linked map
     * keeps insertion order for the removal pass in parseContacts.
     */
    private Map<String, SyncItem> contactsById = new LinkedHashMap<>();
    /**
     * This is the list handed to the adapter. It is null until loadContacts runs in onCreateView,
     * and parseContacts touches it only when the adapter exists.
     */
    private ArrayList<SyncItem> contacts;

    private TextView emptyView;
    private TextView noResultView;
    private SearchView searchView;

    public ContactSelectFragment() {
    }

    public static final BaseSearchFragment newInstance(Context context) {
        return new ContactSelectFragment();
    }

    public static final BaseSearchFragment newInstance(Context context, Bundle args) {
        BaseSearchFragment searchFragment = new ContactSelectFragment();
        searchFragment.setArguments(args);
        return searchFragment;
    }
    /**
     * Merges a server contact array into the current list by display name. Example: A and B are
     * already indexed and a response holds B and C. Only C is new, so it is appended to contacts
     * and indexed, and the adapter gets the whole list again. A is absent from the response, so
     * its type code is set to 0, it is synced, and it is removed from both contacts and the
     * adapter. A null array changes nothing.
     */
    private void parseContacts(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) return;
        ArrayList<SyncItem> newContacts = new ArrayList<>();
        Map<String, SyncItem> newData = new LinkedHashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject contact = jsonArray.getJSONObject(i);
            if (contact == null) continue;
            // Each contact is built, gets its optional isAppliedToAll value copied into the type
            // code, and is synced before any comparison, so contacts that are already known are
            // synced too.
            SyncItem syncItem = new ContactLoader(getContext()).fromJson(contact);
            if (contact.has("isAppliedToAll")) {
                syncItem.setTypeCode(AppUtils.getJsonInt(contact, "isAppliedToAll"));
            }
            syncItem.sync(getContext());
            // newData records every name in this response, and the removal loop below checks
            // against it. Duplicate names within one response collapse to the last one.
            newData.put(syncItem.getDisplayName(), syncItem);
            // Only names not yet indexed count as new. A known name keeps its earlier SyncItem in
            // both the index and the list.
            if (!contactsById.containsKey(syncItem.getDisplayName())) {
                //update to global list
                contactsById.put(syncItem.getDisplayName(), syncItem);
                newContacts.add(syncItem);
            }
        }
        //sync with adapter
        if (contactAdapter != null) {
            if (newContacts != null && !newContacts.isEmpty()) {
                contacts.addAll(newContacts);
                contactAdapter.replaceData(wrapInSection(contacts));
            }
        }

        // Second pass: anything indexed but missing from this response is reset to type code 0 and
        // synced before it leaves the visible list.
        ArrayList<SyncItem> noLongerNeeded = new ArrayList<>();
        //the remaining are not belongs to the data list
        for (Map.Entry<String, SyncItem> entry : contactsById.entrySet()) {
            if (!newData.containsKey(entry.getValue().getDisplayName())) {
                entry.getValue().setTypeCode(0);
                entry.getValue().sync(getContext());
                noLongerNeeded.add(entry.getValue());
            }
        }

        if (contactAdapter != null) {
            if (noLongerNeeded != null && !noLongerNeeded.isEmpty()) {
                contacts.removeAll(noLongerNeeded);
                contactAdapter.removeItems(noLongerNeeded);
            }
        }
    }

    /**
     * Both text views start hidden. With no contacts loaded at all, noResultView is shown. With
     * contacts loaded but the adapter empty, as after a search that matched nothing, emptyView is
     * shown. Otherwise both stay hidden, and nothing changes until the list and adapter exist.
     */
    private void updateEmptyViews() {
        emptyView.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);
        if (contactList != null && contactAdapter != null) {
            if (contacts == null || contacts.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                noResultView.setVisibility(View.VISIBLE);
            } else {
                if (!contactAdapter.isEmpty()) return;
                noResultView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }


    private void indexContacts(ArrayList<SyncItem> contacts) {
        for (SyncItem el : contacts) {
            if (el == null) continue;
            contactsById.put(el.getDisplayName(), el);
        }
    }

    /**
     * Reads the contacts for the signed-in user's organisation and the default user id, and sorts
     * them by SyncItem's natural order. It hands them to the adapter as one section, then indexes
     * them so parseContacts can tell new names from known ones.
     */
    private void loadContacts() {
        contacts = ContactLoader.listByOrgAndTag(getContext(),
                AuthenticatedUser.getInstance().getOrgId(),
                AppDefaults.defaultUserId);
        if (contacts.size() > 0) {
            Collections.sort(contacts);
        }
        contactAdapter.replaceData(wrapInSection(contacts));

        indexContacts(contacts);
        updateEmptyViews();
    }

    /**
     * Returns a one-entry map that holds the whole list as a single section; setupList turns
     * adapter headers off.
     */
    public Map<String, ArrayList<SyncItem>> wrapInSection(ArrayList<SyncItem> data) {
        Map<String, ArrayList<SyncItem>> wrapper = new LinkedHashMap<>();
        wrapper.put("", data);
        return wrapper;
    }


    /**
     * Creates the adapter and registers this fragment for filter results and item clicks, so
     * filtering reports back to onFilterComplete and taps reach onItemClick. It must run before
     * loadContacts, which writes into this adapter.
     */
    public void setupList() {
        contactList.setHasFixedSize(true);
        contactList.setFastScrollEnabled(false);
        contactList.setOrientation(screenOrientation);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        contactList.setLayoutManager(layoutManager);
        contactAdapter = new PeopleAdapter(getActivity());
        if (contactAdapter != null) {
            contactList.setAdapter(contactAdapter);
            contactAdapter.setFilterListener(this);
            contactAdapter.setShowHeaders(false);
            contactAdapter.setItemListener(this);
        }
        contactList.setAdapter(contactAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Opens screen code 101 titled New Chat, passing the contact's phone number under
        // extra_tag_id. A position for which the adapter returns null is ignored.
        SyncItem contact = (SyncItem) contactAdapter.getItem(position);

        if (contact != null) {
            Bundle args = new Bundle();
            args.putString("extra_tag_id", contact.getPhone());
            CommonAppCompactActivity.start(getActivity(), 101, "New Chat", args);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onPhotoClick(View view, int position) {

    }


    /**
     * Expects data to be a JSON object whose "data" field is the contact array. Any cast or parse
     * failure is caught and printed, and null data leaves the list as it is.
     */
    @Override
    public void onResponse(ApiError error, Object data, ClientEvent req) {
        if (data != null) {
            try {
                parseContacts((JSONArray) AppUtils.getJsonValue((JSONObject) data, "data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void bindViews(View root) {
        emptyView = (TextView) root.findViewById(R.id.emptyElement);
        contactList = (IndexableRecyclerView) root.findViewById(R.id.lst_view);
        noResultView = (TextView) root.findViewById(R.id.txtEmpty);
    }

    @Override
    public void onCreate(Bundle onSaveInstanceState) {
        super.onCreate(onSaveInstanceState);
    }

    /**
     * Inflates the search menu and routes query changes to onQueryTextChange.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.select_contact_menu, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        AppUtils.styleSearchView(searchView);
        searchView.setQueryHint(getString(R.string.hint_search_member));
        applySearchViewTheme(searchView);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.field_tags_layout_rv, container, false);
        bindViews(root);
        setupList();
        loadContacts();
        return root;
    }

    /*
* Notify the build filter callback when the search is complete for
* showing the proper results views
*/
    public void onFilterComplete(int count) {
        updateEmptyViews();
    }

    /**
     * Non-null text goes to the adapter filter, which reports back through onFilterComplete;
     * returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && contactAdapter != null) {
            contactAdapter.getFilter().filter(newText);
            return true;
        }
        return false;
    }

    /**
     * Returning false leaves submit handling to the SearchView itself, since filtering already
     * happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }


}
