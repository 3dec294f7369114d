package com.synomex.widgets;

import android.content.Context;

import com.synomex.model.Contact2;
import com.synomex.model.Listing;

/**
 * Search result row for a contact, given as a Contact2 or as a search hit.
 */
public class ContactItemView extends SearchRowView {

    public ContactItemView(Context context) {
        super(context);
    }

    @Override
    public void bindData(Object o) {
        if (o instanceof Contact2) {
            showContact((Contact2) o);
        } else if (o instanceof Listing) {
            showOwner((Listing) o);
        }
    }
}
