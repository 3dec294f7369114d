package com.synomex.widgets;

import android.content.Context;

import com.synomex.model.Group;
import com.synomex.model.Listing;

/**
 * Search result row for a group, given as a Group or as a search hit.
 */
public class GroupItemView extends SearchRowView {

    public GroupItemView(Context context) {
        super(context);
    }

    @Override
    public void bindData(Object o) {
        if (o instanceof Group) {
            showGroup((Group) o);
        } else if (o instanceof Listing) {
            showOwner((Listing) o);
        }
    }
}
