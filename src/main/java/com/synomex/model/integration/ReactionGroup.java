/*
 * A reaction group stored through ReactionStore, with a static helper that pairs each stored group
 * for a key with the users who reacted. groupByReaction loads the groups and skips any whose
 * userCount is not positive. It queries users for the rest and keeps only non-empty results in a
 * LinkedHashMap, so iteration follows the order loadReactions returned. save inserts on id -1 and
 * updates otherwise.
 */
package com.synomex.model.integration;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.synomex.database.DatabaseContract;
import com.synomex.integration.ReactionStore;
import com.synomex.model.Contact2;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ReactionGroup {

    private long id = -1L;
    private String reactionName;
    private String reactionIcon;
    private int sortOrder;
    private int userCount;
    private SyncRecord reactionType;

    /**
     * Returns null when loadReactions returns null, but an empty map when groups exist and none
     * qualify. Keys compare by identity, since this class does not override equals or hashCode.
     */
    public static HashMap<ReactionGroup, ArrayList<Contact2>> groupByReaction(Context context, String key) {
        ArrayList<ReactionGroup> groups = ReactionStore.loadReactions(context, key);
        HashMap<ReactionGroup, ArrayList<Contact2>> reactions = null;
        if (groups != null) {
            reactions = new LinkedHashMap<>();
            ArrayList<Contact2> result;
            for (ReactionGroup rg : groups) {
                // Groups recorded with a userCount of 0 are skipped without a query, so their
                // users never appear in the map.
                if (rg.getUserCount() > 0) {
                    // The long id is narrowed to int here, then turned back into a string for the
                    // query argument.
                    result = loadUsers(context, (int) rg.getId());
                    if (result != null && !result.isEmpty()) {
                        reactions.put(rg, result);
                    }
                }
            }
        }
        return reactions;
    }

    /**
     * loadInBackground runs the query on the calling thread. It reads the "User.*" columns from
     * the reaction-user URI for one reactionID and turns each row into a Contact2. The result is
     * never null: on an error it holds the rows read so far, and the cursor is closed in finally
     * either way.
     */
    private static ArrayList<Contact2> loadUsers(Context context, int id) {
        ArrayList<Contact2> users = new ArrayList<>();
        Cursor cursor = null;

        CursorLoader loader = new CursorLoader(
                context,
                DatabaseContract.ReactionDetailsTables.reactionUserDetailsUri,
                new String[]{"User.*"},
                "reactionID =?",
                new String[]{String.valueOf(id)},
                null);
        try {
            cursor = loader.loadInBackground();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    users.add(Contact2.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    public long getId() {
        return id;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void save(Context context) {
        ReactionStore store;

        try {
            store = new ReactionStore(context, this);

            if (store == null) {
                return;
            }

            // -1 marks an unsaved group; insert's return value becomes the id, so later saves
            // update.
            if (id == -1) {
                id = store.insert();
            } else {
                store.update();
            }
        } catch (Exception e) {
            LogUtils.logThrowable(ReactionGroup.class.getSimpleName(), e);
        }
    }

    public void setReactionType(SyncRecord reactionType) {
        this.reactionType = reactionType;
    }

    public void setReactionName(String reactionName) {
        this.reactionName = reactionName;
    }

    public String getReactionName() {
        return reactionName;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setReactionIcon(String reactionIcon) {
        this.reactionIcon = reactionIcon;
    }

    public String getReactionIcon() {
        return reactionIcon;
    }

    public int getUserCount() {
        return userCount;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public SyncRecord getReactionType() {
        return reactionType;
    }
}
