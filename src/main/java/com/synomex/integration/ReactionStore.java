/*
 * Stores per-message reaction groups through the provider's reaction table, one row per reaction
 * name and message with a user count and a display order, carried in a ReactionGroup whose icon
 * field holds the message id. Static helpers count, list and delete a message's groups. fillFrom
 * applies one user's reaction as a toggle: it finds or creates the group, adjusts its count, and
 * uses ReactionUserStore and SyncRecord to record or remove which user reacted. The group row and
 * the per-user rows therefore change together. insert and update write the held group back through
 * toValues.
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

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.integration.ReactionGroup;
import com.synomex.model.integration.SyncRecord;
import com.synomex.utils.PrefsUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.AppUtils;

public class ReactionStore extends BaseDao {

    /**
     * The group that insert, update and toValues write; fillFrom replaces it.
     */
    ReactionGroup reaction;

    public ReactionStore(Context context) {
        super(context);
        reaction = new ReactionGroup();
    }

    public ReactionStore(Context context, ReactionGroup reaction) {
        super(context);
        this.reaction = reaction;
    }

    /**
     * Maps the current row to a new ReactionGroup, pairing fields and columns as toValues does;
     * the caller positions and closes the cursor.
     */
    public static ReactionGroup readReaction(Cursor cursor) {
        ReactionGroup group = new ReactionGroup();
        group.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        group.setReactionName(cursor.getString(cursor.getColumnIndex("reaction")));
        group.setReactionIcon(cursor.getString(cursor.getColumnIndex("messageID")));
        group.setUserCount(cursor.getInt(cursor.getColumnIndex("count")));
        group.setSortOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
        return group;
    }

    /**
     * Counts the message's groups whose user count is above zero, so groups that fillFrom has
     * toggled down to 0 are left out. An empty id or a failed query gives 0.
     */
    public static int countReactions(String messageId) {
        Context context = App.getInstance().getApplicationContext();

        ContentResolver resolver = context.getContentResolver();

        Cursor c = null;
        int totalReactions = 0;
        try {
            if (TextUtils.isEmpty(messageId))
                return totalReactions;

            c = resolver.query(DatabaseContract.ReactionTable.reactionUri, new String[]{"count(messageID) AS COUNT"}, "messageID =? AND count > 0", new String[]{messageId}, null);

            if ((c != null) && c.moveToFirst()) totalReactions = c.getInt(c.getColumnIndex("COUNT"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return totalReactions;
    }

    /**
     * Deletes every group row of the post and reports whether at least one row was removed.
     */
    public static boolean deleteReactions(Context context, String postId) {
        return context.getContentResolver().delete(DatabaseContract.ReactionTable.reactionUri, "messageID =?", new String[]{postId}) > 0;
    }

    /**
     * Lists all groups of the message in provider order, including those with a count of 0. An
     * empty id throws NullPointerException.
     */
    public static ArrayList<ReactionGroup> loadReactions(Context context, String messageId) {
        if (TextUtils.isEmpty(messageId))
            throw new NullPointerException("message id is null or empty");

        Cursor cursor = context.getContentResolver().query(DatabaseContract.ReactionTable.reactionUri, null, "messageID =?", new String[]{messageId}, null);

        return readReactions(cursor);
    }

    /**
     * Reads every row into the list, logging any exception and returning the groups read before
     * it; a non-null cursor is closed in every case.
     */
    private static ArrayList<ReactionGroup> readReactions(Cursor cursor) {
        ArrayList<ReactionGroup> reactions = null;
        try {
            reactions = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    reactions.add(readReaction(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return reactions;
    }

    /**
     * Omits _id so the values fit both insert and update; the message id is written from the icon
     * field.
     */
    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("reaction", reaction.getReactionName());
        values.put("messageID", reaction.getReactionIcon());
        values.put("count", reaction.getUserCount());
        values.put("displayOrder", reaction.getSortOrder());
        return values;
    }

    /**
     * Returns the first row's group, or null when the cursor is null, empty or fails to read.
     */
    private ReactionGroup readFirstReaction(Cursor cursor) {
        ReactionGroup reaction = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                reaction = readReaction(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return reaction;
    }

    /**
     * Returns the new row id from the provider's URI, cast to int. It returns -1 when no group is
     * held or the provider returns null.
     */
    public int insert() throws Exception {
        if (reaction == null) return -1;

        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = resolver.insert(DatabaseContract.ReactionTable.reactionUri, toValues());

        if (uri != null)
            return (int) ContentUris.parseId(uri);
        else
            return -1;
    }

    /**
     * Looks up the group for one reaction name on one post. Both values must be non-empty, or
     * NullPointerException is thrown.
     */
    public ReactionGroup findReaction(Context context, String reactionName, String postId) {
        if (TextUtils.isEmpty(reactionName))
            throw new NullPointerException("reaction is null or empty");

        if (TextUtils.isEmpty(postId))
            throw new NullPointerException("message Id is null or empty");

        Cursor cursor = context.getContentResolver().query(DatabaseContract.ReactionTable.reactionUri, null, "reaction =? AND messageID =?", new String[]{reactionName, postId}, null);

        return readFirstReaction(cursor);
    }

    public void parseReaction(JSONObject data, String messageId) throws JSONException {
        fillFrom(data, messageId, false);
    }

    /**
     * fromLocal selects positional keys "0" to "2" instead of the server names, in the same way as
     * the comment store.
     */
    public void fillFrom(JSONObject data, String messageId, boolean fromLocal) throws JSONException {

        final String REACTION = fromLocal ? "0" : "shortcode";
        final String USER_ID = fromLocal ? "1" : "userId";
        final String SERVER_ID = fromLocal ? "2" : "serverId";

        String reactionName = (String) AppUtils.getJsonValue(data, REACTION);
        String userId = (String) AppUtils.getJsonValue(data, USER_ID);

        // A missing server id gives 0, which becomes the display order of a new group. A value
        // that is present but not an integer throws JSONException out of this method, because it
        // is read before the try block.
        int serverId = data.has(SERVER_ID) ? data.getInt(SERVER_ID) : 0;

        SyncRecord reactionUser = null;
        ReactionUserStore userStore = new ReactionUserStore(getContext());
        try {

            // Any exception from here on is logged and stops the remaining steps. That includes
            // the NullPointerException findReaction throws for an empty reaction name.
            reaction = findReaction(getContext(), reactionName, messageId);

            // A new group starts at one user, with reactionUser still null, so its user record is
            // created below.
            if (reaction == null) {
                reaction = new ReactionGroup();
                reaction.setReactionIcon(messageId);
                reaction.setReactionName(reactionName);
                reaction.setSortOrder(serverId);
                reaction.setUserCount(1);
            } else {

                // Checks whether this user already has a record under the stored group, keyed by
                // the group id cast to int.
                reactionUser = userStore.findReactionUser(getContext(), userId, (int) reaction.getId());

                // a second reaction by the same user removes it, otherwise it is counted
                int userCount;
                // Example: a group with a count of 3 becomes 2 when the user's record exists and
                // is deleted, or 4 when it does not. A count that reaches 0 stays stored, and
                // countReactions skips it.
                if (reactionUser != null) {
                    reactionUser.delete(getContext());
                    userCount = reaction.getUserCount() - 1;
                } else userCount = reaction.getUserCount() + 1;

                reaction.setUserCount(userCount);
            }

            // The group is saved before the user record is built, because that record takes the
            // group's id as its type.
            reaction.save(getContext());

            // Null here means either a new group or a user not yet counted. After a removal,
            // reactionUser is the deleted record, so nothing is added.
            if (reactionUser == null) {
                reactionUser = new SyncRecord();
                reactionUser.setKey(userId);
                reactionUser.setType((int) reaction.getId());
                reactionUser.save(getContext());
                reaction.setReactionType(reactionUser);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites the row whose _id equals the group's id; does nothing when reaction is null.
     */
    public void update() throws Exception {
        if (reaction == null) return;

        ContentResolver resolver = getContext().getContentResolver();
        resolver.update(DatabaseContract.ReactionTable.reactionUri, toValues(), "_id =?", new String[]{String.valueOf(reaction.getId())});
    }
}
