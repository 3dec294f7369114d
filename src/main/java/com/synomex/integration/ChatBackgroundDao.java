/*
 * Keeps chat background images in the chat background table, one row per chat and organisation,
 * and maps rows to MediaItem objects. A dao built with a MediaItem acts on that item:
 * toContentValues turns it into a row, insert adds it, and update and delete target the row whose
 * _ID equals the item's id. findByChatId reads a row by combining the given chat id with the
 * signed-in user's organisation id. The chat id travels in the item's name and the organisation id
 * in its mime type.
 */
package com.synomex.integration;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.integration.MediaItem;

public class ChatBackgroundDao extends BaseDao {

    private MediaItem chatBackground;
    /**
     * The placeholders are bound in order, chat id first and organisation id second.
     */
    private String selection = "chatId =? AND orgID =?";

    public ChatBackgroundDao(Context context) {
        super(context);
        // An empty item means the null guards in the write methods let calls through.
        chatBackground = new MediaItem();
    }

    public ChatBackgroundDao(Context context, MediaItem chatBackground) {
        super(context);
        this.chatBackground = chatBackground;
    }

    private MediaItem fromCursor(Cursor cursor) {
        MediaItem bgModel = new MediaItem();
        bgModel.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        bgModel.setName(cursor.getString(cursor.getColumnIndex("chatId")));
        bgModel.setMimeType(cursor.getString(cursor.getColumnIndex("orgID")));
        bgModel.setData(cursor.getBlob(cursor.getColumnIndex("chatBGImage")));
        return bgModel;
    }

    public ContentValues toContentValues() {
        if (chatBackground == null) return null;
        ContentValues values = new ContentValues();
        values.put("chatId", chatBackground.getName());
        values.put("orgID", chatBackground.getMimeType());
        values.put("chatBGImage", chatBackground.getData());
        return values;
    }

    public MediaItem findByChatId(String chatId) {
        if (chatId == null) return null;
        Cursor cursor = null;
        MediaItem bgModel = null;
        try {
            // loadInBackground runs the query on the calling thread, and only the first matching
            // row is read.
            cursor = new CursorLoader(getContext(), DatabaseContract.ChatBgTable.chatBgUri, null, selection
                    , new String[]{chatId, AuthenticatedUser.getInstance().getOrgId()}, null).loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                bgModel = fromCursor(cursor);
            }
        } catch (Exception e) {
            // A failure leaves bgModel null, so the caller sees the same result as no match.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bgModel;
    }

    public int insert() {
        if (chatBackground == null) return -1;
        Uri chatUri = getContext().getContentResolver().insert(DatabaseContract.ChatBgTable.chatBgUri, toContentValues());
        if (chatUri != null)
            return (int) ContentUris.parseId(chatUri);
        return -1;
    }

    public void update() {
        if (chatBackground == null) return;
        getContext().getContentResolver().update(DatabaseContract.ChatBgTable.chatBgUri, toContentValues(), BaseColumns._ID + " =? ", new String[]{String.valueOf(chatBackground.getId())});
    }

    public boolean delete() {
        if (chatBackground == null) return false;
        int rows = getContext().getContentResolver().delete(DatabaseContract.ChatBgTable.chatBgUri, BaseColumns._ID + " =? ", new String[]{String.valueOf(chatBackground.getId())});
        return rows>0;
    }
}
