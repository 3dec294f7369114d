/*
 * Persists organization rows through the ContentResolver, holding each one in a UserProfile whose
 * fields carry the organization's columns. The JSON constructor keeps the raw object and merges it
 * into the profile stored under the same orgID, or a new one, without writing anything. insert,
 * update or delete must then be called to save. Lookup, update and delete match rows by orgID,
 * which the profile holds in email, rather than by _id.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.database.DatabaseContract;
import com.synomex.model.integration.UserProfile;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import com.synomex.App;

public class Organization extends BaseDao {
	
	/**
	 * Null after the one-argument constructor; insert, update and delete then throw
	 * IllegalStateException.
	 */
	private UserProfile profile;
	/**
	 * The organization JSON this object was read from, when it came from the server.
	 */
	private JSONObject data;
	
	public Organization(Context context) {
		super(context);
	}
	
	public Organization(Context context, UserProfile profile) {
		super(context);
		this.profile = profile;
	}
	
	/**
	 * Exceptions from saveFromJson propagate, for example a JSONException when _id is absent.
	 */
	public Organization(Context context, JSONObject jsonObject) throws Exception {
		super(context);
		data = jsonObject;
		saveFromJson(jsonObject);
	}
	
	/**
	 * The admin column is written from getUserId, while fromCursor reads it back into sessionKey.
	 * A null lastSeen is stored as an empty string, which fromCursor treats as no date. The quoted
	 * 'Z' is literal text; the time itself is formatted in the formatter's default time zone.
	 * isLoggedIn goes into isDelete, which fromCursor reads as true only when it equals 1.
	 */
	private ContentValues toContentValues(UserProfile org) {
		ContentValues cv = new ContentValues();
		
		cv.put("admin", org.getUserId());
		cv.put("orgID", org.getEmail());
		cv.put("name", org.getDisplayName());
		cv.put("description", org.getAvatarUrl());
		cv.put("subDomain", org.getLocale());
		cv.put("logoImage", org.getFirstName());
		
		cv.put("logoChangeDate",
				(org.getLastSeen()!=null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(org.getLastSeen()) : ""));
		cv.put("type", org.getRole());
		cv.put("logoThumnail", AppUtils.bitmapToBytes(org.getAvatar()));
		cv.put("isDelete", org.isLoggedIn());
		return cv;
	}
	
	/**
	 * moveToNext on a fresh cursor lands on the first row, so only that row is read, and null is
	 * returned when there is none. A date that fails to parse is logged, leaving lastSeen unset
	 * instead of failing the read. A null thumbnail blob leaves the avatar unset. The cursor is
	 * always closed.
	 */
	private UserProfile fromCursor(Context context, Cursor cursor) {
		UserProfile org = null;
        try {
            if (cursor != null && cursor.moveToNext()) {
				int loginId = cursor.getInt(cursor.getColumnIndex("_id"));
				org = new UserProfile(loginId);
				org.setSessionKey(cursor.getString(cursor.getColumnIndex("admin")));
				org.setEmail(cursor.getString(cursor.getColumnIndex("orgID")));
				org.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
				org.setAvatarUrl(cursor.getString(cursor.getColumnIndex("description")));
                org.setLocale(cursor.getString(cursor.getColumnIndex("subDomain")));
				org.setFirstName(cursor.getString(cursor.getColumnIndex("logoImage")));
				
				String orgChangeDate = cursor.getString(cursor.getColumnIndex("logoChangeDate"));
                if(!AppUtils.isEmpty(orgChangeDate)){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    try{
                    org.setLastSeen(sdf.parse(orgChangeDate));
                    }catch(Exception e){ LogUtils.logThrowable(Organization.class.getSimpleName(), e); }
                }
				org.setRole(cursor.getString(cursor.getColumnIndex("type")));
				org.setLoggedIn(cursor.getInt(cursor.getColumnIndex("isDelete"))==1);
				byte[] imageBlob = cursor.getBlob(cursor.getColumnIndex("logoThumnail"));
				if(imageBlob != null){
					org.setAvatar(BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length));
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return org;
	}
	
	/**
	 * Only _id is required, read through getString, which throws JSONException when the key is
	 * missing. An existing profile is reused, so fields the JSON does not set, such as role,
	 * loggedIn and avatarUrl, keep their stored values. A failed updatedOn parse is logged and
	 * leaves lastSeen unchanged.
	 */
	private void saveFromJson(JSONObject json) throws Exception {
		if (json == null) throw new IllegalArgumentException("Invalid JSON object");

		String orgId = json.getString("_id");
		profile = findByOrgId(orgId);
		if (profile == null) profile = new UserProfile();

		profile.setEmail(orgId);
		profile.setDisplayName((String) AppUtils.getJsonValue(json, "name"));
		profile.setAvatar(App.getInstance().loadBitmap((String) AppUtils.getJsonValue(json,"logoThumbnail")));
		profile.setFirstName((String) AppUtils.getJsonValue(json,"logoImage"));
		profile.setSessionKey((String)AppUtils.getJsonValue(json,"adminUserID"));
		profile.setLocale((String)AppUtils.getJsonValue(json, "subdomain"));

        String orgChangeDate = (String)AppUtils.getJsonValue(json,"updatedOn");
        if(!AppUtils.isEmpty(orgChangeDate)){
            try{
                profile.setLastSeen(AppUtils.parseDate(orgChangeDate));
            }catch(Exception e){ LogUtils.logThrowable(Organization.class.getSimpleName(), e); }
        }
	}
		
	/**
	 * Returns the new row id parsed from the returned URI and cast to int.
	 */
	public int insert() throws Exception {
		if (profile == null) throw new IllegalStateException("Organization should not be null");
		Uri uri = getContext().getContentResolver().insert(DatabaseContract.OrganizationTable.organizationUri, toContentValues(profile));
		return (int) ContentUris.parseId(uri);
	}		
	
	/**
	 * A null or empty id returns null without querying. Otherwise it returns the first row whose
	 * orgID matches.
	 */
	public UserProfile findByOrgId(String orgId) {
		if(TextUtils.isEmpty(orgId)) return null;
		String[] args = { orgId }; 
	    Cursor cursor = query(DatabaseContract.OrganizationTable.organizationUri, null, "orgID = ? ", args, null);
		return fromCursor(getContext(), cursor);
	}

	
	/**
	 * Matches rows by profile.getEmail(), which holds the orgID. The number of updated rows is not
	 * checked.
	 */
	public void update() throws Exception {
		if (profile == null) throw new IllegalStateException("Organization should not be null");
		String[] args = { profile.getEmail() };
		ContentResolver resolver = getContext().getContentResolver();
		resolver.update(DatabaseContract.OrganizationTable.organizationUri, toContentValues(profile), "orgID = ? ", args);
	}

	
	/**
	 * Returns true when at least one row with this orgID was removed.
	 */
	public boolean delete() throws Exception {
		if (profile == null) throw new IllegalStateException("Organization should not be null");

		String[] args = new String[] { profile.getEmail() };

		ContentResolver cr = getContext().getContentResolver();
		return cr.delete(DatabaseContract.OrganizationTable.organizationUri, "orgID = ? ", args) != 0;
	}
	
	public UserProfile getProfile() {
		return profile;
	}

	/**
	 * Null unless the object was built by the JSON constructor.
	 */
	public JSONObject getData() {
		return data;
	}

}
