package com.synomex.scroll;

import com.synomex.model.Contact2;

/**
 * Told when a contact is checked or unchecked in a list.
 */
public interface OnContactSelectedListener {
    void onContactSelected(Contact2 contact, boolean selected, int position);
}
