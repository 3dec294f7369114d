/*
 * Keeps the local toolbar-menu table in step with server JSON, using UserProfile objects as row
 * holders whose generic setters carry menu columns; for example, the ToolbarMenuId column travels
 * in the email slot and sort travels in the follower count. fromCursor and toContentValues are the
 * two directions of that column mapping, so a change to one must be matched in the other.
 * replaceAll drives the sync. It queues a delete of the whole table, turns each JSON element into
 * a profile through upsertFromJson, wraps that profile in a new store so toContentValues can read
 * it, and passes all the operations to AppUtils.applyBatch.
 */
package com.synomex.integration;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.synomex.database.DatabaseContract;
import com.synomex.model.UserProfile;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps one menu row in toolbarMenu, and toContentValues reads only that field, so a
 * store built with the one-argument constructor writes an empty profile.
 */
public class ToolbarMenuStore extends BaseDao {
    UserProfile toolbarMenu;
    Context context;

    public ToolbarMenuStore(Context context) {
        super(context);
        this.context = context;
        this.toolbarMenu = new UserProfile();

    }

    public ToolbarMenuStore(Context context, UserProfile toolbarMenu) {
        super(context);
        this.context = context;
        this.toolbarMenu = toolbarMenu;
    }

    /**
     * Reads the current cursor row without moving the cursor, so the projection must include all
     * eleven columns named here. The row _id lands in lastSeen, and it is the one field that
     * toContentValues does not write back.
     */
    public static UserProfile fromCursor(Cursor c) {
        UserProfile menu = new UserProfile();

        menu.setLastSeen(c.getLong(c.getColumnIndex("_id")));
        menu.setEmail(c.getString(c.getColumnIndex("ToolbarMenuId")));
        menu.setFirstName(c.getString(c.getColumnIndex("createdOn")));
        menu.setLastName(c.getString(c.getColumnIndex("icon")));
        menu.setPhone(c.getString(c.getColumnIndex("integrationID")));
        menu.setCity(c.getString(c.getColumnIndex("label")));
        menu.setCountry(c.getString(c.getColumnIndex("name")));
        menu.setAddress(c.getString(c.getColumnIndex("nativAppFunction")));
        menu.setBio(c.getString(c.getColumnIndex("redirectAppFunction")));
        menu.setPhotoUrl(c.getString(c.getColumnIndex("updatedOn")));
        menu.setFollowerCount(c.getInt(c.getColumnIndex("sort")));

        return menu;
    }

    /**
     * Returns the first row, or null when the cursor is null, empty or a read throws. The cursor
     * is closed in every case, so callers must not use it afterwards.
     */
    private UserProfile readFirst(Cursor c) {
        UserProfile menu = null;

        try {
            if (c != null) {
                if (c.moveToFirst()) {

                    menu = fromCursor(c);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return menu;
    }

    /**
     * Builds row values from toolbarMenu by reversing fromCursor's mapping. _id is not included.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ToolbarMenuId", this.toolbarMenu.getEmail());
        values.put("createdOn", this.toolbarMenu.getFirstName());
        values.put("icon", this.toolbarMenu.getLastName());
        values.put("integrationID", this.toolbarMenu.getPhone());
        values.put("label", this.toolbarMenu.getCity());
        values.put("name", this.toolbarMenu.getCountry());
        values.put("nativAppFunction", this.toolbarMenu.getAddress());
        values.put("redirectAppFunction", this.toolbarMenu.getBio());
        values.put("updatedOn", toolbarMenu.getPhotoUrl());
        values.put("sort", toolbarMenu.getFollowerCount());

        return values;
    }

    /**
     * Exact-match lookup on the ToolbarMenuId column. A null or empty id is rejected with
     * NullPointerException before any query runs. The context argument, not the stored field,
     * supplies the resolver.
     */
    public UserProfile findByMenuId(Context context, String toolbarMenuId) {
        if (TextUtils.isEmpty(toolbarMenuId)) {
            throw new NullPointerException("toolbarMenuId id is null or empty");
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(DatabaseContract.ToolbarMenuTable.toolbarMenuUri, null,
                "ToolbarMenuId =? ", new String[]{toolbarMenuId}, null);

        return readFirst(c);
    }

    /**
     * Maps one server menu object onto a profile. The JSON key _id becomes ToolbarMenuId and
     * mobileIcon feeds the icon column, while the other keys keep their names. An existing local
     * row is looked up first, so its _id survives in lastSeen, but every other field is
     * overwritten from JSON. Nothing is written here; the result reaches the table only through
     * replaceAll. An _id that comes back null or empty makes findByMenuId throw.
     */
    public UserProfile upsertFromJson(JSONObject o) throws JSONException {

        String menuId = (String) AppUtils.getJsonValue(o, "_id");
        String createdOn = (String) AppUtils.getJsonValue(o, "createdOn");
        String icon = (String) AppUtils.getJsonValue(o, "mobileIcon");
        String intId = (String) AppUtils.getJsonValue(o, "integrationID");
        String label = (String) AppUtils.getJsonValue(o, "label");
        String name = (String) AppUtils.getJsonValue(o, "name");
        String nativeFun = (String) AppUtils.getJsonValue(o, "nativAppFunction");
        String redirectFun = (String) AppUtils.getJsonValue(o, "redirectAppFunction");
        String updatedOn = (String) AppUtils.getJsonValue(o, "updatedOn");
        int sort = AppUtils.getJsonInt(o, "sort");


        UserProfile menu = findByMenuId(getContext(), menuId);
        if (menu == null) {
            menu = new UserProfile();
        }

        menu.setEmail(menuId);
        menu.setFirstName(createdOn);
        menu.setLastName(icon);
        menu.setPhone(intId);
        menu.setCity(label);
        menu.setCountry(name);
        menu.setAddress(nativeFun);
        menu.setBio(redirectFun);
        menu.setPhotoUrl(updatedOn);
        menu.setFollowerCount(sort);
        return menu;
    }


    // Deletes every stored toolbar menu and inserts the given ones in a single batch.
    public void replaceAll(JSONArray jsonArray) throws JSONException {
        // A null array leaves the table untouched, but an empty array still runs the delete and
        // clears the table.
        if (jsonArray == null) return;

        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // The delete has no selection and is queued first, so it runs before the inserts in the
        // same batch. The lookups inside upsertFromJson run before the batch is applied, so they
        // still see the old rows.
        ops.add(ContentProviderOperation.newDelete(DatabaseContract.ToolbarMenuTable.toolbarMenuUri)
                .build());

        UserProfile menu = null;
        JSONObject menuJson = null;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Null entries are skipped. An element that fails, for example one that is not an
                // object or whose _id is null or empty, is printed and dropped, so one bad element
                // does not stop the rest of the batch.
                if (jsonArray.isNull(i)) {
                    continue;
                }
                menuJson = jsonArray.getJSONObject(i);
                menu = upsertFromJson(menuJson);
                // A fresh store is needed because toContentValues reads only the instance's
                // toolbarMenu field.
                ToolbarMenuStore store = new ToolbarMenuStore(getContext(), menu);
                ops.add(ContentProviderOperation
                        .newInsert(DatabaseContract.ToolbarMenuTable.toolbarMenuUri)
                        .withValues(store.toContentValues())
                        .build());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        AppUtils.applyBatch(ops);
    }
}
