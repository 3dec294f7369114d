/*
 * Shows contacts grouped into sections, each row with a checkbox whose state the caller-supplied
 * checkedStates array records by contact record id. setGroups rebuilds a flat list of all section
 * contacts in key order, and getCheckedCount and getCheckedItems scan that list against
 * checkedStates. Each checkbox change writes into checkedStates and reports the new count to the
 * registered OnCheckedCountListener. getChildView decides each row's look and avatar privacy, and
 * getGroupView decides the section titles.
 */
package com.synomex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.Contact2;
import com.synomex.model.UserContact;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ParticipantListAdapter extends FavouriteListAdapter implements CompoundButton.OnCheckedChangeListener, Filterable, SectionTags.SectionAdapter {

    private OnCheckedCountListener listener;
    /**
     * Held as the caller's own array, so selections written here are visible to the caller and
     * survive regrouping.
     */
    private SparseBooleanArray checkedStates;
    /**
     * All contacts of the current sections in section order; null until setGroups runs, and until
     * then the checked queries return zero and an empty list.
     */
    private ArrayList<Contact2> flatItems;
    private Map<String, ArrayList <Contact2>> sectionMap;

    public static class ParticipantViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView statusText;
        AppCompatCheckBox checkBox;

        public ParticipantViewHolder(Context context, View convertView) {

            avatar = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);
            nameText = (TextView) convertView.findViewById(R.id.profile_name_text_view);
            statusText = (TextView) convertView.findViewById(R.id.profile_status_text_view);
            checkBox = (AppCompatCheckBox)convertView.findViewById(R.id.checkbox);

            nameText.setTypeface(FontUtils.getRegularTypeface(context));
            statusText.setTypeface(FontUtils.getRegularTypeface(context));

            statusText.setAlpha(0.5f);
            statusText.setTypeface(Typeface.DEFAULT);

            // Tapping anywhere on the row toggles the checkbox, which in turn fires
            // onCheckedChanged.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });

            convertView.setTag(this);
        }
    }

    public interface OnCheckedCountListener {
        void onCheckedCountChanged(int checkedCount);
    }

    public ParticipantListAdapter(Context context, SparseBooleanArray checkedStates) {
        super(context);
        this.checkedStates = checkedStates;
    }

    private void notifyCheckedCountChanged() {
        if (listener != null) {
            listener.onCheckedCountChanged(getCheckedCount());
        }
    }

    /**
     * sectionMap is filled from groups on the first call after setGroups. As a TreeMap it orders
     * sections by key, and the flat list follows that order.
     */
    private ArrayList<Contact2> flattenSections() {
        ArrayList<Contact2> flattenedList = new ArrayList<>();

        if(sectionMap ==null) {
            sectionMap = new TreeMap<>();
            sectionMap.putAll(groups);
        }

        Collection childArrays = sectionMap.values();
        for (Object child : childArrays) {
            flattenedList.addAll((ArrayList) child);
        }

        return flattenedList;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {

        ParticipantViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.multi_choice_participation_list_item, parent, false);
            viewHolder = new ParticipantViewHolder(getContext(), convertView);
        }else {
            viewHolder = (ParticipantViewHolder) convertView.getTag();
        }

        viewHolder.checkBox.setOnCheckedChangeListener(this);

        // When a non-empty value is set, it is parsed with Color.parseColor and used to tint the
        // checkbox.
        if(!TextUtils.isEmpty(IntegrationLoader.pendingKey)) {
            AppUtils.tintCheckBox(viewHolder.checkBox,Color.parseColor(IntegrationLoader.pendingKey));
        }

        Contact2 user = (Contact2) getItem(childPosition);
        viewHolder.nameText.setText(AppUtils.fromHtml(user.name));

        // Shows the contact's status text when isLastSeenPrivacy is true, otherwise the away
        // label.
        viewHolder.statusText.setText(user.isLastSeenPrivacy()?user.getStatusText(getContext()):AppUtils.getString(R.string.label_away));

        // The record id goes into the tag before setChecked, since a state change fires
        // onCheckedChanged, which casts the tag to Integer to know whose state to store.
        viewHolder.checkBox.setTag(user.getRecordId());
        viewHolder.checkBox.setChecked(checkedStates.get(user.getRecordId()));

        // Without privacy permission the loader gets an empty URL along with the name.
        imageLoader.loadImage(UserContact.isPrivacyAllowed(user.getPrivacyProfile(),user.isWhiteListed()) ? user.getProfileThumbUrl() : "",
                user.name, viewHolder.avatar);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.favourite_section_layout, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.section_text);
        textView.setAllCaps(false);

        String section = getGroupNames().get(groupPosition);

        // An empty section name shows the others label; any other name is capitalized.
        textView.setText(
                AppUtils.isEmpty(section) ?
                        getContext().getResources().getString(R.string.label_others) :
                        capitalize(section)
        );
        return convertView;
    }

    public void setListener(OnCheckedCountListener listener) {
        this.listener = listener;
    }

    @Override
    public void setGroups(Map<String, ArrayList<Contact2>> contactsMap) {
        super.setGroups(contactsMap);
        // Cleared so flattenSections copies the new groups instead of reusing the previous
        // sections.
        sectionMap = null;
        flatItems = flattenSections();
    }

    /**
     * Counts only contacts in the current sections: with checkedStates {7: true, 9: true} and only
     * 7 present, the count is 1. A contact listed in two sections is counted once per listing.
     */
    public int getCheckedCount() {
        int count = 0;
        if (flatItems == null) return count;

        for (Contact2 user : flatItems) {
            if (checkedStates.get(user.getRecordId()))
                count++;
        }

        return count;
    }

    public ArrayList<Contact2> getCheckedItems() {
        ArrayList<Contact2> checkedUsers = new ArrayList<>();
        if (flatItems == null) return checkedUsers;

        for (Contact2 user : flatItems) {
            if (checkedStates.get(user.getRecordId()))
                checkedUsers.add(user);
        }

        return checkedUsers;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the record id set in getChildView; the listener hears the total after
        // every change, including changes caused by rebinding.
        int userId =  (Integer) buttonView.getTag();
        checkedStates.put(userId, isChecked);

        notifyCheckedCountChanged(); // report the new checked count to the listener
    }

}
