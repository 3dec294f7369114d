/*
 * Stores links between users and field tags in the user-field-tag table, with FieldTagSync as the
 * row holder: its value slot holds tagId, label holds userID, createdOn holds the value column and
 * kind holds isAdded. The static readers serve lookups, while insert, update and toContentValues
 * act on the FieldTagSync passed to the constructor. saveFromJson merges one server link into an
 * existing or new holder and calls its save. saveAllFromJson hands each per-user object to
 * FieldTagSync.syncFieldTags. The cursor helpers close each cursor they read.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.database.DatabaseContract;
import com.synomex.model.FieldTagSync;
import com.synomex.model.SyncItem;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTagStore extends BaseDao {
    FieldTagSync userTag;

    public UserTagStore(Context context) {
        super(context);
        this.userTag = new FieldTagSync();
    }

    public UserTagStore(Context context, FieldTagSync userTag) {
        super(context);
        this.userTag = userTag;
    }

    /**
     * Returns -1 when there is no tag or the provider returns no URI. Otherwise it returns the new
     * row id parsed from the URI, cast to int, so an id above Integer.MAX_VALUE would wrap.
     */
    public int insert() throws Exception {
        if (this.userTag == null) return -1;
        ContentValues values = toContentValues();
        Uri uri = getContext().getContentResolver()
                .insert(DatabaseContract.UserFieldTagTable.userFieldTagUri, values);
        if (uri == null) return -1;
        return (int) ContentUris.parseId(uri);
    }

    /**
     * Queries the join URI on userID, name and isAdded, with isAdded sent as decimal text (1
     * becomes "1"). Unlike the other finders, this one never returns null: with no match, the
     * caller gets an empty FieldTagSync with no owner. On a match, the tagId column fills both the
     * tag's value and the owner's display name, and the name column becomes the owner's sort name.
     */
    public static FieldTagSync findByUserAndName(Context context, String uId, int isAdded, String name) {
        FieldTagSync f = new FieldTagSync();
        SyncItem item = new SyncItem();
        if (TextUtils.isEmpty(uId)) {
            throw new NullPointerException("user id is null or empty ");
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(DatabaseContract.UserFieldTagJoinTable.userFieldTagJoinUri, null,
                "userID =? AND isAdded =? AND name =?", new String[]{uId, "" + isAdded, name}, null);

        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    f.setLocalId(c.getLong(c.getColumnIndex("_id")));
                    f.setValue(c.getString(c.getColumnIndex("tagId")));
                    f.setLabel(c.getString(c.getColumnIndex("userID")));
                    f.setCreatedOn(c.getString(c.getColumnIndex("value")));
                    f.setKind(c.getInt(c.getColumnIndex("isAdded")));
                    item.setSortName(c.getString(c.getColumnIndex("name")));
                    item.setDisplayName(c.getString(c.getColumnIndex("tagId")));
                    f.setOwner(item);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return f;
    }

    /**
     * Reads five columns from the current row and sets no owner; callers that need an owner attach
     * it afterwards.
     */
    public static FieldTagSync fromCursor(Cursor c) {
        FieldTagSync f = new FieldTagSync();

        f.setLocalId(c.getLong(c.getColumnIndex("_id")));
        f.setValue(c.getString(c.getColumnIndex("tagId")));
        f.setLabel(c.getString(c.getColumnIndex("userID")));
        f.setCreatedOn(c.getString(c.getColumnIndex("value")));
        f.setKind(c.getInt(c.getColumnIndex("isAdded")));

        return f;
    }

    /**
     * Loads every link for a user with the given isAdded flag. It then attaches an owner to each
     * link whose tag id is non-null by calling ContactLoader.findByTagId, so that is one extra
     * call per such row. Links with a null tag id keep no owner.
     */
    public static ArrayList<FieldTagSync> listByUser(Context context, String uId, int isAdded) {
        if (TextUtils.isEmpty(uId)) {
            throw new NullPointerException("user id is null or empty ");
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(DatabaseContract.UserFieldTagTable.userFieldTagUri, null,
                "userID =? AND isAdded =? ", new String[]{uId, "" + isAdded}, null);

        ArrayList<FieldTagSync> items = readList(c);

        ContactLoader contactLoader = null;
        for (int i = 0; i < items.size(); i++) {
            FieldTagSync item = items.get(i);
            // A new ContactLoader is built on every pass, and nothing is carried from one item to
            // the next.
            contactLoader = new ContactLoader(context);

            if (item.getValue() != null) {
                item.setOwner(contactLoader.findByTagId(context, item.getValue()));
            }
        }

        return items;
    }

    /**
     * Returns the first row, or null when the cursor is null, empty or a read fails. The cursor is
     * closed either way.
     */
    private FieldTagSync readFirst(Cursor c) {
        FieldTagSync item = null;

        try {
            if (c != null) {
                if (c.moveToFirst()) {

                    item = fromCursor(c);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    /**
     * Collects rows in cursor order. If a row read throws, the rows already read are kept and the
     * rest are dropped. The cursor is closed in all cases.
     */
    private static ArrayList<FieldTagSync> readList(Cursor c) {
        ArrayList<FieldTagSync> items = new ArrayList<>();

        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        items.add(fromCursor(c));
                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    /**
     * Writes the four columns that fromCursor reads besides _id. The owner is not stored.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("tagId", this.userTag.getValue());
        values.put("userID", this.userTag.getLabel());
        values.put("value", this.userTag.getCreatedOn());
        values.put("isAdded", this.userTag.getKind());

        return values;
    }

    /**
     * Exact match on user and tag. It returns null when no row matches, which saveFromJson relies
     * on to start a new holder. An empty user id throws NullPointerException.
     */
    public FieldTagSync findByUserAndTag(Context context, String userId, String tagId) {
        if (TextUtils.isEmpty(userId)) {
            throw new NullPointerException("user id is null or empty");
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(DatabaseContract.UserFieldTagTable.userFieldTagUri, null,
                "userID =? AND tagId =? ", new String[]{userId, tagId}, null);
        return readFirst(c);
    }

    /**
     * Returns the links for the tag's display name, keyed by their userID and ordered by the value
     * column ascending, each with the given tag as owner. LinkedHashMap keeps that order. If two
     * rows share a userID, the later row replaces the earlier value but keeps the first row's
     * position.
     */
    public Map<String, FieldTagSync> mapByTag(Context context, SyncItem tag) {
        Map<String, FieldTagSync> items = new LinkedHashMap<>();

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(DatabaseContract.UserFieldTagTable.userFieldTagUri, null,
                "tagId =? ",
                new String[]{tag.getDisplayName()},
                "value ASC");
        ArrayList<FieldTagSync> list = readList(c);
        for (FieldTagSync link : list) {
            link.setOwner(tag);
            items.put(link.getLabel(), link);
        }

        return items;
    }

    /**
     * Merges one server link: the JSON keys addedUserID, tagID and isAdded feed userID, tagId and
     * isAdded. A null tagID ends the call with no change, while a null or empty user id makes
     * findByUserAndTag throw NullPointerException out of this method. An existing row keeps its
     * createdOn slot, because only three fields are set before save.
     */
    public void saveFromJson(JSONObject o) throws JSONException {
        String userId = (String) AppUtils.getJsonValue(o, "addedUserID");
        String tagId = (String) AppUtils.getJsonValue(o, "tagID");
        int isAdd = AppUtils.getJsonInt(o, "isAdded");

        if (tagId == null) return;

        FieldTagSync tag = findByUserAndTag(getContext(), userId, tagId);

        if (tag == null) {
            tag = new FieldTagSync();
        }

        tag.setLabel(userId);
        tag.setValue(tagId);
        tag.setKind(isAdd);

        tag.save(getContext());
    }

    /**
     * Each element must be a JSON object; otherwise getJSONObject throws JSONException and the
     * loop stops there. The userId key of each object selects whose tags syncFieldTags updates.
     */
    public void saveAllFromJson(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject o = jsonArray.getJSONObject(i);
            if (o != null) {
                String userId = (String) AppUtils.getJsonValue(o, "userId");
                FieldTagSync.syncFieldTags(getContext(), userId, o);
            }
        }
    }

    /**
     * Rewrites the same four columns as insert on the row whose _id equals userTag's local id. A
     * null holder makes this a no-op.
     */
    public void update() throws Exception {
        if (this.userTag == null) return;
        ContentValues values = toContentValues();

        getContext().getContentResolver().update(DatabaseContract.UserFieldTagTable.userFieldTagUri,
                values,
                "_id =?", new String[]{String.valueOf(this.userTag.getLocalId())});

    }
}
