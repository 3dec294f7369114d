/*
 * Stores integration commands and their parameter fields through the app's content provider,
 * converting between cursor rows, JSON payloads and MessageTemplate objects. Static methods query,
 * filter, delete and batch-update command rows directly. The instance methods share one working
 * MessageTemplate: fromJson or updateFromJson fills it, reusing the stored row found for the same
 * integration and full command, and insertCommand or updateCommand then writes it through
 * toContentValues. After writing the command row, saveParams stamps each parameter field with that
 * row id and applies their operations as one batch. Badge-count changes may send an
 * UPDATE_INTEGRATION_CMD_RECEIVER broadcast.
 */
package com.synomex.integration;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.FieldTagSync;
import com.synomex.model.MessageTemplate;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class IntegrationCommandDAO extends BaseDao {
    /**
     * Working command that the JSON readers replace and the write methods persist; toContentValues
     * and the write methods return or do nothing while it is null.
     */
    private MessageTemplate command;

    public IntegrationCommandDAO(Context context) {
        super(context);
        command = new MessageTemplate();
    }

    public IntegrationCommandDAO(Context context, MessageTemplate command) {
        super(context);
        this.command = command;
    }

    /**
     * Looks a row up by integration id and full command text, the key the JSON readers use to
     * reuse a stored command and its _id. It returns the first match, and null for empty
     * arguments, no match or any query error.
     */
    private MessageTemplate findCommand(String integrationId, String command) {
        Cursor cursor = null;
        MessageTemplate integrationCommand = null;
        try {
            if (AppUtils.isEmpty(integrationId)) return null;
            if (AppUtils.isEmpty(command)) return null;

            cursor = getContext().getContentResolver()
                    .query(DatabaseContract.IntegrationCommandTable.integrationCommandUri,
                            null,
                            "integrationId =? AND fullCommand =?",
                            new String[]{integrationId, command},
                            null);
            if (cursor != null && cursor.moveToFirst()) {
                integrationCommand = readCommand(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return integrationCommand;
    }

    // Builds an SQL list like ('id1','id2') from the non-empty subtitles
    private static String buildIdList(List<NotificationRecord> integrationNotificationSummaries) {
        // Example: subtitles "a", "" and "b" give ('a','b'), since the empty one is skipped and
        // sqlEscapeString quotes each value. If every subtitle is empty the result is "".
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < integrationNotificationSummaries.size(); i++) {
            if (TextUtils.isEmpty(integrationNotificationSummaries.get(i).getSubtitle())) continue;

            // The first kept value opens the bracket, so a skipped first entry does not leave a
            // stray comma.
            String separator = sb.length() == 0 ? "(" : ",";
            sb.append(separator)
                    .append(DatabaseUtils.sqlEscapeString(integrationNotificationSummaries.get(i).getSubtitle()));
        }
        if (sb.length() > 0) sb.append(")");
        return sb.toString();
    }

    /**
     * Empty ids throw rather than return, and the boolean becomes "1" or "0" for the deleted
     * column. Rows come back sorted by disOrder, the field that updateDeletedAndOrder writes, and
     * pass through the filtering in readCommands.
     */
    public static List<MessageTemplate> getCommandsByIntegration(Context context, String integrationId, boolean deleted) {
        if (AppUtils.isEmpty(integrationId)) throw new NullPointerException("Integration id is null");

        Cursor cursor = context.getContentResolver()
                .query(DatabaseContract.IntegrationCommandTable.integrationCommandUri, null,
                        "integrationId = ? AND deleted = ?", new String[]{integrationId, String.valueOf(deleted ? 1 : 0)}, "disOrder ASC");
        return readCommands(cursor);
    }

    // Returns null when there is no cursor or no rows
    private static List<MessageTemplate> readCommands(Cursor cursor) {
        List<MessageTemplate> commands = new ArrayList<MessageTemplate>();
        try {
            // A fresh cursor sits before the first row, so this moveToNext both checks for rows
            // and moves onto the first one.
            if (cursor != null && cursor.moveToNext()) {
                Context context = App.getInstance().getApplicationContext();
                // The beta tag is looked up once per query, and only when at least one row exists;
                // a missing tag counts as no beta access.
                FieldTagSync betaTag = UserTagStore.findByUserAndName(context,
                        AuthenticatedUser.getInstance().getUserId(),
                        1, "BetaUser");
                boolean isUserHasBeta = betaTag != null && "1".equalsIgnoreCase(betaTag.getCreatedOn());
                do {
                    MessageTemplate command = readCommand(cursor);
                    // A command is dropped only when its integration id is in geoIds and its name
                    // is also in importActions; either condition alone keeps it.
                    if (!IntegrationLoader.geoIds.contains(command.getIntegrationId()) || !IntegrationLoader.importActions.contains(command.getName())) {
                        // the prediction command is only shown to beta users
                        if (!(!isUserHasBeta && "/prediction".equalsIgnoreCase(command.getHelpText()))) {
                            commands.add(command);
                        }
                    }
                } while (cursor.moveToNext());
                return commands;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a read error the commands collected so far are returned, not null.
            return commands;
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Runs after the command row is written, because each field needs that row id as its template
     * id before it builds its operation. All fields go in one batch, and batch failures are
     * printed and swallowed, so the command row stays written either way.
     */
    private void saveParams(int commandRowId) {
        if (this.command.getFields() == null) return;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (MessageTemplate.TemplateField param : this.command.getFields()) {
            param.setTemplateId(commandRowId);
            operations.add(param.toOperation());
        }

        try {
            getContentResolver().applyBatch("com.alphabiov3.database", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * A zero count also skips the refresh broadcast in updateBadgeCount, so a reset updates the
     * row without notifying receivers.
     */
    public static void resetBadgeCount(Context context, String integrationId, String command) {
        updateBadgeCount(context, integrationId, command, 0);
    }

    /**
     * Matches on the short command column, not fullCommand. The broadcast is sent only for counts
     * above zero, after the update call returns.
     */
    public static void updateBadgeCount(Context context, String integrationId, String command, int badgeCount) {
        try {
            if (TextUtils.isEmpty(integrationId)) return;
            if (TextUtils.isEmpty(command)) return;

            ContentValues contentValues = new ContentValues();
            contentValues.put("badgeCnt", badgeCount);

            context.getContentResolver().update(DatabaseContract.IntegrationCommandTable.integrationCommandUri,
                    contentValues, "integrationId =? AND command =?",
                    new String[]{integrationId, command});

            if (badgeCount > 0) {
                Intent actionIntent = new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER");
                context.sendBroadcast(actionIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array entry needs a non-empty uID that passes isValidUserId; null entries and failing
     * ones are skipped. Rows are matched by the given integration id and the entry's cNm. Any
     * exception while building operations reaches the outer catch, so no update from that array is
     * applied.
     */
    public static void updateBadgeCountsBatch(Context context, String intId, JSONArray data) {
        if (data == null) return;
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                if (!data.isNull(i)) {
                    String uId = (String) AppUtils.getJsonValue(data.getJSONObject(i), "uID");
                    if (TextUtils.isEmpty(uId)) continue;
                    if (!AppUtils.isValidUserId(uId)) continue;

                    String commandName = (String) AppUtils.getJsonValue(data.getJSONObject(i), "cNm");
                    int badgeCount = AppUtils.getJsonInt(data.getJSONObject(i), "bCnt");

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("badgeCnt", badgeCount);

                    ContentProviderOperation operation = ContentProviderOperation.newUpdate(DatabaseContract.IntegrationCommandTable.integrationCommandUri)
                            .withSelection("integrationId =? AND command =?", new String[]{intId, commandName})
                            .withValues(contentValues).build();
                    operations.add(operation);
                }
            }
            if (operations.size() > 0) {
                try {
                    ContentProviderResult[] results = App.getInstance().getContentResolver().applyBatch("com.alphabiov3.database", operations);
                    // A broadcast follows only when the batch reports at least one result.
                    if (results.length > 0) {
                        Intent actionIntent = new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER");
                        context.sendBroadcast(actionIntent);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    KinsisLogger.logDebug("IntegrationCommandDAO :: updateCmdBadgeCountBatchOperation : RemoteException = " + e.getMessage());
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    KinsisLogger.logDebug("IntegrationCommandDAO :: updateCmdBadgeCountBatchOperation : OperationApplicationException = " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    KinsisLogger.logDebug("IntegrationCommandDAO :: updateCmdBadgeCountBatchOperation : Exception = " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every command row whose integration id equals one of the records' subtitles.
     */
    public static void deleteByIntegrations(Context context, List<NotificationRecord> integrationNotificationSummaries) {
        try {
            if (integrationNotificationSummaries == null || integrationNotificationSummaries.isEmpty()) return;
            String commandIds = buildIdList(integrationNotificationSummaries);

            // With all subtitles empty, buildIdList returns "", and this return stops the
            // incomplete "integrationId IN " clause from reaching the provider.
            if (TextUtils.isEmpty(commandIds)) return;

            context.getContentResolver()
                    .delete(DatabaseContract.IntegrationCommandTable.integrationCommandUri,
                            "integrationId IN " + commandIds, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each command's help text selects the command column and its row count becomes disOrder, the
     * order used by getCommandsByIntegration. If building fails partway, the operations built so
     * far are still passed to AppUtils.applyBatch.
     */
    public static void updateDeletedAndOrder(ArrayList<MessageTemplate> commandHistorys, boolean deleted) {
        if (commandHistorys == null) return;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            for (int i = 0; i < commandHistorys.size(); i++) {
                MessageTemplate commandHistory = commandHistorys.get(i);
                String intId = commandHistory.getIntegrationId();
                String command = commandHistory.getHelpText();
                int displayOrder = commandHistory.getRowCount();
                ContentProviderOperation operation = ContentProviderOperation.newUpdate(DatabaseContract.IntegrationCommandTable.integrationCommandUri)
                        .withValue("deleted", deleted ? 1 : 0)
                        .withValue("disOrder", displayOrder)
                        .withSelection("integrationId =? AND command =? ", new String[]{intId, command})
                        .build();
                operations.add(operation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtils.applyBatch(operations);
    }

    private static boolean isLastIndex(int index, int size) {
        return index == size - 1;
    }

    /**
     * True when any row exists for the integration, whatever its deleted flag; query errors give
     * false.
     */
    public static boolean hasCommands(Context context, String integrationId) {
        if (AppUtils.isEmpty(integrationId)) return false;

        Cursor cursor = null;
        boolean hasCommand = false;
        try {
            cursor = context.getContentResolver().query(DatabaseContract.IntegrationCommandTable.integrationCommandUri, null,
                    "integrationId = ? ",
                    new String[]{integrationId}, null);

            if (cursor != null && cursor.moveToFirst()) {
                hasCommand = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return hasCommand;
    }

    /**
     * Unlike findCommand, this matches the short command column. It returns the first match, and
     * null for empty arguments, no match or an error.
     */
    public static MessageTemplate getCommandByName(Context context, String integrationId, String commandName){
        Cursor cursor = null;
        MessageTemplate command = null;
        try {
            if (AppUtils.isEmpty(integrationId)) return null;
            if (AppUtils.isEmpty(commandName)) return null;

            cursor = context.getContentResolver()
                    .query(DatabaseContract.IntegrationCommandTable.integrationCommandUri,
                            null,
                            "integrationId =? AND command =?",
                            new String[]{integrationId, commandName},
                            null);
            if (cursor != null && cursor.moveToFirst()) {
                command = readCommand(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return command;
    }

    /**
     * cursorRowToContentValues copies non-blob columns as strings, so the getAs calls parse them.
     * A null in _id, isDatabaseCall, position, disOrder or badgeCnt throws on unboxing.
     */
    private static MessageTemplate readCommand(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        MessageTemplate command = new MessageTemplate();
        command.setId(values.getAsInteger("_id").intValue());
        command.setIntegrationId(values.getAsString("integrationId"));
        command.setName(values.getAsString("displayName"));
        command.setTemplate(values.getAsString("fullCommand"));
        // The command column is kept as help text, which the prediction filter and badge updates
        // rely on.
        command.setHelpText(values.getAsString("command"));
        command.setEnabled(values.getAsBoolean("isDatabaseCall").booleanValue());
        command.setDescription(values.getAsString("searchField"));
        command.setTitle(values.getAsString("defaultField"));
        command.setSortOrder(values.getAsInteger("position").intValue());
        command.setLabel(values.getAsString("redirectUrl"));
        command.setRowCount(values.getAsInteger("disOrder").intValue());
        command.setPriority(values.getAsInteger("badgeCnt").intValue());
        // The deleted column is read into the visible flag, and toContentValues writes it back to
        // deleted.
        command.setVisible(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
        command.setIconUrl(values.getAsString("fName"));
        command.setHint(values.getAsString("qMode"));

        return command;
    }

    private static boolean isFirstIndex(int index) {
        return index == 0;
    }

    public MessageTemplate getCommand() {
        return command;
    }

    /**
     * integrationId is used only to find an existing row; the command's own integration id is not
     * set here. The JSON priority goes into the row count, which is stored as disOrder.
     */
    public void fromJson(JSONObject jsonCommand, String integrationId) throws Exception {
        if (jsonCommand == null) throw new IllegalArgumentException("Invalid JSON object");

        String displayName = (String) AppUtils.getJsonValue(jsonCommand, "displayName");
        String commandName = (String) AppUtils.getJsonValue(jsonCommand, "command");
        String fullName = (String) AppUtils.getJsonValue(jsonCommand, "fullCommand");
        String searchField = (String) AppUtils.getJsonValue(jsonCommand, "searchField");
        String defaultField = (String) AppUtils.getJsonValue(jsonCommand, "defaultField");
        boolean dbCall = AppUtils.getJsonBoolean(jsonCommand, "isDatabaseCall");
        int position = jsonCommand.has("position") ? jsonCommand.getInt("position") : 0;
        int priority = jsonCommand.has("priority") ? jsonCommand.getInt("priority") : 0;
        String redirectUrl = (String) AppUtils.getJsonValue(jsonCommand, "redirectURL");

        command = findCommand(integrationId, fullName);
        if (command == null) {
            command = new MessageTemplate();
        }

        command.setName(displayName);
        command.setHelpText(commandName);
        command.setTemplate(fullName);
        command.setDescription(searchField);
        command.setTitle(defaultField);
        command.setEnabled(dbCall);

        command.setSortOrder(position);
        // An empty redirect URL keeps the label already loaded from a matched row.
        if (!TextUtils.isEmpty(redirectUrl)) {
            command.setLabel(redirectUrl);
        }
        command.setRowCount(priority);
    }

    /**
     * No _id is written, so updates select the row separately. isDatabaseCall is stored as the
     * text "true" or "false", and isFavourite comes from isRequired.
     */
    public ContentValues toContentValues() {
        if (command == null) return null;

        ContentValues values = new ContentValues();
        values.put("displayName", command.getName());
        values.put("command", command.getHelpText());
        values.put("integrationId", command.getIntegrationId());
        values.put("fullCommand", command.getTemplate());
        values.put("isFavourite", command.isRequired());
        values.put("isDatabaseCall", Boolean.toString(command.isEnabled()));
        values.put("searchField", command.getDescription());
        values.put("defaultField", command.getTitle());
        values.put("position", command.getSortOrder());
        values.put("redirectUrl", command.getLabel());
        values.put("disOrder", command.getRowCount());
        values.put("badgeCnt", command.getPriority());
        values.put("deleted", command.isVisible() ? 1 : 0);
        values.put("fName", command.getIconUrl());
        values.put("qMode", command.getHint());
        return values;
    }

    /**
     * Reads the short keys (dNm, cmd, fCmd, order, url, bCnt) and matches on fCmd the same way as
     * fromJson.
     */
    public void updateFromJson(JSONObject jsonCommand, String integrationId) throws Exception {
        if (jsonCommand == null) throw new IllegalArgumentException("Invalid JSON object");

        String displayName = (String) AppUtils.getJsonValue(jsonCommand, "dNm");
        String commandName = (String) AppUtils.getJsonValue(jsonCommand, "cmd");
        String fullName = (String) AppUtils.getJsonValue(jsonCommand, "fCmd");
        int order = jsonCommand.has("order") ? jsonCommand.getInt("order") : 0;
        String url = (String) AppUtils.getJsonValue(jsonCommand, "url");
        String tintColor =(String) AppUtils.getJsonValue(jsonCommand, "tClr");
        int badgeCount = jsonCommand.has("bCnt") ? jsonCommand.getInt("bCnt") : 0;

        command = findCommand(integrationId, fullName);
        if (command == null) {
            command = new MessageTemplate();
        }

        command.setName(displayName);
        command.setHelpText(commandName);
        command.setTemplate(fullName);
        if (!TextUtils.isEmpty(url)) {
            command.setLabel(url);
        }
        // An order of zero, or a missing one, keeps the existing display order.
        if (order > 0) {
            command.setRowCount(order);
        }
        // A missing bCnt sets the badge count to zero.
        command.setPriority(badgeCount);
    }

    /**
     * Returns the new row id parsed from the inserted URI, or -1 when there is no command or the
     * insert yields no URI; parameters are saved only after a successful insert.
     */
    public int insertCommand() {
        if (command == null) return -1;
        Uri uri = getContext().getContentResolver()
                .insert(DatabaseContract.IntegrationCommandTable.integrationCommandUri, toContentValues());

        if (uri != null) {
            long commandRowId = ContentUris.parseId(uri);
            saveParams((int) commandRowId);
            return (int) commandRowId;
        }
        return -1;
    }

    /**
     * Selects by the command's id, so it affects the stored row only when the command came from a
     * row lookup. Parameters are saved under that same id.
     */
    public void updateCommand() {
        if (command == null) return;
        getContext().getContentResolver()
                .update(DatabaseContract.IntegrationCommandTable.integrationCommandUri, toContentValues(), "_id =? ", new String[]{String.valueOf(command.getId())});
        saveParams(command.getId());
    }

    /**
     * Deletes every command row in the table; parameter rows are cleared separately by
     * IntegrationCommandParamDAO.deleteAllParams.
     */
    public boolean deleteAllCommands() {
        return getContext().getContentResolver().delete(DatabaseContract.IntegrationCommandTable.integrationCommandUri, null, null) > 0;
    }
}
