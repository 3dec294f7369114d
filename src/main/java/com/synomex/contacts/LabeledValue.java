/*
 * Pairs an email address with its display label, such as "Home".
 */
package com.synomex.contacts;

public class LabeledValue {

    public String value;
    public String label;

    public LabeledValue(String value, String label) {
        this.value = value;
        this.label = label;
    }
}
