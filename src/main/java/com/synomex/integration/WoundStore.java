/*
 * Keeps wound prediction records in the prediction-details table, using CardRecord's generic
 * fields as row holders. Title carries userID, subtitle organizationID, description appID,
 * imageUrl woundName, link woundLocation, footer age, category gender, author diabetes, date
 * status, and note the raw prediction JSON. fromCursor and toContentValues are the two halves of
 * that mapping. Lookups use the wound name together with user and organization. saveFromJson
 * merges a server object into the matching record or a new one and lets CardRecord.save persist
 * it, while insert and update write the wrapped record directly.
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
import com.synomex.model.CardRecord;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * wound stays null after the one-argument constructor, so insert and toContentValues need the
 * two-argument form. update returns early when wound is null.
 */
public class WoundStore extends BaseDao {
    CardRecord wound;

    private static final String TAG = "s";


    public WoundStore(Context context) {
        super(context);
    }

    public WoundStore(Context context, CardRecord wound) {
        super(context);
        this.wound = wound;
    }

    /**
     * Reads the current row without moving the cursor. The row _id goes into localId, which
     * toContentValues leaves out.
     */
    public static CardRecord fromCursor(Cursor c) {
        CardRecord card = new CardRecord();

        card.setLocalId(c.getLong(c.getColumnIndex("_id")));
        card.setTitle(c.getString(c.getColumnIndex("userID")));
        card.setSubtitle(c.getString(c.getColumnIndex("organizationID")));
        card.setDescription(c.getString(c.getColumnIndex("appID")));
        card.setImageUrl(c.getString(c.getColumnIndex("woundName")));
        card.setLink(c.getString(c.getColumnIndex("woundLocation")));
        card.setFooter(c.getString(c.getColumnIndex("age")));
        card.setCategory(c.getString(c.getColumnIndex("gender")));
        card.setAuthor(c.getString(c.getColumnIndex("diabetes")));
        card.setDate(c.getString(c.getColumnIndex("status")));
        card.setNote(c.getString(c.getColumnIndex("PredictionDetailsJson")));

        return card;
    }


    /**
     * Returns the first row, or null when the cursor is null, empty or a read throws. The cursor
     * is closed in every case.
     */
    private static CardRecord readFirst(Cursor c) {
        CardRecord card = null;

        try {
            if (c != null) {
                if (c.moveToFirst()) {

                    card = fromCursor(c);


                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return card;
    }

    /**
     * Reads the rows in cursor order. A failing row ends the list early with the rows read so far,
     * and the cursor is closed in all cases.
     */
    private static ArrayList<CardRecord> readList(Cursor c) {
        ArrayList<CardRecord> items = new ArrayList<>();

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
     * Inserts the wrapped record and returns the new row id parsed from the provider's URI, cast
     * to int.
     */
    public int insert() throws Exception {
        ContentValues values = toContentValues();
        Uri uri = getContext().getContentResolver()
                .insert(DatabaseContract.PredictionDetailsTable.predictionDetailsUri, values);
        return (int) ContentUris.parseId(uri);

    }

    /**
     * Ten columns, in the same mapping as fromCursor; _id is left out.
     */
    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("userID", this.wound.getTitle());
        values.put("organizationID", this.wound.getSubtitle());
        values.put("appID", this.wound.getDescription());
        values.put("age", this.wound.getFooter());
        values.put("gender", this.wound.getCategory());
        values.put("woundName", this.wound.getImageUrl());
        values.put("woundLocation", this.wound.getLink());
        values.put("diabetes", this.wound.getAuthor());
        values.put("status", this.wound.getDate());
        values.put("PredictionDetailsJson", this.wound.getNote());

        return values;
    }

    /**
     * Exact match on name, user and organization together. It returns null when none match, which
     * lets saveFromJson choose between reusing a record and creating one.
     */
    public CardRecord findByWoundName(Context context, String woundName, String userId,
                                      String organizationId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(DatabaseContract.PredictionDetailsTable.predictionDetailsUri, null,
                "woundName =? AND userID =? AND organizationID =? ",
                new String[]{woundName, userId, organizationId}, null);

        return readFirst(c);
    }

    /**
     * Substring search: the name is wrapped as %name%, so "arm" matches "left arm" and "forearm",
     * and any % or _ inside the name acts as a LIKE wildcard. The CursorLoader is run
     * synchronously through loadInBackground, so the query blocks the calling thread.
     */
    public static ArrayList<CardRecord> listByWoundName(
            Context context, String woundName, String userId, String organizationId) {
        CursorLoader loader = new CursorLoader(context, DatabaseContract.PredictionDetailsTable.predictionDetailsUri,
                null,
                "userID =? AND organizationID =? AND woundName LIKE ? ",
                new String[]{userId, organizationId, "%" + woundName + "%"},
                null);


        return readList(loader.loadInBackground());

    }

    /**
     * Rewrites all ten columns of the row whose _id is the record's local id. A null record makes
     * this a no-op.
     */
    public void update() throws Exception {
        if (this.wound == null) return;
        ContentValues values = toContentValues();

        getContext().getContentResolver().update(DatabaseContract.PredictionDetailsTable.predictionDetailsUri,
                values,
                "_id =?", new String[]{String.valueOf(this.wound.getLocalId())});

    }


    /**
     * Every field is taken from JSON, and the whole object text is stored in note, so the
     * PredictionDetailsJson column holds the payload last saved. A record found by name, user and
     * organization is reused, so its local id goes with it into save. Any exception is caught and
     * only logged, so the caller gets no sign of failure.
     */
    public static void saveFromJson(JSONObject o) {
        if (o == null) return;

        try {
            String PredUserId = AppUtils.getJsonString(o, "userID");
            String PredOrganizationId = AppUtils.getJsonString(o, "organizationID");
            String PredAppId = AppUtils.getJsonString(o, "appID");
            String WoundName = AppUtils.getJsonString(o, "woundName");
            String WoundLoction = AppUtils.getJsonString(o, "woundLocation");
            String Age = AppUtils.getJsonString(o, "age");
            String Gender = AppUtils.getJsonString(o, "gender");
            String Diabetes = AppUtils.getJsonString(o, "diabetes");
            String status = AppUtils.getJsonString(o, "status");

            // The application context is used because this static method has no store context of
            // its own.
            WoundStore store = new WoundStore(App.getInstance().getApplicationContext());
            CardRecord card = store.findByWoundName(App.getInstance().getApplicationContext(), WoundName, PredUserId, PredOrganizationId);
            if (card == null) {
                card = new CardRecord();
            }
            card.setTitle(PredUserId);
            card.setSubtitle(PredOrganizationId);
            card.setDescription(PredAppId);
            card.setImageUrl(WoundName);
            card.setLink(WoundLoction);
            card.setFooter(Age);
            card.setCategory(Gender);
            card.setAuthor(Diabetes);
            card.setDate(status);
            card.setNote(o.toString());

            card.save(App.getInstance().getApplicationContext());
        } catch (Exception e) {
            // Only the message is logged, after the TAG prefix; the stack trace is not kept.
            LogUtils.debug(TAG + " : " + e.getMessage());
        }
    }
}
