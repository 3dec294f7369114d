/*
 * Maps group-membership rows, keyed by group id and member id, between a content provider and
 * plain objects that can be passed in a Parcel. Static helpers query the member tables by group or
 * member, turn cursor or ContentValues rows into objects, and delete by member id. Instance
 * methods write one membership back through toContentValues, either at once or as
 * ContentProviderOperations for a batch. Every query and write goes through the content resolver,
 * and most methods catch exceptions and return a default instead of throwing.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;

public class GroupMember implements Parcelable{

    /**
     * Tag passed to LogUtils.logThrowable when insert, update, updateDeleteFlag or getPhone fail.
     */
    private static final String TAG = "r";
    public String phone;
    public String name;
    public String memberId;
    public String groupId;
    public String dateJoined;
    /**
     * Stored as the text "true" or "false" in the isDelete column, which is the form loadMembers
     * filters on.
     */
    public boolean deleted;

    public GroupMember() {
    }
    /**
     * Always returns a non-null object; if no row matches or the query fails, every field stays
     * null, so callers cannot tell "not found" from an empty record.
     */
    public static GroupMember findMember(Context context, String groupId, String memberId){
        GroupMember groupMember = new GroupMember();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {groupId, memberId};
            cursor = context.getContentResolver().query(DatabaseContract.GroupMemberTables.groupMemberUri,
                    null, "groupRefId =? AND memberId =?", selectionArgs, null);
            // Only the first matching row is read; any further rows for the same group and member
            // are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                groupMember.memberId = cursor.getString(cursor.getColumnIndex("memberId"));
                groupMember.groupId = cursor.getString(cursor.getColumnIndex("groupRefId"));
                groupMember.phone = cursor.getString(cursor.getColumnIndex("userPhone"));
                groupMember.name = cursor.getString(cursor.getColumnIndex("userName"));
                groupMember.dateJoined = cursor.getString(cursor.getColumnIndex("dateJoined"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groupMember;
    }
    /**
     * Builds an unsaved membership holding only its two keys; the other fields stay null until
     * set, and toContentValues would write them as null.
     */
    public static GroupMember newMember(String memberId, String groupId) {
        GroupMember groupMember = new GroupMember();
        groupMember.memberId = memberId;
        groupMember.groupId = groupId;
        return groupMember;
    }

    /**
     * Loads the group's members that are not marked deleted, optionally leaving out the current user.
     */
    public static ArrayList<Contact2> loadMembers(String groupId, boolean excludeCurrentUser) {
        ArrayList<Contact2> memberRecords = new ArrayList<>();
        // Boolean.toString(false) yields "false", matching the text toContentValues writes to
        // isDelete; the deletedDate = 0 clause then narrows the rows further.
        String[] selectionArgs = {String.valueOf(groupId), Boolean.toString(false)};
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getApplicationContext().getContentResolver()
                    .query(DatabaseContract.GroupMemberTables.groupMemberDetailsUri, null,
                            "groupRefId =? AND isDelete =? AND deletedDate = 0", selectionArgs, null);
            // If the resolver returns a null cursor, this call throws; the catch below handles it,
            // and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    Contact2 record = Contact2.fromCursor(cursor);
                    // Keeps a record unless it is null or both exclusion conditions hold: with
                    // excludeCurrentUser false every non-null record is kept, and with it true
                    // only records whose user id is not the current user's are kept.
                    if (record != null && (!excludeCurrentUser || !ChatUtils.isCurrentUser(record.getUserId()))) {
                        memberRecords.add(record);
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
        return memberRecords;
    }

    /**
     * Returns the memberId of every row for the group in the details table, with no filter on the
     * delete flag, so removed members are included too.
     */
    public static ArrayList<String> getMemberIds(Context context, String groupId) {
        ArrayList<String> groupMembers = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {String.valueOf(groupId)};
            cursor = context.getContentResolver().query(DatabaseContract.GroupMemberTables.groupMemberDetailsUri,
                    null, "groupRefId =?", selectionArgs, null);

            for (ContentValues member : ChatUtils.cursorToValues(cursor, false)) {
                member.getAsString("adminUserId");
                String memberId = member.getAsString("memberId");
                groupMembers.add(memberId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupMembers;
    }

    /**
     * Converts rows with no database access; for example, a row with an empty userName and name
     * "Team" gives a member named "Team".
     */
    public static ArrayList<GroupMember> fromValues(ArrayList<ContentValues> valuesList) {
        ArrayList<GroupMember> members = new ArrayList<>();
        for (ContentValues values : valuesList) {
            GroupMember groupMember = new GroupMember();
            groupMember.memberId = values.getAsString("memberId");
            groupMember.groupId = values.getAsString("groupRefId");
            groupMember.phone = values.getAsString("userPhone");
            groupMember.name = values.getAsString("userName");
            groupMember.dateJoined = values.getAsString("dateJoined");
            // Fall back to the generic name column when no user name is stored
            if (TextUtils.isEmpty(groupMember.name)) {
                groupMember.name = values.getAsString("name");
            }
            members.add(groupMember);
        }
        return members;
    }

    /**
     * The selection uses only memberId, so this removes that member's rows in every group, not
     * only one group.
     */
    public static void deleteMember(String memberId) {
        try {
            String[] selectionArgs = {memberId};
            App.getInstance().getApplicationContext().getContentResolver()
                    .delete(DatabaseContract.GroupMemberTables.groupMemberUri, "memberId =?", selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the list is not empty and none of its members is the current user.
     */
    public static boolean hasOnlyOtherMembers(ArrayList<GroupMember> members) {
        boolean found = false;
        for (GroupMember groupMember : members) {
            if (ChatUtils.isCurrentUser(groupMember.memberId)) {
                return false;
            }
            found = true;
        }
        return found;
    }

    /**
     * Builds a new list holding the same GroupMember references, so changes to an element show in
     * both lists, while adding or removing entries does not.
     */
    public static ArrayList<GroupMember> copyOf(ArrayList<GroupMember> members) {
        ArrayList<GroupMember> copy = new ArrayList<>();
        for (GroupMember groupMember : members) {
            copy.add(groupMember);
        }
        return copy;
    }

    /**
     * Returns the new row id parsed from the last segment of the URI the provider returns; a null
     * URI, a non-numeric segment or any other exception gives -1.
     */
    public int insert(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = toContentValues();
            Uri uri = contentResolver.insert(DatabaseContract.GroupMemberTables.groupMemberUri, values);
            if (uri != null) {
                return Integer.valueOf(uri.getLastPathSegment());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(TAG, e);
        }
        return -1;
    }

    /**
     * Only builds the insert; nothing is written until the operation is applied, for example in a
     * batch with others.
     */
    public ContentProviderOperation insertOperation() {
        return ContentProviderOperation.newInsert(DatabaseContract.GroupMemberTables.groupMemberUri)
                .withValues(toContentValues()).build();
    }

    /**
     * Matches on groupId and memberId and writes every column from toContentValues, so fields that
     * are null here overwrite stored values with null.
     */
    public ContentProviderOperation updateOperation() {
        ContentValues values = toContentValues();
        String[] selectionArgs = {groupId, memberId};
        return ContentProviderOperation.newUpdate(DatabaseContract.GroupMemberTables.groupMemberUri)
                .withSelection("groupRefId =? AND memberId =?", selectionArgs).withValues(values).build();
    }

    /**
     * Same write as updateOperation but executed at once; failures are printed and logged, and the
     * caller gets no result or error.
     */
    public void update(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] selectionArgs = {groupId, memberId};
            ContentValues values = toContentValues();
            contentResolver.update(DatabaseContract.GroupMemberTables.groupMemberUri, values,
                    "groupRefId =? AND memberId =?", selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(TAG, e);
        }
    }

    /**
     * Unlike the other writes, this does not catch exceptions, so a provider failure reaches the
     * caller; it returns the number of rows removed.
     */
    public int delete(Context context) {
        String[] selectionArgs = {groupId, memberId};
        return context.getContentResolver()
                .delete(DatabaseContract.GroupMemberTables.groupMemberUri, "groupRefId =? AND memberId =?", selectionArgs);
    }

    /**
     * Null fields are put as null values rather than left out, and the keys here must match the
     * column names the query methods read back.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("groupRefId", groupId);
        values.put("memberId", memberId);
        values.put("dateJoined", dateJoined);
        values.put("userName", name);
        values.put("userPhone", phone);
        values.put("isDelete", Boolean.toString(deleted));
        return values;
    }

    /**
     * Writes only the isDelete column for this group and member, leaving the other columns
     * untouched; returns the updated row count, or -1 if an exception occurs.
     */
    public int updateDeleteFlag() {
        try {
            ContentResolver contentResolver = App.getInstance().getApplicationContext().getContentResolver();
            String[] selectionArgs = {groupId, memberId};
            ContentValues values = new ContentValues();
            values.put("isDelete", Boolean.toString(deleted));
            return contentResolver.update(DatabaseContract.GroupMemberTables.groupMemberUri, values,
                    "groupRefId =? AND memberId =?", selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(TAG, e);
            return -1;
        }
    }

    /**
     * Reports whether any row matches this groupId and memberId; a null cursor or a failed query
     * also gives false.
     */
    public boolean exists() {
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getApplicationContext().getContentResolver()
                    .query(DatabaseContract.GroupMemberTables.groupMemberUri, null,
                            "groupRefId =? AND memberId =?", new String[]{groupId, memberId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Resolves the member's phone number from contacts, the stored field or the member details table.
     */
    public String getPhone() {
        String result = UserContact.getPhoneNumber(App.getInstance().getApplicationContext(), memberId);
        if (TextUtils.isEmpty(result)) {
            result = phone;
        }
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        String[] selectionArgs = {groupId, memberId};
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getApplicationContext().getContentResolver()
                    .query(DatabaseContract.GroupMemberTables.groupMemberDetailsUri, null,
                            "groupRefId =? AND memberId =?", selectionArgs, null);
            // Only reached when both earlier sources were empty; if no row is found, result stays
            // as the empty value from the earlier steps.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("userPhone"));
            }
            cursor.close();
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * No file descriptors are written, so no special content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.phone);
        dest.writeString(this.name);
        dest.writeString(this.memberId);
        dest.writeString(this.groupId);
        dest.writeString(this.dateJoined);
    }


    /**
     * Rebuilds a member from a Parcel written by writeToParcel, reading the five strings back in
     * the order they were written.
     */
    public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel source) {
            GroupMember member = new GroupMember();
            member.phone = source.readString();
            member.name = source.readString();
            member.memberId = source.readString();
            member.groupId = source.readString();
            member.dateJoined = source.readString();
            return member;
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };


    /**
     * Sorts by name ignoring case, so "alice" comes before "Bob"; both names must be non-null,
     * because compareToIgnoreCase is called on lhs.name with rhs.name as its argument.
     */
    public static Comparator<GroupMember> NAME_COMPARATOR = new Comparator<GroupMember>() {
        @Override
        public int compare(GroupMember lhs, GroupMember rhs) {
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    };

}
