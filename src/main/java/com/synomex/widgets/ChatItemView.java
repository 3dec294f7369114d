package com.synomex.widgets;

import android.content.Context;

import com.synomex.model.Listing;
import com.synomex.utils.ChatUtils;

/**
 * Search result row for a chat message hit: the chat's name and picture, the message text and
 * when it was sent.
 */
public class ChatItemView extends SearchRowView {

    public ChatItemView(Context context) {
        super(context);
    }

    @Override
    public void bindData(Object o) {
        Listing listing = (Listing) o;
        titleText.setText("");
        showOwner(listing);
        Listing.ListingDetail detail = listing.getDetail();
        if (detail != null) {
            subtitleText.setText(detail.getWebsite());
            titleText.append("  " + ChatUtils.formatChatListTime(detail.getCreatedAt()));
        }
    }
}
