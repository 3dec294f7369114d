/*
 * Exposes the app's SQLite chat database through the Android ContentProvider interface and also
 * loads bulk SQL text into it. onCreate opens one writable database and publishes the provider in
 * a static field, so other code can reach the shared handle and the bulk loaders through
 * getInstance. query, insert, update and delete turn a URI into a table name, join or raw SQL by
 * the integer code its path matches, run the operation, and notify content observers so registered
 * cursors refresh. The three loaders read text line by line, join multi-line INSERT statements,
 * give ChatMessage inserts an explicit column list, and run everything in one transaction.
 * writeDataToDatabase also applies a JSON header line first and afterwards records sync state and
 * broadcasts refreshes.
 */
package com.synomex.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ChatSyncRequest;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class SynomexContentProvider extends ContentProvider
{
	/**
	 * Set in onCreate and null until the system has created the provider, so callers of
	 * getInstance must handle null.
	 */
	private static SynomexContentProvider instance;
	public static SynomexContentProvider getInstance()
	{
		return instance;
	}

	/**
	 * Base URI for this provider's authority; table URIs are formed by appending one of the
	 * DatabaseContract path segments.
	 */
	public static final Uri contentUri = Uri.parse("content://com.alphabiov3.database");
	/**
	 * Maps each single-segment path under the authority to the integer code that the switch
	 * statements below dispatch on. No pattern has a wildcard, so a URI with an id appended, like
	 * the ones built for change notifications, matches nothing and gets NO_MATCH, which each
	 * switch sends to its default branch. A code registered here but absent from a given switch,
	 * such as the raw-query codes 740 and 760 in insert, update and delete, is rejected by that
	 * method.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.userTable, 10);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.userByFieldTagTable, 800);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.userByAddressBookIdTable, 160);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.contactTable, 20);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.chatMessageTable, 30);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.chatMessageRawQuery, 740);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.chatMediaMessageRawQuery, 760);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.undeliveredMessagesTable, 40);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.messageByIdQuery, 210);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.recentChatMessageDetailsTable, 50);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.isAvailableTable, 60);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.unreadMessageCountQuery, 180);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.unreadMessageCountV2Query, 790);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.recentChatMessageRawQuery, 750);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.groupTable, 70);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.groupMemberTable, 80);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.groupMemberDetailsQuery, 90);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.ungroupedMembersQuery, 190);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.lastMessageQuery, 100);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.lastMessageQueryV2, 560);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.authenticateUserQuery, 120);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.integrationTable, 540);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.integrationCommandTable, 550);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.integrationCommandParameterTable, 570);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.chatMessageTextTable, 140);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.chatMessageFileTable, 150);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.validUserListQuery, 170);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.groupActivityTable, 200);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.organizationTable, 400);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.chatBgTable, 580);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.reactionTable, 590);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.reactionDetailsTable, 600);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.reactionUserDetailsTable, 620);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.emojiTable, 610);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.postCommentTable, 630);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.orgFieldTagTable, 640);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.orgUserFieldTagTable, 810);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.userFieldTagTable, 650);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.searchHistoryTable, 660);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.toolbarMenuTable, 670);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.notificationSettingsTable, 680);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.appConfigsTable, 690);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.userConfigTable, 700);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.integrationFilterTable, 710);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.appOfflineDataTable, 720);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.appMediaDetailsTable, 730);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.predictionDetailsTable, 770);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.userFieldTagJoinTable, 780);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.recentChatMessageDetailsAllTable, 820);
		uriMatcher.addURI("com.alphabiov3.database", DatabaseContract.installBaseListTable, 830);

	}

	/**
	 * Helper that onCreate uses to open the writable database.
	 */
	AcornDatabaseHelper dbHelper;
	/**
	 * The single writable handle used by every method here; it is null before onCreate, which is
	 * why each CRUD method checks it first. It is public so holders of the instance can use it
	 * directly.
	 */
	public SQLiteDatabase database;

	/**
	 * LEFT JOINs keep every ChatMessage row even when it has no text or file row, in which case
	 * the joined columns come back null; both child tables point back through chatMessageRowId.
	 */
	private String chatMessageJoinTable = "ChatMessage LEFT JOIN ChatMessageText ON (ChatMessage._id = ChatMessageText.chatMessageRowId) LEFT JOIN ChatMessageFile ON (ChatMessage._id = ChatMessageFile.chatMessageRowId)";

	/**
	 * Records the sync header that writeDataToDatabase passes in for the signed-in user, then
	 * tells the UI to refresh. The date string under key A becomes the user's sync mark and the
	 * group-update date; the value under key B is stored under the sst preference. Any failure,
	 * including a header that is not valid JSON, is caught and logged, so it never propagates to
	 * the caller.
	 */
	private void saveLastMessageSyncDate(String response) {

		try {
			AuthenticatedUser user = AuthenticatedUser.getInstance();
			JSONObject jsonObject = new JSONObject(response);
			String dt = (String) AppUtils.getJsonValue(jsonObject, "A");

			long lastMessageSyncDate = AppUtils.parseDateToMillis(dt);
			String sst = (String) AppUtils.getJsonValue(jsonObject, "B");
			// A parsed date of 0 is replaced by the current time, so a zero date is not stored as
			// the sync mark.
			if (user != null) {
				user.markSynced(lastMessageSyncDate == 0 ? ChatUtils.now()
						: lastMessageSyncDate);
				PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
				// With no date string in the header, the current time is stored in the same
				// ISO-8601 pattern with a literal Z, so the preference keeps one format.
				store.setGroupUpdateSinceDate(dt==null?AppUtils.formatDate(ChatUtils.now(),
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"):dt);
				new PreferenceStore(App.getInstance().getApplicationContext()).putString("sst",sst);
				user.reload();
			}

			// These broadcasts and the change notice on the recent-chat details URI are sent even
			// when no user is signed in; only the writes above depend on the null check.
			App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));
			ChatManager.notifyGroupPeopleUpdate(App.getInstance().getApplicationContext());

			App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));

			App.getInstance().getApplicationContext().getContentResolver().notifyChange(DatabaseContract.RecentChatMessageTables.recentChatMessageDetailsUri, null);
		} catch (Exception e) {
			e.printStackTrace();
			KinsisLogger.logDebug("SynoMexContentProvider :: saveLastMessageSyncDate " + e.getMessage());
		}
	}

	/**
	 * Replays a SQL dump file inside one transaction and deletes the file afterwards, whether or
	 * not loading succeeded. Only text that begins or continues an INSERT OR REPLACE INTO
	 * statement is run. A statement that throws is logged and skipped while the rest still run and
	 * commit; only a read or setup failure skips setTransactionSuccessful and rolls the whole file
	 * back.
	 */
	public void loadDatabaseFile(File file) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			database.beginTransaction();
			br = new BufferedReader(new FileReader(file));
			// One line of lookahead is kept so the loop can tell whether the buffered statement
			// has ended: it runs once the following line starts a new INSERT or the file ends.
			String sCurrentLine = br.readLine();
			String nextLine = null;
			while (sCurrentLine != null) {
				nextLine = br.readLine();
				try {
					sb.append(sCurrentLine);
					// Position of the last ");" in the whole buffer; -1 means the statement cannot
					// have ended yet.
					int index = sb.toString().lastIndexOf(")" +
							";");
					if (sb.toString().startsWith("INSERT OR REPLACE INTO")) {
						// a statement spanning several lines is collected until it is complete
						if (index== -1 || (nextLine != null && !nextLine.startsWith("INSERT OR REPLACE INTO"))) {
							// Example: "INSERT OR REPLACE INTO User VALUES (1," is buffered with a
							// newline; the next line "2);" gives the buffer a ");", and if the
							// line after it starts another INSERT, or there is none, the joined
							// two-line statement runs. A buffer that never gains ");" is never
							// run.
							sb.append("\n");
						} else {
							String sqlStmt = sb.toString();
							sb.setLength(0);
							// ChatMessageText and ChatMessageFile inserts also begin with the
							// ChatMessage prefix, so they are excluded first; only inserts into
							// the ChatMessage table itself get the explicit column list, which
							// binds the dump's positional values to those named columns.
							if (!sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessageText") && !sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessageFile") && sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessage")) {
								if ("smV8".equals("smV8"))
									sqlStmt = sqlStmt.replace("INSERT OR REPLACE INTO ChatMessage", "INSERT OR REPLACE INTO ChatMessage(\"_id\",\"orgID\",\"sender\",\"target\",\"messageId\",\"type\",\"chatMessageType\",\"creationDate\",\"serverReceivedDate\",\"readDate\",\"readNotifiedDate\",\"deliveryDate\",\"deliveryNotifiedDate\",\"sortDate\",\"updateDate\",\"syncDate\",\"isRead\",\"isDelivered\",\"messageScore\",\"mentions\",\"updatedBy\",\"addedAction\",\"actionTypeId\",\"mapAppMessageKey\",\"IntegrationId\",\"jsonData\",\"isTask\",\"isMessageDelete\")");
								else
									sqlStmt = sqlStmt.replace("INSERT OR REPLACE INTO ChatMessage", "INSERT OR REPLACE INTO ChatMessage(\"_id\",\"orgID\",\"sender\",\"target\",\"messageId\",\"type\",\"chatMessageType\",\"creationDate\",\"serverReceivedDate\",\"readDate\",\"readNotifiedDate\",\"deliveryDate\",\"deliveryNotifiedDate\",\"sortDate\",\"updateDate\",\"syncDate\",\"isRead\",\"isDelivered\",\"messageScore\",\"mentions\",\"updatedBy\",\"addedAction\",\"actionTypeId\",\"mapAppMessageKey\",\"IntegrationId\",\"jsonData\",\"isTask\")");
							}
							database.execSQL(sqlStmt);
						}
					} else {
						// A buffer that does not begin with an INSERT is cleared, so lines outside
						// a statement, such as blank lines or other statement types, are dropped
						// rather than run.
						sb.setLength(0);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				sCurrentLine = nextLine;
			}
			// Reached only when reading finished without an I/O error; otherwise endTransaction
			// below rolls back every statement from this file.
			database.setTransactionSuccessful();

		} catch (FileNotFoundException e) {
			LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : file not found error");
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : read database init file error");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The transaction is always ended, committing or rolling back, before the reader is
			// closed and the file removed; the file is deleted even after a failed load.
			database.endTransaction();
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : buffer reader close error");
					e.printStackTrace();
				}
			}
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Same replay as loadDatabaseFile but from a stream, which it closes at the end instead of
	 * deleting anything. Inserts into RecentChatMessage are parsed but not run, and ChatMessage
	 * inserts get a column list without IntegrationId and jsonData.
	 */
	public void loadDatabaseStream(InputStream in)
	{
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			database.beginTransaction();
			String sCurrentLine = br.readLine();
			String nextLine = null;
			while (sCurrentLine != null) {
				nextLine = br.readLine();
				try {
					sb.append(sCurrentLine);
					int index = sb.toString().lastIndexOf(")" +
							";");
					if (sb.toString().startsWith("INSERT OR REPLACE INTO")) {
						// a statement spanning several lines is collected until it is complete
						if (index== -1 || (nextLine != null && !nextLine.startsWith("INSERT OR REPLACE INTO"))) {
							sb.append("\n");
						} else {
							String sqlStmt = sb.toString();
							sb.setLength(0);
							// This column list ends with isTask and isMessageDelete, matching the
							// values this stream format carries.
							if (!sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessageText") && !sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessageFile") && sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessage"))
								sqlStmt = sqlStmt.replace("INSERT OR REPLACE INTO ChatMessage", "INSERT OR REPLACE INTO ChatMessage(\"_id\",\"orgID\",\"sender\",\"target\",\"messageId\",\"type\",\"chatMessageType\",\"creationDate\",\"serverReceivedDate\",\"readDate\",\"readNotifiedDate\",\"deliveryDate\",\"deliveryNotifiedDate\",\"sortDate\",\"updateDate\",\"syncDate\",\"isRead\",\"isDelivered\",\"messageScore\",\"mentions\",\"updatedBy\",\"addedAction\",\"actionTypeId\",\"mapAppMessageKey\",\"isTask\",\"isMessageDelete\")");

							// The statement has already been cleared from the buffer, so skipping
							// it here leaves the next line to start fresh.
							if (!sqlStmt.startsWith("INSERT OR REPLACE INTO RecentChatMessage")) {
								database.execSQL(sqlStmt);
							}
						}
					} else {
						sb.setLength(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sCurrentLine = nextLine;
			}
			// Reached only when the stream was read to the end without an I/O error; otherwise all
			// statements from this stream are rolled back.
			database.setTransactionSuccessful();

		} catch (FileNotFoundException e) {
			LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : file not found error");
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : read database init file error");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The transaction ends before the caller's stream is closed, so a close failure cannot
			// leave it open.
			database.endTransaction();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : buffer reader close error");
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Parses the header once and hands it to each ChatSyncRequest step in a fixed order; if
	 * parsing or any step throws, the later steps are skipped and the error is only logged, so the
	 * caller carries on with the SQL lines.
	 */
	public void parseJsonResponseParams(String response){
		try {
			JSONObject jsonObject = new JSONObject(response);
			ChatSyncRequest.reloadAppConfig(jsonObject);
			ChatSyncRequest.processContentTypes(jsonObject);
			ChatSyncRequest.processIntegrationAppVersion(jsonObject);
			ChatSyncRequest.enableOrSendLog(jsonObject);
			ChatSyncRequest.processAtacFlag(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			KinsisLogger.logDebug("SynoMexContentProvider :: parseJsonResponseParamsFromFile " + e.getMessage());
		}
	}


	/**
	 * Applies a sync payload: the first line is a JSON header and each later line is part of an
	 * INSERT OR REPLACE INTO or Delete from statement. After each executed statement,
	 * AuthenticatedUser.backfillSettings gets the statement text and the database. When the whole
	 * stream is read without an outer exception, the transaction is marked successful and
	 * saveLastMessageSyncDate records the header's sync date and broadcasts refreshes.
	 */
	public void writeDataToDatabase(InputStream in){
		try {
			// A failure to switch on write-ahead logging is only logged; the load continues in
			// whatever journal mode the database already has.
			database.enableWriteAheadLogging();
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			// A non-exclusive transaction, together with write-ahead logging, lets other
			// connections keep reading while this batch runs.
			database.beginTransactionNonExclusive();
			// the first line holds the JSON response parameters, the following lines are SQL statements
			String responseParams = br.readLine();
			// The header is applied before any SQL runs and while the transaction is open; its
			// errors are handled inside parseJsonResponseParams.
			parseJsonResponseParams(responseParams);
			String sCurrentLine = br.readLine();
			String nextLine = null;
			while (sCurrentLine != null) {
				nextLine = br.readLine();
				try {
					sb.append(sCurrentLine);
					int index = sb.toString().lastIndexOf(")" +
							";");
					// The INSERT test ignores case by upper-casing the buffer, while Delete from
					// must match exactly as written, so a line starting DELETE FROM in capitals
					// does not begin a statement and is dropped.
					if (sb.toString().toUpperCase().startsWith("INSERT OR REPLACE INTO")||sb.toString().startsWith("Delete from")) {
						// The lookahead test is case-sensitive for both keywords, so a following
						// line that starts a statement in another case is appended to the current
						// buffer.
						if (index== -1 || (nextLine != null && !nextLine.startsWith("INSERT OR REPLACE INTO") && !nextLine.startsWith("Delete from"))) {
							sb.append("\n");
						} else {
							String sqlStmt = sb.toString();
							sb.setLength(0);
							// This variant's column list adds isMail and clickEvents before
							// isMessageDelete.
							if (!sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessageText") && !sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessageFile") && sqlStmt.startsWith("INSERT OR REPLACE INTO ChatMessage"))
								sqlStmt = sqlStmt.replace("INSERT OR REPLACE INTO ChatMessage", "INSERT OR REPLACE INTO ChatMessage(\"_id\",\"orgID\",\"sender\",\"target\",\"messageId\",\"type\",\"chatMessageType\",\"creationDate\",\"serverReceivedDate\",\"readDate\",\"readNotifiedDate\",\"deliveryDate\",\"deliveryNotifiedDate\",\"sortDate\",\"updateDate\",\"syncDate\",\"isRead\",\"isDelivered\",\"messageScore\",\"mentions\",\"updatedBy\",\"addedAction\",\"actionTypeId\",\"mapAppMessageKey\",\"IntegrationId\",\"jsonData\",\"isTask\",\"isMail\",\"clickEvents\",\"isMessageDelete\")");
							database.execSQL(sqlStmt);
							// Called after every executed statement, deletes included, with the
							// text as rewritten above; an exception here is caught per line like a
							// failing statement and does not stop later lines.
							AuthenticatedUser.getInstance().backfillSettings(sqlStmt, database);
						}
					} else {
						sb.setLength(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					KinsisLogger.logDebug("SynomexContentProvider :: writeDataToDatabaseGcmV2 :: " + e.getMessage());
				}
				sCurrentLine = nextLine;
			}
			database.setTransactionSuccessful();
			// Runs only on this success path, after the loop and before the finally block ends the
			// transaction.
			saveLastMessageSyncDate(responseParams);

		} catch (FileNotFoundException e) {
			LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : file not found error");
			KinsisLogger.logDebug("SynomexContentProvider :: writeDataToDatabaseGcmV2 :: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : read database init file error");
			KinsisLogger.logDebug("SynomexContentProvider :: writeDataToDatabaseGcmV2 :: " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			KinsisLogger.logDebug("SynomexContentProvider :: writeDataToDatabaseGcmV2 :: " + e.getMessage());
		} finally {
			database.endTransaction();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.error(SynomexContentProvider.class.getSimpleName() + " : buffer reader close error");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs one statement in its own transaction; on any error the exception is printed and the
	 * transaction ends without being marked successful, so nothing is written and the caller is
	 * not told. SQLiteDatabase.execSQL runs a single statement, so several statements separated by
	 * semicolons cannot be passed in one call.
	 */
	public void executeSql(String sql){
		try {
			database.beginTransaction();
			database.execSQL(sql);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Maps the URI to a table and deletes with the caller's selection; a null selection deletes
	 * every row of that table. It returns -1 before onCreate and throws IllegalArgumentException
	 * for any code not listed, including the join and raw-query codes.
	 */
	@Override
	public int delete (Uri uri, String selection, String[] selectionArgs){
		if (database == null) return -1;
		int rowsDeleted = 0;
		String tableUri = "";
		switch (uriMatcher.match(uri)) {
			case 120:
				tableUri = "AuthenticateUser";
				break;
			case 20:
				tableUri = "Contact";
				break;
			case 30:
				tableUri = "ChatMessage";
				break;
			case 10:
				tableUri = "User";
				break;
			case 50:
				tableUri = "RecentChatMessage";
				break;
			case 70:
				tableUri = "Groups";
				break;
			case 80:
				tableUri = "GroupMember";
				break;
            case 540:
                tableUri = "Integration";
                break;
            case 550:
                tableUri = "IntegrationCommand";
                break;
            case 570:
                tableUri = "IntegrationCommandParameter";
                break;
			case 140:
				tableUri = "ChatMessageText";
				break;
			case 150:
				tableUri = "ChatMessageFile";
				break;
			case 200:
				tableUri = "GroupActivity";
				break;
			case 400:
				tableUri = "Organization";
				break;
			case 580:
				tableUri = "ChatBG";
				break;
			case 590:
				tableUri = "Reaction";
				break;
			case 600:
				tableUri = "ReactionDetails";
				break;
			case 610:
				tableUri = "Emoji";
				break;
			case 630:
				tableUri = "PostComment";
				break;
			case 640:
				tableUri = "OrgFieldTag";
				break;
			case 650:
				tableUri = "UserFieldTag";
				break;
			case 660:
				tableUri = "SearchHistory";
				break;
			case 670:
				tableUri = "ToolbarMenu";
				break;
			case 680:
				tableUri = "NotificationSettings";
				break;
			case 690:
				tableUri = "AppConfigs";
				break;
			case 700:
				tableUri = "UserConfig";
				break;
			case 710:
				tableUri = "IntegrationFilter";
				break;
			case 720:
				tableUri = "AppOfflineData";
				break;
			case 730:
				tableUri = "AppMediaDetails";
				break;
			case 770:
				tableUri = "VPredictionDetails";
				break;
			case 830:
				tableUri = "InstallBaseList";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// The notification URI has the deleted row count appended as its last segment, so
		// observers of the table URI receive it only if they registered for descendants; nothing
		// is sent when no row was deleted.
		rowsDeleted = database.delete(tableUri, selection, selectionArgs);
		if (rowsDeleted > 0) {
			uri = ContentUris.withAppendedId(uri, rowsDeleted);
			getContext().getContentResolver().notifyChange(uri, null);
		}
	 	return rowsDeleted;
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType (Uri uri){
		return null;
	}

	/**
	 * Maps the URI to a table and inserts the values, with the same -1-free contract as delete:
	 * null before onCreate and IllegalArgumentException for unlisted codes.
	 */
	@Override
	public Uri insert (Uri uri, ContentValues values){
		if (database == null) return null;
		String tableUri = "";
		switch (uriMatcher.match(uri)) {
			case 120:
				tableUri = "AuthenticateUser";
				break;
			case 10:
				tableUri = "User";
				break;
			case 50:
				tableUri = "RecentChatMessage";
				break;
			case 20:
				tableUri = "Contact";
				break;
			case 30:
				tableUri = "ChatMessage";
				break;
			case 70:
				tableUri = "Groups";
				break;
			case 80:
				tableUri = "GroupMember";
				break;
            case 540:
                tableUri = "Integration";
                break;
            case 550:
                tableUri = "IntegrationCommand";
                break;
            case 570:
                tableUri = "IntegrationCommandParameter";
                break;
			case 140:
				tableUri = "ChatMessageText";
				break;
			case 150:
				tableUri = "ChatMessageFile";
				break;
			case 200:
				tableUri = "GroupActivity";
				break;
			case 400:
				tableUri = "Organization";
				break;
			case 580:
				tableUri = "ChatBG";
				break;
			case 590:
				tableUri = "Reaction";
				break;
			case 600:
				tableUri = "ReactionDetails";
				break;
			case 610:
				tableUri = "Emoji";
				break;
			case 630:
				tableUri = "PostComment";
				break;
			case 640:
				tableUri = "OrgFieldTag";
				break;
			case 650:
				tableUri = "UserFieldTag";
				break;
			case 660:
				tableUri = "SearchHistory";
				break;
			case 670:
				tableUri = "ToolbarMenu";
				break;
			case 680:
				tableUri = "NotificationSettings";
				break;
			case 690:
				tableUri = "AppConfigs";
				break;
			case 700:
				tableUri = "UserConfig";
				break;
			case 710:
				tableUri = "IntegrationFilter";
				break;
			case 720:
				tableUri = "AppOfflineData";
				break;
			case 730:
				tableUri = "AppMediaDetails";
				break;
			case 770:
				tableUri = "VPredictionDetails";
				break;
			case 830:
				tableUri = "InstallBaseList";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// CONFLICT_REPLACE means a row that clashes on a unique or primary key replaces the
		// existing one instead of failing. SQLite returns -1 on error, in which case the input URI
		// is returned unchanged and no observer is notified.
		long id = database.insertWithOnConflict(tableUri, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (id > 0) {

			Uri resultUri = ContentUris.withAppendedId(uri, id);
			getContext().getContentResolver().notifyChange(resultUri, null);
			return resultUri;
		} else {
			return uri;
		}
	}

	@Override
	public boolean onCreate(){
		// instance is assigned only after database, so a provider reached through getInstance
		// already has its handle assigned.
		dbHelper = new AcornDatabaseHelper(getContext());
		database = dbHelper.getWritableDatabase();
		instance = this;
		return true;
	}

	/**
	 * Turns the URI code into a table, join or raw SQL and returns a cursor registered for change
	 * notifications on the request URI. Plain codes go through SQLiteQueryBuilder with the
	 * caller's projection, selection, arguments and sort order; several codes replace the
	 * projection, group-by or sort order, and codes 750, 740, 760 and 830 splice selection and
	 * sortOrder into raw SQL. The whole switch sits inside the try block, so an unknown URI's
	 * IllegalArgumentException and any SQL error are logged and null is returned, unlike the other
	 * CRUD methods, which throw.
	 */
	@Override
	public Cursor query (Uri uri, String[] projection, String selection, String[]
			selectionArgs, String sortOrder){
		if (database == null) return null;
		Cursor cursor = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String groupBy = null;
		String tableUri = null;

		int uriTypeValue = uriMatcher.match(uri);

		try {
		switch (uriTypeValue) {
			case 120:

				groupBy = null;
				tableUri = "AuthenticateUser";
				break;
			case 10:
				tableUri = "User";
				groupBy = null;
				break;
			case 800:
				tableUri = "User LEFT JOIN UserFieldTag ON (User.userId = UserFieldTag.userID) ";
				// The caller's projection is always replaced here, and the tag columns come back
				// unqualified.
				projection = new String[]{"User.*", "tagId", "isAdded", "value"};
				groupBy = null;
				break;
			case 160:
				// the given selection is applied as the group-by clause
				tableUri = "User";
				// Example: passing "AddressbookRecordId" as the selection yields one User row per
				// distinct address-book record id, with no WHERE clause applied.
				groupBy = selection;
				selection = null;
				break;
			case 50:
				// The caller's projection is ignored. The leading DISTINCT applies to the whole
				// selected row, and joining both User and Groups on the same userId fills user
				// fields for one-to-one chats and group fields for group chats, leaving the other
				// set null.
				tableUri = "ChatMessageViewRecent LEFT JOIN User ON (ChatMessageViewRecent.userId = User.userId) LEFT JOIN Groups ON (ChatMessageViewRecent.userId = Groups.groupId )";
				projection = new String[]{"DISTINCT ChatMessageViewRecent._id AS _id", "sender", "target",
						"messageId", "type", "creationDate", "sortDate", "serverReceivedDate",
						"updateDate", "deliveryDate", "isRead", "readDate", "isDelivered",
						"syncDate", "isMail", "isItem", "isMessageDelete", "message_content",
						"actionTypeId", "chatType", "unreadCount", "organizationId",
						"User.userId AS userId", "User.roleId AS roleId",
						"User.personId AS personId",
						"User.adressBookContactName AS adressBookContactName", "User.name AS name",
						"User.contactName AS contactName", "User.phoneNumber AS phoneNumber",
						"User.lastSeen AS lastSeen", "User.photoUri AS photoUri",
						"User.status AS status", "User.emailAddress AS emailAddress",
						"User.allowedTransmissionMediums AS allowedTransmissionMediums",
						"User.AddressbookRecordId AS AddressbookRecordId",
						"User.isBlocked AS isBlocked", "User.isOnline AS isOnline",
						"User.isFavorite AS isFavorite", "User.profileKey AS profileKey",
						"User.profileThumbURL AS profileThumbURL", "User.userType AS userType",
						"User.deletedDate AS deletedDate", "User.lSPrivacy AS lSPrivacy",
						"User.privacy_profile AS privacy_profile",
						"User.privacy_about AS privacy_about",
						"User.privacy_lastseen AS privacy_lastseen",
						"User.isWhiteListed AS isWhiteListed", "Groups.groupId AS groupId",
						"Groups.adminUserId AS adminUserId", "Groups.groupName AS groupName",
						"Groups.isPublic AS isPublic", "Groups.isAcknowledge AS isAcknowledge",
						"Groups.groupProfileThumbURL AS groupProfileThumbURL",
						"Groups.allowedTransmissionMediumTypes AS allowedTransmissionMediumTypes",
						"Groups.startMuteTime AS startMuteTime",
						"Groups.muteForTimeType AS muteForTimeType",
						"Groups.groupProfileKey AS groupProfileKey",
						"Groups.groupProfilePic AS groupProfilePic"};
				groupBy = null;
				break;
            case 540:
                tableUri = "Integration";
                groupBy = null;
                break;
            case 550:
                tableUri = "IntegrationCommand";
                groupBy = null;
                break;
            case 570:
                tableUri = "IntegrationCommandParameter";
                groupBy = null;
                break;
			case 140:
				tableUri = "ChatMessageText";
				groupBy = null;
				break;
			case 60:
			// Both codes read RecentChatMessage as it is; any count must come from the caller's
			// projection or selection.
			case 180:
				tableUri = "RecentChatMessage";
				groupBy = null;
				break;
			case 790:
				tableUri = "RecentChatMessage LEFT JOIN User ON (RecentChatMessage.userId = User.userId)";
				groupBy = null;
				break;
			case 750:
				// The caller's selection and sortOrder are pasted verbatim after WHERE and ORDER
				// BY, so both must be supplied, with placeholders bound from selectionArgs; the
				// projection is ignored. Each RecentChatMessage row keeps all its columns and
				// gains message fields from ChatMessageView plus user or group fields.
				String query = "SELECT ChatMessageView._id,RecentChatMessage.*," +
						"ChatMessageView.sender,ChatMessageView.target,ChatMessageView.messageId," +
						"ChatMessageView.type,ChatMessageView.creationDate,ChatMessageView.sortDate," +
						"ChatMessageView.serverReceivedDate,ChatMessageView.updateDate," +
						"ChatMessageView.deliveryDate,ChatMessageView.isRead,ChatMessageView.readDate," +
						"ChatMessageView.isDelivered,ChatMessageView.syncDate,ChatMessageView.isMail," +
						"ChatMessageView.isItem,ChatMessageView.isFavorite,ChatMessageView.isMessageDelete," +
						"ChatMessageView.message_content,ChatMessageView.actionTypeId,User.userId," +
						"User.roleId,User.personId,User.adressBookContactName,User.name,User.contactName," +
						"User.phoneNumber,User.lastSeen,User.photoUri,User.status,User.emailAddress,"
						+ "User.allowedTransmissionMediums,User.AddressbookRecordId,User.isBlocked," +
						"User.isOnline,User.isFavorite,User.profileKey,User.profileThumbURL," +
						"User.userType,User.deletedDate,User.lSPrivacy,Groups.groupId,Groups.adminUserId,"
						+ "Groups.groupName,Groups.isPublic,Groups.isAcknowledge," +
						"Groups.groupProfileThumbURL,Groups.allowedTransmissionMediumTypes," +
						"Groups.startMuteTime,Groups.muteForTimeType,Groups.groupProfileKey," +
						"Groups.groupProfilePic FROM RecentChatMessage LEFT JOIN ChatMessageView on " +
						"(RecentChatMessage.messageId = ChatMessageView._id) LEFT JOIN User ON " +
						"RecentChatMessage.userId = User.userId LEFT JOIN Groups ON RecentChatMessage.userId " +
						"= Groups.groupId " +
						"WHERE " + selection +" ORDER BY "+ sortOrder ;
				Cursor recentChatCursor = database.rawQuery(query, selectionArgs);
				// Raw-query cursors are registered for notifications here because they return
				// before the shared builder path at the end of the switch.
				recentChatCursor.setNotificationUri(getContext().getContentResolver(), uri);
				return recentChatCursor;

			case 820:

				// Starting from User makes every user appear even without a recent chat, in which
				// case the message and group columns are null; organizationId comes from
				// User.orgID here rather than from the view.
				tableUri = "User LEFT JOIN ChatMessageViewRecent ON (User.userId = ChatMessageViewRecent.userId) LEFT JOIN Groups ON (ChatMessageViewRecent.userId = Groups.groupId )";
				projection = new String[]{"DISTINCT ChatMessageViewRecent._id AS _id",
						"ChatMessageViewRecent.sender",
						"ChatMessageViewRecent.target",
						"ChatMessageViewRecent.messageId",
						"ChatMessageViewRecent.type",
						"ChatMessageViewRecent.creationDate",
						"ChatMessageViewRecent.sortDate",
						"ChatMessageViewRecent.serverReceivedDate",
						"ChatMessageViewRecent.updateDate",
						"ChatMessageViewRecent.deliveryDate",
						"ChatMessageViewRecent.isRead",
						"ChatMessageViewRecent.readDate",
						"ChatMessageViewRecent.isDelivered",
						"ChatMessageViewRecent.syncDate",
						"ChatMessageViewRecent.isMail",
						"ChatMessageViewRecent.isItem",
						"ChatMessageViewRecent.isMessageDelete",
						"ChatMessageViewRecent.message_content",
						"ChatMessageViewRecent.actionTypeId",
						"ChatMessageViewRecent.chatType",
						"ChatMessageViewRecent.unreadCount",
						"User.orgID AS organizationId",
						"User.userId AS userId",
						"User.roleId AS roleId",
						"User.personId AS personId",
						"User.adressBookContactName AS adressBookContactName",
						"User.name AS name",
						"User.contactName AS contactName",
						"User.phoneNumber AS phoneNumber",
						"User.lastSeen AS lastSeen",
						"User.photoUri AS photoUri",
						"User.status AS status",
						"User.emailAddress AS emailAddress",
						"User.allowedTransmissionMediums AS allowedTransmissionMediums",
						"User.AddressbookRecordId AS AddressbookRecordId",
						"User.isBlocked AS isBlocked",
						"User.isOnline AS isOnline",
						"User.isFavorite AS isFavorite",
						"User.profileKey AS profileKey",
						"User.profileThumbURL AS profileThumbURL",
						"User.userType AS userType",
						"User.deletedDate AS deletedDate",
						"User.lSPrivacy AS lSPrivacy",
						"User.privacy_profile AS privacy_profile",
						"User.privacy_about AS privacy_about",
						"User.privacy_lastseen AS privacy_lastseen",
						"User.isWhiteListed AS isWhiteListed",
						"Groups.groupId AS groupId",
						"Groups.adminUserId AS adminUserId",
						"Groups.groupName AS groupName",
						"Groups.isPublic AS isPublic",
						"Groups.isAcknowledge AS isAcknowledge",
						"Groups.groupProfileThumbURL AS groupProfileThumbURL",
						"Groups.allowedTransmissionMediumTypes AS allowedTransmissionMediumTypes",
						"Groups.startMuteTime AS startMuteTime",
						"Groups.muteForTimeType AS muteForTimeType",
						"Groups.groupProfileKey AS groupProfileKey",
						"Groups.groupProfilePic AS groupProfilePic"};
				groupBy = null;
				break;

			case 210:
				tableUri = "ChatMessageView";
				groupBy = null;
				break;

			case 40:
				// No filter of its own is added, so the rows returned are limited only by the
				// caller's selection; the caller's projection is replaced.
				tableUri = chatMessageJoinTable;
				projection = new String[]{"ChatMessage.*",
						"ChatMessageText.message_content",
						"ChatMessageFile.path",
						"ChatMessageFile.fileType",
						"ChatMessageFile.mediaId",
						"ChatMessageFile.viewCount",
						"ChatMessageFile.downloadAbortAttempt",
						"ChatMessageFile.downloadAttempts",
						"ChatMessageFile.downloadStartDate",
						"ChatMessageFile.downloadFinishDate",
						"ChatMessageFile.lastViewDate",
						"ChatMessageFile.lastDownloadError",
						"ChatMessageFile.isNeedToUpload",
						"ChatMessageFile.thumbnail",
						"ChatMessageFile.uploadedDate",
						"ChatMessageFile.lastUploadAttemptDate",
						"ChatMessageFile.lastUploadAttempts",
						"ChatMessageFile.lastUploadError",
						"ChatMessageFile.mediaDuration",
						"ChatMessageFile.fileName",
						"ChatMessageFile.caption",
						"ChatMessageFile.comment",
						"ChatMessageFile.contentSize"};
				groupBy = null;
				break;

			case 30:
				// Sender details come from User joined on ChatMessage.sender and are null when the
				// sender has no User row; the caller's projection is replaced.
				tableUri = chatMessageJoinTable + " LEFT JOIN User ON (ChatMessage.sender = User.userId)";
				projection = new String[]{"ChatMessage._id AS ID",
						"ChatMessage.*", "User.name",
						"User.emailAddress", "User.profileKey",
						"User.profileThumbURL",
						"User.isFavorite", "User.photoUri",
						"ChatMessageText.message_content",
						"ChatMessageFile.path",
						"ChatMessageFile.fileType",
						"ChatMessageFile.mediaId",
						"ChatMessageFile.viewCount",
						"ChatMessageFile.downloadAbortAttempt",
						"ChatMessageFile.downloadAttempts",
						"ChatMessageFile.downloadStartDate",
						"ChatMessageFile.downloadFinishDate",
						"ChatMessageFile.lastViewDate",
						"ChatMessageFile.lastDownloadError",
						"ChatMessageFile.isNeedToUpload",
						"ChatMessageFile.thumbnail",
						"ChatMessageFile.uploadedDate",
						"ChatMessageFile.lastUploadAttemptDate",
						"ChatMessageFile.lastUploadAttempts",
						"ChatMessageFile.lastUploadError",
						"ChatMessageFile.mediaDuration",
						"ChatMessageFile.fileName",
						"ChatMessageFile.contentSize",
						"ChatMessageFile.caption",
						"ChatMessageFile.comment",
						"ChatMessageFile.numOfPdfPages"};
				groupBy = null;
				break;
			case 740:
					// The selection and optional sort order are applied inside a subquery over
					// ChatMessage alone, before the text, file and user joins, so the selection
					// may only name ChatMessage columns and the outer query has no WHERE. The
					// subquery is aliased ChatMessage so the outer joins can keep using
					// ChatMessage._id and ChatMessage.sender; with an empty sortOrder a space is
					// appended instead of ORDER BY.
					query = "(SELECT * FROM ChatMessage WHERE " +  selection + (!TextUtils.isEmpty(sortOrder) ? " ORDER BY "+sortOrder:" ")+ " ) as ChatMessage" +
							" LEFT JOIN ChatMessageText ON ChatMessage._id = ChatMessageText.chatMessageRowId" +
							" LEFT JOIN ChatMessageFile ON ChatMessage._id = ChatMessageFile.chatMessageRowId"
							;
				Cursor chatMessageCursor = database.rawQuery(
						"SELECT ChatMessage._id AS ID ,ChatMessage.*,name,emailAddress,profileKey,profileThumbURL,photoUri,message_content,path,fileType,mediaId,viewCount,downloadAbortAttempt,downloadAttempts,downloadStartDate,downloadFinishDate,lastViewDate,lastDownloadError,isNeedToUpload,thumbnail,uploadedDate,lastUploadAttemptDate,lastUploadAttempts,lastUploadError,mediaDuration,fileName,contentSize,caption,comment,numOfPdfPages FROM "
								+ query + " LEFT JOIN User ON (ChatMessage.sender = User.userId) ", selectionArgs);
				chatMessageCursor.setNotificationUri(getContext().getContentResolver(), uri);
				return chatMessageCursor;
			case 760:
				// The inner query starts from ChatMessageFile, so each file row matching the
				// selection yields a row, joined to its message; it is aliased ChatMessage so the
				// outer join to User can use ChatMessage.sender.
				query = "(SELECT ChatMessage._id AS ID ,ChatMessage.*,path,path,fileType,mediaId,viewCount,downloadAbortAttempt,downloadAttempts,downloadStartDate,downloadFinishDate,lastViewDate,lastDownloadError,isNeedToUpload,thumbnail,uploadedDate,lastUploadAttemptDate,lastUploadAttempts,lastUploadError,mediaDuration,fileName,contentSize,caption,comment,numOfPdfPages FROM ChatMessageFile LEFT JOIN ChatMessage ON " +
						"ChatMessageFile.chatMessageRowId = ChatMessage._id" +
						 " WHERE " + selection + (!TextUtils.isEmpty(sortOrder) ? " ORDER BY "+sortOrder:" ")  + ") AS ChatMessage";
				Cursor messageCursor = database.rawQuery(
						"SELECT ChatMessage._id AS ID ,ChatMessage.*,name,emailAddress,profileKey,profileThumbURL,photoUri FROM " + query + " LEFT JOIN User ON (ChatMessage.sender = User.userId) ", selectionArgs);
				messageCursor.setNotificationUri(getContext().getContentResolver(), uri);
				return messageCursor;
			case 20:
				tableUri = "Contact";
				groupBy = null;
				break;
			case 80:
				tableUri = "GroupMember";
				groupBy = null;
				break;
			case 70:
				tableUri = "Groups";
				groupBy = null;
				break;
			case 90:
				tableUri = "GroupMember LEFT JOIN User ON (GroupMember.memberId = User.userId) LEFT JOIN Groups ON (GroupMember.memberId = Groups.adminUserId AND GroupMember.groupRefId = Groups.groupId)";
				projection = new String[] { "User.userId", "User.roleId", "User.adressBookContactName",
						"User.name", "User.contactName", "User.phoneNumber", "User.lastSeen",
						"User.photoUri", "User.status", "User.emailAddress",
						"User.allowedTransmissionMediums", "User.AddressbookRecordId",
						"User.isBlocked", "User.isOnline", "User.personId", "User.profileKey",
						"User.isFavorite", "User.userType", "User.deletedDate",
						"User.profileThumbURL", "User.lSPrivacy", "User.privacy_profile",
						"User.privacy_about", "User.privacy_lastseen", "User.isWhiteListed",
						"Groups.adminUserId", "Groups.orgID", "Groups.isPublic",
						"Groups.isAcknowledge", "GroupMember.*" };
				// The caller's sortOrder is overridden: the current user's row sorts last because
				// the CASE gives it 1 and everyone else 0, then names sort case-insensitively.
				// Example: members named Bob and alice plus the current user come back as alice,
				// Bob, then the current user.
				sortOrder = " CASE WHEN userId IS '" + AuthenticatedUser.getInstance().getUserId()+ "' THEN 1 ELSE 0 END, "+" LOWER(name) ASC";
				groupBy = null;
				break;
			case 200:
				tableUri = "GroupActivity";
				groupBy = null;
				break;
			case 100:
			case 560:
				tableUri = "ChatMessage";
				groupBy = null;
				break;
			case 190:
				tableUri = "User";
				groupBy = null;
				break;
		case 170:
				tableUri = "User";
				// SQLiteQueryBuilder ANDs this with the caller's selection, so users with a null
				// userId are excluded in every case.
				queryBuilder.appendWhere("userId is not null");
				groupBy = null;
				break;
			/* For the regular query without augmenting any value*/
			case 400:
				tableUri = "Organization";
				groupBy = null;
				break;
			case 580:
				tableUri = "ChatBG";
				groupBy = null;
				break;
			case 590:
				tableUri = "Reaction";
				groupBy = null;
				break;
			case 600:
				tableUri = "ReactionDetails";
				groupBy = null;
				break;
			case 620:
				tableUri = "ReactionDetails LEFT JOIN User ON (ReactionDetails.userID = User.userId)";
				groupBy = null;
				break;
			case 610:
				tableUri = "Emoji";
				groupBy = null;
				break;
			case 630:
				tableUri = "PostComment LEFT JOIN User ON (PostComment.userID = User.userId)";
				// The default projection is used only when the caller passes none and adds the
				// commenter's name and thumbnail to each comment row.
				if(projection == null) {
					projection = new String[]{"PostComment.*",
							"User.name",
							"User.profileThumbURL"};
				}
				break;
			case 780:
				tableUri = "UserFieldTag LEFT JOIN OrgFieldTag ON (UserFieldTag.tagId = OrgFieldTag.tagId)";
				if (projection == null){
					projection = new String[]{"UserFieldTag.*",
							"OrgFieldTag.name",
							"OrgFieldTag.organizationId",
							"OrgFieldTag.fieldType", "OrgFieldTag.type",
							"OrgFieldTag.createdBy",
							"OrgFieldTag.createdAt",
							"OrgFieldTag.isAppliedToAll"};
				}
				break;
			case 650:
				tableUri = "UserFieldTag";
				groupBy = null;
				break;
			case 810:
				tableUri = "OrgFieldTag LEFT JOIN UserFieldTag ON (OrgFieldTag.tagId = UserFieldTag.tagId )";
				// Grouping by tag value yields one row per distinct UserFieldTag.value; org tags
				// with no user rows all fall into the single NULL-value group.
				groupBy = "UserFieldTag.value";
				break;
			case 640:
				tableUri = "OrgFieldTag";
				groupBy = null;
				break;
			case 660:
				tableUri = "SearchHistory";
				groupBy = null;
				break;
			case 670:
				tableUri = "ToolbarMenu";
				groupBy = null;
				break;
			case 680:
				tableUri = "NotificationSettings";
				groupBy = null;
				break;
            case 690:
                tableUri = "AppConfigs";
                groupBy = null;
                break;
            case 700:
                tableUri = "UserConfig";
                groupBy = null;
                break;
            case 710:
                tableUri = "IntegrationFilter";
                groupBy = null;
                break;
			case 720:
				tableUri = "AppOfflineData";
				groupBy = null;
				break;
			case 730:
				tableUri = "AppMediaDetails";
				groupBy = null;
				break;
			case 770:
				tableUri = "VPredictionDetails";
				groupBy = null;
				break;
			case 830:
				// The selection is required and appended after WHERE verbatim; the caller's
				// projection and sortOrder are ignored.
				Cursor installBaseCursor = database.rawQuery(
						"SELECT _id AS ID ,name,description,location,agencyId,agencyIdName,careAreaId,careAreaIdName,serialId,updatedSerialId,customerId,customerIdName,endUserId,endUserIdName,customerWarrantyExpiryDate,vendorWarrantyExpiryDate,dataObject FROM InstallBaseList WHERE "
								+ selection, selectionArgs);
				installBaseCursor.setNotificationUri(getContext().getContentResolver(), uri);
				return installBaseCursor;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

			// Shared path for the non-raw codes: the table or join set above, the projection as
			// possibly replaced, the selection and groupBy; no HAVING clause is ever used.
			queryBuilder.setTables(tableUri);
			cursor = queryBuilder.query(database, projection, selection,
					selectionArgs, groupBy, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			// tableUri is still null in this message when the failure came from an unknown URI.
			LogUtils.error("ContentProvider :: query() :: Table :- "+tableUri+":: Exception :-"+e.getMessage());
			e.printStackTrace();
		}
		return cursor;
	}
	/**
	 * Maps the URI to a table and updates the rows matching the selection, where a null selection
	 * updates every row. It mirrors delete: -1 before onCreate, IllegalArgumentException for
	 * unlisted codes, and a notification URI carrying the updated row count, sent only when rows
	 * changed. InstallBaseList (830) is accepted by insert and delete but not here, so updating it
	 * throws.
	 */
	@Override
	public int update (Uri uri, ContentValues values, String selection, String[]
			selectionArgs){
		if (database == null) return -1;
		int rowsUpdated = 0;
		String tableUri = "";
		switch (uriMatcher.match(uri)) {
			case 120:
				tableUri = "AuthenticateUser";
				break;
			case 20:
				tableUri = "Contact";
				break;
			case 10:
				tableUri = "User";
				break;
			case 30:
				tableUri = "ChatMessage";
				break;
			case 50:
				tableUri = "RecentChatMessage";
				break;
			case 80:
				tableUri = "GroupMember";
				break;
			case 70:
				tableUri = "Groups";
				break;
            case 540:
                tableUri = "Integration";
                break;
            case 550:
                tableUri = "IntegrationCommand";
                break;
            case 570:
                tableUri = "IntegrationCommandParameter";
                break;
			case 140:
				tableUri = "ChatMessageText";
				break;
			case 150:
				tableUri = "ChatMessageFile";
				break;
			case 200:
				tableUri = "GroupActivity";
				break;
			case 400:
				tableUri = "Organization";
				break;
			case 580:
				tableUri = "ChatBG";
				break;
			case 590:
				tableUri = "Reaction";
				break;
			case 600:
				tableUri = "ReactionDetails";
				break;
			case 610:
				tableUri = "Emoji";
				break;
			case 630:
				tableUri = "PostComment";
				break;
			case 640:
				tableUri = "OrgFieldTag";
				break;
			case 650:
				tableUri = "UserFieldTag";
				break;
			case 660:
				tableUri = "SearchHistory";
				break;
			case 670:
				tableUri = "ToolbarMenu";
				break;
			case 680:
				tableUri = "NotificationSettings";
				break;
            case 690:
                tableUri = "AppConfigs";
                break;
            case 700:
                tableUri = "UserConfig";
                break;
            case 710:
                tableUri = "IntegrationFilter";
                break;
			case 720:
				tableUri = "AppOfflineData";
				break;
			case 730:
				tableUri = "AppMediaDetails";
				break;
			case 770:
				tableUri = "VPredictionDetails";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		rowsUpdated = database.update(tableUri, values, selection, selectionArgs);

		if (rowsUpdated > 0) {
			uri = ContentUris.withAppendedId(uri, rowsUpdated);
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowsUpdated;
	}
}
