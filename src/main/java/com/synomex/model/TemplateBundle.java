/*
 * Carries seven strings of a template bundle across Android parcels, plus a list of contacts set
 * by setFields. writeToParcel and createFromParcel handle the strings in the same order. The
 * contacts list is not written, so a bundle rebuilt by CREATOR has null fields.
 */
package com.synomex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TemplateBundle implements Parcelable{

    /**
     * Reads id, kind, name, label, url, hint and value in exactly the order writeToParcel writes
     * them. Reordering either side would shift values into the wrong fields.
     */
    public static final Creator<TemplateBundle> CREATOR = new Creator<TemplateBundle>() {
        @Override
        public TemplateBundle createFromParcel(Parcel source) {
            TemplateBundle bundle = new TemplateBundle();
            bundle.id = source.readString();
            bundle.kind = source.readString();
            bundle.name = source.readString();
            bundle.label = source.readString();
            bundle.url = source.readString();
            bundle.hint = source.readString();
            bundle.value = source.readString();
            return bundle;
        }

        @Override
        public TemplateBundle[] newArray(int size) {
            return new TemplateBundle[size];
        }
    };
    /**
     * id, kind and hint have no setters here and are filled only by createFromParcel.
     */
    private String id;
    private String kind;
    private String name;
    private String label;
    private String url;
    private String hint;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFields(ArrayList<com.synomex.contacts.Contact> fields) {
        this.fields = fields;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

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

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

   private ArrayList<com.synomex.contacts.Contact> fields;

    public ArrayList<com.synomex.contacts.Contact> getFields() {
        return fields;
    }

    /**
     * The write order here is the read order in CREATOR, so any new field must go at the same
     * position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.kind);
        dest.writeString(this.name);
        dest.writeString(this.label);
        dest.writeString(this.url);
        dest.writeString(this.hint);
        dest.writeString(this.value);
    }
}
