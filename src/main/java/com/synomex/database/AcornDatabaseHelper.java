/*
 * Defines and migrates the app's local SQLite database, a file named acorndb.db at schema version
 * 43, through Android's SQLiteOpenHelper. The framework calls onConfigure on each connection to
 * turn on foreign keys. It then calls onCreate for a file with no schema, or onUpgrade for one
 * stored at an older version, so the two paths must end at the same tables, indexes and views.
 * onUpgrade runs version blocks in ascending order and routes most statements through
 * executeSafely, which prints and swallows failures. Statements sent straight to db.execSQL
 * instead let an exception end the open.
 */
package com.synomex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;

/**
 * Opens acorndb.db lazily: the base class creates or migrates the file the first time a readable
 * or writable database is requested. It does this by comparing the version stored in the file with
 * DATABASE_VERSION.
 */
public class AcornDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Simple name of this class, "AcornDatabaseHelper"; an instance field, so each helper carries
     * its own copy.
     */
    public final String tag = AcornDatabaseHelper.class.getSimpleName();


    private PreferenceStore preferenceStore;

    // if you change the database schema don't forget to change also DATABASE_VERSION code
    private static final int DATABASE_VERSION = 43;

    /**
     * Passes a null CursorFactory, so the framework's default cursors are used, along with the
     * fixed file name and version; no database work happens here. The PreferenceStore is built
     * from the same context at construction.
     */
    public AcornDatabaseHelper(Context context) {
        super(context, "acorndb.db", null, DATABASE_VERSION);
        preferenceStore = new PreferenceStore(context);
    }

    /**
     * Runs on every connection open, before onCreate, onUpgrade or onOpen. SQLite keeps foreign
     * key enforcement off by default and per connection. Without this call, the ON DELETE CASCADE
     * clauses on ChatMessageText, ChatMessageFile, GroupMember and ReactionDetails would not
     * remove child rows, and rows pointing at absent parents would be accepted.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }




    /**
     * SQLiteOpenHelper calls this once for a file that has no schema yet, inside a transaction. A
     * new install gets version 43 directly and never runs onUpgrade, so every table, column, index
     * and view added in onUpgrade must also appear here. The views are created after the tables
     * they read.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // onConfigure has already enabled foreign keys on this connection; this statement requests
        // the same setting again.
        db.execSQL("PRAGMA foreign_keys = ON;");
        // phoneNumber, userId and personId are each UNIQUE, so inserting a second row with the
        // same non-null value fails with a constraint error, while any number of rows may leave
        // them NULL. Flags such as isActive and isBlocked are TEXT columns defaulting to false,
        // whereas isFavorite is INTEGER with default 0, so readers must compare each column in the
        // form it was declared. Defaults written 000000 are the number zero.
        db.execSQL("CREATE TABLE IF NOT EXISTS User ( _id INTEGER PRIMARY KEY AUTOINCREMENT, AddressbookRecordId INTEGER, privacyId INTEGER, phoneNumber TEXT UNIQUE, userId TEXT UNIQUE, " +
                "personId TEXT UNIQUE, orgID TEXT , contactCreatedDate TEXT, name TEXT, adressBookContactName TEXT, contactName TEXT, status TEXT, photoUri TEXT, deletedDate INTEGER DEFAULT 0, " +
                "addressbookLocalSyncDate TEXT DEFAULT 000000, lastSeen TEXT, profilePhotoUpdatedDate TEXT DEFAULT 000000, profilePhotoDownloadDate TEXT DEFAULT 000000, " +
                "addressBookRecordType TEXT, addressbookNumber TEXT, updatedOn TEXT, emailAddress TEXT, allowedTransmissionMediums TEXT, isActive TEXT DEFAULT false, isLocked TEXT DEFAULT false, isBlocked TEXT DEFAULT false, " +
                "isOnline TEXT DEFAULT false, isHidden TEXT DEFAULT false, roleId INTEGER, profileKey TEXT, profileThumbURL TEXT ," +
                "isFavorite INTEGER DEFAULT 0, userType INTEGER DEFAULT 1, lSPrivacy TEXT DEFAULT 1, privacy_lastseen TEXT, privacy_about TEXT, privacy_profile TEXT, isWhiteListed INTEGER DEFAULT 0 " + " ) ");

        // Holds profile, OTP, sync-date and display-setting columns. Columns declared LONG get
        // NUMERIC affinity under SQLite's type-name rules, since the name contains none of INT,
        // CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB. profileVarificationDate defaults to -1,
        // unlike the other date columns here, which default to zero.
        db.execSQL("CREATE TABLE IF NOT EXISTS AuthenticateUser ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, addressBookID INTEGER, privacyId INTEGER, phone TEXT, userID TEXT, name TEXT, isActive TEXT, status TEXT, email_Id TEXT, webURL TEXT," +
                " countryCode TEXT, profilePhotoUpdateDate TEXT DEFAULT 000000, profilePhotoDownloadDate TEXT DEFAULT 000000, syncDate TEXT, diactivationDate TEXT, lastSeen TEXT, personID TEXT, " +
                "otpRequestDate TEXT, otpMethod TEXT, otp TEXT, isTermsAndConditionAccepted TEXT, otpValidationDate TEXT, authenticationDate TEXT, loadContactsDate TEXT, syncContactsDate TEXT, " +
                "lastSyncMessageDate TEXT DEFAULT 000000, profileVarificationDate TEXT DEFAULT -1, profilePhotoPath TEXT, permission TEXT, roleId INTEGER, profileKey TEXT, updateProfileKey TEXT" +
                ", lastUpdateProfileDate LONG, updateProfileThumb TEXT, profileThumbURL TEXT, themeId INTEGER DEFAULT 0, chatLayoutId INTEGER DEFAULT 1, isNotificationSoundOn INTEGER DEFAULT 1" +
                ", userType INTEGER DEFAULT 1, isFirstLogin INTEGER DEFAULT 0, isEnabledLogs INTEGER DEFAULT 0, canSendLog INTEGER DEFAULT 0, lSPrivacy INTEGER DEFAULT 1, chatBgFilename TEXT DEFAULT null," +
                " currentLanguage TEXT DEFAULT null, notificationCount INTEGER DEFAULT 0 " + " ) ");

        // This DDL is repeated verbatim in the upgrade blocks for version 2 and for versions below
        // 15. A column added here must also be added there or by a later ALTER, or upgraded
        // installs will end with a different Integration table than fresh ones.
        db.execSQL("CREATE TABLE IF NOT EXISTS Integration ( _id INTEGER PRIMARY KEY AUTOINCREMENT, authUserId TEXT, integrationId TEXT, integrationName TEXT, creationDate LONG, displayOrder INTEGER DEFAULT -1" +
                ", configUrl TEXT, indexOfIntegration TEXT, isOAuth TEXT DEFAULT false" +
                ", label TEXT, mobileIcon TEXT, sort INTEGER DEFAULT -1, isCustomApp INTEGER DEFAULT 0,isAppVerChanged INTEGER DEFAULT 0" +
                ",appVersion INTEGER DEFAULT 0,secretKey TEXT, expiredTime INTEGER DEFAULT 000000,lFC INTEGER DEFAULT 0,tokenKey TEXT, hideMobileHeader INTEGER DEFAULT 0" + " ) ");

        // IntegrationCommand and IntegrationCommandParameter go through executeSafely even here,
        // so a failing statement is printed and onCreate carries on. Every other statement in
        // onCreate uses db.execSQL, whose exception aborts onCreate, rolls back the creating
        // transaction and leaves the file without a schema for the next open. integrationRowId has
        // no foreign key, so the database does not remove commands when their integration row is
        // deleted.
        executeSafely(db, "CREATE TABLE IF NOT EXISTS IntegrationCommand ( _id INTEGER PRIMARY KEY AUTOINCREMENT, integrationRowId INTEGER DEFAULT -1, integrationId TEXT, displayName TEXT, " +
                "command TEXT, fullCommand TEXT, isFavourite INTEGER DEFAULT 0, isDatabaseCall TEXT DEFAULT false, searchField TEXT, defaultField TEXT, position INTEGER DEFAULT 0, redirectUrl TEXT," +
                " disOrder INTEGER DEFAULT -1, badgeCnt INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, fName TEXT, qMode TEXT " + " ) ");

        // commandRowId is a plain INTEGER defaulting to -1 with no foreign key, so the database
        // does not remove parameter rows along with their command.
        executeSafely(db, "CREATE TABLE IF NOT EXISTS IntegrationCommandParameter ( _id INTEGER PRIMARY KEY AUTOINCREMENT, commandRowId INTEGER DEFAULT -1 " +
                ", title TEXT, type INTEGER DEFAULT 0, paramKey TEXT, placeholder TEXT, required INTEGER DEFAULT 0, isSelect INTEGER DEFAULT 0, options TEXT " + " ) ");

        // The split "update" + "Date" concatenates to one column named updateDate. sender and
        // target are NOT NULL, so an insert lacking either fails. Read and delivery state appear
        // both as TEXT flags (isRead, isDelivered) and as date columns defaulting to zero.
        // readNotifiedDate and deliveryNotifiedDate are INTEGER, while the other dates are TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatMessage ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, sender TEXT NOT NULL, target TEXT NOT NULL, messageId TEXT, " +
                "clientMessageId TEXT, type INTEGER, chatMessageType INTEGER, creationDate TEXT DEFAULT 000000, serverReceivedDate TEXT DEFAULT 000000, readDate TEXT DEFAULT 000000, readNotifiedDate INTEGER DEFAULT 000000, " +
                "syncDate TEXT DEFAULT 000000, deliveryDate TEXT DEFAULT 000000, deliveryNotifiedDate INTEGER DEFAULT 000000, update" +
                "Date TEXT DEFAULT 000000, sortDate TEXT DEFAULT 000000, isRead TEXT DEFAULT false, isDelivered TEXT DEFAULT false, isMessageDelete TEXT DEFAULT false, deleteDate INTEGER DEFAULT 0, deleteNotifiedDate INTEGER DEFAULT 0, groupId TEXT, " +
                "sourceTransmissionMediumType INTEGER DEFAULT 0,isMail TEXT DEFAULT false, isItem TEXT DEFAULT false, isFavorite TEXT DEFAULT false, messageScore INTEGER DEFAULT 0, fileBucketType INTEGER DEFAULT 0, mentions TEXT, updatedBy TEXT, addedAction INTEGER DEFAULT 0, actionTypeId INTEGER DEFAULT 0, mapAppMessageKey TEXT" +
                ", isTask INTEGER DEFAULT 0, clickEvents TEXT, IntegrationId TEXT, pathQMode TEXT, jsonData TEXT, appointmentDate TEXT " + " ) ");

        // Each ChatMessageText row points at ChatMessage._id through chatMessageRowId. With
        // foreign keys on, deleting the message deletes its text rows. Inserting a row whose
        // non-null chatMessageRowId matches no message fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatMessageText ( _id INTEGER PRIMARY KEY AUTOINCREMENT, chatMessageRowId INTEGER, chatMessageTextId TEXT, message_content TEXT, " +
                "FOREIGN KEY(chatMessageRowId) REFERENCES ChatMessage(_id) ON DELETE CASCADE" + " ) ");

        // File and media data for a message, tied to ChatMessage._id with the same cascade as
        // ChatMessageText. Download and upload attempts, errors and dates are kept per file row.
        // numOfPdfPages defaults to -1, while the other counts default to zero.
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatMessageFile ( _id INTEGER PRIMARY KEY AUTOINCREMENT, chatMessageRowId INTEGER, chatMessageFileId TEXT" +
                ", mediaId TEXT, fileType TEXT, path TEXT, mediaSourceUrl TEXT" +
                ", viewCount INTEGER DEFAULT 0, downloadAbortAttempt INTEGER DEFAULT 0, downloadAttempts INTEGER DEFAULT 0" +
                ", downloadStartDate TEXT DEFAULT 000000, downloadFinishDate TEXT DEFAULT 000000, lastDownloadError INTEGER DEFAULT 0, lastViewDate TEXT DEFAULT 000000" +
                ", thumbnail TEXT, isNeedToUpload TEXT DEFAULT false, uploadedDate TEXT DEFAULT 000000" +
                ", lastUploadAttemptDate TEXT DEFAULT 000000, lastUploadAttempts INTEGER DEFAULT 0, lastUploadError INTEGER DEFAULT 0" +
                ", fileName TEXT, contentSize INTEGER DEFAULT 0, mediaDuration TEXT DEFAULT 000000, caption TEXT, comment TEXT, numOfPdfPages INTEGER DEFAULT -1, " +
                "FOREIGN KEY(chatMessageRowId) REFERENCES ChatMessage(_id) ON DELETE CASCADE" + " ) ");

        // UNIQUE on both userId and groupId allows at most one recent entry per user and one per
        // group. NULLs are never equal under UNIQUE, so rows can set one of the two and leave the
        // other NULL. The recent views below match messageId against ChatMessage._id, the row id,
        // not against ChatMessage.messageId.
        db.execSQL("CREATE TABLE IF NOT EXISTS RecentChatMessage ( _id INTEGER PRIMARY KEY AUTOINCREMENT, organizationId TEXT, userId TEXT UNIQUE, groupId TEXT UNIQUE" +
                ", chatType TEXT, messageId TEXT, unreadCount INTEGER DEFAULT 0 " + " ) ");

        // groupId is NOT NULL and UNIQUE, and GroupMember's foreign key references it. SQLite
        // reports a foreign key mismatch on child writes when the parent column has no unique
        // index.
        db.execSQL("CREATE TABLE IF NOT EXISTS Groups ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, groupName TEXT, groupId TEXT NOT NULL UNIQUE, " +
                "adminUserId TEXT NOT NULL, groupProfilePic TEXT, createdAt TEXT, imageUpdateDate TEXT, chatBgImagePath TEXT" +
                ", allowedTransmissionMediumTypes TEXT, isGroupDelete TEXT DEFAULT false, isPublic TEXT DEFAULT false, isAcknowledge TEXT DEFAULT false, groupProfileKey TEXT" +
                ", updateGroupProfileKey TEXT, lastUpdateGroupProfileDate LONG, updateGroupProfileThumbnail TEXT, groupProfileThumbURL TEXT, isMuteNotification INTEGER DEFAULT 0" +
                ",muteForTimeType INTEGER, startMuteTime LONG, isFavorite INTEGER DEFAULT 0" + " ) ");

        // groupRefId holds the text groupId, not Groups._id; deleting a group row removes its
        // member rows through the cascade.
        db.execSQL("CREATE TABLE IF NOT EXISTS GroupMember ( _id INTEGER PRIMARY KEY AUTOINCREMENT, groupRefId TEXT, memberId TEXT, dateJoined TEXT, userName TEXT" +
                ", userPhone TEXT, isDelete TEXT DEFAULT false" + ", FOREIGN KEY(groupRefId) REFERENCES Groups(groupId) ON DELETE CASCADE " + " ) ");

        // activityMessageID is UNIQUE, so storing the same activity twice fails the insert unless
        // the caller supplies a conflict algorithm.
        db.execSQL("CREATE TABLE IF NOT EXISTS GroupActivity ( _id INTEGER PRIMARY KEY AUTOINCREMENT, activityMessageID TEXT UNIQUE, senderUserId TEXT" +
                ", senderUserName TEXT, senderPhone TEXT, activityType INTEGER, affectedUserID TEXT " + " ) ");

        // Created after ChatMessage, ChatMessageText and ChatMessageFile, which it reads. SELECT *
        // over the three joined tables repeats the names _id and chatMessageRowId, so readers need
        // positions or aliases to tell them apart. A message with two text rows and three file
        // rows yields six view rows. A message with neither yields one row with NULL text and file
        // columns.
        db.execSQL("CREATE VIEW " + "ChatMessageView AS " + "Select * from ChatMessage " +
                "LEFT JOIN ChatMessageText ON (ChatMessage._id = ChatMessageText.chatMessageRowId) " + "LEFT JOIN ChatMessageFile ON (ChatMessage._id = ChatMessageFile.chatMessageRowId)");

        // Background images are stored inline as a BLOB per chatId and orgID; nothing makes chatId
        // unique, so repeated inserts keep several rows for one chat.
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatBG ( _id INTEGER PRIMARY KEY AUTOINCREMENT, chatId TEXT, orgID TEXT, chatBGImage BLOB " + " ) ");

        // One row per reaction value on a message, with a stored count. The database does not
        // derive count from ReactionDetails, so code that adds or removes ReactionDetails rows
        // must keep it in step.
        db.execSQL("CREATE TABLE IF NOT EXISTS Reaction ( _id INTEGER PRIMARY KEY AUTOINCREMENT, reaction TEXT, messageID TEXT, count INTEGER DEFAULT 0" +
                ",displayOrder INTEGER DEFAULT 0 " + " ) ");

        // Each ReactionDetails row names a user under a Reaction._id; deleting the Reaction row
        // cascades to these rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS ReactionDetails ( _id INTEGER PRIMARY KEY AUTOINCREMENT, reactionID INTEGER, userID TEXT" +
                ", FOREIGN KEY(reactionID) REFERENCES Reaction(_id) ON DELETE CASCADE " + " ) ");

        // No column is unique, so loading the same emoji list twice without clearing the table
        // stores each entry twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS Emoji ( _id INTEGER PRIMARY KEY AUTOINCREMENT, shortcode TEXT, category TEXT, emojiName TEXT " + " ) ");

        // creationTime is declared LONG and so gets NUMERIC affinity; index_post_comment below
        // serves lookups by messageID, then commentID.
        db.execSQL("CREATE TABLE IF NOT EXISTS PostComment ( _id INTEGER PRIMARY KEY AUTOINCREMENT, commentID TEXT, comment TEXT, messageID TEXT, userID TEXT" +
                ", creationTime LONG " + " ) ");

        db.execSQL("CREATE TABLE IF NOT EXISTS UserFieldTag ( _id INTEGER PRIMARY KEY AUTOINCREMENT, tagId TEXT, userID TEXT, value TEXT, isAdded INTEGER DEFAULT 0 " + " ) ");

        // isPublic defaults to 1, and fieldType and type both default to -1, so a row inserted
        // without them reads as public with -1 in both type columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS OrgFieldTag ( _id INTEGER PRIMARY KEY AUTOINCREMENT, tagId TEXT, name TEXT, organizationId TEXT, isPublic INTEGER DEFAULT 1" +
                ", fieldType INTEGER DEFAULT -1, type INTEGER DEFAULT -1" + ", createdBy TEXT, createdAt TEXT, isAppliedToAll INTEGER DEFAULT 0 " + " ) ");

        // orgID is NOT NULL UNIQUE, giving one row per organization; logoChangeDate's default 0000
        // is the integer zero.
        db.execSQL("CREATE TABLE IF NOT EXISTS Organization ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT NOT NULL UNIQUE, admin TEXT, name TEXT, description TEXT, subDomain TEXT" +
                ", logoImage TEXT, logoThumnail BLOB, logoChangeDate INTEGER DEFAULT 0000, type TEXT, status INTEGER DEFAULT 0, isDelete INTEGER " + " ) ");

        // searchText is UNIQUE, so saving a repeated search needs an update or a conflict clause
        // rather than a plain insert. searchKeyScore is a TEXT column, so ordering by it compares
        // text, where "10" sorts before "9", unless the query casts it.
        db.execSQL("CREATE TABLE IF NOT EXISTS SearchHistory ( _id INTEGER PRIMARY KEY AUTOINCREMENT," + " searchText TEXT UNIQUE, searchKeyScore TEXT DEFAULT 000000  ) ");

        // Per user and organization; the channel switches are TEXT defaulting to false, and the
        // per-user and per-group lists default to NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS NotificationSettings ( _id INTEGER PRIMARY KEY AUTOINCREMENT, userID TEXT, orgID TEXT, notifications TEXT DEFAULT false, snooze INTEGER DEFAULT 0," +
                " desktopSetting TEXT DEFAULT NULL, desktopSettingsUsers TEXT DEFAULT NULL, desktopSettingsGroups TEXT DEFAULT NULL, pushSetting TEXT DEFAULT false," +
                " pushSettingsUsers TEXT DEFAULT NULL, pushSettingsGroups TEXT DEFAULT NULL, emailSetting TEXT DEFAULT false, emailSettingsUsers TEXT DEFAULT NULL," +
                " emailSettingsGroups TEXT DEFAULT NULL, emailDigest TEXT DEFAULT false, digestInterval INTEGER DEFAULT 0, emailReply TEXT DEFAULT false, replyTime INTEGER DEFAULT 0 " + " ) ");

        // sort defaults to 0 and is the only ordering column in this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS ToolbarMenu ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ToolbarMenuId TEXT, createdOn TEXT, icon TEXT, integrationID TEXT, label TEXT" +
                ", name TEXT, nativAppFunction TEXT, redirectAppFunction TEXT, updatedOn TEXT, sort INTEGER DEFAULT 0 " + " ) ");


        // Composite index. SQLite can use it for filters on a leading run of its columns, such as
        // orgID, sender and target, but not for a filter on syncDate alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_chat ON ChatMessage ( orgID, sender, target, isMessageDelete, type, chatMessageType, messageId, syncDate, readDate" +
                ", readNotifiedDate, deliveryDate, deliveryNotifiedDate)");

        // Holds the first five columns of index_chat, so queries filtering on orgID, sender,
        // target, isMessageDelete and type can use this narrower index.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_type ON ChatMessage ( orgID, sender, target, isMessageDelete, type)");

        // Serves lookups by messageID alone or by messageID with commentID.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_post_comment ON PostComment ( messageID, commentID)");

        // Keyed by messageID, then count, then reaction, so the reactions of one message can be
        // read in count order from the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_reaction ON Reaction ( messageID, count, reaction)");

        // The show flags default to 1, and the feature switches such as htmlSync and
        // deleteMessageFeature default to 0. The same CREATE appears in upgrade blocks 28 and 29,
        // and later blocks add several of these columns one by one, so all of these places must
        // agree on the column list.
        db.execSQL("CREATE TABLE IF NOT EXISTS AppConfigs ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, restServerDomain TEXT, host TEXT, socketHost TEXT, fileHost TEXT, elasticSearchUrl TEXT" +
                ", searchDomain TEXT, integrationDomain TEXT, privacyPolicyURL TEXT, TermsOfServiceURL TEXT, helpCenterURL TEXT, loadControl TEXT, loadUrl TEXT" +
                ", defaultTab INTEGER DEFAULT 0, defaultTheme INTEGER DEFAULT 0, deviceType INTEGER DEFAULT 0, byPassLogin INTEGER DEFAULT 0, defaultOrg TEXT, appLogo TEXT" +
                ", baseURL TEXT, androidBuildVersion TEXT, showTabs INTEGER DEFAULT 1, showApps INTEGER DEFAULT 1, authKey TEXT, defCustApp INTEGER DEFAULT 0, appIntID TEXT, defIntCmd TEXT" +
                ", appBrandingName TEXT, showAppsTab INTEGER DEFAULT 1, showRecentTab INTEGER DEFAULT 1, showContactTab INTEGER DEFAULT 1, showFileTab INTEGER DEFAULT 1, showSettingTab INTEGER DEFAULT 1" +
                ", emailWaterMark TEXT, passwordWaterMark TEXT, emailExample TEXT, appFileHost TEXT, htmlSync INTEGER DEFAULT 0, deleteMessageFeature INTEGER DEFAULT 0 " + " ) ");

        db.execSQL("CREATE TABLE IF NOT EXISTS IntegrationFilter ( _id INTEGER PRIMARY KEY AUTOINCREMENT, integrationId TEXT, authUserId TEXT, organizationID TEXT" +
                ", filterCriteria TEXT " + " ) ");

        // AppOfflineData is linked to AppMediaDetails only by the text offlineDataID. There is no
        // foreign key, so the database does not remove media rows together with their offline
        // data.
        db.execSQL("CREATE TABLE IF NOT EXISTS AppOfflineData ( _id INTEGER PRIMARY KEY AUTOINCREMENT, offlineDataID TEXT, intID TEXT, offlineData TEXT" +
                ", offlineAction TEXT, sendDate TEXT, createdDate TEXT " + " ) ");

        db.execSQL("CREATE TABLE IF NOT EXISTS AppMediaDetails ( _id INTEGER PRIMARY KEY AUTOINCREMENT, offlineDataID TEXT, fileName TEXT, fileSizeBytes TEXT, " +
                "uploadDate TEXT, mediaID TEXT, s3FilePath TEXT, uploadStatus INTEGER, instructionNumber INTEGER, imageType INTEGER, imageCaption TEXT " + " ) ");

        // Extends the index_chat column list with sortDate and _id; as with index_chat, only
        // filters on leading columns benefit.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_new ON ChatMessage ( orgID, sender, target, isMessageDelete, type, chatMessageType, messageId, syncDate, readDate" +
                ", readNotifiedDate, deliveryDate, deliveryNotifiedDate, sortDate, _id)");

        // Single-column index for lookups by the messageId text. The composite indexes cannot
        // serve these lookups because messageId is not their first column.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_message_mId ON ChatMessage ( messageId)");

        // Serves lookups by userId alone or by userId with orgID.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_user_uId ON User ( userId,orgID)");

        // RecentChatMessage is the left table, so each recent entry yields a row even when its
        // messageId matches no ChatMessage._id, with NULL in all message and file columns. File
        // columns are named one by one, so ChatMessageFile._id and chatMessageRowId do not clash
        // with ChatMessage._id. The unqualified userId, chatType, unreadCount and organizationId
        // resolve to RecentChatMessage, the only joined table with those names. Adding a column
        // with one of these names to another joined table would make them ambiguous.
        db.execSQL("CREATE VIEW " + "ChatMessageViewRecent AS SELECT \n" +
                "ChatMessage.*,\n" + "ChatMessageText.message_content,\n" + "ChatMessageFile.mediaId,\n" + "ChatMessageFile.fileType,\n" + "ChatMessageFile.path,\n" + "ChatMessageFile.viewCount,\n" +
                "ChatMessageFile.downloadAbortAttempt,\n" + "ChatMessageFile.downloadAttempts,\n" + "ChatMessageFile.downloadStartDate,\n" + "ChatMessageFile.downloadFinishDate,\n" + "ChatMessageFile.lastDownloadError,\n" +
                "ChatMessageFile.lastViewDate,\n" + "ChatMessageFile.thumbnail,\n" + "ChatMessageFile.isNeedToUpload,\n" + "ChatMessageFile.uploadedDate,\n" + "ChatMessageFile.lastUploadAttemptDate,\n" +
                "ChatMessageFile.lastUploadAttempts,\n" + "ChatMessageFile.lastUploadError,\n" + "ChatMessageFile.fileName,\n" + "ChatMessageFile.contentSize,\n" + "ChatMessageFile.mediaDuration,\n" +
                "ChatMessageFile.caption,\n" + "ChatMessageFile.comment,\n" + "ChatMessageFile.numOfPdfPages,\n" + "userId, \n" + "chatType,\n" + "unreadCount, organizationId FROM RecentChatMessage " +
                "LEFT JOIN ChatMessage ON RecentChatMessage.messageId = ChatMessage._id " + "LEFT JOIN ChatMessageText ON ChatMessage._id = ChatMessageText.chatMessageRowId " +
                "LEFT JOIN ChatMessageFile ON ChatMessage._id = ChatMessageFile.chatMessageRowId");

        // Same columns and joins as ChatMessageViewRecent, then filtered by chatMessageType = 2
        // and type = 0. Because the filter is on ChatMessage columns, recent rows with no matching
        // message drop out. GROUP BY target keeps one row per target, and SQLite fills the other,
        // non-aggregated columns from an arbitrary row of the group.
        db.execSQL("CREATE VIEW ChatMessageViewRecentGroupOnly AS SELECT \n" +
                "ChatMessage.*,\n" + "ChatMessageText.message_content,\n" + "ChatMessageFile.mediaId,\n" + "ChatMessageFile.fileType,\n" + "ChatMessageFile.path,\n" + "ChatMessageFile.viewCount,\n" +
                "ChatMessageFile.downloadAbortAttempt,\n" + "ChatMessageFile.downloadAttempts,\n" + "ChatMessageFile.downloadStartDate,\n" + "ChatMessageFile.downloadFinishDate,\n" + "ChatMessageFile.lastDownloadError,\n" +
                "ChatMessageFile.lastViewDate,\n" + "ChatMessageFile.thumbnail,\n" + "ChatMessageFile.isNeedToUpload,\n" + "ChatMessageFile.uploadedDate,\n" + "ChatMessageFile.lastUploadAttemptDate,\n" +
                "ChatMessageFile.lastUploadAttempts,\n" + "ChatMessageFile.lastUploadError,\n" + "ChatMessageFile.fileName,\n" + "ChatMessageFile.contentSize,\n" + "ChatMessageFile.mediaDuration,\n" +
                "ChatMessageFile.caption,\n" + "ChatMessageFile.comment,\n" + "ChatMessageFile.numOfPdfPages,\n" + "userId, \n" + "chatType,\n" + "unreadCount, organizationId FROM RecentChatMessage " +
                "LEFT JOIN ChatMessage ON RecentChatMessage.messageId = ChatMessage._id " + "LEFT JOIN ChatMessageText ON ChatMessage._id = ChatMessageText.chatMessageRowId " +
                "LEFT JOIN ChatMessageFile ON ChatMessage._id = ChatMessageFile.chatMessageRowId WHERE " + "ChatMessage.chatMessageType= 2 AND " + "ChatMessage.type=0 " + "GROUP BY ChatMessage.target");

        // woundName is UNIQUE across the whole table, not per user or organization, so a second
        // row with the same woundName fails the insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS VPredictionDetails ( _id INTEGER PRIMARY KEY AUTOINCREMENT, userID TEXT, organizationID TEXT, appID TEXT," +
                " woundName TEXT UNIQUE, woundLocation TEXT, age TEXT, gender TEXT, diabetes TEXT, status TEXT, PredictionDetailsJson TEXT " + " ) ");

    }

    /**
     * Blocks are cumulative and run top to bottom: a database stored at version v runs every block
     * whose threshold is above v. For example, from 38 the blocks for 39, 40, 41, 42 and 43 all run,
     * in that order. Any table a block alters must already exist, either from the schema of that
     * time or from an earlier block. Otherwise the ALTER fails and executeSafely only prints the
     * error.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only databases stored at version 1 reach this. Integration is created with the same
        // columns as onCreate. Later ALTERs on Integration in this pass then throw on columns that
        // already exist, and executeSafely prints them and lets the upgrade continue.
        if (oldVersion < 2) {

            executeSafely(db,"CREATE TABLE IF NOT EXISTS Integration ( _id INTEGER PRIMARY KEY AUTOINCREMENT, authUserId TEXT, integrationId TEXT, integrationName TEXT, creationDate LONG, displayOrder INTEGER DEFAULT -1" +
                    ", configUrl TEXT, indexOfIntegration TEXT, isOAuth TEXT DEFAULT false" +
                    ", label TEXT, mobileIcon TEXT, sort INTEGER DEFAULT -1, isCustomApp INTEGER DEFAULT 0,isAppVerChanged INTEGER DEFAULT 0" +
                    ",appVersion INTEGER DEFAULT 0,secretKey TEXT, expiredTime INTEGER DEFAULT 000000,lFC INTEGER DEFAULT 0,tokenKey TEXT, hideMobileHeader INTEGER DEFAULT 0" + " ) ");

        }

        // Adds the mute columns to Groups; muteForTimeType and startMuteTime have no default, so
        // existing rows read NULL for them.
        if(oldVersion<3){

            executeSafely(db,"Alter table Groups add column isMuteNotification INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table Groups add column muteForTimeType INTEGER ");
            executeSafely(db,"Alter table Groups add column startMuteTime LONG ");

        }


        // Both CREATEs use IF NOT EXISTS, so running them against a file that already has these
        // tables does nothing.
        if(oldVersion < 4){

            executeSafely(db,"CREATE TABLE IF NOT EXISTS IntegrationCommand ( _id INTEGER PRIMARY KEY AUTOINCREMENT, integrationRowId INTEGER DEFAULT -1, integrationId TEXT, displayName TEXT, " +
                    "command TEXT, fullCommand TEXT, isFavourite INTEGER DEFAULT 0, isDatabaseCall TEXT DEFAULT false, searchField TEXT, defaultField TEXT, position INTEGER DEFAULT 0," +
                    " redirectUrl TEXT, disOrder INTEGER DEFAULT -1, badgeCnt INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, fName TEXT, qMode TEXT " + " ) ");

            executeSafely(db,"CREATE TABLE IF NOT EXISTS IntegrationCommandParameter ( _id INTEGER PRIMARY KEY AUTOINCREMENT, commandRowId INTEGER DEFAULT -1 " +
                    ", title TEXT, type INTEGER DEFAULT 0, paramKey TEXT, placeholder TEXT, required INTEGER DEFAULT 0, isSelect INTEGER DEFAULT 0, options TEXT " + " ) ");


        }

        // Adds configUrl to Integration. On a file whose Integration table already has it, the
        // ALTER throws and executeSafely prints it.
        if(oldVersion < 8){

            executeSafely(db,"Alter table Integration add column configUrl TEXT ");

        }

        // Stored versions 8 to 12 reach this block without the version 8 block. The configUrl
        // request here follows the same path as there.
        if(oldVersion < 13){

            executeSafely(db,"CREATE TABLE IF NOT EXISTS ChatBG ( _id INTEGER PRIMARY KEY AUTOINCREMENT, chatId TEXT, orgID TEXT, chatBGImage BLOB " + " ) ");

            executeSafely(db,"Alter table ChatMessage add column fileBucketType INTEGER DEFAULT 0 ");

            executeSafely(db,"Alter table Integration add column configUrl TEXT ");

        }

        // The two comparisons together equal oldVersion < 15: from 14 only the second holds, and
        // below 14 both do. Integration is dropped with all its rows and rebuilt with the current
        // columns, so integration rows stored before version 15 are gone after this block.
        if(oldVersion < 14 || oldVersion < 15){

            executeSafely(db,"Drop table IF EXISTS Integration");

            executeSafely(db,"CREATE TABLE IF NOT EXISTS Integration ( _id INTEGER PRIMARY KEY AUTOINCREMENT, authUserId TEXT, integrationId TEXT, integrationName TEXT, creationDate LONG, displayOrder INTEGER DEFAULT -1" +
                    ", configUrl TEXT, indexOfIntegration TEXT, isOAuth TEXT DEFAULT false" +
                    ", label TEXT, mobileIcon TEXT, sort INTEGER DEFAULT -1, isCustomApp INTEGER DEFAULT 0,isAppVerChanged INTEGER DEFAULT 0" +
                    ",appVersion INTEGER DEFAULT 0,secretKey TEXT, expiredTime INTEGER DEFAULT 000000,lFC INTEGER DEFAULT 0,tokenKey TEXT, hideMobileHeader INTEGER DEFAULT 0" + " ) ");

        }

        // ADD COLUMN fills existing rows with the stated default. Existing User rows get
        // deletedDate 0, and existing AuthenticateUser rows get themeId 0, chatLayoutId 1 and
        // isNotificationSoundOn 1.
        if(oldVersion < 16){

            executeSafely(db,"Alter table User add column deletedDate INTEGER DEFAULT 0 ");

            executeSafely(db,"Alter table AuthenticateUser add column themeId INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table AuthenticateUser add column chatLayoutId INTEGER DEFAULT 1 ");
            executeSafely(db,"Alter table AuthenticateUser add column isNotificationSoundOn INTEGER DEFAULT 1 ");
        }

        if(oldVersion < 17){

            executeSafely(db,"Alter table ChatMessage add column mentions TEXT ");

        }

        // IF NOT EXISTS makes each of these CREATEs a no-op when the table is present.
        if(oldVersion < 18){

            executeSafely(db,"CREATE TABLE IF NOT EXISTS Reaction ( _id INTEGER PRIMARY KEY AUTOINCREMENT, reaction TEXT, messageID TEXT, count INTEGER DEFAULT 0" +
                    ",displayOrder INTEGER DEFAULT 0 " + " ) ");

            executeSafely(db,"CREATE TABLE IF NOT EXISTS ReactionDetails ( _id INTEGER PRIMARY KEY AUTOINCREMENT, reactionID INTEGER, userID TEXT" +
                    ", FOREIGN KEY(reactionID) REFERENCES Reaction(_id) ON DELETE CASCADE " + " ) ");

            executeSafely(db,"CREATE TABLE IF NOT EXISTS Emoji ( _id INTEGER PRIMARY KEY AUTOINCREMENT, shortcode TEXT, category TEXT, emojiName TEXT " + " ) ");

        }

        // Existing User and Groups rows read 0 in the new isFavorite column.
        if(oldVersion < 19){

            executeSafely(db,"Alter table User add column isFavorite INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table Groups add column isFavorite INTEGER DEFAULT 0 ");

        }

        if(oldVersion < 20){

            executeSafely(db,"Alter table User add column userType INTEGER DEFAULT 1 ");

            executeSafely(db,"Alter table AuthenticateUser add column userType INTEGER DEFAULT 1 ");
            executeSafely(db,"Alter table AuthenticateUser add column isFirstLogin INTEGER DEFAULT 0 ");
        }

        // PostComment is created here; block 25 later builds index_post_comment on it.
        if(oldVersion < 21){

            executeSafely(db,"CREATE TABLE IF NOT EXISTS PostComment ( _id INTEGER PRIMARY KEY AUTOINCREMENT, commentID TEXT, comment TEXT, messageID TEXT, userID TEXT" +
                    ", creationTime LONG " + " ) ");

            executeSafely(db,"Alter table ChatMessageFile add column caption TEXT ");
            executeSafely(db,"Alter table ChatMessageFile add column comment TEXT ");

        }

        if(oldVersion < 22){

            executeSafely(db,"Alter table ChatMessage add column updatedBy TEXT ");
        }

        if(oldVersion < 23){

            executeSafely(db,"Alter table ChatMessage add column addedAction INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table ChatMessage add column actionTypeId INTEGER DEFAULT 0 ");

            executeSafely(db,"CREATE TABLE IF NOT EXISTS UserFieldTag ( _id INTEGER PRIMARY KEY AUTOINCREMENT, tagId TEXT, userID TEXT, value TEXT, isAdded INTEGER DEFAULT 0 " + " ) ");

            executeSafely(db,"CREATE TABLE IF NOT EXISTS OrgFieldTag ( _id INTEGER PRIMARY KEY AUTOINCREMENT, tagId TEXT, name TEXT, organizationId TEXT, isPublic INTEGER DEFAULT 1" +
                    ", fieldType INTEGER DEFAULT -1, type INTEGER DEFAULT -1" + ", createdBy TEXT, createdAt TEXT, isAppliedToAll INTEGER DEFAULT 0 " + " ) ");

        }

        if(oldVersion < 24){

            executeSafely(db,"Alter table ChatMessage add column mapAppMessageKey TEXT ");
            executeSafely(db,"Alter table ChatMessage add column isTask INTEGER DEFAULT 0 ");

        }

        // Unlike the SearchHistory CREATE, the four CREATE INDEX statements go straight to
        // db.execSQL. If one throws, for example because PostComment or Reaction is absent, the
        // exception leaves onUpgrade, the upgrade transaction rolls back and the database is not
        // opened.
        if(oldVersion < 25){

            executeSafely(db,"CREATE TABLE IF NOT EXISTS SearchHistory ( _id INTEGER PRIMARY KEY AUTOINCREMENT," + " searchText TEXT UNIQUE, searchKeyScore TEXT DEFAULT 000000  ) ");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_chat ON ChatMessage ( orgID, sender, target, isMessageDelete, type, chatMessageType, messageId, syncDate, readDate" +
                    ", readNotifiedDate, deliveryDate, deliveryNotifiedDate)");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_type ON ChatMessage ( orgID, sender, target, isMessageDelete, type)");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_post_comment ON PostComment ( messageID, commentID)");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_reaction ON Reaction ( messageID, count, reaction)");


        }

        // ToolbarMenu is created with its sort column already present, and ChatMessage gains
        // clickEvents.
        if (oldVersion < 26){

            executeSafely(db,"CREATE TABLE IF NOT EXISTS NotificationSettings ( _id INTEGER PRIMARY KEY AUTOINCREMENT, userID TEXT, orgID TEXT, notifications TEXT DEFAULT false, snooze INTEGER DEFAULT 0," +
                    " desktopSetting TEXT DEFAULT NULL, desktopSettingsUsers TEXT DEFAULT NULL, desktopSettingsGroups TEXT DEFAULT NULL, pushSetting TEXT DEFAULT false," +
                    " pushSettingsUsers TEXT DEFAULT NULL, pushSettingsGroups TEXT DEFAULT NULL, emailSetting TEXT DEFAULT false, emailSettingsUsers TEXT DEFAULT NULL," +
                    " emailSettingsGroups TEXT DEFAULT NULL, emailDigest TEXT DEFAULT false, digestInterval INTEGER DEFAULT 0, emailReply TEXT DEFAULT false, replyTime INTEGER DEFAULT 0 " + " ) ");

            executeSafely(db,"CREATE TABLE IF NOT EXISTS ToolbarMenu ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ToolbarMenuId TEXT, createdOn TEXT, icon TEXT, integrationID TEXT, label TEXT" +
                    ", name TEXT, nativAppFunction TEXT, redirectAppFunction TEXT, updatedOn TEXT, sort INTEGER DEFAULT 0 " + " ) ");

            executeSafely(db,"Alter table ChatMessage add column clickEvents TEXT ");

        }

        // When block 26 has just created ToolbarMenu in this pass, sort already exists, so the
        // ALTER throws and executeSafely prints it.
        if (oldVersion < 27){

            executeSafely(db,"Alter table ToolbarMenu add column sort INTEGER DEFAULT 0 ");

        }

        // Order inside this block: IntegrationId is added, then the legacy tables are dropped,
        // then the Integration, IntegrationCommand, OrgFieldTag and AuthenticateUser columns are
        // added. Only after that does the pathQMode ALTER held in sql run, followed by the
        // AppConfigs CREATE through db.execSQL.
        if(oldVersion<28){

            executeSafely(db,"Alter table ChatMessage add column IntegrationId TEXT ");

            // dropLegacyTables sends its DROPs straight to db.execSQL. IF EXISTS keeps absent
            // tables from raising, so only other failures would stop the upgrade.
            dropLegacyTables(db);


            // alter table chat message

            String sql = "Alter table ChatMessage add column pathQMode TEXT ";



            // On files rebuilt by the version 15 block, Integration already has these columns, so
            // each ALTER is printed and passed over by executeSafely.
            executeSafely(db,"Alter table Integration add column label TEXT ");
            executeSafely(db,"Alter table Integration add column mobileIcon TEXT ");
            executeSafely(db,"Alter table Integration add column sort INTEGER DEFAULT -1 ");

            executeSafely(db,"Alter table Integration add column isCustomApp INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table Integration add column secretKey TEXT");
            executeSafely(db,"Alter table Integration add column expiredTime INTEGER DEFAULT 000000 ");

            // IntegrationCommand must already exist here, either from block 4 or from the schema
            // the file was created with.
            executeSafely(db,"Alter table IntegrationCommand add column redirectUrl TEXT ");
            executeSafely(db,"Alter table IntegrationCommand add column disOrder INTEGER DEFAULT -1 ");
            executeSafely(db,"Alter table IntegrationCommand add column badgeCnt INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table IntegrationCommand add column deleted INTEGER DEFAULT 0 ");


            executeSafely(db,"Alter table Integration add column appVersion INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table Integration add column isAppVerChanged INTEGER DEFAULT 0 ");

            executeSafely(db,"Alter table OrgFieldTag add column isAppliedToAll INTEGER DEFAULT 0 ");

            executeSafely(db,"Alter table AuthenticateUser add column isEnabledLogs INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table AuthenticateUser add column canSendLog INTEGER DEFAULT 0 ");

            executeSafely(db,"Alter table Integration add column lFC INTEGER DEFAULT 0 ");
            executeSafely(db,"Alter table Integration add column tokenKey TEXT ");

            executeSafely(db,"Alter table IntegrationCommand add column fName TEXT ");
            executeSafely(db,"Alter table IntegrationCommand add column qMode TEXT ");

            // Runs the pathQMode ALTER prepared earlier in this block, after the other column
            // additions.
            executeSafely(db,sql);

            // upgrades from here end with a freshly created AppConfigs table
            db.execSQL("CREATE TABLE IF NOT EXISTS AppConfigs ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, restServerDomain TEXT, host TEXT, socketHost TEXT, fileHost TEXT, elasticSearchUrl TEXT" +
                    ", searchDomain TEXT, integrationDomain TEXT, privacyPolicyURL TEXT, TermsOfServiceURL TEXT, helpCenterURL TEXT, loadControl TEXT, loadUrl TEXT" +
                    ", defaultTab INTEGER DEFAULT 0, defaultTheme INTEGER DEFAULT 0, deviceType INTEGER DEFAULT 0, byPassLogin INTEGER DEFAULT 0, defaultOrg TEXT, appLogo TEXT" +
                    ", baseURL TEXT, androidBuildVersion TEXT, showTabs INTEGER DEFAULT 1, showApps INTEGER DEFAULT 1, authKey TEXT, defCustApp INTEGER DEFAULT 0, appIntID TEXT, defIntCmd TEXT" +
                    ", appBrandingName TEXT, showAppsTab INTEGER DEFAULT 1, showRecentTab INTEGER DEFAULT 1, showContactTab INTEGER DEFAULT 1, showFileTab INTEGER DEFAULT 1, showSettingTab INTEGER DEFAULT 1" +
                    ", emailWaterMark TEXT, passwordWaterMark TEXT, emailExample TEXT, appFileHost TEXT, htmlSync INTEGER DEFAULT 0, deleteMessageFeature INTEGER DEFAULT 0 " + " ) ");

        }

        // When the stored version is below 28, block 28 has already created AppConfigs in this
        // pass, so the CREATE below finds it and does nothing.
        if(oldVersion<29){

            // What this block does depends on the build, as decided by AppUtils. On branded or
            // log-enabled builds it adds canSendLog and creates AppConfigs. On other builds
            // nothing happens for 29. In both cases the upgrade falls
            // through.
            if (AppUtils.isBrandedBuild() || AppUtils.isDebugBuild()) {

                String sql = "Alter table AuthenticateUser add column canSendLog INTEGER DEFAULT 0 ";

                executeSafely(db,sql);

                // upgrades from here end with a freshly created AppConfigs table
                db.execSQL("CREATE TABLE IF NOT EXISTS AppConfigs ( _id INTEGER PRIMARY KEY AUTOINCREMENT, orgID TEXT, restServerDomain TEXT, host TEXT, socketHost TEXT, fileHost TEXT, elasticSearchUrl TEXT" +
                        ", searchDomain TEXT, integrationDomain TEXT, privacyPolicyURL TEXT, TermsOfServiceURL TEXT, helpCenterURL TEXT, loadControl TEXT, loadUrl TEXT" +
                        ", defaultTab INTEGER DEFAULT 0, defaultTheme INTEGER DEFAULT 0, deviceType INTEGER DEFAULT 0, byPassLogin INTEGER DEFAULT 0, defaultOrg TEXT, appLogo TEXT" +
                        ", baseURL TEXT, androidBuildVersion TEXT, showTabs INTEGER DEFAULT 1, showApps INTEGER DEFAULT 1, authKey TEXT, defCustApp INTEGER DEFAULT 0, appIntID TEXT, defIntCmd TEXT" +
                        ", appBrandingName TEXT, showAppsTab INTEGER DEFAULT 1, showRecentTab INTEGER DEFAULT 1, showContactTab INTEGER DEFAULT 1, showFileTab INTEGER DEFAULT 1, showSettingTab INTEGER DEFAULT 1" +
                        ", emailWaterMark TEXT, passwordWaterMark TEXT, emailExample TEXT, appFileHost TEXT, htmlSync INTEGER DEFAULT 0, deleteMessageFeature INTEGER DEFAULT 0 " + " ) ");
            }

        }

        // Branded builds only. appBrandingName is part of the AppConfigs CREATE in blocks 28 and
        // 29, so where either ran, the ALTER throws and is printed.
        if(oldVersion<30){

            if (AppUtils.isBrandedBuild()) {

                executeSafely(db,"Alter table AuthenticateUser add column canSendLog INTEGER DEFAULT 0 ");
                executeSafely(db,"Alter table AppConfigs add column appBrandingName TEXT ");
            }

        }

        // AppConfigs gets the five tab flags, each defaulting to 1, then the three watermark text
        // columns. Both helpers use executeSafely, so columns the AppConfigs CREATE already made
        // are reported and passed over.
        if(oldVersion<31){

            addTabColumns(db);
            addWaterMarkColumns(db);

        }

        // Existing Integration rows get hideMobileHeader 0 from the column default.
        if(oldVersion<32){

            //Add mobile header column with default value

            executeSafely(db,"Alter table Integration add column hideMobileHeader INTEGER DEFAULT 0 ");

        }

        // ChatMessage, User and AuthenticateUser gain columns through executeSafely, while
        // IntegrationFilter is created through db.execSQL, where an error would end the upgrade.
        if(oldVersion<33){

            //ChatMessage
            executeSafely(db,"Alter table ChatMessage add column jsonData TEXT ");
            executeSafely(db,"Alter table ChatMessage add column appointmentDate TEXT ");

            //User
            executeSafely(db,"Alter table User add column lSPrivacy INTEGER DEFAULT 1 ");

            //Auth user
            executeSafely(db,"Alter table AuthenticateUser add column lSPrivacy INTEGER DEFAULT 1 ");

            //IntegrationFilter
            db.execSQL("CREATE TABLE IF NOT EXISTS IntegrationFilter ( _id INTEGER PRIMARY KEY AUTOINCREMENT, integrationId TEXT, authUserId TEXT, organizationID TEXT" +
                    ", filterCriteria TEXT " + " ) ");

        }

        // The two CREATE TABLE IF NOT EXISTS statements use db.execSQL, and the two ALTERs use
        // executeSafely. appFileHost can only be added when AppConfigs exists, from block 28 or
        // 29.
        if (oldVersion < 34) {

            // Create offline data table
            db.execSQL("CREATE TABLE IF NOT EXISTS AppOfflineData ( _id INTEGER PRIMARY KEY AUTOINCREMENT, offlineDataID TEXT, intID TEXT, offlineData TEXT" +
                    ", offlineAction TEXT, sendDate TEXT, createdDate TEXT " + " ) ");

            // Create media image table
            db.execSQL("CREATE TABLE IF NOT EXISTS AppMediaDetails ( _id INTEGER PRIMARY KEY AUTOINCREMENT, offlineDataID TEXT, fileName TEXT, fileSizeBytes TEXT, " +
                    "uploadDate TEXT, mediaID TEXT, s3FilePath TEXT, uploadStatus INTEGER, instructionNumber INTEGER, imageType INTEGER, imageCaption TEXT " + " ) ");

            // Add column appFileHost to AppConfigs
            executeSafely(db,"Alter table AppConfigs add column appFileHost TEXT ");

            // Add extra column numOfPdfPages to ChatMessageFile
            executeSafely(db,"Alter table ChatMessageFile add column numOfPdfPages INTEGER DEFAULT -1 ");

        }

        // The CREATE VIEW here has no IF NOT EXISTS and goes through db.execSQL. This block
        // therefore needs ChatMessageViewRecent to be absent, or the exception ends the upgrade.
        if (oldVersion < 35) {

            db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_new ON ChatMessage ( orgID, sender, target, isMessageDelete, type, chatMessageType, messageId, syncDate, readDate" +
                    ", readNotifiedDate, deliveryDate, deliveryNotifiedDate, sortDate, _id)");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_message_mId ON ChatMessage ( messageId)");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_uId ON User ( userId,orgID)");

            executeSafely(db,"Alter table AuthenticateUser add column chatBgFilename TEXT DEFAULT null ");

            db.execSQL("CREATE VIEW " + "ChatMessageViewRecent AS SELECT \n" +
                    "ChatMessage.*,\n" + "ChatMessageText.message_content,\n" + "ChatMessageFile.mediaId,\n" + "ChatMessageFile.fileType,\n" + "ChatMessageFile.path,\n" + "ChatMessageFile.viewCount,\n" +
                    "ChatMessageFile.downloadAbortAttempt,\n" + "ChatMessageFile.downloadAttempts,\n" + "ChatMessageFile.downloadStartDate,\n" + "ChatMessageFile.downloadFinishDate,\n" + "ChatMessageFile.lastDownloadError,\n" +
                    "ChatMessageFile.lastViewDate,\n" + "ChatMessageFile.thumbnail,\n" + "ChatMessageFile.isNeedToUpload,\n" + "ChatMessageFile.uploadedDate,\n" + "ChatMessageFile.lastUploadAttemptDate,\n" +
                    "ChatMessageFile.lastUploadAttempts,\n" + "ChatMessageFile.lastUploadError,\n" + "ChatMessageFile.fileName,\n" + "ChatMessageFile.contentSize,\n" + "ChatMessageFile.mediaDuration,\n" +
                    "ChatMessageFile.caption,\n" + "ChatMessageFile.comment,\n" + "ChatMessageFile.numOfPdfPages,\n" + "userId, \n" + "chatType,\n" + "unreadCount, organizationId FROM RecentChatMessage " +
                    "LEFT JOIN ChatMessage ON RecentChatMessage.messageId = ChatMessage._id " + "LEFT JOIN ChatMessageText ON ChatMessage._id = ChatMessageText.chatMessageRowId " +
                    "LEFT JOIN ChatMessageFile ON ChatMessage._id = ChatMessageFile.chatMessageRowId");
        }

        // Runs only when the stored version is below 36 and AppUtils.needsRecentViewRebuild()
        // returns true. Dropping the view first lets the following plain CREATE VIEW succeed. For
        // a stored version of 34, block 35 has just created the view in this pass, and here it is
        // dropped and created again with the same definition.
        if ((oldVersion < 36) && AppUtils.needsRecentViewRebuild()) {

            db.execSQL("DROP VIEW IF EXISTS ChatMessageViewRecent");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_message_mId ON ChatMessage ( messageId)");

            db.execSQL("CREATE INDEX IF NOT EXISTS index_user_uId ON User ( userId,orgID)");

            // Same ALTER as in block 35; when that block ran in this pass, this one is printed and
            // passed over.
            executeSafely(db,"Alter table AuthenticateUser add column chatBgFilename TEXT DEFAULT null ");

            db.execSQL("CREATE VIEW " + "ChatMessageViewRecent AS SELECT \n" +
                    "ChatMessage.*,\n" + "ChatMessageText.message_content,\n" + "ChatMessageFile.mediaId,\n" + "ChatMessageFile.fileType,\n" + "ChatMessageFile.path,\n" + "ChatMessageFile.viewCount,\n" +
                    "ChatMessageFile.downloadAbortAttempt,\n" + "ChatMessageFile.downloadAttempts,\n" + "ChatMessageFile.downloadStartDate,\n" + "ChatMessageFile.downloadFinishDate,\n" + "ChatMessageFile.lastDownloadError,\n" +
                    "ChatMessageFile.lastViewDate,\n" + "ChatMessageFile.thumbnail,\n" + "ChatMessageFile.isNeedToUpload,\n" + "ChatMessageFile.uploadedDate,\n" + "ChatMessageFile.lastUploadAttemptDate,\n" +
                    "ChatMessageFile.lastUploadAttempts,\n" + "ChatMessageFile.lastUploadError,\n" + "ChatMessageFile.fileName,\n" + "ChatMessageFile.contentSize,\n" + "ChatMessageFile.mediaDuration,\n" +
                    "ChatMessageFile.caption,\n" + "ChatMessageFile.comment,\n" + "ChatMessageFile.numOfPdfPages,\n" + "userId, \n" + "chatType,\n" + "unreadCount, organizationId FROM RecentChatMessage " +
                    "LEFT JOIN ChatMessage ON RecentChatMessage.messageId = ChatMessage._id " + "LEFT JOIN ChatMessageText ON ChatMessage._id = ChatMessageText.chatMessageRowId " +
                    "LEFT JOIN ChatMessageFile ON ChatMessage._id = ChatMessageFile.chatMessageRowId");
        }

        // Created through db.execSQL with IF NOT EXISTS, so an existing VPredictionDetails table
        // is left as it is.
        if (oldVersion < 37) {


            db.execSQL("CREATE TABLE IF NOT EXISTS VPredictionDetails ( _id INTEGER PRIMARY KEY AUTOINCREMENT, userID TEXT, organizationID TEXT, appID TEXT," +
                    " woundName TEXT UNIQUE, woundLocation TEXT, age TEXT, gender TEXT, diabetes TEXT, status TEXT, PredictionDetailsJson TEXT " + " ) ");


        }

        // AppMediaDetails comes from block 34; existing rows read NULL for imageCaption.
        if (oldVersion < 38) {

            executeSafely(db,"Alter table AppMediaDetails add column imageCaption TEXT");

        }

        if (oldVersion < 39) {

            executeSafely(db,"Alter table AppConfigs add column htmlSync INTEGER DEFAULT 0 " );

        }

        // Existing AuthenticateUser rows receive notificationCount -1 from this ALTER's default
        // and NULL for currentLanguage.
        if (oldVersion < 40) {

            executeSafely(db,"Alter table AuthenticateUser add column notificationCount INTEGER DEFAULT -1 ");
            executeSafely(db,"Alter table AuthenticateUser add column currentLanguage TEXT ");

        }

        if (oldVersion < 41) {

            executeSafely(db,"Alter table AppOfflineData add column createdDate TEXT " );

        }

        // Existing AppConfigs rows read 0 for deleteMessageFeature after this ALTER.
        if (oldVersion < 42) {

            executeSafely(db,"Alter table AppConfigs add column deleteMessageFeature INTEGER DEFAULT 0 " );

        }


        // Existing User rows read NULL for the three privacy texts and the stated default for
        // isWhiteListed.
        if (oldVersion < 43) {

            //adding columns for privacy

            executeSafely(db,"Alter table User add column privacy_lastseen TEXT " );
            executeSafely(db,"Alter table User add column privacy_profile TEXT " );
            executeSafely(db,"Alter table User add column privacy_about TEXT " );
            executeSafely(db,"Alter table User add column isWhiteListed TEXT DEFAULT 0 " );

        }

        // A second block with the same condition, run after the User columns. The view is created
        // through executeSafely, so if a view by this name already exists, the error is printed
        // and the upgrade still completes.
        if (oldVersion < 43) {
            executeSafely(db,"CREATE VIEW " + "ChatMessageViewRecentGroupOnly AS SELECT \n" +
                    "ChatMessage.*,\n" + "ChatMessageText.message_content,\n" + "ChatMessageFile.mediaId,\n" + "ChatMessageFile.fileType,\n" + "ChatMessageFile.path,\n" + "ChatMessageFile.viewCount,\n" +
                    "ChatMessageFile.downloadAbortAttempt,\n" + "ChatMessageFile.downloadAttempts,\n" + "ChatMessageFile.downloadStartDate,\n" + "ChatMessageFile.downloadFinishDate,\n" + "ChatMessageFile.lastDownloadError,\n" +
                    "ChatMessageFile.lastViewDate,\n" + "ChatMessageFile.thumbnail,\n" + "ChatMessageFile.isNeedToUpload,\n" + "ChatMessageFile.uploadedDate,\n" + "ChatMessageFile.lastUploadAttemptDate,\n" +
                    "ChatMessageFile.lastUploadAttempts,\n" + "ChatMessageFile.lastUploadError,\n" + "ChatMessageFile.fileName,\n" + "ChatMessageFile.contentSize,\n" + "ChatMessageFile.mediaDuration,\n" +
                    "ChatMessageFile.caption,\n" + "ChatMessageFile.comment,\n" + "ChatMessageFile.numOfPdfPages,\n" + "userId, \n" + "chatType,\n" + "unreadCount, organizationId FROM RecentChatMessage " +
                    "LEFT JOIN ChatMessage ON RecentChatMessage.messageId = ChatMessage._id " + "LEFT JOIN ChatMessageText ON ChatMessage._id = ChatMessageText.chatMessageRowId " +
                    "LEFT JOIN ChatMessageFile ON ChatMessage._id = ChatMessageFile.chatMessageRowId WHERE " + "ChatMessage.chatMessageType= 2 AND " + "ChatMessage.type=0 " + "GROUP BY ChatMessage.target");

        }

    }

    /**
     * Called only from the version 28 block. Each DROP goes through db.execSQL with IF EXISTS, so
     * an absent table is passed over. A drop that fails for any other reason throws out of
     * onUpgrade.
     */
    private void dropLegacyTables(SQLiteDatabase db) {
        db.execSQL("Drop table IF EXISTS UserPrivacy");
        db.execSQL("Drop table IF EXISTS TransmissionActivity");
        db.execSQL("Drop table IF EXISTS ActionEntity");
        db.execSQL("Drop table IF EXISTS LinkedInProfile");
        db.execSQL("Drop table IF EXISTS LinkedInProfilePosition");
        db.execSQL("Drop table IF EXISTS LinkedInProfileEducation");
        db.execSQL("Drop table IF EXISTS LinkedInProfileRecommendationsReceived");
        db.execSQL("Drop table IF EXISTS LinkedInProfileIMAccount");
        db.execSQL("Drop table IF EXISTS LinkedInProfilePhoneNumber");
        db.execSQL("Drop table IF EXISTS UserSocialProfile");
        db.execSQL("Drop table IF EXISTS UserEmails");
        db.execSQL("Drop table IF EXISTS UserEmailConfigurations");
        db.execSQL("Drop table IF EXISTS UserEmailInbox");
        db.execSQL("Drop table IF EXISTS EmailMessage");
        db.execSQL("Drop table IF EXISTS EmailTO");
        db.execSQL("Drop table IF EXISTS EmailCC");
        db.execSQL("Drop table IF EXISTS EmailBCC");
        db.execSQL("Drop table IF EXISTS EmailAttachments");
        db.execSQL("Drop table IF EXISTS Inbox");
        db.execSQL("Drop table IF EXISTS OrganizationTags");
        db.execSQL("Drop table IF EXISTS OrganizationItemTags");
        db.execSQL("Drop table IF EXISTS Tags");
        db.execSQL("Drop table IF EXISTS Item");
        db.execSQL("Drop table IF EXISTS ItemTypes");
        db.execSQL("Drop table IF EXISTS TaskItem");
        db.execSQL("Drop table IF EXISTS ItemUser");
        db.execSQL("Drop table IF EXISTS ItemGroup");
        db.execSQL("Drop table IF EXISTS ItemRelation");
        db.execSQL("Drop table IF EXISTS ItemUserRelation");
        db.execSQL("Drop table IF EXISTS ItemAction");
    }

    /**
     * Called only from block 31. Each flag defaults to 1, so existing AppConfigs rows read 1 for
     * every tab column after the upgrade.
     */
    private void addTabColumns(SQLiteDatabase db) {

        executeSafely(db,"Alter table AppConfigs add column showAppsTab INTEGER DEFAULT 1 ");
        executeSafely(db,"Alter table AppConfigs add column showRecentTab INTEGER DEFAULT 1 ");
        executeSafely(db,"Alter table AppConfigs add column showContactTab INTEGER DEFAULT 1 ");
        executeSafely(db,"Alter table AppConfigs add column showFileTab INTEGER DEFAULT 1 ");
        executeSafely(db,"Alter table AppConfigs add column showSettingTab INTEGER DEFAULT 1 ");

    }

    /**
     * Called only from block 31; existing AppConfigs rows read NULL for the three watermark texts.
     */
    private void addWaterMarkColumns(SQLiteDatabase db) {

        executeSafely(db,"Alter table AppConfigs add column emailWaterMark TEXT ");
        executeSafely(db,"Alter table AppConfigs add column passwordWaterMark TEXT ");
        executeSafely(db,"Alter table AppConfigs add column emailExample TEXT ");

    }

    /**
     * Runs one statement and lets no exception reach the caller: the stack trace is printed and
     * the method returns normally, so callers cannot tell success from failure. An ALTER that adds
     * a column already present is rejected by SQLite as a single statement. The surrounding
     * upgrade transaction and the statements after it go on.
     */
    private void executeSafely(SQLiteDatabase db, String sql){
        try {

            db.execSQL(sql);

        } catch (RuntimeException e) {

            // SQLException from execSQL is a RuntimeException and ends up here.
            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

}
