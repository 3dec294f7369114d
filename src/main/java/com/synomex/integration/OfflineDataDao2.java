/*
 * Stores queued offline actions in the app offline data table and reads them back as
 * CategoryRecord objects. The record's title, subtitle, description, image URL, link and footer
 * carry the offlineDataID, intID, offlineData, offlineAction, sendDate and createdDate columns.
 * Static helpers work from any context: loadAllAsJson collects stored payloads newest first, and
 * deleteByDataId removes rows by data id. Instance writes use the record passed to the
 * constructor, and findByDataId and getOfflineAction look a row up by its data id.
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

import com.synomex.database.DatabaseContract;
import com.synomex.model.CategoryRecord;

import org.json.JSONArray;

public class OfflineDataDao2 extends BaseDao {
    CategoryRecord offlineData;

    public OfflineDataDao2(Context context) {
        super(context);
    }

    public OfflineDataDao2(Context context, CategoryRecord offlineData) {
        super(context);
        this.offlineData = offlineData;
    }

    /**
     * Columns are looked up by name on each call, so the cursor must expose all seven; the queries
     * here pass a null projection, which returns every column.
     */
    public static CategoryRecord fromCursor(Cursor cursor) {
        CategoryRecord offlineRecord = new CategoryRecord();
        offlineRecord.setLocalId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        offlineRecord.setTitle(cursor.getString(cursor.getColumnIndex("offlineDataID")));
        offlineRecord.setSubtitle(cursor.getString(cursor.getColumnIndex("intID")));
        offlineRecord.setDescription(cursor.getString(cursor.getColumnIndex("offlineData")));
        offlineRecord.setImageUrl(cursor.getString(cursor.getColumnIndex("offlineAction")));
        offlineRecord.setLink(cursor.getString(cursor.getColumnIndex("sendDate")));
        offlineRecord.setFooter(cursor.getString(cursor.getColumnIndex("createdDate")));
        return offlineRecord;
    }

    public static JSONArray loadAllAsJson(Context context) {
        // collectOfflineActions closes this cursor once it has read the rows.
        return collectOfflineActions(new CursorLoader(context, DatabaseContract.AppOfflineDataTable.appOfflineDataUri, null, null, null, "createdDate DESC ").loadInBackground());
    }

    public static boolean deleteByDataId(Context context, String offlineDataId) {
        // This removes every row that shares the data id and returns true if at least one was
        // deleted.
        int rows = context.getContentResolver().delete(DatabaseContract.AppOfflineDataTable.appOfflineDataUri, "offlineDataID =?", new String[]{offlineDataId});
        return rows > 0;
    }

    /**
     * The cursor is closed in all cases, and the method returns null for a null or empty cursor or
     * when reading throws.
     */
    private CategoryRecord readFirstFromCursor(Cursor cursor) {
        CategoryRecord offlineRecord = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                offlineRecord = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return offlineRecord;
    }

    private static JSONArray collectOfflineActions(Cursor cursor) {
        JSONArray offlineActions = new JSONArray();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CategoryRecord record = fromCursor(cursor);
                    // Only the offlineData payload of each row goes into the array, and null or
                    // empty payloads are skipped; for example, rows with payloads "a", "" and "b"
                    // give ["a","b"].
                    if (record != null && !TextUtils.isEmpty(record.getDescription())) {
                        offlineActions.put(record.getDescription());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway through returns the payloads gathered so far.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return offlineActions;
    }

    public int insert() throws Exception {
        ContentResolver contentResolver = getContext().getContentResolver();
        Uri uri = contentResolver.insert(DatabaseContract.AppOfflineDataTable.appOfflineDataUri, toContentValues());
        // The new row id comes from the last segment of the inserted row's URI and is narrowed to
        // int.
        return (int) ContentUris.parseId(uri);
    }

    public CategoryRecord findByDataId(Context context, String offlineDataId) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "offlineDataID =? ";
        String[] selectionArgs = new String[]{offlineDataId};
        Cursor cursor = contentResolver.query(DatabaseContract.AppOfflineDataTable.appOfflineDataUri, null, selection, selectionArgs, null);
        // readFirstFromCursor closes this cursor, and when several rows share the data id only the
        // first is returned.
        return readFirstFromCursor(cursor);
    }

    public void update() throws Exception {
        if (offlineData == null) return;
        ContentResolver contentResolver = getContext().getContentResolver();
        String selection = BaseColumns._ID + " =?";
        // This targets the row whose _ID equals the record's local id and rewrites all six data
        // columns from the record.
        contentResolver.update(DatabaseContract.AppOfflineDataTable.appOfflineDataUri, toContentValues(), selection, new String[]{String.valueOf(offlineData.getLocalId())});
    }

    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("offlineDataID", offlineData.getTitle());
        values.put("intID", offlineData.getSubtitle());
        values.put("offlineData", offlineData.getDescription());
        values.put("offlineAction", offlineData.getImageUrl());
        values.put("sendDate", offlineData.getLink());
        values.put("createdDate", offlineData.getFooter());
        return values;
    }

    public String getOfflineAction(Context context, String offlineDataId) {
        CategoryRecord offlineRecord = findByDataId(context, offlineDataId);
        // The stored payload is the description, which comes from the offlineData column; an
        // unknown id gives an empty string.
        if (offlineRecord != null)
            return offlineRecord.getDescription();
        return "";
    }

}
