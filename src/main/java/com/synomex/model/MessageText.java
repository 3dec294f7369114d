/*
 * Holds the text body of a chat message, keyed by chatMessageTextId and linked to its message row
 * by rowId, and writes it to the chat message text table through the ContentResolver. saveOrUpdate
 * updates by text id and inserts only when nothing matched and no row exists. The three operation
 * builders produce steps for a batch, where the insert takes the message row id from the batch's
 * first result.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.database.DatabaseContract.ChatMessageTables;
import com.synomex.database.DatabaseContract.ChatMessageTables.ChatMessageTextTable;
import com.synomex.utils.LogUtils;

public class MessageText {

    private long rowId;
    private String chatMessageTextId;
    private String messageContent;

    public MessageText(){}

    public MessageText(String chatMessageTextId, String messageContent) {
        this.chatMessageTextId = chatMessageTextId;
        this.messageContent = messageContent;
    }

    /**
     * Returns a text part only for message types 0, 6, 8, 9, 11 and 12; any other type gives null,
     * so callers must check.
     */
    public static MessageText create(int mType, String chatMessageTextId, String messageContent) {
        switch (mType) {
            case 0:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
                return new MessageText(chatMessageTextId, messageContent);
            default:
                return null;
        }
    }

    /**
     * Calls loadInBackground directly, so the query runs on the calling thread. True when any row
     * has this text id; an exception is printed and gives false, and the cursor is closed on every
     * path.
     */
    private boolean existsInDb(Context context){
        boolean result = false;
        Cursor cursor = null;
        try {
            CursorLoader cursorLoader = new CursorLoader(context, ChatMessageTables.ChatMessageTextTable.chatMessageTextUri,
                    null,
                    "chatMessageTextId =?",
                    new String[]{chatMessageTextId},
                    null);

            cursor = cursorLoader.loadInBackground();

            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Includes chatMessageRowId from rowId, so setRowId must be called before insert.
     */
    private ContentValues toContentValues(){
        ContentValues cv = new ContentValues();
        cv.put("chatMessageRowId", rowId);
        cv.put("chatMessageTextId", chatMessageTextId);
        cv.put("message_content", messageContent);

        return cv;
    }

    /**
     * Returns -1 on every path; exceptions are logged and swallowed.
     */
    public int insert(Context context){
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = toContentValues();

            resolver.insert(ChatMessageTables.ChatMessageTextTable.chatMessageTextUri, cv);
        }catch (Exception ex){
            ex.printStackTrace();
            LogUtils.logThrowable("MessageText", ex);
        }
        return -1;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getText() {
        return messageContent;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    /**
     * chatMessageRowId is filled from the result of operation 0 in the same batch, so the parent
     * message insert must come first; rowId is not used here.
     */
    public ContentProviderOperation toInsertOperation() {
        ContentProviderOperation operation = ContentProviderOperation.newInsert(ChatMessageTables.ChatMessageTextTable.chatMessageTextUri)
                .withValueBackReference("chatMessageRowId", 0)
                .withValue("chatMessageTextId", chatMessageTextId)
                .withValue("message_content", messageContent)
                .withYieldAllowed(true).build();

        return operation;
    }

    /**
     * Null or empty content is never written. Otherwise the stored content for this text id is
     * updated; when no row changed, an insert follows only if existsInDb finds no row, and that
     * insert uses rowId. Errors are logged and swallowed.
     */
    public void saveOrUpdate(Context context){
        try {
            if (TextUtils.isEmpty(messageContent)) {
                return;
            }

            ContentResolver resolver = context.getContentResolver();

            String where = "chatMessageTextId =?";
            String[] selectionArgs = new String[]{chatMessageTextId};
            ContentValues cv = new ContentValues();

            cv.put("message_content", messageContent);

            int nEffectedRows = resolver.update(ChatMessageTables.ChatMessageTextTable.chatMessageTextUri,
                    cv,
                    where,
                    selectionArgs);

            if (nEffectedRows > 0) {
                return;
            } else {
                if (!existsInDb(context)) {
                    insert(context);
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
            LogUtils.logThrowable("MessageText", ex);
        }
    }

    public void setChatMessageTextId(String chatMessageTextId) {
        this.chatMessageTextId = chatMessageTextId;
    }

    /**
     * Changes only message_content on rows with this text id.
     */
    public ContentProviderOperation toUpdateOperation() {
        ContentProviderOperation operation = ContentProviderOperation.newUpdate(ChatMessageTextTable.chatMessageTextUri)
                .withSelection("chatMessageTextId =?", new String[]{chatMessageTextId})
                .withValue("message_content", messageContent)
                .withYieldAllowed(true)
                .build();
        return operation;
    }

    /**
     * Sets the text id on rows linked to rowId and leaves their content untouched.
     */
    public ContentProviderOperation toUpdateRowOperation() {
        //Which row to update
        String where = "chatMessageRowId =?";
        String[] whereArgs = new String[]{Long.toString(rowId)};

        ContentValues cv = new ContentValues();
        cv.put("chatMessageTextId", chatMessageTextId);

        ContentProviderOperation operation = ContentProviderOperation.newUpdate(ChatMessageTables.ChatMessageTextTable.chatMessageTextUri)
                .withSelection(where, whereArgs)
                .withValues(cv)
                .build();

        return operation;
    }

}
