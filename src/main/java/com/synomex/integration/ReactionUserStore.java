/*
 * Records which user reacted to which reaction group, one row per user and group in the provider's
 * reaction-details table. Each row is carried in a SyncRecord whose type holds the group id and
 * whose key holds the user id. ReactionStore.fillFrom calls findReactionUser to decide whether a
 * reaction is added or withdrawn. insert, update and delete act on the held record, and update and
 * delete find it by its row id.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.synomex.database.DatabaseContract;
import com.synomex.model.integration.SyncRecord;

public class ReactionUserStore extends BaseDao {

    SyncRecord reactionUser;

    public ReactionUserStore(Context context) {
        super(context);
        reactionUser = new SyncRecord();
    }

    public ReactionUserStore(Context context, SyncRecord reactionUser) {
        super(context);
        this.reactionUser = reactionUser;
    }

    /**
     * Maps the current row to a new SyncRecord; the caller positions and closes the cursor.
     */
    public static SyncRecord readReactionUser(Cursor cursor) {
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        syncRecord.setType(cursor.getInt(cursor.getColumnIndex("reactionID")));
        syncRecord.setKey(cursor.getString(cursor.getColumnIndex("userID")));
        return syncRecord;
    }

    /**
     * Returns the first row's record, or null when the cursor is null, empty or unreadable; it
     * also closes the cursor.
     */
    private SyncRecord readFirstReactionUser(Cursor cursor) {
        SyncRecord reactionUser = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                reactionUser = readReactionUser(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return reactionUser;
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("reactionID", reactionUser.getType());
        values.put("userID", reactionUser.getKey());
        return values;
    }

    /**
     * Returns the new row id cast to int. It returns -1 when no record is held or the provider
     * returns null.
     */
    public int insert() throws Exception {
        if (reactionUser == null) return -1;

        ContentResolver resolver = getContext().getContentResolver();

        Uri uri = resolver.insert(DatabaseContract.ReactionDetailsTables.reactionDetailsUri, toValues());

        if (uri != null)
            return (int) ContentUris.parseId(uri);
        else
            return -1;
    }

    /**
     * A reaction id of -1 is taken as no group and returns null without a query. An empty user id
     * throws NullPointerException.
     */
    public SyncRecord findReactionUser(Context context, String userId, int reactionId) {
        if (TextUtils.isEmpty(userId))
            throw new NullPointerException("userId or is null or empty");

        if (reactionId == -1) return null;

        Cursor cursor = context.getContentResolver().query(DatabaseContract.ReactionDetailsTables.reactionDetailsUri, null, "userID =? AND reactionID =?", new String[]{userId, String.valueOf(reactionId)}, null);

        return readFirstReactionUser(cursor);
    }

    public void update() throws Exception {
        if (reactionUser == null) return;

        ContentResolver resolver = getContext().getContentResolver();

        resolver.update(DatabaseContract.ReactionDetailsTables.reactionDetailsUri, toValues(), "_id =?", new String[]{String.valueOf(reactionUser.getId())});
    }

    /**
     * Removes the row with the held record's id and reports whether any row was deleted. It
     * returns false when no record is held.
     */
    public boolean delete() throws Exception {
        if (reactionUser == null) return false;

        ContentResolver resolver = getContext().getContentResolver();

        return resolver.delete(DatabaseContract.ReactionDetailsTables.reactionDetailsUri, "_id =?", new String[]{String.valueOf(reactionUser.getId())}) > 0;
    }
}
