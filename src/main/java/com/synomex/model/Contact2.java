/*
 * Models a contact (a user row) that can be built from a web page's JSON, from ContentValues or
 * from a user-table cursor row, passed between components as a Parcelable, and ordered by
 * lower-cased name. The static loaders build SQL selections scoped to the signed-in user's org and
 * pick one of two selection shapes depending on whether that user is a customer. Each loader runs
 * its query synchronously through a CursorLoader on the calling thread and maps every row with
 * fromCursor. groupByInitial builds on loadAllContacts, writeToParcel and the CREATOR must keep
 * one field order, and equality goes by userId.
 */
package com.synomex.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.database.DatabaseContract;
import com.synomex.fragments.SelectContactFragment3;
import com.synomex.model.config.AppDefaults;
import com.synomex.scroll.Displayable;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is implemented raw, so compareTo receives an Object and casts it; passing anything
 * but a Contact2 throws ClassCastException.
 */
public class Contact2 implements Parcelable, Comparable {
    /**
     * Log tag handed to LogUtils when deleteByUserId fails.
     */
    public static final String TAG = "aj";
    /**
     * Assigned in the static block below; Android looks up this exact field name to rebuild
     * contacts from a Parcel.
     */
    public static final Parcelable.Creator<Contact2> CREATOR;

    /**
     * Reads a user as a web page sends it; returns null for text that is not a JSON object.
     */
    public static Contact2 fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Contact2 contact = new Contact2();
            // The id falls back through three keys in turn: "userId", then "userID", then "_id".
            // For example, {"_id":"a7"} gives userId "a7", and an object with none of them leaves
            // userId null.
            contact.userId = object.optString("userId", object.optString("userID", object.optString("_id", null)));
            contact.name = object.optString("name", null);
            contact.emailAddress = object.optString("email", null);
            contact.phoneNumber = object.optString("mobile", null);
            // The thumbnail URL comes from "profileThumb" when present, otherwise from "imageUrl".
            contact.profileThumbUrl = object.optString("profileThumb", object.optString("imageUrl", null));
            contact.company = object.optString("company", null);
            contact.designation = object.optString("designation", null);
            // A missing userType becomes 1, so such a user is neither type 2 nor type 3 and stays
            // visible to the userType filters in loadAllContacts.
            contact.userType = object.optInt("userType", 1);
            contact.status = object.optString("status", null);
            return contact;
        } catch (JSONException e) {
            return null;
        }
    }

    // Groups all contacts by the lower-cased first letter of their name; anything else goes under "#".
    public static TreeMap<String, ArrayList<Contact2>> groupByInitial() {
        // A LinkedHashMap keeps buckets in first-seen order, which follows the name order of the
        // query; the TreeMap built below then sets the final key order.
        Map map = new LinkedHashMap();
        // loadAllContacts returns null when something throws before its list is created; the null
        // check then yields an empty map.
        ArrayList<Contact2> arrayList = loadAllContacts();
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {

                Contact2 contact = (Contact2) it.next();

                // For example, "Zoe" gives "z", "9lives" gives "9" (moved to "#" just below), and
                // a null or empty name gives "", which also ends up under "#".
                String initial = AppUtils.isEmpty(contact.name) ? "" : String.valueOf(contact.name.charAt(0)).toLowerCase();
                if (TextUtils.isEmpty(initial) || !Character.isLetter(initial.charAt(0))) {
                    initial = "#";
                }
                if (map.containsKey(initial)) {
                    ((ArrayList) map.get(initial)).add(contact);
                } else {
                    ArrayList bucket = new ArrayList();
                    bucket.add(contact);
                    map.put(initial, bucket);
                }
            }
        }
        // The returned key order comes from SelectContactFragment3.NAME_COMPARATOR, not from
        // insertion order.
        Map treeMap = new TreeMap(SelectContactFragment3.NAME_COMPARATOR);
        treeMap.putAll(map);
        return (TreeMap) treeMap;
    }

    /**
     * Deletes the rows matching userId within the signed-in user's org and returns how many rows
     * the provider removed, or -1 if anything throws, including a failure to get the org id.
     */
    public static int deleteByUserId(Context context, String userId) {
        try {
            return context.getContentResolver().delete(DatabaseContract.UserTables.userUri, "userId = ? AND orgID =?", new String[]{userId, AuthenticatedUser.getInstance().getOrgId()});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(TAG, e);
            return -1;
        }
    }

    public static Contact2 fromContentValues(ContentValues contentValues) {
        try {
            // _id is unboxed straight to int, so a missing key throws; the catch then makes the
            // whole method return null. isFavorite and userType below are unboxed the same way and
            // behave alike.
            int recordId = contentValues.getAsInteger("_id");
            String phoneNumber = contentValues.getAsString("phoneNumber");
            String name = contentValues.getAsString("name");
            Integer addressbookRecordId = contentValues.getAsInteger("AddressbookRecordId");
            String contactName = contentValues.getAsString("contactName");
            String status = contentValues.getAsString("status");
            String userId = contentValues.getAsString("userId");
            String lastSeen = contentValues.getAsString("lastSeen");
            String personId = contentValues.getAsString("personId");
            String profileKey = contentValues.getAsString("profileKey");
            String profileThumbUrl = contentValues.getAsString("profileThumbURL");
            String addressBookContactName = contentValues.getAsString("adressBookContactName");
            // The flag is stored as text: only a case-insensitive "true" gives true, and null or
            // any other text gives false. isOnline follows the same rule.
            boolean blocked = Boolean.parseBoolean(contentValues.getAsString("isBlocked"));
            boolean online = Boolean.parseBoolean(contentValues.getAsString("isOnline"));
            boolean favorite = contentValues.getAsInteger("isFavorite").intValue() == 1;
            String emailAddress = contentValues.getAsString("emailAddress");
            String allowedTransmissionMediums = contentValues.getAsString("allowedTransmissionMediums");
            Integer roleId = contentValues.getAsInteger("roleId");
            Integer userType = contentValues.getAsInteger("userType");
            Contact2 contact = new Contact2();
            contact.recordId = recordId;
            // -1 marks a missing address-book record here, whereas fromCursor uses 0.
            contact.addressbookRecordId = addressbookRecordId != null ? addressbookRecordId.intValue() : -1;
            contact.phoneNumber = phoneNumber;
            contact.status = status;
            contact.lastSeen = lastSeen;
            contact.userId = userId;
            contact.personId = personId;
            contact.isBlocked = blocked;
            contact.isOnline = online;
            contact.name = name;
            contact.contactName = contactName;
            contact.emailAddress = emailAddress;
            contact.allowedTransmissionMediums = allowedTransmissionMediums;
            contact.profileKey = profileKey;
            contact.profileThumbUrl = profileThumbUrl;
            contact.addressBookContactName = addressBookContactName;
            // A missing roleId defaults to 50, the value isMember tests, rather than to the
            // field's default of 0.
            contact.roleId = roleId == null ? 50 : roleId.intValue();
            contact.favorite = favorite;
            contact.userType = userType;

            return contact;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static Contact2 fromCursor(Cursor cursor) {
        try {
            // Every column named here is read, so the cursor must come from a query that returns
            // all of them. Any exception makes the method return null, and the loaders below add
            // that null to their lists without checking.
            int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
            String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
            String userId = cursor.getString(cursor.getColumnIndex("userId"));
            String personId = cursor.getString(cursor.getColumnIndex("personId"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String contactName = cursor.getString(cursor.getColumnIndex("contactName"));

            Integer addressbookRecordId = cursor.getInt(cursor.getColumnIndex("AddressbookRecordId"));
            // isBlocked and isOnline are kept as "true"/"false" text and parsed, while isFavorite
            // below is stored as the integer 1.
            boolean blocked = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isBlocked")));
            boolean online = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isOnline")));
            boolean favorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1;
            String emailAddress = cursor.getString(cursor.getColumnIndex("emailAddress"));
            String allowedTransmissionMediums = cursor.getString(cursor.getColumnIndex("allowedTransmissionMediums"));
            String profileKey = cursor.getString(cursor.getColumnIndex("profileKey"));
            String profileThumbUrl = cursor.getString(cursor.getColumnIndex("profileThumbURL"));
            String addressBookContactName = cursor.getString(cursor.getColumnIndex("adressBookContactName"));
            int roleId = cursor.getInt(cursor.getColumnIndex("roleId"));
            int userType = cursor.getInt(cursor.getColumnIndex("userType"));
            // isDeleted treats any deletedDate above 0 as deleted; the loaders ask for deletedDate
            // = 0 where they filter on it.
            long deletedDate = cursor.getLong(cursor.getColumnIndex("deletedDate"));
            String photoUri = cursor.getString(cursor.getColumnIndex("photoUri"));

            // The column holds the int that setLastSeenPrivacy writes (1 or 2); isLastSeenPrivacy
            // is true only for 1.
            int lastSeenPrivacy = cursor.getInt(cursor.getColumnIndex("lSPrivacy"));
            String privacyLastSeen = cursor.getString(cursor.getColumnIndex("privacy_lastseen"));
            String privacyProfile = cursor.getString(cursor.getColumnIndex("privacy_profile"));
            String privacyAbout = cursor.getString(cursor.getColumnIndex("privacy_about"));
            int whiteListed = cursor.getInt(cursor.getColumnIndex("isWhiteListed"));

            Contact2 contact = new Contact2();
            contact.recordId = recordId;
            contact.addressbookRecordId = addressbookRecordId != null ? addressbookRecordId.intValue() : 0;
            contact.phoneNumber = phoneNumber;
            contact.status = status;
            contact.lastSeen = lastSeen;
            contact.userId = userId;
            contact.personId = personId;
            contact.isBlocked = blocked;
            contact.isOnline = online;
            contact.name = name;
            contact.contactName = contactName;
            contact.emailAddress = emailAddress;
            contact.allowedTransmissionMediums = allowedTransmissionMediums;
            contact.profileKey = profileKey;
            contact.profileThumbUrl = profileThumbUrl;
            contact.addressBookContactName = addressBookContactName;
            contact.roleId = roleId;
            contact.favorite = favorite;
            contact.userType = userType;
            contact.deletedDate = deletedDate;
            contact.photoUri = photoUri;
            contact.lastSeenPrivacy = lastSeenPrivacy;
            contact.privacyLastSeen = privacyLastSeen;
            contact.privacyProfile = privacyProfile;
            contact.privacyAbout = privacyAbout;
            contact.whiteListed = whiteListed;
            return contact;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Lists the org's contacts that can still be added to the group: those not deleted, without
     * roleId 100, passing the non-admin filter and not already members.
     */
    public static ArrayList<Contact2> loadContactsNotInGroup(Context context, String groupId) {
        Cursor cursor = null;
        ArrayList<Contact2> arrayList = new ArrayList();
        // With no group id the NOT IN subquery could not be bound, so an empty list is returned at
        // once.
        if (TextUtils.isEmpty(groupId)) {
            return arrayList;
        }
        try {
            StringBuilder selection = new StringBuilder();
            // Stored user ids are spliced into the SQL text rather than bound, so their string
            // must already be a valid comma-separated IN list.
            if (AppDefaults.hasStoredUserIds()) {
                selection.append("deletedDate = 0 AND orgID =?  AND userId IN (").append(AppDefaults.getStoredUserIds()).append(")");
            } else {
                selection.append("deletedDate = 0 AND orgID =? ");
            }
            selection.append(" AND roleId != ").append(100);
            selection.append(" AND " + DatabaseContract.UserTables.nonAdminUserFilter);
            selection.append(" AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)");
            // Arguments bind in order: the org id for orgID, then groupId for the GroupMember
            // subquery. loadInBackground runs the query on the calling thread, and rows come back
            // sorted by lower-cased name.
            cursor = new CursorLoader(context, DatabaseContract.UserTables.validUserListUri, null, selection.toString(), new String[]{AuthenticatedUser.getInstance().getOrgId(), groupId}, "LOWER(name) ASC").loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    arrayList.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Returns the first row whose userId matches, with no org condition, or null when userId is
     * null, no row matches or the query throws.
     */
    public static Contact2 findByUserId(String userId) {
        Contact2 contact2 = null;
        if (userId == null) {
            return contact2;
        }

        ContentResolver contentResolver = App.getInstance().getApplicationContext().getContentResolver();
        Cursor cursor = null;

        try {
            String selection = "userId =?";
            String[] selectionArgs = {userId};
            cursor = contentResolver.query(DatabaseContract.UserTables.userUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                contact2 = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact2;
    }

    /**
     * Lists contacts whose field tag matches value under AppDefaults.tagId, excluding the
     * signed-in user. Returns null if building the selection throws, otherwise a list that may be
     * empty.
     */
    public static ArrayList<Contact2> loadTaggedContacts(String value) {
        ArrayList<Contact2> arrayList = null;
        Cursor cursor = null;
        String selection = "";
        String[] selectionArgs = null;

        try {
            if (AuthenticatedUser.getInstance().isCustomer()) {
                // A customer sees only users who share a group with them, limited to groups whose
                // isPublic is bound to "false".
                selection = "deletedDate = 0 AND orgID =? AND UserFieldTag.userId !=? AND UserFieldTag.userId IN (SELECT memberId FROM GroupMember WHERE groupRefId IN (SELECT groupId FROM Groups WHERE isPublic =? AND groupId IN (SELECT groupRefId FROM GroupMember WHERE memberId =? )))";
                // Six arguments for six placeholders: org, self, "false", self for the group
                // subquery, then value and tagId for the clause appended below.
                selectionArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId(), value, AppDefaults.tagId};
            } else {
                selection = "deletedDate = 0 AND orgID =? AND UserFieldTag.userId !=? AND UserFieldTag.userId NOT IN (SELECT UserFieldTag.userId FROM User WHERE roleId =? AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId IN (SELECT groupId FROM Groups WHERE isPublic =? AND groupId IN (SELECT groupRefId FROM GroupMember WHERE memberId =? ))))";
                // The non-customer form has one more placeholder, the roleId 100 bound here, so
                // seven arguments: org, self, "100", "false", self, value, tagId.
                selectionArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), String.valueOf(100), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId(), value, AppDefaults.tagId};
            }
            // Appended after both branches, so value and tagId must stay the last two entries of
            // either argument array.
            selection = selection + " AND value =? AND tagId = ?";

            arrayList = new ArrayList();
            cursor = new CursorLoader(App.getInstance().getApplicationContext(), DatabaseContract.UserTables.userByFieldTagUri, null, selection, selectionArgs, "LOWER(name) ASC").loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    arrayList.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Loads the contacts visible to the signed-in user, sorted by lower-cased name. Returns null
     * if something throws before the list is created, and a possibly partial list if the query
     * itself fails.
     */
    public static ArrayList<Contact2> loadAllContacts() {
        Cursor cursor = null;
        ArrayList<Contact2> arrayList = null;
        String finalSelection = "";
        try {
            String selection;
            String[] args;

            if (AuthenticatedUser.getInstance().isCustomer()) {
                selection = DatabaseContract.UserTables.publicGroupUsersSelection();

                // The arrays are bound in order to the placeholders of publicGroupUsersSelection
                // and nonRoleUsersSelection, so a change on either side means changing both.
                args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId()};

            } else {
                selection = DatabaseContract.UserTables.nonRoleUsersSelection();
                args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), String.valueOf(100), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId()};
            }

            // Users of type 2 and 3, the values isTypeTwo and isTypeThree test, are dropped from
            // the full list.
            finalSelection = selection + " AND User.userType != 2";
            finalSelection = finalSelection + " AND User.userType != 3";

            // Like loadContactsNotInGroup, the stored id list is concatenated into the SQL text,
            // narrowing the result to those ids.
            if (AppDefaults.hasStoredUserIds()) {
                finalSelection = finalSelection + " AND userId IN (" + AppDefaults.getStoredUserIds() + ")";
            }

            arrayList = new ArrayList();
            cursor = new CursorLoader(App.getInstance().getApplicationContext(), DatabaseContract.UserTables.userUri, null, finalSelection, args, "LOWER(name) ASC").loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    arrayList.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Same visibility rules as loadAllContacts, with isFavorite = 1 added in front. There is no
     * userType or stored-id filter, and each row is wrapped in a ListItemWrapper so it fits a
     * Displayable list.
     */
    public static ArrayList<Displayable> loadFavoriteContacts() {
        Cursor cursor = null;
        String selection = "";
        String[] selectionArgs = null;
        ArrayList<Displayable> arrayList = null;
        try {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
            if (authenticatedUser.isCustomer()) {
                selection = "isFavorite = 1 AND " + DatabaseContract.UserTables.publicGroupUsersSelection();
                selectionArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId()};
            } else {
                selection = "isFavorite = 1 AND " + DatabaseContract.UserTables.nonRoleUsersSelection();
                selectionArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), String.valueOf(100), Boolean.toString(false), AuthenticatedUser.getInstance().getUserId()};
            }
            arrayList = new ArrayList();
            CursorLoader cursorLoader = new CursorLoader(App.getInstance().getApplicationContext(), DatabaseContract.UserTables.userUri, null, selection, selectionArgs, "LOWER(name) ASC");
            cursor = cursorLoader.loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    arrayList.add(new ListItemWrapper(fromCursor(cursor)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    public boolean isStatusCode() {
        // The comparison ignores case and is safe when status is null; getLastSeenText shows the
        // status text as it stands whenever this is true.
        return Constants.neverLoggedInText.equalsIgnoreCase(this.status);
    }

    public int userType;

    public int addressbookRecordId;

    public long deletedDate;

    /**
     * The default 0 matches neither isAdmin (100) nor isMember (50); fromContentValues overrides
     * it with 50 when the value is missing.
     */
    public int roleId = 0;

    public String addressBookContactName;

    public String profileKey;
    public String profileThumbUrl;

    /**
     * Stored as an int; isWhiteListed is true only for 1.
     */
    public int whiteListed;
    public boolean isBlocked;

    public String personId;

    /**
     * These four flags are never written to the parcel or read from the database, so they start
     * false on every contact the factories build.
     */
    public boolean isHidden;
    public boolean isChecked;
    public boolean isSelected;
    public boolean isEnabled;
    public boolean isOnline;


    public String emailAddress;

    public String allowedTransmissionMediums;

    /**
     * Not included in the parcel, so a contact rebuilt from a Parcel comes back with favorite
     * false; the same holds for isBlocked and isOnline.
     */
    public boolean favorite;




    /**
     * Set only by the factories and the CREATOR; no setter exists, so getRecordId is the only way
     * out.
     */
    private int recordId;

    public String phoneNumber;




    public String alias;
    public String name;
    public String status;
    public String lastSeen;
    public String userId;



    /**
     * A non-empty serverName makes isGroup true and makes resolveDisplayName overwrite userId.
     */
    public String serverName;

    public String customName;
    public String contactName;
    public String secondaryName;
    public String photoUri;
    public long timestamp;
    public int syncState;
    /**
     * Holds 1 or 2 when written through setLastSeenPrivacy; the default 0 reads as not private.
     */
    public int lastSeenPrivacy;
    public String extraInfo;
    public String statusMessage;
    public String privacyLastSeen;
    public String privacyProfile;
    public String privacyAbout;
    /**
     * Group state a recent-chat entry carries when the contact stands for a group.
     */
    public boolean isPublic;
    /**
     * These mute fields and the web-page fields below are not written to the parcel, so they are
     * lost in a Parcel round trip.
     */
    public long startMuteTime;
    public int muteForTimeType;
    /**
     * A user a web page hands over: where they work, and the record the conversation is about.
     */
    public String company;
    public String designation;
    public String referenceId;
    public String referenceType;
    public String referenceName;

    static {
        // The anonymous Creator is built once when the class loads, before any Parcel can ask for
        // it.
        CREATOR = new Parcelable.Creator<Contact2>() {

            /**
             * Creates a contact from the values written by writeToParcel.
             *
             * @param source The Parcel to read from.
             * @return the restored contact.
             */
            @Override
            public Contact2 createFromParcel(Parcel source) {
                Contact2 contact2 = new Contact2();
                // Each read must sit at the same position as its write in writeToParcel; adding a
                // field on one side only shifts every later value into the wrong field.
                contact2.recordId = source.readInt();
                contact2.phoneNumber = source.readString();
                contact2.addressbookRecordId = source.readInt();
                contact2.name = source.readString();

                contact2.alias = source.readString();
                contact2.status = source.readString();
                contact2.lastSeen = source.readString();
                contact2.userId = source.readString();
                contact2.personId = source.readString();
                contact2.customName = source.readString();
                contact2.contactName = source.readString();
                contact2.serverName = source.readString();

                contact2.emailAddress = source.readString();
                contact2.allowedTransmissionMediums = source.readString();
                contact2.profileKey = source.readString();
                contact2.profileThumbUrl = source.readString();
                contact2.addressBookContactName = source.readString();

                contact2.roleId = source.readInt();
                contact2.userType = source.readInt();
                contact2.deletedDate = source.readLong();
                contact2.photoUri = source.readString();

                contact2.timestamp = source.readLong();
                contact2.syncState = source.readInt();
                contact2.lastSeenPrivacy = source.readInt();
                contact2.extraInfo = source.readString();
                contact2.statusMessage = source.readString();
                contact2.secondaryName = source.readString();
                contact2.privacyLastSeen = source.readString();
                contact2.privacyProfile = source.readString();
                contact2.privacyAbout = source.readString();
                contact2.whiteListed = source.readInt();
                return contact2;
            }

            /**
             * Create a new array of the Parcelable class.
             *
             * @param size Size of the array.
             * @return an array of the Parcelable class, with every entry initialized to null.
             */
            @Override
            public Contact2[] newArray(int size) {
                return new Contact2[size];
            }
        };
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshaled by the Parcelable.
     */
    @Override
    public int describeContents() {
        // Zero because nothing written here is a file descriptor.
        return 0;
    }

    /**
     * Serializes this object into a Parcel, in the order createFromParcel reads it.
     *
     * @param target The Parcel to write to.
     * @param flags  Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel target, int flags) {
        // The flags isBlocked, isOnline, favorite, the UI selection flags, isPublic, the mute
        // fields and the company and reference fields are not written, so the other side sees
        // their defaults.
        target.writeInt(this.recordId);
        target.writeString(this.phoneNumber);
        target.writeInt(this.addressbookRecordId);

        target.writeString(this.name);
        target.writeString(this.alias);
        target.writeString(this.status);
        target.writeString(this.lastSeen);
        target.writeString(this.userId);
        target.writeString(this.personId);
        target.writeString(this.customName);
        target.writeString(this.contactName);
        target.writeString(this.serverName);

        target.writeString(this.emailAddress);
        target.writeString(this.allowedTransmissionMediums);
        target.writeString(this.profileKey);
        target.writeString(this.profileThumbUrl);
        target.writeString(this.addressBookContactName);

        target.writeInt(this.roleId);
        target.writeInt(this.userType);
        target.writeLong(this.deletedDate);
        target.writeString(this.photoUri);
        target.writeLong(this.timestamp);
        target.writeInt(syncState);
        target.writeInt(lastSeenPrivacy);
        target.writeString(extraInfo);
        target.writeString(statusMessage);
        target.writeString(secondaryName);
        target.writeString(privacyLastSeen);
        target.writeString(privacyProfile);
        target.writeString(privacyAbout);
        target.writeInt(whiteListed);
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }


    public void setLastSeenPrivacy(boolean val) {
        // true is stored as 1 and false as 2, so a stored 0 stays distinguishable as never set.
        lastSeenPrivacy = val ? 1 : 2;
    }

    public boolean isLastSeenPrivacy() {
        return lastSeenPrivacy == 1;
    }

    public String getPrivacyAbout() {
        return privacyAbout;
    }

    // True when the allowed mediums contain text (1) or call (2).
    public boolean allowsAnyMedium() {
        // The checks are substring matches on the text. For example, "1,3" and "2" give true, "3"
        // gives false, and any text containing the digit 1 or 2, such as "10", also gives true.
        if (TextUtils.isEmpty(allowedTransmissionMediums)) {
            return false;
        } else if (allowedTransmissionMediums.contains(String.valueOf(1))) {
            return true;
        } else if (allowedTransmissionMediums.contains(String.valueOf(2))) {
            return true;
        } else {
            return false;
        }
    }




    /**
     * Read-only view of the database row id filled by the factories.
     */
    public int getRecordId() {
        return recordId;
    }




    public boolean isTypeTwo() {
        return userType == 2;
    }

    public boolean isTypeThree() {
        return userType == 3;
    }

    public boolean isAdmin() {
        return roleId == 100;
    }

    public boolean isMember() {
        return roleId == 50;
    }

    public String getPhotoUri() {
        return photoUri;
    }



    public boolean isDeleted() {
        // Any positive timestamp counts; the value 0 used by the loaders' deletedDate = 0 filter
        // means the contact is still live.
        return deletedDate > 0;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean val) {
        favorite = val;
    }







    public String getPrivacyProfile() {
        return privacyProfile;
    }

    public boolean isWhiteListed() {
        return whiteListed == 1;
    }

    @Override
    public boolean equals(Object obj) {
        // Two distinct instances are equal only when both userIds are non-null and equal; a
        // contact with a null userId equals only itself.
        boolean result = true;
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // The exact class is compared, so a subclass instance never equals a plain Contact2.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (this.userId == null && ((Contact2) obj).userId != null) {
            return false;
        }
        if (((Contact2) obj).userId == null) {
            return false;
        }
        if (!this.userId.equals(((Contact2) obj).userId)) {
            result = false;
        }
        return result;
    }

    /**
     * Compares lower-cased names. A null or empty name comes first, and two such compare as equal.
     */
    public int compareByName(Contact2 rhs) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(rhs.name)) {
            return name.toLowerCase().compareTo(rhs.name.toLowerCase());
        }
        // When at least one name is empty, the empty one sorts first: empty against "Ann" gives 0
        // - 1 = -1, "Ann" against empty gives 1, and two empty names give 0.
        return (TextUtils.isEmpty(name) ? 0 : 1) - (TextUtils.isEmpty(rhs.name) ? 0 : 1);
    }

    @Override
    public int compareTo(Object obj) {
        // Gives Collections.sort and sorted maps the same case-insensitive name order that
        // compareByName defines.
        return compareByName((Contact2) obj);
    }

    public String getStatusText(Context context) {
        return getLastSeenText(context);
    }

    /**
     * A contact that stands for a group carries the group id as its server name.
     */
    public boolean isGroup() {
        return hasServerName();
    }

    // Text shown under the contact: empty when last-seen is hidden, "online" for type 2/3 users,
    // otherwise the formatted last-seen time, falling back to the status.
    public String getLastSeenText(Context context) {
        // Whether last-seen may be shown is decided by UserContact.isPrivacyAllowed from
        // privacyLastSeen and the whitelist flag; when it refuses, the method returns "".
        if (UserContact.isPrivacyAllowed(privacyLastSeen, isWhiteListed())) {
            // This check comes before the type check, so a never-logged-in status is shown even
            // for type 2 and 3 users.
            if (isStatusCode()) {
                return getStatus();
            }
            if (!isTypeTwo() && !isTypeThree()) {
                if (!TextUtils.isEmpty(getLastSeen())) {
                    // lastSeen is parsed to millis and formatted. If it is empty or the formatted
                    // text is empty, the raw status is shown instead, and that may be null.
                    String formatted = ChatUtils.formatLastSeenAt(AppUtils.parseDateToMillis(getLastSeen()));
                    if (!TextUtils.isEmpty(formatted)) {
                        return String.format(context.getResources().getString(R.string.last_seen_time), formatted);
                    }
                }
                return getStatus();
            }
            return context.getResources().getString(R.string.online);
        }
        return "";
    }

    /**
     * Returns serverName when set, otherwise userId, otherwise phoneNumber. It also writes
     * serverName into userId, so after a call getUserId and equals see the server name: serverName
     * "g1" with userId "u1" leaves userId "g1".
     */
    public String resolveDisplayName() {
        if (hasServerName()) {
            userId = serverName;
        }
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }
        return phoneNumber;
    }

    public String getDisplayName(int userType) {
        // Tries customName, then contactName, then name, then phoneNumber, returning the first
        // non-empty one.
        if (!TextUtils.isEmpty(customName)) {
            return customName;
        }
        if (!TextUtils.isEmpty(contactName)) {
            return contactName;
        }
        if (!TextUtils.isEmpty(this.name)) {
            return this.name;
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        // Reached only when all four are empty, so the result is customName itself, null or "".
        return customName;
    }

    public boolean hasServerName() {
        // Treats both null and "" as absent.
        return !TextUtils.isEmpty(serverName);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getProfileKey() {
        return this.profileKey;
    }

    public String getProfileThumbUrl() {
        return this.profileThumbUrl;
    }

    public void setProfileThumbUrl(String val) {
        // Only sets the field; nothing is persisted here.
        this.profileThumbUrl = val;
    }

    public void setPhotoUri(String val) {
        this.photoUri = val;
    }

    public void setSecondaryName(String val) {
        this.secondaryName = val;
    }

    public void setStatusMessage(String val) {
        this.statusMessage = val;
    }





}
