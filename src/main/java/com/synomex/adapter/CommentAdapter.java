package com.synomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.integration.CommentStore;
import com.synomex.model.Contact2;
import com.synomex.model.Conversation;
import com.synomex.utils.ChatUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Comments of a post, oldest first, each with its author's picture and name, the comment and when
 * it was written. A comment is held as a Conversation (see CommentStore), keyed by its comment id.
 */
public class CommentAdapter extends BaseAdapter {

    private final Context context;
    private final LinkedHashMap<String, Conversation> conversationMap = new LinkedHashMap<>();
    private final ArrayList<Conversation> comments = new ArrayList<>();
    private final AsyncImageLoader imageLoader;

    public CommentAdapter(Context context, String messageId) {
        this.context = context;
        this.imageLoader = new AsyncImageLoader(context);
        for (Conversation comment : CommentStore.loadComments(context, messageId)) {
            addComment(comment);
        }
    }

    private void addComment(Conversation comment) {
        conversationMap.put(comment.getDraft(), comment);
        comments.add(comment);
    }

    public LinkedHashMap<String, Conversation> getConversationMap() {
        return conversationMap;
    }

    public void addConversation(Conversation comment) {
        addComment(comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_global_local_search, parent, false);
            convertView.findViewById(R.id.header).setVisibility(View.GONE);
        }
        TextView nameText = (TextView) convertView.findViewById(R.id.profile_name_text_view);
        TextView commentText = (TextView) convertView.findViewById(R.id.profile_status_text_view);
        ImageView photo = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);

        Conversation comment = comments.get(position);
        String name = "";
        if (comment.getParticipant() instanceof Contact2) {
            Contact2 author = comment.getParticipant();
            name = author.name;
            imageLoader.loadImage(author.getProfileThumbUrl(), author.name, photo);
        } else {
            photo.setImageDrawable(null);
        }
        nameText.setText(name + "  " + ChatUtils.formatChatListTime(comment.getLastActivity()));
        commentText.setText(comment.getAvatarUrl());
        return convertView;
    }
}
