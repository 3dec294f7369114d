package com.synomex.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.Listing;

/**
 * A search result row: picture, title and subtitle, in the layout of the local search list.
 * The item views below fill it from a contact, a group or a search hit (Listing).
 */
abstract class SearchRowView extends InflatableLayout {

    protected final TextView titleText;
    protected final TextView subtitleText;
    protected final ImageView imageView;
    protected final AsyncImageLoader imageLoader;

    SearchRowView(Context context) {
        super(context);
        inflateLayout(context, R.layout.item_global_local_search);
        findViewById(R.id.header).setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.profile_name_text_view);
        subtitleText = (TextView) findViewById(R.id.profile_status_text_view);
        imageView = (ImageView) findViewById(R.id.profile_pic_img_view);
        imageLoader = new AsyncImageLoader(context);
    }

    protected void showContact(Contact2 contact) {
        titleText.setText(contact.getName());
        subtitleText.setText(contact.getStatusText(getContext()));
        imageLoader.loadImage(contact.getProfileThumbUrl(), contact.name, imageView);
    }

    protected void showGroup(Group group) {
        titleText.setText(group.groupName);
        subtitleText.setText(group.getMemberNames());
        imageLoader.loadImage(group.profileThumbUrl, group.groupName, imageView);
    }

    /**
     * Shows the contact or group that a search hit belongs to; false when it has neither.
     */
    protected boolean showOwner(Listing listing) {
        Listing.ListingDetail detail = listing.getDetail();
        if (detail == null) {
            return false;
        }
        if (detail.getOwner() instanceof Contact2) {
            showContact(detail.getOwner());
            return true;
        }
        if (detail.getBadge() != null) {
            showGroup(detail.getBadge());
            return true;
        }
        return false;
    }
}
