/*
 * Maps one user contact to a row behind the content provider at UserTables.userUri and back.
 * Instances carry the column values: fromCursor fills one from the current cursor row, and
 * insert14, update14 and toContentValues turn one back into ContentValues. The static helpers read
 * or update single columns for a given userId. Some of them are scoped to the authenticated user's
 * org id from AuthenticatedUser, and others match on userId alone. Flags are stored in two forms:
 * isBlocked and isOnline hold the text "true" or "false", while isFavorite holds 1 or 0. Every
 * query helper closes its cursor in a finally block and falls back to null, false, 0, "" or an
 * empty collection when no row matches.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.database.DatabaseContract.UserTables;
import com.synomex.model.integration.UserProfile;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

/**
 * Ordering comes from the raw Comparable through compareByName, so sorting a list of contacts
 * orders them by display name.
 */
public class UserContact implements Comparable {
	public String phoneNumber;
	public String userId;
	/**
	 * Holds -1 until fromCursor copies the provider's "_id" column. None of the write methods send
	 * it back.
	 */
	public int rowId = -1;
	/**
	 * Written to the orgID column, which the org-scoped helpers below use to filter rows.
	 */
	private String orgId;
	public String name;
	public String contactName;
	public String status;
	public String lastSeen;
	public String emailAddress;
	public String allowedTransmissionMediums;
	public String profilePhotoUpdatedDate;
	public String updatedOn;
	private String profileKey;
	private String personId;
	public String photoUri;
	/**
	 * Stored as the text "true" or "false" in isBlocked, not as a number.
	 */
	public boolean blocked;
	/**
	 * Stored as text in isOnline. fromCursor reads it, but only setAllOffline and
	 * updateConnectionStatus write it.
	 */
	public boolean online;

	public String privacyLastSeen;
	public String privacyProfile;
	public String privacyAbout;
	/**
	 * Read and written as an int here, while applyPrivacyBatch writes the JSON flag into the same
	 * column as a boolean value.
	 */
	public int whiteListed;

	private String profileThumbUrl;
	private int roleId;
	private String addressBookContactName;
	/**
	 * Stays 0 unless set. isUserTypeTwo tests for the value 2.
	 */
	private int userType = 0;
	private boolean favorite;
	private static final String logTag = "ag";
	/**
	 * A value of 0 means not deleted. markDeleted stamps ChatUtils.now() here, and isDeleted
	 * treats any value above 0 as deleted.
	 */
	public long deletedDate;

	public int lastSeenPrivacy;

	/**
	 * Sets isOnline to "false" on every row where it is "true", with no org or user filter. It
	 * logs the number of rows changed, and an exception is logged rather than thrown.
	 */
	public static void setAllOffline() {
		try {

			// The argument is the string "true" because the column holds Boolean.toString text, so
			// a numeric 1 would match nothing.
			String[] apArgs = { Boolean.toString(true) };
			ContentValues cv = new ContentValues();
			cv.put("isOnline", Boolean.toString(false));
			int uri = App.getInstance().getApplicationContext().getContentResolver()
					.update(UserTables.userUri, cv, "isOnline =?", apArgs);
			LogUtils.debug(logTag + ": changeConnectionStatus :: row id : " + Integer.toString(uri));

		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		}
	}

	/**
	 * Reads only the row the cursor is on and does not move it, so the caller must position the
	 * cursor first. If any column read throws, filling stops at that field. The contact is still
	 * returned with the fields set so far, so the result is never null.
	 */
	public static UserContact fromCursor(Cursor cursor) {
		UserContact contact = new UserContact();
		try {
			contact.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			contact.phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
			contact.userId = cursor.getString(cursor.getColumnIndex("userId"));
			contact.orgId = cursor.getString(cursor.getColumnIndex("orgID"));
			contact.personId = cursor.getString(cursor.getColumnIndex("personId"));

			contact.status = cursor.getString(cursor.getColumnIndex("status"));
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
			contact.deletedDate = cursor.getLong(cursor.getColumnIndex("deletedDate"));
			// Boolean.parseBoolean gives true only for the text "true" in any case. Null or any
			// other text reads as false.
			contact.blocked = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isBlocked")));
			contact.online = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isOnline")));
			contact.emailAddress = cursor.getString(cursor.getColumnIndex("emailAddress"));
			contact.allowedTransmissionMediums = cursor
					.getString(cursor.getColumnIndex("allowedTransmissionMediums"));
			contact.profileKey = cursor.getString(cursor.getColumnIndex("profileKey"));
			contact.profileThumbUrl = cursor.getString(cursor.getColumnIndex("profileThumbURL"));
			contact.addressBookContactName = cursor.getString(cursor.getColumnIndex("adressBookContactName"));
			contact.roleId = cursor.getInt(cursor.getColumnIndex("roleId"));
			// Only an exact 1 counts as favorite, matching the 1 or 0 that the write methods
			// store.
			contact.favorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1;
			contact.userType = cursor.getInt(cursor.getColumnIndex("userType"));
			contact.lastSeenPrivacy = cursor.getInt(cursor.getColumnIndex("lSPrivacy"));
			contact.privacyLastSeen = cursor.getString(cursor.getColumnIndex("privacy_lastseen"));
			contact.privacyProfile = cursor.getString(cursor.getColumnIndex("privacy_profile"));
			contact.privacyAbout = cursor.getString(cursor.getColumnIndex("privacy_about"));
			contact.whiteListed = cursor.getInt(cursor.getColumnIndex("isWhiteListed"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contact;
	}

	/**
	 * Returns the number of rows updated within the authenticated org. The int is stored as given,
	 * so callers should pass 1 or 0: a 2 would be read back as not favorite by isFavorite and
	 * fromCursor.
	 */
	public static int updateFavorite(Context ctx, String userId, int favorite) {
		String[] apArgs = { AuthenticatedUser.getInstance().getOrgId(), userId };

		ContentValues cv = new ContentValues();
		cv.put("isFavorite", favorite);

		return ctx.getContentResolver().update(UserTables.userUri, cv,
				"orgID =? AND userId = ?", apArgs);
	}

	/**
	 * Looks at the first matching row in the authenticated org. A missing row, a null cursor or an
	 * exception all give false.
	 */
	public static boolean isFavorite(Context ctx, String userId) {
		Cursor c = null;
		try {
			String[] apArgs = { AuthenticatedUser.getInstance().getOrgId(), userId };
			c = ctx.getContentResolver().query(UserTables.userUri, null,
					"orgID =? AND userId = ?", apArgs, null);
			int favorite = 0;
			if (c != null && c.moveToFirst()) {
				favorite = c.getInt(c.getColumnIndex("isFavorite"));
				c.close();
			}
			return favorite == 1;
		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Inserts all fields as a new row. Unlike toContentValues and update14, it also writes
	 * isBlocked and personId. isOnline is not written, so the new row keeps whatever the provider
	 * assigns.
	 */
	public int insert14(Context context) {
		try {
			ContentValues values = new ContentValues();
			values.put("phoneNumber", phoneNumber);
			values.put("userId", userId);
			values.put("name", name);
			values.put("deletedDate", deletedDate);

			values.put("status", status);
			values.put("lastSeen", lastSeen);
			values.put("personId", personId);
			values.put("contactName", contactName);
			values.put("photoUri", photoUri);
			values.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
			values.put("emailAddress", emailAddress);
			values.put("allowedTransmissionMediums", allowedTransmissionMediums);
			values.put("profileKey", profileKey);
			values.put("profileThumbURL", profileThumbUrl);
			values.put("updatedOn", updatedOn);
			values.put("isBlocked", Boolean.toString(blocked));
			values.put("orgID", orgId);
			values.put("roleId", roleId);
			values.put("adressBookContactName", addressBookContactName);
			values.put("userType", userType);
			values.put("isFavorite", favorite ? 1 : 0);
			values.put("lSPrivacy", lastSeenPrivacy);
			values.put("privacy_lastseen", privacyLastSeen);
			values.put("privacy_profile", privacyProfile);
			values.put("privacy_about", privacyAbout);
			values.put("isWhiteListed", whiteListed);
			// An insert failure is logged and swallowed, so the caller gets no exception.
			context.getContentResolver().insert(UserTables.userUri, values);
		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		}
		return -1;
	}

	/**
	 * Builds one update operation per JSON element, each keyed by the element's "userID" plus the
	 * authenticated org id, and applies them all in one AppUtils.applyBatch call. A null array
	 * returns without applying anything. An empty array hands an empty batch to applyBatch.
	 */
	public static void applyPrivacyBatch(JSONArray array) {
		if (array == null) {
			return;
		}
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			// The try sits inside the loop, so an element that fails to parse is skipped and the
			// remaining elements still join the batch.
			try {
				JSONObject newGroup = array.getJSONObject(i);
				if (newGroup != null) {
					String userId = AppUtils.getJsonString(newGroup, "userID");
					String lastSeen = AppUtils.getJsonString(newGroup, "privacy_lastseen");
					String profile = AppUtils.getJsonString(newGroup, "privacy_profile");
					String about = AppUtils.getJsonString(newGroup, "privacy_about");
					// Read as a boolean but stored into isWhiteListed, which fromCursor reads back
					// with getInt.
					boolean whiteList = AppUtils.getJsonBoolean(newGroup, "whitelisted");
					// The org id is read again for each element, so every operation uses the value
					// current when it is built.
					String[] apArgs = { AuthenticatedUser.getInstance().getOrgId(), userId };
					batch.add(ContentProviderOperation.newUpdate(UserTables.userUri)
							.withSelection("orgID =? AND userId = ?", apArgs)
							.withValue("privacy_lastseen", lastSeen)
							.withValue("privacy_profile", profile)
							.withValue("privacy_about", about)
							.withValue("isWhiteListed", whiteList).build());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The batch is applied only after the loop, so the updates go to the provider together
		// rather than one at a time.
		AppUtils.applyBatch(batch);
	}

	/**
	 * Matches on userId alone, so rows for that user in every org are updated. Returns true when
	 * at least one row changed, and false on no match or on a logged exception.
	 */
	public static boolean updateConnectionStatus(Context context, String userId, boolean online) {
		try {

			String[] apArgs = { userId };
			ContentValues cv = new ContentValues();
			cv.put("isOnline", Boolean.toString(online));
			int updatedRows = context.getContentResolver().update(UserTables.userUri, cv, "userId= ?", apArgs);
			LogUtils.debug(logTag + ": updateUserContactConnectionStatusInLocalDB :: row id : " + Integer.toString(updatedRows));
			if (updatedRows > 0) {
				return true;
			}

		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		}
		return false;
	}

	/**
	 * Same shape as updateConnectionStatus: it matches on userId alone and writes isBlocked as
	 * text, with true meaning at least one row changed.
	 */
	public static boolean updateBlocked(Context context, String userId, boolean blocked) {
		try {

			String[] apArgs = { userId };
			ContentValues cv = new ContentValues();
			cv.put("isBlocked", Boolean.toString(blocked));
			int updatedRows = context.getContentResolver().update(UserTables.userUri, cv, "userId= ?", apArgs);
			LogUtils.debug(logTag + ": updateUserBlockInLocalDB :: row id : " + Integer.toString(updatedRows));
			if (updatedRows > 0) {
				return true;
			}

		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		}
		return false;
	}

	/**
	 * A null argument is left out of the values, so that column keeps its stored value. Passing
	 * both as null leaves nothing to write. Returns true only when the provider reports at least
	 * one updated row.
	 */
	public static boolean updatePhotoPath(Context context, String userId, String photoPath, String downloadDate) {
		try {
			ContentValues cv = new ContentValues();
			String[] apArgs = { userId };

			if (downloadDate != null) {
				cv.put("profilePhotoDownloadDate", downloadDate);
			}
			if (photoPath != null) {
				cv.put("photoUri", photoPath);
			}
			int uri = context.getContentResolver().update(UserTables.userUri, cv, "userId= ?",
					apArgs);
			LogUtils.debug(logTag + ": updateUserContactPhotoPathAndDownloadDate :: row id : " + Integer.toString(uri));
			if (uri > 0) {
				return true;
			}

		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		}
		return false;
	}

	/**
	 * Uses the application context and filters by the authenticated org. It takes the first
	 * matching row through fromCursor, and returns null when there is no row, the cursor is null
	 * or the query throws.
	 */
	public static UserContact getByUserId(String userId) {
		Cursor cursor = null;
		UserContact contact = null;
		try {
			ContentResolver resolver = App.getInstance().getApplicationContext().getContentResolver();
			String[] apArgs = { AuthenticatedUser.getInstance().getOrgId(), userId };
			cursor = resolver.query(UserTables.userUri, null,
					"orgID =? AND userId = ?", apArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				contact = fromCursor(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * The stored phone number of the user, or null when the user is not stored.
	 */
	public static String getPhoneNumber(Context context, String userId) {
		// Delegates to getByUserId, so the lookup is scoped to the authenticated org, and the
		// whole row is read just to take one field.
		UserContact user = getByUserId(userId);
		return user == null ? null : user.phoneNumber;
	}

	/**
	 * Matches on userId alone and returns the first row's name. Gives "" when no row matches or on
	 * error, but can return null if the stored name is null.
	 */
	public static String getName(Context context, String userId) {
		Cursor cursor = null;
		try {
			String[] apArgs = { userId };
			cursor = context.getContentResolver().query(UserTables.userUri, null, "userId= ?", apArgs,
					null);
			String name = "";
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex("name"));
			}
			return name;
		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The setting is null-guarded, trimmed and compared without case. For example, " anyone "
	 * gives true and "NOBODY" gives false. "My Contacts" gives true only when baseLand is true,
	 * and any other text, including null, gives false.
	 */
	public static boolean isPrivacyAllowed(String setting,boolean baseLand) {
		if ("Anyone".equalsIgnoreCase(AppUtils.emptyIfNull(setting).toString().trim())) {
			return true;
		} else if ("Nobody".equalsIgnoreCase(AppUtils.emptyIfNull(setting).toString().trim())) {
			return false;
		} else if (baseLand && "My Contacts".equalsIgnoreCase(AppUtils.emptyIfNull(setting).toString().trim())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the raw stored string from the first row matching userId in any org, or null when no
	 * row matches or on error.
	 */
	public static String getProfilePhotoUpdatedDate(Context context, String userId) {
		Cursor cursor = null;
		try {
			String[] apArgs = { userId };
			cursor = context.getContentResolver().query(UserTables.userUri, null, "userId =?", apArgs,
					null);
			String since = null;
			if (cursor != null && cursor.moveToFirst())
				since = cursor.getString(cursor
						.getColumnIndex("profilePhotoUpdatedDate"));
			return since;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}			
		}
	}

	/**
	 * Same lookup as getProfilePhotoUpdatedDate, but it reads profilePhotoDownloadDate, the column
	 * that updatePhotoPath writes.
	 */
	public static String getProfilePhotoDownloadDate(Context context, String userId) {
		Cursor cursor = null;
		try {
			String[] apArgs = { userId };
			cursor = context.getContentResolver().query(UserTables.userUri, null, "userId =?", apArgs,
					null);
			String since = null;
			if (cursor != null && cursor.moveToFirst())
				since = cursor.getString(cursor
						.getColumnIndex("profilePhotoDownloadDate"));
			return since;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}			
		}
	}

	/**
	 * Returns the first matching row's photoUri. There is no org filter, and the result is null
	 * when there is no row or the query fails.
	 */
	public static String getPhotoUri(Context context, String userId) {
		Cursor cursor = null;
		try {
			String[] apArgs = { userId };
			cursor = context.getContentResolver().query(UserTables.userUri, null, "userId =?", apArgs,
					null);
			String uri = null;
			if (cursor != null && cursor.moveToFirst())
				uri = cursor.getString(cursor
						.getColumnIndex("photoUri"));
			return uri;
		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Uses this instance's userId. It copies the whole first row into ContentValues and tests
	 * photoUri, where null and "" both count as no photo.
	 */
	public boolean hasPhotoUri(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(UserTables.userUri, null, "userId =?",
					new String[] { userId }, null);
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				return !TextUtils.isEmpty(values.getAsString("photoUri"));
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * A null id returns false before any query. Otherwise any row with that userId in any org
	 * counts as existing.
	 */
	public static boolean userExists(String userId) {
		Cursor cursor = null;
		try {
			if (userId == null)
				return false;
			ContentResolver resolver = App.getInstance().getApplicationContext().getContentResolver();
			boolean check = false;
			cursor = resolver.query(UserTables.userUri, null, "userId =?", new String[] { userId }, null);
			if (cursor != null && cursor.moveToFirst()) {
				check = true;
			}
			return check;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns every contact in the authenticated org whose userId is not null, including rows that
	 * markDeleted has stamped. A null org id gives an empty list. If iteration throws, the rows
	 * already read are still returned.
	 */
	public static ArrayList<UserContact> getAll() {
		Cursor cursor = null;
		ArrayList<UserContact> userContacts = null;
		try {
			userContacts = new ArrayList<>();
			if (AuthenticatedUser.getInstance().getOrgId() == null) {
				return userContacts;
			}
			String[] apArgs = { AuthenticatedUser.getInstance().getOrgId() };
			ContentResolver resolver = App.getInstance().getApplicationContext().getContentResolver();
			cursor = resolver.query(UserTables.userUri, null, "userId is not null and orgID =?", apArgs, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					UserContact user = UserContact.fromCursor(cursor);
					if (user != null) {
						userContacts.add(user);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userContacts;
	}

	/**
	 * Unlike getAll, this does not filter null userIds, so the list can hold null entries. The
	 * projection is limited to the userId column.
	 */
	public static ArrayList<String> getAllUserIds() {
		Cursor cursor = null;
		ArrayList<String> userContacts = null;
		try {
			userContacts = new ArrayList<>();
			if (AuthenticatedUser.getInstance().getOrgId() == null) {
				return userContacts;
			}
			ContentResolver resolver = App.getInstance().getApplicationContext().getContentResolver();
			String[] apArgs = { AuthenticatedUser.getInstance().getOrgId() };
			cursor = resolver.query(UserTables.userUri, new String[] { "userId" }, "orgID =?",
					apArgs, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					String userId = cursor.getString(cursor.getColumnIndex("userId"));

					userContacts.add(userId);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userContacts;
	}

	/**
	 * The count(*) projection returns a single row whose value is at index 0. The orgID argument
	 * comes from the current profile's email, or "" when that is empty. The result is 0 on error.
	 */
	public static int getCount() {
		Cursor cursor = null;
		try {
			UserProfile currentUser = UserProfile.loadCurrent(App.getInstance().getApplicationContext());
			String orgId = TextUtils.isEmpty(currentUser.getEmail()) ? "" : currentUser.getEmail();
			cursor = App.getInstance().getApplicationContext().getContentResolver()
					.query(UserTables.userUri, new String[] { "count(*)" }, "orgID =?", new String[] { orgId },
							null);

			int usersCount = 0;
			if (cursor != null && cursor.moveToFirst()) {
				usersCount = cursor.getInt(0);
			}
			return usersCount;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * A soft delete: the row stays and only deletedDate is stamped, which is what isDeleted later
	 * checks. Failures are printed and ignored.
	 */
	public static void markDeleted(String userId) {
		try {

			String[] apArgs = { AuthenticatedUser.getInstance().getOrgId(), userId };
			ContentValues cv = new ContentValues();
			cv.put("deletedDate", ChatUtils.now());
			App.getInstance().getApplicationContext().getContentResolver().update(UserTables.userUri, cv,
					"orgID =? AND userId = ?", apArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when a row in the authenticated org has this userId and a deletedDate above 0. An
	 * unstamped row gives false, as does an exception, which is also logged through KinsisLogger.
	 */
	public static boolean isDeleted(String userId) {
		Cursor cursor = null;
		try {
			boolean check = false;

			String[] apArgs = { AuthenticatedUser.getInstance().getOrgId(), userId };
			ContentResolver resolver = App.getInstance().getApplicationContext().getContentResolver();
			cursor = resolver.query(UserTables.userUri, null, "orgID =? AND userId = ? AND deletedDate > 0",
					apArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				check = true;
			}
			return check;
		} catch (Exception e) {
			e.printStackTrace();
			KinsisLogger.logDebug("User :: isUserDeleted : Exception = " + e.getMessage());
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Checks only the in-memory bitmap cache keyed by userId, not the stored photoUri. On a cache
	 * miss it shows a toast as a side effect before returning false.
	 */
	public static boolean checkProfilePhotoExists(String userId) {
		if (App.getInstance().getCachedBitmap(userId) == null) {
			AppUtils.showToast(App.getInstance().getApplicationContext(),
					App.getInstance().getApplicationContext().getResources()
							.getString(R.string.err_msg_no_profile_photo));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds the selection and arguments from UserTables depending on whether the authenticated
	 * user is a customer. The argument order must match the placeholders in those selection
	 * strings. Returns null if an exception occurs before the set is created.
	 */
	public static Set<String> getAllEmailAddresses() {
		Set<String> allMails = null;
		Cursor cursor = null;
		try {
			String selection;
			String[] selectionArgs;

			if (AuthenticatedUser.getInstance().isCustomer()) {
				selection = UserTables.publicGroupUsersSelection();
				selectionArgs = new String[] { AuthenticatedUser.getInstance().getOrgId(),
						AuthenticatedUser.getInstance().getUserId(),
						Boolean.toString(false),
						AuthenticatedUser.getInstance().getUserId() };
			} else {
				selection = UserTables.nonRoleUsersSelection();
				// The non-customer arguments include the role id 100, the same value isRoleHundred
				// tests.
				selectionArgs = new String[] { AuthenticatedUser.getInstance().getOrgId(),
						AuthenticatedUser.getInstance().getUserId(), String.valueOf(100),
						Boolean.toString(false),
						AuthenticatedUser.getInstance().getUserId() };
			}
			allMails = new HashSet<>();
			// loadInBackground runs the query on the calling thread and returns the cursor
			// directly.
			cursor = new CursorLoader(App.getInstance().getApplicationContext(), UserTables.userUri, null, selection,
					selectionArgs, "LOWER(name) ASC").loadInBackground();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String eMail = cursor.getString(cursor.getColumnIndex("emailAddress"));
					allMails.add(eMail);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allMails;
	}

	@Override
	public int compareTo(Object o) {
		return compareByName((UserContact) o);
	}
	
	/**
	 * Names are compared case-sensitively. An empty or null name, or a null that, comes first, and
	 * two such compare as equal.
	 */
	public int compareByName(UserContact that) {
		// When both names are non-empty, String.compareTo decides. For example, "bob" against
		// "Alice" is positive because 'b' (98) is above 'A' (65), so every capitalised name sorts
		// before a lowercase one.
		if (!(TextUtils.isEmpty(this.name)) && that != null && !(TextUtils.isEmpty(that.name))) {
			return this.name.compareTo(that.name);
		}
		// Each side maps to 0 when its name is empty and 1 otherwise. For example, an empty name
		// against "Ann" gives 0 - 1 = -1, so the empty name comes first.
		return (TextUtils.isEmpty(this.name) ? 0 : 1) - (that == null || TextUtils.isEmpty(that.name) ? 0 : 1);
	}

	/**
	 * Writes the same columns as update14. isBlocked, personId and isOnline are left out, so
	 * applying these values never changes those columns.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("phoneNumber", phoneNumber);
		values.put("userId", userId);
		values.put("name", name);
		values.put("deletedDate", deletedDate);
		values.put("contactName", contactName);
		values.put("status", status);
		values.put("lastSeen", lastSeen);
		values.put("emailAddress", emailAddress);
		values.put("allowedTransmissionMediums", allowedTransmissionMediums);
		values.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
		values.put("profileKey", profileKey);
		values.put("photoUri", photoUri);
		values.put("updatedOn", updatedOn);
		values.put("orgID", orgId);
		values.put("roleId", roleId);
		values.put("profileThumbURL", profileThumbUrl);
		values.put("adressBookContactName", addressBookContactName);
		values.put("userType", userType);
		values.put("isFavorite", favorite ? 1 : 0);
		values.put("lSPrivacy", lastSeenPrivacy);
		values.put("privacy_lastseen", privacyLastSeen);
		values.put("privacy_profile", privacyProfile);
		values.put("privacy_about", privacyAbout);
		values.put("isWhiteListed", whiteListed);
		return values;
	}

	public void setRoleId(int id) {
		roleId = id;
	}

	public boolean isUserTypeTwo() {
		return userType == 2;
	}

	/**
	 * 100 is the role value passed in the non-customer selection of getAllEmailAddresses.
	 */
	public boolean isRoleHundred() {
		return roleId == 100;
	}

	/**
	 * An empty lastSeen returns early, so a contact without a value never blanks the stored one.
	 * The update is scoped to the authenticated org and this instance's userId.
	 */
	public void updateLastSeenDate(Context context) {
		try {
			if (TextUtils.isEmpty(lastSeen)) {
				return;
			}
			String[] apArgs = { AuthenticatedUser.getInstance().getOrgId(), userId };
			ContentValues cv = new ContentValues();
			cv.put("lastseen", lastSeen);
			int id = context.getContentResolver().update(UserTables.userUri, cv,
					"orgID =? AND userId =?", apArgs);
			LogUtils.debug(logTag + ": updateLastSeenDate :: id : " + id);

		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		}
	}

	public void setProfileKey(String profileKey) {
		this.profileKey = profileKey;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getProfileThumbUrl() {
		return profileThumbUrl;
	}

	public void setProfileThumbUrl(String profileThumbUrl) {
		this.profileThumbUrl = profileThumbUrl;
	}

	public void setAddressBookContactName(String addressBookContactName) {
		this.addressBookContactName = addressBookContactName;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * Overwrites every listed column, nulls included, on all rows with this userId regardless of
	 * org. Returns true when at least one row was updated, and false on no match or on a logged
	 * exception.
	 */
	public boolean update14(Context context) {
		try {

			String[] apArgs = { userId };
			ContentValues cv = new ContentValues();
			cv.put("phoneNumber", phoneNumber);
			// userId is written back with the same value it is matched on, so the row keeps its
			// key.
			cv.put("userId", userId);
			cv.put("name", name);
			cv.put("deletedDate", deletedDate);
			cv.put("contactName", contactName);
			cv.put("status", status);
			cv.put("lastSeen", lastSeen);
			cv.put("emailAddress", emailAddress);
			cv.put("allowedTransmissionMediums", allowedTransmissionMediums);
			cv.put("profilePhotoUpdatedDate", profilePhotoUpdatedDate);
			cv.put("profileKey", profileKey);
			cv.put("photoUri", photoUri);
			cv.put("updatedOn", updatedOn);
			cv.put("orgID", orgId);
			cv.put("roleId", roleId);
			cv.put("profileThumbURL", profileThumbUrl);
			cv.put("adressBookContactName", addressBookContactName);
			cv.put("userType", userType);
			cv.put("isFavorite", favorite ? 1 : 0);
			cv.put("lSPrivacy", lastSeenPrivacy);
			cv.put("privacy_lastseen", privacyLastSeen);
			cv.put("privacy_profile", privacyProfile);
			cv.put("privacy_about", privacyAbout);
			cv.put("isWhiteListed", whiteListed);
			int uri = context.getContentResolver().update(UserTables.userUri, cv, "userId =?",
					apArgs);
			LogUtils.debug(logTag + ": update :: row id : " + Integer.toString(uri));
			if (uri > 0) {
				return true;
			}

		} catch (Exception e) {
			LogUtils.logThrowable(logTag, e);
		}
		return false;
	}
}
