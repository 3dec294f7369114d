/*
 * Full-screen dialog that lists the people who reacted to one message, grouped by reaction.
 * onCreate reads the message id from the arguments; onActivityCreated attaches an empty
 * ReactionListAdapter and fills it from ReactionGroup.groupByReaction. The adapter turns each
 * reaction group into a section header showing the reaction and its user count, with one row per
 * contact below it. The navigation icon closes the dialog.
 */
package com.synomex.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.adapter.SectionTags;
import com.synomex.emoji.EmojiconTextView;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.Contact2;
import com.synomex.model.integration.ReactionGroup;
import com.synomex.utils.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ReactionDialogFragment extends DialogFragment {

    private ListView listView;
    private String messageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame, with a light Holo theme, so the dialog's own layout fills the screen.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        readArguments();
    }

    private void readArguments() {
        if(getArguments() != null){
            // Without arguments or this key, messageId stays null and loadReactions dismisses the
            // dialog.
            messageId = getArguments().getString("messageId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_dialog_reaction, container,
                false);
        listView = (ListView)mainView.findViewById(R.id.list);

        mainView.findViewById(R.id.navigationIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadReactions();
    }

    private void loadReactions() {
        ReactionListAdapter adapter = new ReactionListAdapter(getActivity());
        // The adapter is attached before the id check, so the list always has an adapter even when
        // the dialog closes straight away.
        listView.setAdapter(adapter);

        if(TextUtils.isEmpty(messageId)){
            dismiss();
            return;
        }

        HashMap<ReactionGroup, ArrayList<Contact2>> map = ReactionGroup.groupByReaction(getActivity(), messageId);
        // A null map leaves the list empty while the dialog stays open.
        if(map != null){
            adapter.setReactions(map);
        }
    }

    public class ReactionListAdapter extends SectionTags {

        private Context context;

        /**
         * A LinkedHashMap keeps the order in which setReactions copies the groups in, so section
         * indexes follow that order.
         */
        HashMap<ReactionGroup, ArrayList<Contact2>> reactionsMap = new LinkedHashMap<ReactionGroup, ArrayList<Contact2>>();

        private AsyncImageLoader imageLoader;

        public ReactionListAdapter(Context context){
            this.context = context;

            imageLoader = new AsyncImageLoader(context);
        }

        private class ReactionViewHolder {
            TextView nameText;
            ImageView profileImage;
            public ReactionViewHolder(View view){
                nameText = (TextView) view.findViewById(R.id.profile_name);
                profileImage = (ImageView)view.findViewById(R.id.profile_pic);
            }
        }

        @Override
        public int getSectionCount(int section) {
            // Section indexes match getGroupKeys order, which is the map's insertion order.
            ReactionGroup reactionName = getGroupKeys().get(section);
            return reactionsMap.get(reactionName).size();
        }

        @Override
        public View getChildView(int section, int position,
                                 View convertView, ViewGroup parent) {
            ReactionViewHolder holder;
            // New rows are inflated once and hold their views in a tag holder; recycled rows reuse
            // that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.mentions_list_item, parent, false);

                holder = new ReactionViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ReactionViewHolder) convertView.getTag();
            }

            Contact2 contact2 = (Contact2)getItem(position);

            holder.nameText.setText(contact2.getDisplayName(contact2.addressbookRecordId));
            // The display name is also passed as the image loader's second argument, together with
            // the thumbnail URL.
            imageLoader.loadImage(contact2.getProfileThumbUrl(), contact2.getDisplayName(contact2.addressbookRecordId), holder.profileImage);

            return convertView;
        }

        @Override
        public View getGroupView(int section, View convertView, ViewGroup parent) {
            // The header view is styled only when it is first created; a recycled view keeps its
            // style and only its text changes.
            if (convertView == null) {
                EmojiconTextView emojiconTextView = new EmojiconTextView(context);
                convertView = emojiconTextView;

                emojiconTextView.setGravity(Gravity.LEFT);

                emojiconTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                emojiconTextView.setTypeface(FontUtils.getRegularTypeface(context));

                ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                emojiconTextView.setLayoutParams(lp);
                emojiconTextView.setBackgroundResource(R.color.likes_section_bg);

                // 8 dp converted to pixels for every side; for example, at density 2.0 the padding
                // is 16 px.
                int vPadding = (int) (8 * getResources().getDisplayMetrics().density);
                emojiconTextView.setPadding(vPadding, vPadding, vPadding, vPadding);

            }

            ReactionGroup reactionGroup = getGroupKeys().get(section);
            // A null group gets blank text, so a recycled header does not keep the old label.
            if(reactionGroup != null){
                ((TextView)convertView).setText(String.format(getResources().getString(R.string.xx_xx_people),
                        reactionGroup.getReactionName(),
                        reactionGroup.getUserCount()));
            }else{
                ((TextView)convertView).setText("");
            }

            return convertView;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Looks up the group by section index first, then the contact by its index within that
            // group.
            return reactionsMap.get(getGroupKeys().get(groupPosition)).get(childPosition);
        }

        public void setReactions(HashMap<ReactionGroup, ArrayList<Contact2>> map){

            // Clearing before putAll replaces the old groups instead of merging them with the new
            // ones.
            reactionsMap.clear();;
            reactionsMap.putAll(map);

            notifyDataSetChanged();
        }

        public ArrayList<ReactionGroup> getGroupKeys(){
            // A new list is built on each call from the map's current key order, so indexes stay
            // stable only until setReactions runs again.
            ArrayList<ReactionGroup> groupKeys = new ArrayList<ReactionGroup>();
            for(ReactionGroup reactionName: reactionsMap.keySet()){
                groupKeys.add(reactionName);
            }

            return groupKeys;
        }

        @Override
        public boolean isSectionValid(int section) {
            // A section counts as valid only when its key is not null.
            return getGroupKeys().get(section) != null;
        }

        @Override
        public int getGroupCount() {
            return getGroupKeys().size();
        }
    }



}
