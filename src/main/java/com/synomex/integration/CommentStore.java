/*
 * Reads and writes post comments through the content provider's post-comment table, carrying each
 * row in a Conversation whose fields stand in for comment columns: commentID in the draft, comment
 * text in the avatar URL, messageID in the name, userID in the last message and creationTime in
 * the last activity. Static helpers count or list the comments of one message, while instance
 * methods work on the held comment. fillFrom turns a JSON comment into that held object, reusing
 * the stored row found by message and comment id so its row id is kept, then passes it to persist.
 * insert and update write the held comment back through toValues.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.Contact2;
import com.synomex.model.Conversation;
import com.synomex.utils.PrefsUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.AppUtils;

public class CommentStore extends BaseDao {

    /**
     * The comment that insert, update and toValues write; fillFrom replaces it with the stored row
     * or a new one.
     */
    Conversation comment;

    public CommentStore(Context context) {
        super(context);
        comment = new Conversation();
    }

    public CommentStore(Context context, Conversation comment) {
        super(context);
        this.comment = comment;
    }

    /**
     * Maps the cursor's current row to a new Conversation, pairing fields and columns the same way
     * toValues does. The caller positions and closes the cursor. The row _id goes into the session
     * id, which update later matches on.
     */
    public static Conversation readComment(Cursor cursor) {
        Conversation comment = new Conversation();
        comment.setSessionId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        comment.setAvatarUrl(cursor.getString(cursor.getColumnIndex("comment")));
        comment.setName(cursor.getString(cursor.getColumnIndex("messageID")));
        comment.setLastMessage(cursor.getString(cursor.getColumnIndex("userID")));
        comment.setLastActivity(cursor.getLong(cursor.getColumnIndex("creationTime")));
        comment.setDraft(cursor.getString(cursor.getColumnIndex("commentID")));

        return comment;
    }


    /**
     * Counts the stored comments of one message with a single count() query. An empty or null id
     * returns 0 without querying, and a query failure is logged and also yields 0.
     */
    public static int countComments(String messageId) {
        Context context = App.getInstance().getApplicationContext();

        ContentResolver resolver = context.getContentResolver();

        Cursor c = null;
        int totalComments = 0;
        try {
            if (TextUtils.isEmpty(messageId))
                return totalComments;

            c = resolver.query(DatabaseContract.PostCommentTable.postCommentUri, new String[]{"count(messageID) AS COUNT"}, "messageID =?", new String[]{messageId}, null);

            // A cursor with no row leaves the count at 0.
            if ((c != null) && c.moveToFirst()) totalComments = c.getInt(c.getColumnIndex("COUNT"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return totalComments;
    }

    /**
     * Loads the message's comments oldest first. loadInBackground runs the query on the calling
     * thread, so this blocks until the rows are read. Unlike countComments, an empty id throws
     * instead of giving an empty result.
     */
    public static ArrayList<Conversation> loadComments(Context context, String messageId) {
        if (TextUtils.isEmpty(messageId))
            throw new NullPointerException("message id is null or empty");

        CursorLoader loader = new CursorLoader(context, DatabaseContract.PostCommentTable.postCommentUri, null, "messageID =?", new String[]{messageId}, "creationTime asc");

        return readComments(loader.loadInBackground());
    }

    /**
     * Builds one Conversation per row and attaches a Contact with the author's name and thumbnail
     * from the same row. An exception while reading is logged, and the comments read before it are
     * returned. The cursor is closed in every case.
     */
    private static ArrayList<Conversation> readComments(Cursor cursor) {
        ArrayList<Conversation> comments = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conversation conversation = readComment(cursor);
                    Contact2 contact = new Contact2();
                    contact.name = cursor.getString(cursor.getColumnIndex("name"));
                    contact.profileThumbUrl = cursor.getString(cursor.getColumnIndex("profileThumbURL"));
                    conversation.setParticipant(contact);
                    comments.add(conversation);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return comments;
    }

    /**
     * Reads only the first row, or returns null when the cursor is null or empty or reading fails;
     * the cursor is closed here.
     */
    private Conversation readFirstComment(Cursor cursor) {
        Conversation comment = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                comment = readComment(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return comment;
    }

    /**
     * Inverse of readComment without _id, so the same values serve both insert and update.
     */
    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("commentID", comment.getDraft());
        values.put("comment", comment.getAvatarUrl());
        values.put("messageID", comment.getName());
        values.put("userID", comment.getLastMessage());
        values.put("creationTime", comment.getLastActivity());
        return values;
    }

    public Conversation getComment() {
        return comment;
    }

    public Conversation findComment(Context context, String messageId, String commentId) {
        if (TextUtils.isEmpty(messageId))
            throw new NullPointerException("message id is null or empty");

        if (TextUtils.isEmpty(commentId))
            throw new NullPointerException("comment id is null or empty");

        Cursor cursor = context.getContentResolver().query(DatabaseContract.PostCommentTable.postCommentUri, null, "messageID =? AND commentID =?", new String[]{messageId, commentId}, null);

        return readFirstComment(cursor);
    }

    /**
     * Server form of fillFrom, which reads the named JSON keys.
     */
    public void parseComment(JSONObject data, String messageId) throws JSONException {
        fillFrom(data, messageId, false);
    }

    /**
     * fromLocal picks the key set: positional keys "0" to "3" for locally stored entries,
     * otherwise the server names. For example, with fromLocal true the comment text is read from
     * key "2" and the comment id from key "0".
     */
    public void fillFrom(JSONObject data, String messageId, boolean fromLocal) throws JSONException {
        final String COMMENT = fromLocal ? "2" : "commentText";
        final String USER_ID = fromLocal ? "1" : "userId";
        final String COMMENT_ID = fromLocal ? "0" : "commentID";
        final String TIME_EPOCH = fromLocal ? "3" : "createdOn";

        String userComment = (String) AppUtils.getJsonValue(data, COMMENT);
        String userId = (String) AppUtils.getJsonValue(data, USER_ID);
        String commentId = (String) AppUtils.getJsonValue(data, COMMENT_ID);
        long createdOn = AppUtils.parseDateToMillis((String) AppUtils.getJsonValue(data, TIME_EPOCH));

        Context context = getContext();

        // Reusing the stored row keeps its session id, so the later write goes to that row instead
        // of adding a duplicate. An empty message or comment id makes findComment throw
        // NullPointerException, and this method does not catch it.
        comment = findComment(context, messageId, commentId);
        if (comment == null) comment = new Conversation();

        comment.setDraft(commentId);
        comment.setAvatarUrl(userComment);
        comment.setLastMessage(userId);
        comment.setName(messageId);
        // A non-positive time leaves the current activity time as it is, so a reused row keeps its
        // stored time.
        if (createdOn > 0)
            comment.setLastActivity(createdOn);

        comment.persist(context);
    }

    /**
     * Returns the new row id, parsed from the URI the provider returns and cast to int. It returns
     * -1 when no comment is held or the provider returns null.
     */
    public int insert() throws Exception {
        if (comment == null) return -1;

        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = resolver.insert(DatabaseContract.PostCommentTable.postCommentUri, toValues());

        if (uri != null)
            return (int) ContentUris.parseId(uri);
        else
            return -1;
    }

    /**
     * Writes every column to the row whose _id equals the held comment's session id; does nothing
     * when comment is null.
     */
    public void update() throws Exception {
        if (comment == null) return;

        ContentResolver resolver = getContext().getContentResolver();
        resolver.update(DatabaseContract.PostCommentTable.postCommentUri, toValues(), "_id =?", new String[]{String.valueOf(comment.getSessionId())});
    }
}
