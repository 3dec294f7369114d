/*
 * Contact row with a user ID and display name that stores itself through SearchKeyStore and sorts
 * by name. rowId is -1 until the first save, which inserts the row and keeps the new row ID; later
 * saves update that row. upsert looks up the stored contact by user ID and saves this name onto
 * it.
 */
package com.synomex.model;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.integration.SearchKeyStore;
import com.synomex.utils.LogUtils;

import java.io.Serializable;

public class Contact implements Serializable, Comparable {

    String userId;
    /**
     * -1 marks a contact that has not been inserted yet.
     */
    long rowId = -1l;
    String displayName;

    /**
     * Compares the other name to this one, so the order is descending. Null or empty names sort
     * before all others and equal to each other.
     */
    public int compareDisplayName(Contact other){

        if(!TextUtils.isEmpty(this.displayName)
                && !TextUtils.isEmpty(other.displayName)){
            return other.displayName.compareTo(this.displayName);
        }
        if (TextUtils.isEmpty(this.displayName) && TextUtils.isEmpty(other.displayName)) return 0;
        return TextUtils.isEmpty(this.displayName) ? -1 : 1;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void save(Context context) {
        try {
            SearchKeyStore store = new SearchKeyStore(context, this);
            if (store == null) return;
            // A failed insert or update is only logged, so rowId stays -1 if the insert throws.
            if (rowId == -1l) {
                rowId = store.insert();
            } else {
                store.update();
            }
        } catch (Exception e) {
            LogUtils.logThrowable(FieldTagSync.class.getSimpleName(), e);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Saves through the looked-up contact or a fresh one, not through this instance, so this
     * instance's rowId is left unchanged. A match by userId is updated; otherwise a new row is
     * inserted.
     */
    public void upsert(Context context) {
        SearchKeyStore searchKeyStore = new SearchKeyStore(context);
        Contact contact = searchKeyStore.findSearchKey(context, userId);
        if (contact == null) contact = new Contact();
        contact.setUserId(userId);
        contact.setDisplayName(displayName);
        contact.save(context);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Casts without a type check, so comparing with an object that is not a Contact throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareDisplayName((Contact)o);
    }
}
