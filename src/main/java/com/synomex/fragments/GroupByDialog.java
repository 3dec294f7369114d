/*
 * Shows a single-choice dialog of tag groups with a leading placeholder row that stands for no
 * group. onCreateDialog starts a tag request, fills the list from locally stored groups for the
 * user's organisation and checks the currently saved group. When the request finishes, parseGroups
 * syncs each returned group, adds new names to groupsByKey and the adapter, and resets and removes
 * from the adapter the groups the response no longer lists. groupsByKey, keyed by display name, is
 * shared between the local load and the server refresh. A tap reports the chosen group, or null
 * for the placeholder, to the listener and dismisses.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.integration.ContactLoader;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.SyncItem;
import com.synomex.request.ClientEvent;
import com.synomex.request.TagsRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupByDialog extends DialogFragment implements ResponseListener {

    public static final String TAG = "w";

    private AuthenticatedUser session;
    private LinearLayout emptyLayout;
    /**
     * Keyed by display name in insertion order; two groups with the same name leave only the later
     * one.
     */
    private Map<String, SyncItem> groupsByKey = new LinkedHashMap<>();
    private SelectContactFragment3.ContactGroupAdapter groupAdapter;

    private ListView listView;

    private GroupSelectedListener listener;
    private View contentView;
    private ProgressWheel loadingWheel;

    /**
     * Creation and showing are posted to the UI thread so this can be called from any thread.
     */
    public static void show(final Activity activity, final FragmentManager fragmentManager, final GroupSelectedListener listener) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GroupByDialog groupByDialog = new GroupByDialog();
                groupByDialog.setListener(listener);
                groupByDialog.show(fragmentManager, "Dialog");
            }
        });
    }


    /**
     * The session is captured once here and is used for the organisation id of the local group
     * list.
     */
    public GroupByDialog() {

        session = AuthenticatedUser.getInstance();

    }


    /**
     * Null entries are skipped, and a repeated display name replaces the earlier group.
     */
    private void addGroups(ArrayList<SyncItem> groups) {

        for (SyncItem group : groups) {

            if (group != null) {

                groupsByKey.put(group.getDisplayName(), group);
            }
        }
    }

    /**
     * groups collects every name in this response and temp collects only names not already known,
     * so the adapter receives additions and removals rather than a full reload. The adapter is
     * updated only if it already exists.
     */
    private void parseGroups(final JSONArray jsonArray) throws JSONException {
        if (jsonArray == null)
            return;
        ArrayList<SyncItem> temp = new ArrayList<>();
        Map<String, SyncItem> groups = new LinkedHashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject != null) {

                SyncItem group = new ContactLoader(getContext()).fromJson(jsonObject);
                // The response's isAppliedToAll value becomes the group's type code before it is
                // synced.
                if (jsonObject.has("isAppliedToAll"))
                    group.setTypeCode(AppUtils.getJsonInt(jsonObject, "isAppliedToAll"));
                group.sync(getContext());
                groups.put(group.getDisplayName(), group);
                //update the current group contact.
                if (!groupsByKey.containsKey(group.getDisplayName())) {

                    groupsByKey.put(group.getDisplayName(), group);
                    temp.add(group);
                }


            }
        }
        if (groupAdapter != null && temp != null && !temp.isEmpty()) {

            groupAdapter.addGroups(temp);
        }
        // groups no longer returned by the server are reset and removed from the list
        ArrayList<SyncItem> tempRemoveGroup = new ArrayList<>();
        for (Map.Entry<String, SyncItem> groupEntry : groupsByKey.entrySet()) {

            if (!groups.containsKey(groupEntry.getValue().getDisplayName())) {

                SyncItem deletedGroup = groupEntry.getValue();
                // A missing group is stored with type code 0 before it is dropped from the
                // adapter.
                deletedGroup.setTypeCode(0);
                deletedGroup.sync(getContext());
                tempRemoveGroup.add(groupEntry.getValue());
            }
        }
        if (groupAdapter != null && tempRemoveGroup != null && !tempRemoveGroup.isEmpty()) {

            groupAdapter.removeGroups(tempRemoveGroup);
        }
    }

    /**
     * Sorts the groups, then inserts a placeholder with the name_text label at index 0, so every
     * real group sits one row below its sorted index. The caller's list is changed in place.
     */
    private void displayGroups(final ArrayList<SyncItem> accessibleGroups) {
        try {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setLoading(false);
                    if (accessibleGroups.size() > 0) {
                        Collections.sort(accessibleGroups);

                    }
                    SyncItem item = new SyncItem();
                    item.setSortName(getActivity().getString(R.string.name_text));
                    accessibleGroups.add(0, item);
                    groupAdapter = new SelectContactFragment3.ContactGroupAdapter(getActivity(), accessibleGroups);
                    listView.setAdapter(groupAdapter);
                    listView.setVisibility(View.VISIBLE);
                    listView.clearChoices();

                    // The saved current group is looked up in the adapter and its row is checked.
                    int position  = groupAdapter.getGroupPosition(SyncItem.loadCurrent(getActivity()));
                    listView.setItemChecked(position, true);
                    contentView.invalidate();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no network this returns at once and the dialog shows only the locally stored groups.
     * The request is given the main looper so its callback can touch the views.
     */
    public void fetchGroups() {

        try {

            if (!AppUtils.isNetworkAvailable(getActivity()))
                return;

            TagsRequest request = new TagsRequest(getActivity());
            request.setListener(GroupByDialog.this);
            request.setLooper(Looper.getMainLooper());
            request.fire();

        } catch (Exception ex) {

            LogUtils.logThrowable(SelectContactFragment3.class.getSimpleName(), ex);
            AppUtils.showToast(getActivity(), ex.getMessage());
        }
    }

    public void setListener(final GroupSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestFinished(ApiError apiError, Object o, ClientEvent clientEvent) {
        try {

            // Only the "data" array is read; a response of another shape throws and is caught
            // below, leaving the list unchanged.
            final JSONArray jsonArray = (JSONArray) AppUtils.getJsonValue((JSONObject) o, "data");
            parseGroups(jsonArray);

        } catch (final Exception ex) {

            ex.printStackTrace();
        }
    }


    /**
     * loadingWheel is bound in onCreateDialog, so this must only run after that.
     */
    public void setLoading(boolean isLoading) {
        loadingWheel.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        fetchGroups();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // The single button is labelled cancel and only dismisses, without calling the listener.
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                LogUtils.trackAction(TAG + ", onClick(), Group by dialog");
                dialogInterface.dismiss();
            }

        });

        contentView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.single_choice_dialog_layout, null, false);
        builder.setView(contentView);
        listView = (ListView) contentView.findViewById(R.id.menu_list);
        loadingWheel = (ProgressWheel) contentView.findViewById(R.id.loading_wheel);
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.emptyLayout);
        contentView.findViewById(R.id.tvTitleDialog).setBackgroundResource(ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance()));
        ((TextView)contentView.findViewById(R.id.tvTitleDialog)).setTextColor(AuthenticatedUser.getInstance().getThemeId() == 2? getResources().getColor(R.color.primary_text_default_material_light): getResources().getColor(R.color.primary_text_default_material_dark));

        if (session != null) {

            // A null result is replaced by an empty list, so the dialog still shows the
            // placeholder row.
            ArrayList<SyncItem> groups = ContactLoader.listAppliedToAll(getContext(), session.getOrgId());
            if (groups == null)
                groups = new ArrayList<>();
            addGroups(groups);
            displayGroups(groups);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {


                LogUtils.trackAction(TAG + ",  Group by dialog onItemClick(), " + position);

                // Row 0 is the placeholder and is reported as null. The listener is set through
                // show or setListener; a recreated dialog without one only dismisses.
                SyncItem selected = position == 0? null: (SyncItem)(adapterView.getAdapter()).getItem(position);
                if (listener != null)
                    listener.onGroupSelected(selected);
                dismiss();
            }
        });


        return builder.create();
    }

    /**
     * Receives null when the placeholder row is chosen.
     */
    public interface GroupSelectedListener {
        void onGroupSelected(SyncItem group);
    }
}
