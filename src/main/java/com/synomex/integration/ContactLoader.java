/*
 * Reads and writes rows of the org field-tag table through the ContentResolver, converting between
 * cursor rows, server JSON, ContentValues and SyncItem. The static list methods query by
 * organization and pass the cursor to readList or readNonEmptyList, which build items with
 * fromCursor or fromCursorWithValue and then close the cursor. The instance methods insert, update
 * and toContentValues all work on the wrapped syncItem. saveAllFromJson replaces the table's
 * contents with one batch: a delete of the whole URI, then one insert per JSON object, each built
 * through fromJson and a separate loader.
 */
package com.synomex.integration;

import android.content.ContentProviderOperation;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactLoader extends BaseDao {

    /**
     * The item that insert, update and toContentValues read. The one-argument constructor starts
     * with an empty SyncItem, while the two-argument one keeps whatever is passed; insert and
     * update return early when it is null.
     */
    SyncItem syncItem;

    public ContactLoader(Context context) {
        super(context);
        syncItem = new SyncItem();
    }

    public ContactLoader(Context context, SyncItem value) {
        super(context);
        this.syncItem = value;
    }

    /**
     * Reads the current row without moving the cursor, so every listed column must be in the
     * result. Columns go into SyncItem setters as they stand: tagId into displayName,
     * organizationId into email, isPublic into status, fieldType into kind, type into sequence,
     * createdBy into address, createdAt into notes, isAppliedToAll into typeCode. toContentValues
     * writes the same pairing back, so the two must change together.
     */
    public static SyncItem fromCursor(Cursor cursor) {
        SyncItem item = new SyncItem();
        item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        item.setDisplayName(cursor.getString(cursor.getColumnIndex("tagId")));
        item.setSortName(cursor.getString(cursor.getColumnIndex("name")));
        item.setEmail(cursor.getString(cursor.getColumnIndex("organizationId")));
        item.setStatus(cursor.getInt(cursor.getColumnIndex("isPublic")));
        item.setKind(cursor.getInt(cursor.getColumnIndex("fieldType")));
        item.setSequence(cursor.getInt(cursor.getColumnIndex("type")));
        item.setAddress(cursor.getString(cursor.getColumnIndex("createdBy")));
        item.setNotes(cursor.getString(cursor.getColumnIndex("createdAt")));
        item.setTypeCode(cursor.getInt(cursor.getColumnIndex("isAppliedToAll")));
        return item;
    }

    /**
     * Returns every row for orgId whose isAppliedToAll equals 1, bound as the string "1". A null
     * or empty orgId throws NullPointerException before any query. No rows or a null cursor give
     * an empty list.
     */
    public static ArrayList<SyncItem> listAppliedToAll(Context context, String orgId) {
        if(TextUtils.isEmpty(orgId))throw new NullPointerException("org id is null or empty ");
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(DatabaseContract.FieldTagTables.orgFieldTagUri,null, "organizationId =? AND isAppliedToAll =?", new String[] {orgId,String.valueOf(1)}, null);
        return readList(cursor);
    }

    /**
     * Queries orgUserFieldTagUri rather than the plain field-tag URI, and the selection names the
     * column as OrgFieldTag.tagId. It therefore depends on that table name being present in the
     * query behind this URI. tagId is not checked here, and rows without a value are dropped by
     * readNonEmptyList.
     */
    public static ArrayList<SyncItem> listByOrgAndTag(Context context, String orgId, String tagId) {
        if(TextUtils.isEmpty(orgId))throw new NullPointerException("org id is null or empty ");
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(DatabaseContract.FieldTagTables.orgUserFieldTagUri,null, "organizationId =? AND OrgFieldTag.tagId =? ", new String[] {orgId,tagId}, null);
        return readNonEmptyList(cursor);
    }

    /**
     * Same pairing as fromCursor, plus the value column into phone, so it needs a cursor that
     * carries that column, such as one from orgUserFieldTagUri.
     */
    public static SyncItem fromCursorWithValue(Cursor cursor) {
        SyncItem item = new SyncItem();
        item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        item.setDisplayName(cursor.getString(cursor.getColumnIndex("tagId")));
        item.setSortName(cursor.getString(cursor.getColumnIndex("name")));
        item.setEmail(cursor.getString(cursor.getColumnIndex("organizationId")));
        item.setStatus(cursor.getInt(cursor.getColumnIndex("isPublic")));
        item.setKind(cursor.getInt(cursor.getColumnIndex("fieldType")));
        item.setSequence(cursor.getInt(cursor.getColumnIndex("type")));
        item.setAddress(cursor.getString(cursor.getColumnIndex("createdBy")));
        item.setNotes(cursor.getString(cursor.getColumnIndex("createdAt")));
        item.setTypeCode(cursor.getInt(cursor.getColumnIndex("isAppliedToAll")));
        item.setPhone(cursor.getString(cursor.getColumnIndex("value")));
        return item;
    }

    /**
     * Calls moveToFirst before the do-while so the first row is not skipped. Any exception is
     * printed, and the rows read so far are returned. The cursor is always closed, so callers must
     * not use it afterwards.
     */
    private static ArrayList<SyncItem> readList(Cursor cursor) {
        ArrayList<SyncItem> list = new ArrayList<SyncItem>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;

    }

    // Keeps only the rows that carry a value.
    private static ArrayList<SyncItem> readNonEmptyList(Cursor cursor) {
        ArrayList<SyncItem> list = new ArrayList<SyncItem>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SyncItem item = fromCursorWithValue(cursor);
                    // The item is never null here, because fromCursorWithValue always returns a
                    // new object; the real filter is the value text. For example, rows whose
                    // values are "abc", "" and null yield a list holding only the first row.
                    if(item != null && !TextUtils.isEmpty(item.getPhone())){
                        list.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;

    }


    /**
     * Builds an item from the first row only. It returns null when the cursor is null or empty, or
     * when reading throws. Because it uses fromCursor, phone is not filled.
     */
    private SyncItem readFirst(Cursor cursor) {
        SyncItem syncItem = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                syncItem = fromCursor(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return syncItem;
    }

    /**
     * The row id is parsed from the URI the provider returns and cast to int, so ids above
     * Integer.MAX_VALUE wrap. It returns -1 when there is no item or the provider returns null.
     */
    public int insert() throws Exception {
        if (syncItem == null) return -1;
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = DatabaseContract.FieldTagTables.orgFieldTagUri;
        uri = cr.insert(uri, toContentValues());
        if (uri != null) {
            return (int) ContentUris.parseId(uri);
        }
        return -1;
    }

    /**
     * A null array leaves the table untouched, but an empty array still clears it, because the
     * delete has no selection and removes every row at this URI. The delete must come first, or it
     * would wipe the new rows. fromJson runs its lookups before the batch is applied, so they
     * still see the old rows. toContentValues leaves out _id, so re-inserted rows get new ids.
     */
    public void saveAllFromJson(JSONArray json) throws JSONException {
        if (json == null)return;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(DatabaseContract.FieldTagTables.orgFieldTagUri);
        operations.add(builder.build());
        for(int i = 0; i < json.length(); i++) {
            JSONObject object = json.getJSONObject(i);
            if (object == null)continue;
            SyncItem sync = fromJson(object);
            // Each parsed item is wrapped in its own loader so that toContentValues reads that
            // item and not this.syncItem.
            ContactLoader factory = new ContactLoader(getContext(), sync);
            builder = ContentProviderOperation.newInsert(DatabaseContract.FieldTagTables.orgFieldTagUri).withValues(factory.toContentValues());
            operations.add(builder.build());
        }
        AppUtils.applyBatch(operations);
    }

    /**
     * Parses the object into a SyncItem, has the item sync itself, then records the user-to-tag
     * link. The tag id (displayName, which fromJson fills from _id) becomes the value and userId
     * becomes the label. An existing FieldTagSync found for that user and tag is reused; otherwise
     * a new one is created and saved.
     */
    public void saveFromJson(JSONObject object) throws JSONException {
        String userId = (String) AppUtils.getJsonValue(object, "userId");
        SyncItem sync = fromJson(object);
        sync.sync(getContext());
        FieldTagSync tagSync = new UserTagStore(getContext()).findByUserAndTag(getContext(), userId, sync.getDisplayName());
        if (tagSync == null) {
            tagSync = new FieldTagSync();
        }
        tagSync.setValue(sync.getDisplayName());
        tagSync.setLabel(userId);
        tagSync.save(getContext());
    }

    /**
     * Returns the first row whose tagId matches, or null. A null or empty tagId throws
     * NullPointerException. Only the context argument is used for the query.
     */
    public SyncItem findByTagId(Context context, String tagId) {
        if (TextUtils.isEmpty(tagId)) throw new NullPointerException("tagId id is null or empty");
        ContentResolver cr = context.getContentResolver();
        Uri uri = DatabaseContract.FieldTagTables.orgFieldTagUri;
        Cursor cursor = cr.query(uri, null, "tagId =? ", new String[]{tagId}, null);
        return readFirst(cursor);
    }

    /**
     * Server keys differ from column names: organizationID goes into email (written to
     * organizationId) and createdOn into notes (written to createdAt). isAppliedToAll is not in
     * the JSON, so typeCode keeps the stored value for a known tag or the SyncItem default for a
     * new one. A missing or empty _id makes findByTagId throw.
     */
    public SyncItem fromJson(JSONObject object) throws JSONException {
        String tagId = (String) AppUtils.getJsonValue(object, "_id");
        String userId = (String) AppUtils.getJsonValue(object, "userId");
        String orgId = (String) AppUtils.getJsonValue(object, "organizationID");
        String name = (String) AppUtils.getJsonValue(object, "name");
        String createdAt = (String) AppUtils.getJsonValue(object, "createdOn");
        String createdBy = (String)AppUtils.getJsonValue(object, "createdBy");
        int isPublic = AppUtils.getJsonInt(object, "isPublic");
        int type = AppUtils.getJsonInt(object, "type");
        int fieldType = AppUtils.getJsonInt(object, "fieldType");
        
        // Reusing the stored item keeps its local id, so a later update() targets the same row.
        SyncItem sync = findByTagId(getContext(), tagId);
        if (sync == null) {
            sync = new SyncItem();
        }
        sync.setDisplayName(tagId);
        sync.setEmail(orgId);
        sync.setSortName(name);
        sync.setNotes(createdAt);
        sync.setAddress(createdBy);
        sync.setStatus(isPublic);
        sync.setSequence(type);
        sync.setKind(fieldType);
        return sync;
    }


    /**
     * Matches the row by syncItem.getId(). The affected-row count is ignored, so an id with no row
     * changes nothing and raises no error.
     */
    public void update() throws Exception {
        if (syncItem == null) return;
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = DatabaseContract.FieldTagTables.orgFieldTagUri;
        String where = "_id =?";
        String target = String.valueOf(syncItem.getId());
        cr.update(uri, toContentValues(), where, new String[]{target});
    }


    /**
     * _id is left out, so the provider assigns it on insert and an update leaves it as is.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("tagId", syncItem.getDisplayName());
        values.put("name", syncItem.getSortName());
        values.put("organizationId", syncItem.getEmail());
        values.put("isPublic", syncItem.getStatus());
        values.put("fieldType", syncItem.getKind());
        values.put("type", syncItem.getSequence());
        values.put("createdBy", syncItem.getAddress());
        values.put("createdAt", syncItem.getNotes());
        values.put("isAppliedToAll", syncItem.getTypeCode());
        return values;
    }
}
