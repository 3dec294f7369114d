/*
 * Represents a chat group stored through the app's content provider and converts it between
 * provider rows, JSON sync payloads, list items and Parcels. Rows are copied into ContentValues
 * and turned into a Group by fromContentValues, after which rows from the group-member details
 * table are attached, either all of them or a capped number ordered by name. Writes go the other
 * way through toContentValues: insertGroup stores the group row and then bulk-inserts its members,
 * while updateInDb sends the group update and the member inserts or updates as one batch. Static
 * helpers query or patch single columns by groupId, mostly scoped to the signed-in user's org and
 * membership. Removal clears the group row, its member rows, its recent-chat entry and its chat
 * history together.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.fragments.SelectContactFragment3;
import com.synomex.scroll.Displayable;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

/**
 * Equality and hashing use only groupId, so sets such as the LinkedHashSet in loadGroupsForMember
 * keep one Group per id even when two instances were loaded separately.
 */
public class Group implements Parcelable {
    private static final String logTag;

    /**
     * Filled from the member details table by loadMembersFromDb or loadMembersLimited, or by
     * createFromParcel. getMemberNames, getUnblockedMemberIds and writeToParcel iterate it, so it
     * must be set before they run.
     */
    public ArrayList<GroupMember> members;
    /**
     * Not written by toContentValues or the Parcel methods; loadGroupList copies it into
     * Contact2.isHidden.
     */
    public boolean isSelected;
    public String orgId;
    public String groupId;
    public String adminUserId;
    public String description;
    public String groupName;
    public String createdAt;
    public String imageUpdateDate;
    /**
     * Not stored in the database; syncFromJson removes any parsed group with this flag set instead
     * of saving it.
     */
    public boolean isLocal;
    /**
     * Stored in the allowedTransmissionMediumTypes column; updateFields writes it only when it is
     * non-empty.
     */
    public String allowedMediumTypes;
    public boolean isPublic;
    public boolean isAcknowledged;
    public String profilePic;
    public String profileKey;
    public boolean isMuted;
    /**
     * Stays -1 until the group is read from a row or insertGroup parses the id the provider
     * assigned; insertGroup returns this value.
     */
    public int rowId = -1;
    public String profileThumbUrl;
    public String updateProfileThumbnail;
    public String updateProfileKey;
    /**
     * Read as 0 when the lastUpdateGroupProfileDate column is null.
     */
    public long lastProfileUpdate;
    /**
     * Epoch milliseconds; isMuteActive subtracts it from System.currentTimeMillis() to find how
     * long the mute has run.
     */
    public long muteStartTime;
    /**
     * Read as -1 when the column is null; clearMute resets it to -1. Types 0 to 2 are timed in
     * isMuteActive and type 3 is treated by isGroupMuted as having no expiry.
     */
    public int muteTimeType;
    public boolean isFavorite;

    /**
     * Maps column names to fields; the keys match those written by toContentValues plus _id.
     * Nullable long and integer columns fall back to defaults: 0 for the two time columns and -1
     * for the mute type.
     */
    public static Group fromContentValues(ContentValues values) {
        Group group = new Group();
        group.rowId = values.getAsInteger("_id");
        group.orgId = values.getAsString("orgID");
        group.groupName = values.getAsString("groupName");
        group.groupId = values.getAsString("groupId");
        group.imageUpdateDate = values.getAsString("imageUpdateDate");
        group.createdAt = values.getAsString("createdAt");
        group.adminUserId = values.getAsString("adminUserId");
        group.profilePic = values.getAsString("groupProfilePic");
        group.allowedMediumTypes = values.getAsString("allowedTransmissionMediumTypes");
        // isPublic and isAcknowledge are stored as the strings "true" or "false";
        // ContentValues.getAsBoolean parses such a string back into a Boolean.
        group.isPublic = values.getAsBoolean("isPublic").booleanValue();
        group.isAcknowledged = values.getAsBoolean("isAcknowledge").booleanValue();
        group.profileKey = values.getAsString("groupProfileKey");
        group.updateProfileKey = values.getAsString("updateGroupProfileKey");
        group.updateProfileThumbnail = values.getAsString("updateGroupProfileThumbnail");
        Long lastUpdateTime = values.getAsLong("lastUpdateGroupProfileDate");
        if (lastUpdateTime == null) {
            lastUpdateTime = 0L;
        }
        group.lastProfileUpdate = lastUpdateTime;
        group.profileThumbUrl = values.getAsString("groupProfileThumbURL");
        // Mute and favorite flags are stored as 1 or 0 integers, so any value other than 1 reads
        // as false.
        group.isMuted = values.getAsInteger("isMuteNotification") == 1;
        Integer muteTimeType = values.getAsInteger("muteForTimeType");
        if (muteTimeType == null) {
            muteTimeType = -1;
        }
        group.muteTimeType = muteTimeType;
        // A missing start time becomes 0, which makes isMuteActive measure the elapsed time from
        // the epoch and so report a timed mute as expired.
        Long startMuteTime = values.getAsLong("startMuteTime");
        if (startMuteTime == null) {
            startMuteTime = 0L;
        }
        group.muteStartTime = startMuteTime;
        group.isFavorite = values.getAsInteger("isFavorite") == 1;
        return group;
    }

    /**
     * Copies the cursor's current row without moving the cursor, so it can run inside a caller's
     * do/while loop; it then issues a second query that loads every member of the group.
     */
    public static Group fromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        Group group = fromContentValues(contentValues);
        group.loadMembersFromDb(App.getInstance().getApplicationContext());
        return group;
    }
    /**
     * Same as fromCursor but reads at most loadMemberCountLimit members, ordered by name;
     * groupByInitial passes 10.
     */
    public static Group fromCursorLimited(Cursor cursor, int loadMemberCountLimit) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        Group group = fromContentValues(contentValues);
        group.loadMembersLimited(App.getInstance().getApplicationContext(), loadMemberCountLimit);
        return group;
    }

    /**
     * Returns the first row whose groupId matches, with all members loaded, or null when no row
     * matches or the query throws; the cursor is closed on each path.
     */
    public static Group findByGroupId(String groupId) {
        Group group = null;
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getApplicationContext().getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, "groupId =?", new String[]{String.valueOf(groupId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                group = fromContentValues(contentValues);
                group.loadMembersFromDb(App.getInstance().getApplicationContext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(logTag, e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return group;
    }

    /**
     * Builds Contact2 list items for groups of the current org, sorted by lower-cased name. With
     * isPublic true it lists every public group of the org whether or not the user belongs to it;
     * with false it lists only private groups that have a GroupMember row for the current user.
     * Several Contact2 fields carry group data under other names: isBlocked holds
     * isCurrentUserMember, timestamp the mute start, syncState the mute type, isHidden the
     * selection flag and isChecked the public flag.
     */
    public static ArrayList<Contact2> loadGroupList(Context context, boolean isPublic) {
        ArrayList<Contact2> arrayList = null;
        Cursor cursor = null;
        try {
            String whereClause;
            String[] whereArgs;
            arrayList = new ArrayList<Contact2>();
            if (isPublic) {
                // The flag is bound as "true" or "false" because toContentValues stores isPublic
                // in that form.
                whereArgs = new String[]{Boolean.toString(isPublic), AuthenticatedUser.getInstance().getOrgId()};
                whereClause = "isPublic =? AND orgID =?";
            } else {
                whereClause = "isPublic =? AND orgID =?" + " AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
                whereArgs = new String[]{Boolean.toString(isPublic), AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId()};
            }
            // Calling loadInBackground directly runs the query synchronously on the calling thread
            // instead of through a LoaderManager.
            cursor = new CursorLoader(context, DatabaseContract.GroupTable.groupUri, null, whereClause, whereArgs, "LOWER(groupName) Asc").loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Group group = Group.fromCursor(cursor);
                    if (group != null) {
                        Contact2 groupContact = new Contact2();
                        groupContact.userId = group.groupId;
                        groupContact.isSelected = true;
                        groupContact.serverName = group.groupId;
                        groupContact.name = group.groupName;
                        // getMemberNames needs the full member list, which fromCursor has just
                        // loaded for this row.
                        groupContact.status = group.getMemberNames();
                        groupContact.profileThumbUrl = group.profileThumbUrl;
                        groupContact.isHidden = group.isSelected;
                        groupContact.isChecked = group.isPublic;
                        groupContact.photoUri = group.profilePic;
                        groupContact.isBlocked = group.isCurrentUserMember();
                        groupContact.timestamp = group.muteStartTime;
                        groupContact.syncState = group.muteTimeType;
                        arrayList.add(groupContact);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return arrayList;
    }

    /**
     * Returns every group of the current org that has a member row for memberId, each with its
     * full member list, deduplicated by groupId through equals and hashCode. An empty set is
     * returned when the signed-in user has no org id or user id, and also when the query throws.
     */
    public static Set<Group> loadGroupsForMember(Context context, String memberId) {
        Set<Group> uniqueGroups = new LinkedHashSet<Group>();
        Cursor cursor = null;
        try {
            if (AuthenticatedUser.getInstance().getOrgId() == null) {
                return uniqueGroups;
            }
            if (AuthenticatedUser.getInstance().getUserId() == null) {
                return uniqueGroups;
            }
            // queryMemberGroups scopes the query by the signed-in user's org even when memberId
            // belongs to another user.
            cursor = queryMemberGroups(context, memberId);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    Group group = Group.fromContentValues(contentValues);
                    group.loadMembersFromDb(App.getInstance().getApplicationContext());
                    if (group != null) {
                        uniqueGroups.add(group);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return uniqueGroups;
    }

    /**
     * Replaces the members field with at most memberLimitCount members, sorted by name.
     */
    private void loadMembersLimited(Context context, int memberLimitCount) {
        ArrayList<ContentValues> values = queryMemberValuesLimited(context, memberLimitCount);
        members = GroupMember.fromValues(values);
    }
    /**
     * Deduplicates by memberId, stamps each member with the given groupId and inserts all rows in
     * one bulkInsert; a null list writes nothing. The parameter shadows the field, so the
     * deduplicated copy is what gets saved while the field keeps its original entries.
     */
    private void saveMembers(Context context, String groupId, ArrayList<GroupMember> members) {
        if (members == null) return;
        members = dedupeMembers(members);
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues[] values = new ContentValues[members.size()];
        for (int i = 0; i < members.size(); i++) {
            GroupMember member = members.get(i);
            member.groupId = groupId;
            values[i] = member.toContentValues();
        }
        contentResolver.bulkInsert(DatabaseContract.GroupMemberTables.groupMemberUri, values);
    }

    /**
     * Turns the group's activity array into chat messages, returning at once when the payload has
     * no activity key.
     */
    public static void syncActivities(Group group, JSONObject objGroup) throws JSONException {
        if (!objGroup.has("activity")) return;
        JSONArray jsonArray = objGroup.getJSONArray("activity");
        if (jsonArray == null) return;
        // Walks from the last array element to the first; entries that are null or that
        // ActivityMessage.fromJson cannot parse are skipped rather than stopping the loop.
        for (int i = jsonArray.length() - 1; i > -1; i--) {
            JSONObject objActivity = jsonArray.getJSONObject(i);
            if (objActivity == null) continue;
            ActivityMessage activityMessage = ActivityMessage.fromJson(objActivity);
            if (activityMessage == null) continue;

            // An activity without an affected user is attributed to its sender when that is the current user
            if (activityMessage.getAffectedUserId() == null && ChatUtils.isCurrentUser(activityMessage.getSenderUserId())) {
                activityMessage.setAffectedUserId(activityMessage.getSenderUserId());
            }
            ChatMessage.insertFromJsonWithSender(group.groupId, group.groupName, activityMessage);
        }
    }

    /**
     * Applies one group from a server payload to the local database. A parsed group marked local
     * is removed, and so is an existing private group for which GroupMember.hasOnlyOtherMembers
     * holds; a new private group in that state is not stored. Otherwise a new group is inserted
     * with a copy of its members, an existing one is updated in place, and the activities are
     * replayed only once the row is stored.
     */
    public static void syncFromJson(JSONObject objGroup) throws JSONException {
        Group group = GroupService.parseGroup(objGroup);
        boolean hasMembers = GroupMember.hasOnlyOtherMembers(group.members);
        boolean itExisted = Group.groupExists(group.groupId);

        // && binds tighter than ||, so the condition reads (existed and flag set and private) or
        // local.
        if ((itExisted && hasMembers && !group.isPublic || group.isLocal)) {
            removeGroup(App.getInstance().getApplicationContext(), group.groupId);
            return;
        }

        // Reached when the group is new or public, so this return drops a new private group with
        // the flag set.
        if (hasMembers && !group.isPublic) return;

        if (!itExisted) {
            group.members = GroupMember.copyOf(group.members);
            // A row id of 0 or less means the insert failed or was refused, for example a public
            // group for a customer, so the activities are skipped.
            if (group.insertGroup(App.getInstance().getApplicationContext()) <= 0) return;
        } else {
            group.updateInDb(App.getInstance().getApplicationContext());
        }
        syncActivities(group, objGroup);
    }

    // Mute durations by type: 0 = 8 hours, 1 = 7 days, 2 = 364 days
    public static boolean isMuteActive(int muteTimeType, long muteStartTime) {
        long muteDuration = 0;
        if (muteTimeType == 0) {
            muteDuration = 28800000;
        } else if (muteTimeType == 1) {
            muteDuration = 604800000;
        } else if (muteTimeType == 2) {
            muteDuration = 31449600000L;
        }
        // Example: type 1 started three days ago gives 259200000 ms elapsed, which is under
        // 604800000, so the mute is active. Any other type keeps a duration of 0, so the result is
        // true only when the start time lies in the future.
        return System.currentTimeMillis() - muteStartTime < muteDuration;
    }

    /**
     * Sets the favorite flag, 1 or 0, on the group's row in the current org. Returns true only if
     * at least one row changed, and false when nothing matches or the update throws.
     */
    public static boolean updateFavorite(Context context, String groupId, int isFavorite) {
        try {
            String[] selecionArgs = {AuthenticatedUser.getInstance().getOrgId(), groupId};
            String where = "orgID =? AND groupId =?";
            ContentValues contentValues = new ContentValues();
            contentValues.put("isFavorite", isFavorite);
            int value = context.getContentResolver().update(DatabaseContract.GroupTable.groupUri, contentValues, where, selecionArgs);
            if (value > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renames every row with this groupId, without an org filter; true only if at least one row
     * changed.
     */
    public static boolean updateGroupName(String groupId, String groupName) {
        try {
            String[] selecionArgs = {groupId};
            String where = "groupId =?";
            ContentValues contentValues = new ContentValues();
            contentValues.put("groupName", groupName);
            int value = App.getInstance().getApplicationContext().getContentResolver().update(DatabaseContract.GroupTable.groupUri, contentValues, where, selecionArgs);
            if (value > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the image timestamp and the picture URL together, so the two columns stay in step;
     * true only if a row changed.
     */
    public static boolean updateGroupImage(String groupId, String timeStamp, String profileImageUrl) {
        try {
            String[] selecionArgs = {groupId};
            String where = "groupId= ?";
            ContentValues contentValues = new ContentValues();
            contentValues.put("imageUpdateDate", timeStamp);
            contentValues.put("groupProfilePic", profileImageUrl);
            int value = App.getInstance().getApplicationContext().getContentResolver().update(DatabaseContract.GroupTable.groupUri, contentValues, where, selecionArgs);
            if (value > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads adminUserId from the first row with this groupId; null when no row matches or the
     * query throws.
     */
    public static String getAdminUserId(String groupId) {
        Cursor cursor = null;
        String adminUserId = null;
        try {
            String[] selecionArgs = {groupId};
            String where = "groupId =?";
            cursor = App.getInstance().getApplicationContext().getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, where, selecionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                adminUserId = cursor.getString(cursor.getColumnIndex("adminUserId"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return adminUserId;
    }

    /**
     * Members are rows of the details view whose isDelete column holds "false" and whose
     * deletedDate is 0. The limit travels inside the sort-order argument, e.g. limitCount 10 gives
     * "name ASC LIMIT 10", which depends on the provider placing sortOrder at the end of its SQL.
     * Returns null if the query throws.
     */
    private ArrayList<ContentValues> queryMemberValuesLimited(Context context, int limitCount) {
        Cursor cursor = null;
        try {
            String[] selecionArgs = {String.valueOf(groupId), Boolean.toString(false)};
            String where = "groupRefId =?" + " AND isDelete =?" + " AND deletedDate = 0";
            cursor = context.getContentResolver().query(DatabaseContract.GroupMemberTables.groupMemberDetailsUri, null, where, selecionArgs, "name ASC LIMIT " + limitCount);
            ArrayList<ContentValues> list = ChatUtils.cursorToValues(cursor, true);
            if (cursor == null) return list;
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return null;
    }

    /**
     * Buckets groups by the lower-cased first letter of their name; names that are empty or start
     * with a non-letter, such as "9ers" or "#ops", go into the "" bucket. Each group loads at most
     * 10 members. Within a bucket groups keep cursor order, and the buckets are then re-keyed into
     * a TreeMap ordered by SelectContactFragment3.NAME_COMPARATOR.
     */
    public static TreeMap<String, ArrayList<Group>> groupByInitial(Cursor cursor) {
        LinkedHashMap<String, ArrayList<Group>> map = new LinkedHashMap<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Group item = fromCursorLimited(cursor, 10);
                // continue inside a do/while still evaluates moveToNext, so a skipped row does not
                // stall the loop.
                if (item == null) continue;
                String initial = AppUtils.isEmpty(item.groupName) ? "" : String.valueOf(item.groupName.charAt(0)).toLowerCase();
                if (TextUtils.isEmpty(initial) || !Character.isLetter(initial.charAt(0))) {
                    initial = "";
                }
                if (map.containsKey(initial)) {
                    map.get(initial).add(item);
                } else {
                    ArrayList<Group> items = new ArrayList<>();
                    items.add(item);
                    map.put(initial, items);
                }
            } while (cursor.moveToNext());
        }
        TreeMap<String, ArrayList<Group>> sortedMap = new TreeMap<>(SelectContactFragment3.NAME_COMPARATOR);
        sortedMap.putAll(map);
        return sortedMap;
    }

    /**
     * Deletes every local trace of a group in a fixed order: pending tasks for it are notified
     * first, then the group row, its member rows, its recent-chat record and its chat history go.
     * An exception in any step is logged and stops the steps after it.
     */
    public static void removeGroup(Context context, String groupId) {
        int deletedRowId;
        try {
            ChatMessage.notifyPendingTasks(groupId);

            String where = "groupId =?";
            String[] args = new String[]{groupId};
            deletedRowId = context.getContentResolver().delete(DatabaseContract.GroupTable.groupUri, where, args);
            LogUtils.info(logTag + ": Group :: removeGroup :: Deleted row Id :" +  deletedRowId);

            where = "groupRefId =?";
            // Member rows link to their group through groupRefId rather than groupId.
            context.getContentResolver().delete(DatabaseContract.GroupMemberTables.groupMemberUri,  where, new String[]{groupId});

            RecentChat.removeGroupRecord(groupId);
            ChatMessage.deleteSelectedUsersChatHistory(context, groupId, true);
        } catch (Exception e) {
            KinsisLogger.logDebug("Group :: removeGroupFromDB : Exception = " + e.getMessage());
            e.printStackTrace();
            LogUtils.logThrowable(logTag, e);
        }

    }

    /**
     * Sets the admin on every row with this groupId; the update count is not checked and
     * exceptions are only printed.
     */
    public static void updateAdminUserId(String groupId, String adminUserId) {
        try {
            String[] selecionArgs = {groupId};
            String where = "groupId= ?";
            ContentValues contentValues = new ContentValues();
            contentValues.put("adminUserId", adminUserId);
            App.getInstance().getApplicationContext().getContentResolver().update(DatabaseContract.GroupTable.groupUri, contentValues, where, selecionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the signed-in user's groups through loadGroupsForMember; a null context throws
     * IllegalArgumentException before any query.
     */
    public static Set<Group> loadAllGroups(Context context) throws Exception {
        if (context == null) throw new IllegalArgumentException("Invalid context");
        AuthenticatedUser currentUser = AuthenticatedUser.getInstance();
        return loadGroupsForMember(context, currentUser.getUserId());
    }

    /**
     * Leaves or deletes a group by id. For a public group only the current user's membership row,
     * the mute settings, the recent-chat entry and the history are cleared, so the group row
     * stays; a private group is removed entirely through removeGroup. Blank ids and unknown groups
     * do nothing, and group-people listeners are notified only when the group was found.
     */
    public static void removeGroupOrLeave(Context context, String groupId) {
        try {
            if (TextUtils.isEmpty(groupId)) return;
            Group group = findByGroupId(groupId);
            if (group != null) {
                if (group.isPublic) {
                    group.removeMemberFromDb(context, AuthenticatedUser.getInstance().getUserId());
                    // clearMute writes the whole group through updateInDb, which for a public
                    // group updates only the group row.
                    group.clearMute(context);
                    RecentChat.removeGroupRecord(groupId);
                    ChatMessage.deleteSelectedUsersChatHistory(context, groupId, true);
                    // Sends the list-refresh broadcast only on this public path.
                    App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_REFRESH_LIST"));
                } else {
                    removeGroup(context, groupId);
                }
                ChatManager.notifyGroupPeopleUpdate(context);
            }

        } catch (Exception e) {
            KinsisLogger.logDebug("Group :: removeGroupOrLeaveBroadcastFromDB : Exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * True when at least one row has this groupId; false when none does or the query throws. The
     * finally block closes the cursor on every path.
     */
    public static boolean groupExists(String groupId) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            String where = "groupId= ?";
            String[] selectionArgs = {groupId};
            cursor = App.getInstance().getApplicationContext().getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, where, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    exists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Collects the ids of every group in the current org. Returns null when the query yields no
     * cursor or no rows, and an array otherwise; if an exception occurs partway, the ids read so
     * far are returned.
     */
    public static JSONArray getGroupIdsAsJson(Context context) throws Exception {
        if (context == null) throw new IllegalArgumentException("Invalid context");
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            String[] proj = {"groupId"};
            String whereClause = "orgID =?";
            cursor = context.getContentResolver().query(
                    DatabaseContract.GroupTable.groupUri,
                    proj, whereClause,
                    new String[]{AuthenticatedUser.getInstance().getOrgId()}, null);
            // On a fresh cursor moveToNext moves to the first row, so this both tests for rows and
            // positions the cursor for the do/while.
            if (cursor == null || !cursor.moveToNext()) return null;
            do {
                String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                jsonArray.put(groupId);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Returns the name from the first row with this groupId, or the initial empty value when no
     * row matches or the query throws.
     */
    public static String getGroupName(Context context, String groupId) {
        String groupName = "";
        Cursor cursor = null;
        try {
            String whereClause = "groupId =?";
            String[] whereArgs = new String[]{groupId};
            cursor = context.getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, whereClause, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                groupName = cursor.getString(cursor.getColumnIndex("groupName"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return groupName;
    }

    /**
     * Returns the stored picture URL of the first matching row, or null when no row matches or the
     * query throws.
     */
    public static String getGroupProfilePic(Context context, String groupId) {
        String profileImageUrl = null;
        Cursor cursor = null;
        try {
            String whereClause = "groupId =?";
            String[] whereArgs = new String[]{groupId};
            cursor = context.getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, whereClause, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                profileImageUrl = cursor.getString(cursor.getColumnIndex("groupProfilePic"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return profileImageUrl;
    }

    /**
     * Wraps each favorite group of the current org in a ListItemWrapper, with its full member
     * list. No sort order is passed, so rows arrive in the provider's default order.
     */
    public static ArrayList<Displayable> loadFavoriteGroups(Context context) {
        ArrayList<Displayable> arrayList = null;
        Cursor cursor = null;
        try {
            arrayList = new ArrayList<Displayable>();
            String whereClause = "orgID =?" + " AND isFavorite = 1";
            String[] whereArgs = new String[]{AuthenticatedUser.getInstance().getOrgId()};
            cursor = new CursorLoader(context, DatabaseContract.GroupTable.groupUri, null, whereClause, whereArgs, null).loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Group group = fromCursor(cursor);
                    Displayable item = new ListItemWrapper(group);
                    arrayList.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return arrayList;
    }

    /**
     * Lists groups of the current org in which the current user has a member row, sorted
     * case-insensitively by name. Customers see only private groups. Returns an empty list when
     * the user has no org id or user id; a null context throws IllegalArgumentException before any
     * query.
     */
    public static ArrayList<Contact2> loadGroupItems(Context context) {
        ArrayList<Contact2> arrayList = new ArrayList<Contact2>();
        Group group = null;
        if (context == null) throw new IllegalArgumentException("Invalid context");
        Cursor cursor = null;
        try {
            if (AuthenticatedUser.getInstance().getOrgId() == null) return arrayList;
            if (AuthenticatedUser.getInstance().getUserId() == null) return arrayList;

            String whereClause = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
            String[] whereArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId()};

            // The customer query adds isPublic = "false", matching insertGroup, which refuses
            // public groups for customers.
            if (AuthenticatedUser.getInstance().isCustomer()) {
                whereClause = "orgID =?" +
                        " AND groupId IN " +
                        "(SELECT GroupMember.groupRefId" +
                        " FROM GroupMember" +
                        " WHERE GroupMember.memberId =?" +
                        ")" + " AND " + "isPublic" + " =?";

                whereArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false)};
            }
            cursor = context.getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, whereClause, whereArgs, "LOWER(groupName) Asc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    group = fromCursor(cursor);
                    if (group != null) {
                        Contact2 groupContact = new Contact2();
                        groupContact.userId = group.groupId;
                        groupContact.isSelected = true;
                        groupContact.serverName = group.groupId;
                        groupContact.favorite = group.isFavorite;
                        groupContact.name = group.groupName;
                        groupContact.status = group.getMemberNames();
                        groupContact.profileThumbUrl = group.profileThumbUrl;
                        arrayList.add(groupContact);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return arrayList;
    }

    /**
     * A group reads as muted if its isMuteNotification flag is 1, if its mute type is 3, which has
     * no expiry here, or if a timed mute is still running per isMuteActive. Example: type 0
     * started 9 hours ago is 32400000 ms elapsed, over 28800000, so only the flag or type 3 can
     * keep it muted. An unknown group or a query failure yields false.
     */
    public static boolean isGroupMuted(Context context, String gId) {
        Cursor c = null;
        boolean muted = false;
        try {
            String where = "groupId =?";
            String[] cols = new String[]{"isMuteNotification", "muteForTimeType", "startMuteTime"};
            String[] args = new String[]{gId};
            c = context.getContentResolver().query(DatabaseContract.GroupTable.groupUri, cols, where, args, null);
            if (c != null && c.moveToFirst()) {
                int isMute = c.getInt(c.getColumnIndex("isMuteNotification"));
                if (isMute == 1) {
                    muted = true;
                }
                int muteType = c.getInt(c.getColumnIndex("muteForTimeType"));
                long muteStartTime = c.getLong(c.getColumnIndex("startMuteTime"));
                if (muteType == 3 || isMuteActive(muteType, muteStartTime)) {
                    muted = true;
                }

            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
        return muted;
    }

    /**
     * Returns an open cursor over groups of the current org that have a member row for memberId;
     * the caller must close it.
     */
    public static Cursor queryMemberGroups(Context context, String memberId) {
        String where = "orgID =?" + " AND groupId IN " + "(SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
        String[] whereArgs = {AuthenticatedUser.getInstance().getOrgId(), memberId};
        return context.getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, where, whereArgs, null);
    }

    /**
     * Produces the same list as loadGroupItems, with the same org, membership and customer filters
     * and the same mapping to Contact2.
     */
    public static ArrayList<Contact2> loadGroupListItems(Context context) {
        ArrayList<Contact2> arrayList = new ArrayList<Contact2>();
        Group group = null;
        if (context == null) throw new IllegalArgumentException("Invalid context");
        Cursor cursor = null;
        try {
            if (AuthenticatedUser.getInstance().getOrgId() == null) return arrayList;
            if (AuthenticatedUser.getInstance().getUserId() == null) return arrayList;

            String whereClause = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
            String[] whereArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId()};

            if (AuthenticatedUser.getInstance().isCustomer()) {
                whereClause = "orgID =?" +
                        " AND groupId IN " +
                        "(SELECT GroupMember.groupRefId" +
                        " FROM GroupMember" +
                        " WHERE GroupMember.memberId =?" +
                        ")" + " AND " + "isPublic" + " =?";

                whereArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false)};
            }
            cursor = context.getContentResolver().query(DatabaseContract.GroupTable.groupUri, null, whereClause, whereArgs, "LOWER(groupName) Asc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    group = fromCursor(cursor);
                    if (group != null) {
                        Contact2 app = new Contact2();
                        app.userId = group.groupId;
                        app.isSelected = true;
                        app.serverName = group.groupId;
                        app.favorite = group.isFavorite;
                        app.name = group.groupName;
                        app.status = group.getMemberNames();
                        app.profileThumbUrl = group.profileThumbUrl;
                        arrayList.add(app);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return arrayList;
    }

    /**
     * Stamps each member with this group's id, then emits an update when member.exists() reports a
     * stored row and an insert otherwise. updateInDb applies these after the group update in the
     * same batch.
     */
    private ArrayList<ContentProviderOperation> buildMemberOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if (members != null) {
            for (GroupMember member : members) {
                member.groupId = groupId;
                operations.add(member.exists() ? member.updateOperation() : member.insertOperation());
            }
        }
        return operations;
    }

    /**
     * Replaces the members field with every non-deleted member of this group; queryMemberValues
     * uses groupId, so groupId must be set first.
     */
    private void loadMembersFromDb(Context context) {
        ArrayList<ContentValues> values = queryMemberValues(context);
        members = GroupMember.fromValues(values);
    }

    /**
     * Produces the column set for inserts and updates. _id is left out so the provider assigns it,
     * and description, isSelected and isLocal are not stored. isPublic and isAcknowledge go in as
     * "true" or "false" strings while the mute and favorite flags go in as 1 or 0, and queries
     * elsewhere compare against those same forms.
     */
    private ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("groupName", groupName);
        cv.put("groupId", groupId);
        cv.put("createdAt", createdAt);
        cv.put("imageUpdateDate", imageUpdateDate);
        cv.put("adminUserId", adminUserId);
        cv.put("allowedTransmissionMediumTypes", allowedMediumTypes);
        cv.put("orgID", orgId);
        cv.put("isPublic", Boolean.toString(isPublic));
        cv.put("isAcknowledge", Boolean.toString(isAcknowledged));
        cv.put("groupProfileThumbURL", profileThumbUrl);
        cv.put("groupProfileKey", profileKey);
        cv.put("updateGroupProfileKey", updateProfileKey);
        cv.put("updateGroupProfileThumbnail", updateProfileThumbnail);
        cv.put("lastUpdateGroupProfileDate", lastProfileUpdate);
        cv.put("isMuteNotification", (isMuted ? 1 : 0));
        cv.put("muteForTimeType", muteTimeType);
        cv.put("startMuteTime", muteStartTime);
        cv.put("isFavorite", (isFavorite ? 1 : 0));
        return cv;
    }

    /**
     * Same member query as queryMemberValuesLimited without a limit or sort order; returns null if
     * the query throws.
     */
    private ArrayList<ContentValues> queryMemberValues(Context context) {
        Cursor cursor = null;
        try {
            String where = "groupRefId =?" + " AND isDelete =?" + " AND deletedDate = 0";
            String[] args = {String.valueOf(groupId), Boolean.toString(false)};
            cursor = context.getContentResolver().query(DatabaseContract.GroupMemberTables.groupMemberDetailsUri, null,
                    where,
                    args, null);
            ArrayList<ContentValues> list = ChatUtils.cursorToValues(cursor, true);
            if (cursor == null) return list;
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return null;
    }

    /**
     * Inserts the group row and then its members, returning the new row id or -1. Customers may
     * not store public groups. If the provider returns no URI, rowId is returned as it was, which
     * is -1 for a freshly parsed group.
     */
    public int insertGroup(Context context) {
        try {
            if (AuthenticatedUser.getInstance().isCustomer() && isPublic) return -1;
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(DatabaseContract.GroupTable.groupUri, toContentValues());
            if (uri != null) {
                // The id is the last path segment of the returned URI, e.g. a URI ending in /42
                // gives 42; a non-numeric segment throws and is caught below.
                rowId = Integer.valueOf(uri.getLastPathSegment());
                saveMembers(context, groupId, members);
                // The recent-chat list is updated for private groups, and for public groups only
                // when the current user administers or belongs to them.
                boolean canUpdate = !isPublic || isAdmin() || isCurrentUserMember();
                if (canUpdate) {
                    RecentChat.updateGroupChat(context, this, false);
                }
            }
            return rowId;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(logTag, e);
        }
        return -1;
    }

    /**
     * Keeps the first member seen for each memberId and drops later ones, preserving order; e.g.
     * ids [a, b, a] give [a, b]. The lookup scans a list, so cost grows with the square of the
     * member count.
     */
    public ArrayList<GroupMember> dedupeMembers(List<GroupMember> nonUniqueMembers) {
        ArrayList<GroupMember> listOfUniqueMembers = new ArrayList<GroupMember>();
        ArrayList<String> listOfAddedUserIds = new ArrayList<String>();
        for (GroupMember nonUniqueMember : nonUniqueMembers) {
            if (!listOfAddedUserIds.contains(nonUniqueMember.memberId)) {
                listOfUniqueMembers.add(nonUniqueMember);
                listOfAddedUserIds.add(nonUniqueMember.memberId);
            }
        }
        return listOfUniqueMembers;
    }

    /**
     * Inserts each member of the passed group that has a memberId; an exception stops the loop and
     * leaves the members inserted so far in place.
     */
    public void refreshMembers(Context context, JSONObject objGroup, Group group) {
        try {
            ArrayList<GroupMember> newMembers = group.members;
            for (GroupMember member : newMembers) {
                if (member.memberId == null) continue;
                member.insert(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the signed-in user's id equals adminUserId; a group with no admin id is never
     * administered.
     */
    public boolean isAdmin() {
        AuthenticatedUser currentUser = AuthenticatedUser.getInstance();
        if (adminUserId == null) return false;
        return (currentUser.getUserId().equals(adminUserId));
    }

    /**
     * Builds an update for every row with this groupId, writing all columns from toContentValues;
     * rowId plays no part in the selection.
     */
    public ContentProviderOperation buildUpdateOperation() {
        return ContentProviderOperation.newUpdate(DatabaseContract.GroupTable.groupUri).withSelection("groupId =?", new String[]{groupId}).withValues(toContentValues()).build();
    }

    /**
     * Applies the group update and, for a private group with loaded members, the member inserts or
     * updates in one provider batch under the authority "com.alphabiov3.database", which must
     * match the provider serving these URIs. When hasOnlyOtherMembers holds for a private group
     * the group is removed instead and nothing else is written. A public group writes only its own
     * row. Listeners are notified only after the batch succeeds.
     */
    public void updateInDb(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(this.buildUpdateOperation());
            if (!isPublic && members != null) {
                if (GroupMember.hasOnlyOtherMembers(members)) {
                    removeGroup(context, groupId);
                    return;
                }
                operations.addAll(buildMemberOperations());
            }
            contentResolver.applyBatch("com.alphabiov3.database", operations);
            ChatManager.notifyGroupPeopleUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(logTag, e);
        }
    }

    /**
     * Pushes the current imageUpdateDate and profilePic to the row through updateGroupImage.
     */
    public boolean updateProfileImage() {
        return Group.updateGroupImage(groupId, imageUpdateDate, profilePic);
    }

    /**
     * Writes only the fields that are set: name and image date when non-null, medium types when
     * non-empty. Returns the updated row count, or -1 if the update throws.
     */
    public int updateFields() {
        try {
            String[] selecionArgs = {groupId};
            String where = "groupId= ?";
            ContentValues contentValues = new ContentValues();
            if (groupName != null) {
                contentValues.put("groupName", groupName);
            }
            if (imageUpdateDate != null) {
                contentValues.put("imageUpdateDate", imageUpdateDate);
            }
            if (!TextUtils.isEmpty(allowedMediumTypes)) {
                contentValues.put("allowedTransmissionMediumTypes", allowedMediumTypes);
            }
            return App.getInstance().getApplicationContext().getContentResolver().update(DatabaseContract.GroupTable.groupUri, contentValues, where, selecionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Deletes the row linking memberId to this group and returns the number of rows deleted, 0
     * when the user was not a member.
     */
    public int removeMemberFromDb(Context context, String memberId) {
        String whereClause = "groupRefId=?" + " AND " + "memberId=?";
        String[] args = {groupId, memberId};
        int deletedRowId = context.getContentResolver().delete(DatabaseContract.GroupMemberTables.groupMemberUri, whereClause, args);
        LogUtils.info(logTag + ": Group :: removeMemberFromGroupInLocalDB :: Deleted row Id :" + deletedRowId);
        return deletedRowId;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Joins up to eleven member names with ", ": the check count > 10 runs before each append, so
     * counts 0 through 10 all append. Missing names are looked up in UserContact, and the current
     * user is shown with the label_you string. The trailing separator is cut at the last comma,
     * e.g. "Ann, Bob, " becomes "Ann, Bob"; with no members the result stays empty.
     */
    public String getMemberNames() {
        String memberNames = "";
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        for (GroupMember member : members) {
            if (count > 10) break;
            String name = member.name;
            if (TextUtils.isEmpty(name))
                name = UserContact.getName(App.getInstance().getApplicationContext(), member.memberId);

            if (ChatUtils.isCurrentUser(member.memberId)) {
                name = AppUtils.getString(R.string.label_you);
            }
            stringBuilder.append(name).append(", ");
            count++;
        }

        int lastIndexOf = stringBuilder.lastIndexOf(",");
        if (lastIndexOf > 0) {
            memberNames = stringBuilder.substring(0, lastIndexOf);
        }
        return memberNames;
    }

    /**
     * Resets the mute type to -1 and the start time to 0, then writes the whole group. isMuted is
     * left as it is, so isGroupMuted can still report true from that flag.
     */
    public void clearMute(Context context) {
        muteTimeType = -1;
        muteStartTime = 0;
        updateInDb(context);
    }

    /**
     * Groups compare by groupId only; for any other object the comparison falls back to identity
     * through Object.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Group) {
            Group g = (Group) o;
            return groupId.equals(g.groupId);
        }
        return super.equals(o);
    }

    /**
     * Collects member ids, skipping each one for which AuthenticatedUser.belongsToUser returns
     * true.
     */
    public List<String> getUnblockedMemberIds() {
        List<String> ids = new ArrayList<String>();
        for (GroupMember member : members) {
            if (AuthenticatedUser.getInstance().belongsToUser(member.memberId)) continue;
            ids.add(member.memberId);
        }

        return ids;
    }

    /**
     * Only public groups can report true; for a private group the answer is false without looking
     * at members. Otherwise the loaded member list is scanned for the signed-in user's id, and a
     * null or empty list gives false.
     */
    public boolean isCurrentUserMember() {
        if (!isPublic) {
            return false;
        }
        boolean isMember = false;
        if (members == null) {
            return isMember;
        }

        if (members.isEmpty()) {
            return isMember;
        }

        AuthenticatedUser user = AuthenticatedUser.getInstance();
        for (GroupMember member : members) {
            if (member.memberId.equals(user.getUserId())) {
                isMember = true;
                break;
            }
        }
        return isMember;
    }

    /**
     * Resolves each id from getUnblockedMemberIds to a stored Contact2, dropping ids that have no
     * contact.
     */
    public ArrayList<Contact2> getMemberItems() {
        ArrayList<Contact2> contacts = new ArrayList<Contact2>();
        ArrayList<String> memberIds = (ArrayList<String>) getUnblockedMemberIds();
        if (memberIds != null) {
            for (String id : memberIds) {
                Contact2 app = Contact2.findByUserId(id);
                if (app != null) {
                    contacts.add(app);
                }
            }
        }
        return contacts;
    }

    /**
     * Consistent with equals: a null or empty groupId hashes to 0, any other id to its String
     * hash.
     */
    @Override
    public int hashCode() {
        return AppUtils.isEmpty(this.groupId) ? 0 : this.groupId.hashCode();
    }

    /**
     * The write order here must match createFromParcel exactly. The six boolean flags are not
     * written, so a Group read back from a Parcel has all of them false.
     */
    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeInt(this.rowId);
        out.writeString(this.orgId);
        out.writeString(this.groupId);
        out.writeString(this.adminUserId);
        out.writeString(this.description);
        out.writeString(this.groupName);
        out.writeString(this.createdAt);
        out.writeString(this.imageUpdateDate);
        out.writeString(this.profilePic);
        out.writeString(this.allowedMediumTypes);
        out.writeString(this.profileKey);
        out.writeString(this.updateProfileKey);
        out.writeString(this.updateProfileThumbnail);
        out.writeString(this.profileThumbUrl);
        out.writeLong(this.lastProfileUpdate);
        out.writeLong(this.muteStartTime);
        out.writeInt(this.muteTimeType);
        out.writeTypedList(members);
    }

    /**
     * Reads fields in writeToParcel's order and always gives the copy a new, non-null members list
     * before filling it.
     */
    public static final Parcelable.Creator<Group> CREATOR
            = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            Group cr = new Group();
            cr.rowId = in.readInt();
            cr.orgId = in.readString();
            cr.groupId = in.readString();
            cr.adminUserId = in.readString();
            cr.description = in.readString();
            cr.groupName = in.readString();
            cr.createdAt = in.readString();
            cr.imageUpdateDate = in.readString();
            cr.profilePic = in.readString();
            cr.allowedMediumTypes = in.readString();
            cr.profileKey = in.readString();
            cr.updateProfileKey = in.readString();
            cr.updateProfileThumbnail = in.readString();
            cr.profileThumbUrl = in.readString();
            cr.lastProfileUpdate = in.readLong();
            cr.muteStartTime = in.readLong();
            cr.muteTimeType = in.readInt();
            cr.members = new ArrayList<GroupMember>();
            in.readTypedList(cr.members, GroupMember.CREATOR);
            return cr;
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    static {
        logTag = "";
    }
}
