/*
 * Reads and writes rows of the app media details table through the content resolver, mapping each
 * row onto a generic ItemRecord whose title, subtitle, status and other fields hold the table's
 * columns. The static finders build a query, then hand the cursor to firstFromCursor or
 * listFromCursor, which convert rows with fromCursor and always close the cursor. The instance
 * methods insert and update need the record given to the two-argument constructor, because
 * toContentValues reads from it. fromCursor and toContentValues map the same columns in the same
 * way, except that _id is only read and never written.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.ItemRecord;

import java.util.ArrayList;

public class OfflineDataDao extends BaseDao {

    /**
     * Record written by insert and update; it stays null when the one-argument constructor is
     * used, so only the finders and update are usable then.
     */
    ItemRecord offlineData;

    public OfflineDataDao(Context context) {
        super(context);

    }


    public OfflineDataDao(Context context, ItemRecord offlineData) {
        super(context);

        this.offlineData = offlineData;
    }

    /**
     * Returns the first row matching both the offline data id and the file name, or null when
     * nothing matches or the query returns no cursor.
     */
    public static ItemRecord findByDataAndName(Context context, String dataId, String fileName) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, null,
                "offlineDataID =? AND fileName =? ", new String[]{dataId, fileName}, null);
        return firstFromCursor(cursor);
    }

    /**
     * Finds pending record
     *
     * @param context    - context
     * @param dataId     - offline data id
     * @param uploaded   - true - check for up, false - down
     * @param fileName   - file name
     * @return - filtered {@link ItemRecord}
     */
    public static ItemRecord findPending(Context context, String dataId, boolean uploaded, String fileName) {

        ContentResolver resolver = context.getContentResolver();


        // Status pair: uploaded true gives (1,1), so status 1 only. Uploaded false gives (0,2).
        Cursor cursor = resolver.query(DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, null,
                "offlineDataID =? " +
                        "AND (uploadStatus=? OR uploadStatus =?) " +
                        "AND fileName =? ",

                new String[]{dataId,
                        String.valueOf(uploaded ? 1 : 0),
                        String.valueOf(!uploaded ? 2 : 1), fileName},
                null);
        return firstFromCursor(cursor);
    }

    /**
     * Reads the row at the cursor's current position without moving it; the caller must already
     * have positioned it. A missing column makes getColumnIndex return -1 and the getter then
     * fails, and imageCaption uses getColumnIndexOrThrow, so a missing column throws; both helpers
     * below catch this.
     */
    public static ItemRecord fromCursor(Cursor cursor) {

        ItemRecord offlineData = new ItemRecord();

        offlineData.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        offlineData.setTitle(cursor.getString(cursor.getColumnIndex("offlineDataID")));
        offlineData.setSubtitle(cursor.getString(cursor.getColumnIndex("fileName")));
        offlineData.setDescription(cursor.getString(cursor.getColumnIndex("fileSizeBytes")));
        offlineData.setImageUrl(cursor.getString(cursor.getColumnIndex("uploadDate")));
        offlineData.setLink(cursor.getString(cursor.getColumnIndex("mediaID")));
        offlineData.setFooter(cursor.getString(cursor.getColumnIndex("s3FilePath")));
        offlineData.setStatus(cursor.getInt(cursor.getColumnIndex("uploadStatus")));
        offlineData.setPriority(cursor.getInt(cursor.getColumnIndex("instructionNumber")));
        offlineData.setPosition(cursor.getInt(cursor.getColumnIndex("imageType")));
        offlineData.setNote(cursor.getString(cursor.getColumnIndexOrThrow("imageCaption")));


        return offlineData;
    }

    /**
     * loadInBackground runs the query synchronously on the calling thread, so this blocks until
     * the rows are read; results are ordered by instructionNumber ascending.
     */
    public static ArrayList<ItemRecord> listByOfflineData(Context context, String dataId) {

        CursorLoader loader = new CursorLoader(context, DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, null,
                "offlineDataID =? ", new String[]{dataId}, "instructionNumber ASC");
        return listFromCursor(loader.loadInBackground());
    }

    /**
     * List pending uploads for specified data id
     *
     * @param context  - context
     * @param dataId   - offline data id
     * @param uploaded - if true uploads otherwise downloads
     * @return - filtered list of {@link ItemRecord}
     */
    public static ArrayList<ItemRecord> listPending(Context context, String dataId, boolean uploaded) {

        CursorLoader loader = new CursorLoader(context, DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, null,
                "offlineDataID =? AND (uploadStatus=? OR uploadStatus =?)", new String[]{dataId,
                String.valueOf(uploaded ? 1 : 0),
                String.valueOf(!uploaded ? 2 : 1)}, null);
        // No sort order is given here, so rows come back in whatever order the provider returns
        // them.
        return listFromCursor(loader.loadInBackground());

    }

    /**
     * Changes only the first row with that file name. If no row matches, nothing changes.
     */
    public static void updateUploadStatus(String filename, int status) {
        // The instance exists only to reach the non-static finder; the application context is used
        // throughout, so this can be called without an activity.
        OfflineDataDao offlineDataDao = new OfflineDataDao(App.getInstance().getApplicationContext());

        // If several rows share the file name, only the first returned by the provider is updated.
        ItemRecord data = offlineDataDao.findFirstByFileName(App.getInstance().getApplicationContext(), filename);

        if (data != null) {
            data.setStatus(status);
            // Persisting is left to the record's own save method rather than this class's update.
            data.save(App.getInstance().getApplicationContext());
        }


    }


    /**
     * Any exception during conversion is printed and null is returned; the finally block closes
     * the cursor on both paths.
     */
    private static ItemRecord firstFromCursor(Cursor cursor) {
        ItemRecord item = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item = fromCursor(cursor);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return item;
    }

    /**
     * An exception partway through keeps the records already added, so a caller can get a shorter
     * list rather than an error; an empty or null cursor gives an empty list, never null.
     */
    private static ArrayList<ItemRecord> listFromCursor(Cursor cursor) {
        ArrayList<ItemRecord> list = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(fromCursor(cursor));
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return list;
    }

    /**
     * The id is parsed from the last path segment of the uri the provider returns and cast to int.
     */
    public int insert() throws Exception {

        Uri uri = getContext().getContentResolver().insert(DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, toContentValues());

        return (int) ContentUris.parseId(uri);
    }


    /**
     * Matches on instructionNumber alone, so rows from any offline data id can be returned.
     */
    public ItemRecord findByInstruction(Context context, int position) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, null,
                "instructionNumber =? ", new String[]{String.valueOf(position)}, null);
        return firstFromCursor(cursor);
    }

    public ItemRecord findFirstByFileName(Context context, String fileName) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, null,
                "fileName =? ", new String[]{fileName}, null);
        return firstFromCursor(cursor);
    }

    /**
     * The where clause uses the record's local id, the _id read by fromCursor.
     */
    public void update() throws Exception {
        if (offlineData == null)
            return;

        getContext().getContentResolver().update(DatabaseContract.AppMediaDetailsTable.appMediaDetailsUri, toContentValues(),
                "_id =?",
                new String[]{String.valueOf(offlineData.getLocalId())});
    }

    /**
     * _id is left out so the provider assigns it on insert and update does not change it.
     */
    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("offlineDataID", offlineData.getTitle());
        values.put("fileName", offlineData.getSubtitle());
        values.put("fileSizeBytes", offlineData.getDescription());
        values.put("uploadDate", offlineData.getImageUrl());
        values.put("mediaID", offlineData.getLink());
        values.put("s3FilePath", offlineData.getFooter());
        values.put("uploadStatus", offlineData.getStatus());
        values.put("instructionNumber", offlineData.getPriority());
        values.put("imageType", offlineData.getPosition());
        values.put("imageCaption", offlineData.getNote());

        return values;
    }
}
