/*
 * Holds a label and a value as two mutable strings, read and written through plain accessors with
 * no checks.
 */
package com.synomex.model;

public class KeyValue {
    String label;
    String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
