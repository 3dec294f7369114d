/*
 * Keeps the search history in the provider's search-history table, carrying each row in a Contact
 * whose user id holds the search text and whose display name holds the score. sync replaces the
 * stored history with the server's list in one batch of operations. loadSearchKeys reads plain
 * searches back, best score first. The instance methods write the held key and need it set
 * beforehand.
 */
package com.synomex.integration;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.synomex.database.DatabaseContract;
import com.synomex.model.Contact;
import com.synomex.utils.PrefsUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.AppUtils;

public class SearchKeyStore extends BaseDao {

    /**
     * The key written by insert, update and toValues; the single-argument constructor leaves it
     * null.
     */
    Contact searchKey;

    public SearchKeyStore(Context context) {
        super(context);
    }

    public SearchKeyStore(Context context, Contact searchKey) {
        super(context);
        this.searchKey = searchKey;
    }

    /**
     * Maps the current row to a new Contact; the caller positions and closes the cursor.
     */
    public static Contact readSearchKey(Cursor cursor) {
        Contact contact = new Contact();
        contact.setRowId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        contact.setUserId(cursor.getString(cursor.getColumnIndex("searchText")));
        contact.setDisplayName(cursor.getString(cursor.getColumnIndex("searchKeyScore")));

        return contact;
    }

    /**
     * Skips any history entry that contains from:, to:, in: or has: anywhere, because each pattern
     * is wrapped in %. So "from:alex" is left out while "invoice" is kept. Rows come back by
     * score, highest first, and loadInBackground runs the query on the calling thread.
     */
    public static ArrayList<Object> loadSearchKeys(Context context) {

        String fromPattern = "%from:%";
        String toPattern = "%to:%";
        String inPattern = "%in:%";
        String hasPattern = "%has:%";

        String selection = "searchText NOT LIKE ? AND searchText NOT LIKE ? AND searchText NOT LIKE ? AND searchText NOT LIKE ?";

        CursorLoader loader = new CursorLoader(context, DatabaseContract.SearchHistoryTable.searchHistoryUri, null, selection, new String[]{fromPattern, toPattern, inPattern, hasPattern}, "searchKeyScore DESC");

        return readSearchKeys(loader.loadInBackground());
    }

    private Contact readFirstSearchKey(Cursor cursor) {
        Contact searchKey = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                searchKey = readSearchKey(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return searchKey;
    }

    /**
     * Reads every row into a list of Objects, logging a failure and returning the keys read before
     * it; the cursor is closed in every case.
     */
    private static ArrayList<Object> readSearchKeys(Cursor cursor) {
        ArrayList<Object> searchKeys = new ArrayList<Object>();

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    searchKeys.add(readSearchKey(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return searchKeys;
    }

    /**
     * Requires searchKey to be set, because toValues reads it without a check. Returns the new row
     * id cast to int.
     */
    public int insert() throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        return (int) ContentUris.parseId(resolver.insert(DatabaseContract.SearchHistoryTable.searchHistoryUri, toValues()));
    }

    /**
     * Matches the search text exactly and returns the first row or null.
     */
    public Contact findSearchKey(Context context, String searchText) {
        Cursor cursor = context.getContentResolver().query(DatabaseContract.SearchHistoryTable.searchHistoryUri, null, "searchText =? ", new String[]{searchText}, null);
        return readFirstSearchKey(cursor);
    }

    public void sync(JSONObject jsonObject) throws JSONException {

        try {
            JSONArray array = (JSONArray) AppUtils.getJsonValue(jsonObject, "data");
            // A missing data array returns before anything is queued, so the stored history is
            // kept.
            if (array == null) return;

            // replaces the whole search history with the received keys in one batch
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The delete is queued first so that, when the batch is applied, the inserts that
            // follow land in an emptied table.
            operations.add(ContentProviderOperation.newDelete(DatabaseContract.SearchHistoryTable.searchHistoryUri).build());
            for (int i = 0; i < array.length(); i++) {
                JSONObject jObject = array.getJSONObject(i);

                // A non-string value here throws ClassCastException, which is caught below before
                // the batch is applied, so the stored history stays unchanged.
                String searchKey = (String) AppUtils.getJsonValue(jObject, "searchKey");
                String searchKeyScore = (String) AppUtils.getJsonValue(jObject, "searchKeyScore");

                operations.add(ContentProviderOperation.newInsert(DatabaseContract.SearchHistoryTable.searchHistoryUri)
                        .withValue("searchText", searchKey)
                        .withValue("searchKeyScore", searchKeyScore)
                        .build());

            }

            AppUtils.applyBatch(operations);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites the row whose _id equals the key's row id; does nothing when no key is held.
     */
    public void update() throws Exception {
        if (searchKey == null) return;

        ContentResolver resolver = getContext().getContentResolver();
        resolver.update(DatabaseContract.SearchHistoryTable.searchHistoryUri, toValues(), "_id =?", new String[]{String.valueOf(searchKey.getRowId())});
    }

    /**
     * Inverse of readSearchKey without _id, so the values serve both insert and update.
     */
    protected ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("searchText", searchKey.getUserId());
        values.put("searchKeyScore", searchKey.getDisplayName());
        return values;
    }
}
