/*
 * A typed, keyed record written through ReactionUserStore. save inserts when id is -1 and keeps
 * the returned id, then updates on later calls; delete asks the store to remove the record. Both
 * methods log and swallow any exception.
 */
package com.synomex.model.integration;

import android.content.Context;

import com.synomex.integration.ReactionUserStore;
import com.synomex.utils.LogUtils;

public class SyncRecord {
    private long id = -1L;
    private int type;
    private String key;

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void save(Context context) {
        ReactionUserStore store;

        try {
            store = new ReactionUserStore(context, this);

            if (store == null) {
                return;
            }

            // After the first successful insert, id holds the store's return value, and later
            // saves take the update path.
            if (id == -1) {
                id = store.insert();
            } else {
                store.update();
            }
        } catch (Exception e) {
            LogUtils.logThrowable(SyncRecord.class.getSimpleName(), e);
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public void delete(Context context) {
        ReactionUserStore store;

        try {
            store = new ReactionUserStore(context, this);

            if (store == null) {
                return;
            }

            // id is not reset after deleting, so a later save on this object updates rather than
            // inserts.
            store.delete();
        } catch (Exception e) {
            LogUtils.logThrowable(SyncRecord.class.getSimpleName(), e);
        }
    }

    public String getKey() {
        return key;
    }
}
