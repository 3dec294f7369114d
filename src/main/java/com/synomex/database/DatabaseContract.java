/*
 * Names the tables and named queries behind the app's content provider and turns each name into a
 * content Uri by appending it to SynomexContentProvider.contentUri. The plain String fields hold
 * the names, and each nested holder class builds its Uri fields from those names when the holder
 * is first loaded. Callers read a Uri from a holder and, for user lookups, pair it with one of the
 * SQL selection strings in UserTables. Selection arguments must be passed in the order their ?
 * marks appear.
 */
package com.synomex.database;

import android.net.Uri;

public class DatabaseContract {

    /**
     * Appends the name as a single encoded path segment, so groupUri ends in Group and
     * lastMessageUri ends in MessagesTableGetLastMessage. Query names and table names are handled
     * the same way here.
     */
    private static Uri buildTableUri(String tableName) {
        return SynomexContentProvider.contentUri.buildUpon().appendPath(tableName).build();
    }

    /**
     * These names are not final, but each Uri is built once from the value present when its holder
     * class loads. Reassigning a name afterwards leaves the matching Uri unchanged.
     */
    public static String integrationTable = "Integration";
    public static String authenticateUserQuery = "AuthenticateUser";

    public static class AuthenticateUserTable {
        public static Uri authenticateUserUri = buildTableUri(authenticateUserQuery);
    }

    public static String groupActivityTable = "GroupActivity";

    public static class GroupActivityTable {
        public static Uri groupActivityUri = buildTableUri(groupActivityTable);
    }

    public static String lastMessageQuery = "MessagesTableGetLastMessage";
    public static String lastMessageQueryV2 = "MessagesTableGetLastMessageV2";
    public static String ungroupedMembersQuery = "GetUngroupMembers";
    public static String groupMemberDetailsQuery = "GetGroupMemberDetails";
    public static String groupMemberTable = "GroupMember";
    public static String groupTable = "Group";

    public static class GroupTable {
        public static Uri groupUri = buildTableUri(groupTable);
    }

    /**
     * Keeps the GroupMember table Uri together with two Uris built from the query names
     * GetGroupMemberDetails and GetUngroupMembers.
     */
    public static class GroupMemberTables {
        public static Uri groupMemberUri = buildTableUri(groupMemberTable);
        public static Uri groupMemberDetailsUri = buildTableUri(groupMemberDetailsQuery);
        public static Uri ungroupedMembersUri = buildTableUri(ungroupedMembersQuery);
    }

    /**
     * Package-private. Its fields use strings declared further down, which works because the
     * interface is a separate class, initialised only on first use, after DatabaseContract's
     * static names are set. RecentChatMessageTables implements it, so these three Uris can also be
     * reached through that public class.
     */
    interface RecentChatMessageUris {
        Uri recentChatMessageUri = buildTableUri(recentChatMessageDetailsTable);
        Uri recentChatMessageRawUri = buildTableUri(recentChatMessageRawQuery);
        Uri recentChatMessageAllUri = buildTableUri(recentChatMessageDetailsAllTable);
    }

    public static String recentChatMessageRawQuery = "RecentChatMessageDetailsRawQuery";
    public static String unreadMessageCountV2Query = "getUnreadMessageCountV2";
    public static String unreadMessageCountQuery = "getUnreadMessageCount";
    public static String isAvailableTable = "IsAvailable";
    public static String recentChatMessageDetailsTable = "RecentChatMessageDetails";
    public static String recentChatMessageDetailsAllTable = "RecentChatMessageDetailsAll";

    /**
     * recentChatMessageDetailsUri and recentChatMessageDetailsAllUri are built from the same names
     * as the inherited recentChatMessageUri and recentChatMessageAllUri, so each pair holds equal
     * values.
     */
    public static class RecentChatMessageTables implements RecentChatMessageUris {
        public static Uri recentChatMessageDetailsUri = buildTableUri(recentChatMessageDetailsTable);
        public static Uri isAvailableUri = buildTableUri(isAvailableTable);
        public static Uri unreadMessageCountUri = buildTableUri(unreadMessageCountQuery);
        public static Uri unreadMessageCountV2Uri = buildTableUri(unreadMessageCountV2Query);
        public static Uri recentChatMessageDetailsAllUri = buildTableUri(recentChatMessageDetailsAllTable);
    }

    public static String messageCountTable = "MessageCount";
    public static String undeliveredMessagesTable = "MessagesTableUndeliveredMessage";
    public static String chatMessageFileTable = "ChatMessageFile";
    public static String chatMessageTextTable = "ChatMessageText";
    public static String chatMessageRawQuery = "ChatMessageRawQuery";
    public static String chatMediaMessageRawQuery = "ChatMediaMessageRawQuery";
    public static String chatMessageTable = "ChatMessage";
    public static String messageByIdQuery = "GetMessageByID";

    /**
     * Holds message Uris built from names declared above it. The two nested holders load
     * separately, so reading chatMessageUri does not build the text or file Uris.
     */
    public static class ChatMessageTables {
        public static Uri chatMessageUri = buildTableUri(chatMessageTable);
        public static Uri chatMessageRawQueryUri = buildTableUri(chatMessageRawQuery);
        public static Uri chatMediaMessageRawQueryUri = buildTableUri(chatMediaMessageRawQuery);
        public static Uri undeliveredMessageUri = buildTableUri(undeliveredMessagesTable);
        public static Uri lastMessageUri = buildTableUri(lastMessageQuery);
        public static Uri messageByIdUri = buildTableUri(messageByIdQuery);
        public static Uri messageCountUri = buildTableUri(messageCountTable);

        public static class ChatMessageTextTable {
            public static Uri chatMessageTextUri = buildTableUri(chatMessageTextTable);
        }

        public static class ChatMessageFileTable {
            public static Uri chatMessageFileUri = buildTableUri(chatMessageFileTable);
        }
    }

    public static String contactTable = "Contact";
    public static String userByAddressBookIdTable = "UserWithUniqueAdressBookId";
    public static String userByFieldTagTable = "UserByFieldTag";
    public static String validUserListQuery = "GetValidUserList";
    public static String userFieldTagJoinTable = "UserFieldTagJoin";
    public static String userTable = "User";

    /**
     * Besides its Uris, this holder carries the user selection strings. The methods build a new
     * String on each call and use ? placeholders, so values are passed as selection arguments
     * instead of being spliced into the SQL.
     */
    public static class UserTables {
        public static Uri userUri = buildTableUri(userTable);
        public static Uri userByFieldTagUri = buildTableUri(userByFieldTagTable);
        public static Uri userByAddressBookIdUri = buildTableUri(userByAddressBookIdTable);
        public static Uri validUserListUri = buildTableUri(validUserListQuery);

        /**
         * Takes five arguments in order: org id, the user to leave out, a role id, the isPublic
         * value and a member id. Returns undeleted users of the org other than that user. Everyone
         * with the role is dropped unless they share a group with that member and the group's
         * isPublic matches.
         */
        public static String nonRoleUsersSelection() {
            return "deletedDate = 0 AND orgID =? " +
                    "AND userId !=? " +
                    "AND userId NOT IN (SELECT userId FROM User " +
                    "WHERE roleId =? " +
                    "AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId IN " +
                    "(SELECT groupId FROM Groups WHERE isPublic =? " +
                    "AND groupId IN (SELECT groupRefId FROM GroupMember " +
                    "WHERE memberId =? ))))";
        }

        /**
         * Takes four arguments in order: org id, the user to leave out, the isPublic value and a
         * member id. Keeps only undeleted org users, other than that user, who belong to a group
         * matching isPublic that the member also belongs to.
         */
        public static String publicGroupUsersSelection() {
            return "deletedDate = 0 AND orgID =? " +
                    "AND userId !=? " +
                    "AND userId IN (SELECT memberId FROM GroupMember WHERE groupRefId IN " +
                    "(SELECT groupId FROM Groups WHERE isPublic =? " +
                    "AND groupId IN (SELECT groupRefId FROM GroupMember " +
                    "WHERE memberId =? )))";
        }

        /**
         * Takes three arguments: org id, role id and group id. Unlike the two selections above, it
         * applies no deletedDate filter, so deleted users with the role are matched too.
         */
        public static String roleUsersInGroupSelection() {
            return "orgID =? AND roleId =? " +
                    "AND userId IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";
        }

        /**
         * Takes no arguments and drops rows whose userType is 2 or 3. It can be joined to another
         * selection with AND.
         */
        public static String nonAdminUserFilter = "userType != 2 AND userType != 3";
    }

    public static class UserFieldTagJoinTable {
        public static Uri userFieldTagJoinUri = buildTableUri(userFieldTagJoinTable);
    }

    public static String installBaseListTable = "InstallBaseList";
    public static String predictionDetailsTable = "VPredictionDetails";
    public static String appMediaDetailsTable = "AppMediaDetails";
    public static String appOfflineDataTable = "AppOfflineData";
    public static String integrationFilterTable = "IntegrationFilter";
    public static String appConfigsTable = "AppConfigs";
    public static String userConfigTable = "UserConfig";
    public static String notificationSettingsTable = "NotificationSettings";
    public static String toolbarMenuTable = "ToolbarMenu";
    public static String searchHistoryTable = "SearchHistory";
    public static String orgUserFieldTagTable = "OrgUserFieldTag";
    public static String orgFieldTagTable = "OrgFieldTag";
    public static String userFieldTagTable = "UserFieldTag";
    public static String postCommentTable = "PostComment";
    public static String emojiTable = "Emoji";
    public static String reactionUserDetailsTable = "ReactionUserDetails";
    public static String reactionDetailsTable = "ReactionDetails";
    public static String reactionTable = "Reaction";
    public static String chatBgTable = "ChatBG";
    public static String organizationTable = "Organization";
    public static String integrationCommandParameterTable = "IntegrationCommandParameter";

    public static class IntegrationCommandParameterTable {
        public static Uri integrationCommandParameterUri = buildTableUri(integrationCommandParameterTable);
    }

    public static String integrationCommandTable = "IntegrationCommand";

    public static class IntegrationCommandTable {
        public static Uri integrationCommandUri = buildTableUri(integrationCommandTable);
    }

    public static class IntegrationTable {
        public static Uri integrationUri = buildTableUri(integrationTable);
    }

    public static class OrganizationTable {
        public static Uri organizationUri = buildTableUri(organizationTable);
    }

    public static class ChatBgTable {
        public static Uri chatBgUri = buildTableUri(chatBgTable);
    }

    public static class ReactionTable {
        public static Uri reactionUri = buildTableUri(reactionTable);
    }

    public static class ReactionDetailsTables {
        public static Uri reactionDetailsUri = buildTableUri(reactionDetailsTable);
        public static Uri reactionUserDetailsUri = buildTableUri(reactionUserDetailsTable);
    }

    public static class PostCommentTable {
        public static Uri postCommentUri = buildTableUri(postCommentTable);
    }

    public static class EmojiTable {
        public static Uri emojiUri = buildTableUri(emojiTable);
    }

    public static class UserFieldTagTable {
        public static Uri userFieldTagUri = buildTableUri(userFieldTagTable);
    }

    public static class FieldTagTables {
        public static Uri orgFieldTagUri = buildTableUri(orgFieldTagTable);
        public static Uri orgUserFieldTagUri = buildTableUri(orgUserFieldTagTable);
    }

    public static class SearchHistoryTable {
        public static Uri searchHistoryUri = buildTableUri(searchHistoryTable);
    }

    public static class ToolbarMenuTable {
        public static Uri toolbarMenuUri = buildTableUri(toolbarMenuTable);
    }

    public static class NotificationSettingsTable {
        public static Uri notificationSettingsUri = buildTableUri(notificationSettingsTable);
    }

    public static class AppConfigsTable {
        public static Uri appConfigsUri = buildTableUri(appConfigsTable);
    }

    public static class IntegrationFilterTable {
        public static Uri integrationFilterUri = buildTableUri(integrationFilterTable);
    }

    public static class AppOfflineDataTable {
        public static Uri appOfflineDataUri = buildTableUri(appOfflineDataTable);
    }

    public static class AppMediaDetailsTable {
        public static Uri appMediaDetailsUri = buildTableUri(appMediaDetailsTable);
    }

    public static class PredictionDetailsTable {
        public static Uri predictionDetailsUri = buildTableUri(predictionDetailsTable);
    }

    /**
     * A cursor directory MIME type of the form vnd.android.cursor.dir/. It is package-private, so
     * only classes in this package can use it.
     */
    static String blockCursorType = "vnd.android.cursor.dir/vnd.iosched.block";

}
