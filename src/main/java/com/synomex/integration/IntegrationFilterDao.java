/*
 * Stores one filter-criteria string per integration for the signed-in user and organization,
 * mapping table columns onto SyncRecord fields: type holds integrationId, payload holds
 * filterCriteria, url holds authUserId and token holds organizationID. saveFilter looks up the
 * existing row through getFilter, then fills in and hands an existing or new SyncRecord to its own
 * save. insert and update write the instance's record directly.
 */
package com.synomex.integration;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.SyncRecord;

public class IntegrationFilterDao extends BaseDao {
    private SyncRecord filter;

	public IntegrationFilterDao(Context context) {
		super(context);
        filter = new SyncRecord();
	}

	public IntegrationFilterDao(Context context, SyncRecord model) {
		super(context);
		filter = model;
	}

	/**
	 * Expects the cursor already positioned on a row, and neither moves nor closes it.
	 */
	public static SyncRecord cursorToFilter(Cursor cursor) {
		SyncRecord filter = new SyncRecord();
		filter.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		filter.setType(cursor.getString(cursor
				.getColumnIndex("integrationId")));
		filter.setPayload(cursor.getString(cursor
				.getColumnIndex("filterCriteria")));
		filter.setUrl(cursor.getString(cursor
				.getColumnIndex("authUserId")));
		filter.setToken(cursor.getString(cursor
				.getColumnIndex("organizationID")));
		return filter;
	}

	/**
	 * Does nothing when id or criteria is empty or when no user is signed in. The user check has
	 * to come before getFilter, which reads the signed-in user without testing it. Any failure is
	 * printed and dropped.
	 */
	public static void saveFilter(String id, String criteria) {
		Context context = App.getInstance().getApplicationContext();
		AuthenticatedUser user = AuthenticatedUser.getInstance();

		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(criteria)) {
			return;
		}
		if (user == null) {
			return;
		}
		try {
			SyncRecord f = new IntegrationFilterDao(context).getFilter(
					context, id);
			if (f == null) {
				f = new SyncRecord();
			}
			f.setType(id);
			f.setPayload(criteria);
			f.setUrl(user.getUserId());
			f.setToken(user.getOrgId());
			f.save(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes any non-null cursor in every case. Returns null for a null or empty cursor or after a
	 * read error.
	 */
	private SyncRecord cursorToFirstFilter(Cursor cursor) {
		SyncRecord filter = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				filter = cursorToFilter(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return filter;
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("integrationId",
				filter.getType());
		values.put("filterCriteria",
				filter.getPayload());
		values.put("authUserId",
				filter.getUrl());
		values.put("organizationID",
				filter.getToken());
		return values;
	}

	/**
	 * Returns the new row id from the provider's URI, or -1 when no record is held or no URI comes
	 * back.
	 */
	public int insert() throws Exception {
		if (filter == null) {
			return -1;
		}
		Uri uri = getContext().getContentResolver().insert(
				DatabaseContract.IntegrationFilterTable.integrationFilterUri,
				toContentValues());
		if (uri != null) {
			return (int) ContentUris.parseId(uri);
		}
		return -1;
	}

	/**
	 * Throws for a null or empty id. Otherwise it returns the first row for that integration under
	 * the current user and organization, or null.
	 */
	public SyncRecord getFilter(Context context, String id) {
		if (TextUtils.isEmpty(id)) {
			throw new NullPointerException("user id or org id is null or empty");
		}
		Cursor c = context.getContentResolver().query(
				DatabaseContract.IntegrationFilterTable.integrationFilterUri,
				null,
				"integrationId =? AND authUserId =? AND organizationID =?",
				new String[] {
						id,
						AuthenticatedUser.getInstance().getUserId(),
						AuthenticatedUser.getInstance().getOrgId()
						},
				null);
		return cursorToFirstFilter(c);
	}

	/**
	 * The update is keyed on the record's _id, so the record needs the id of an existing row.
	 */
	public void update() throws Exception {
		if (filter == null) {
			return;
		}
		getContext().getContentResolver().update(
				DatabaseContract.IntegrationFilterTable.integrationFilterUri,
				toContentValues(),
				"_id =?",
				new String[] { String.valueOf(filter.getId()) });
	}
}
