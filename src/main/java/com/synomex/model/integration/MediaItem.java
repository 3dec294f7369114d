/*
 * Holds a named byte array with a MIME type and writes it through ChatBackgroundDao. save inserts
 * when id is -1 and keeps the returned id, so later saves update. persist asks the DAO to delete
 * the record and returns its result.
 */
package com.synomex.model.integration;

import android.content.Context;

import com.synomex.integration.ChatBackgroundDao;
import com.synomex.utils.LogUtils;

public class MediaItem {

    private int id = -1;
    private String name;
    private byte[] data;
    private String mimeType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void save(Context context) {
        ChatBackgroundDao dao;

        try {
            dao = new ChatBackgroundDao(context, this);

            if (dao == null) {
                return;
            }

            // id -1 marks an unsaved item; after insert, id holds the DAO's return value and later
            // saves update.
            if (id == -1) {
                id = dao.insert();
            } else {
                dao.update();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed; if insert fails, id stays -1 and the next save
            // inserts again.
            LogUtils.logThrowable(MediaItem.class.getSimpleName(), e);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public boolean persist(Context context) {
        try {
            // Returns false when building the DAO or deleting throws, after printing the stack
            // trace.
            return new ChatBackgroundDao(context, this).delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }
}
