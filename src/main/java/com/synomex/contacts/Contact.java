/*
 * Holds one address-book contact: its id, display name and photo URI, plus lists of labelled
 * emails and structured names that start empty. The primary getters read only the first list entry
 * and fall back to an empty string when a list is empty or its first entry is null.
 */
package com.synomex.contacts;

import java.util.ArrayList;

public class Contact {
    public String id;
    public String displayName;
    public String photoUri;

    public ArrayList<LabeledValue> labeledEmails;

    public ArrayList<StructuredName> names;

    public Contact(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
        labeledEmails = new ArrayList<LabeledValue>();
        names = new ArrayList<StructuredName>();
    }

    public String getPrimaryEmail() {
        if (labeledEmails != null && labeledEmails.size() > 0  && labeledEmails.get(0) != null) {
            return labeledEmails.get(0).value;
        }
        return "";
    }

    public void addEmail(String value, String label) {
        labeledEmails.add(new LabeledValue(value, label));
    }

    public String getPrimaryName() {
        if (names != null && names.size() > 0 && names.get(0) != null) {
            return names.get(0).givenName;
        }
        return "";
    }

    @Override
    public String toString() {
        String text = displayName;
        if (names.size() > 0) {
            StructuredName sn = names.get(0);
            text += " (" + sn.givenName + " - " + sn.familyName + ")";
        }
        if (labeledEmails.size() > 0) {
            LabeledValue lv = labeledEmails.get(0);
            text += " [" + lv.value + " - " + lv.label + "]";
        }
        return text;
    }

}
