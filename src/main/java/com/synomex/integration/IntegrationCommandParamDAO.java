/*
 * Reads and writes command parameter rows, each linked to a command row through commandRowId, as
 * MessageTemplate.TemplateField objects. The static getParams reads every parameter of a command.
 * The instance holds one working field: fromJson fills it, reusing the first stored parameter of
 * the given command when there is one, and toContentValues turns it into a row.
 */
package com.synomex.integration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.synomex.database.DatabaseContract;
import com.synomex.model.MessageTemplate;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationCommandParamDAO extends BaseDao {
    private MessageTemplate.TemplateField param;

    public IntegrationCommandParamDAO(Context context) {
        super(context);
        param = new MessageTemplate.TemplateField();
    }

    public IntegrationCommandParamDAO(Context context, MessageTemplate.TemplateField param) {
        super(context);
        this.param = param;
    }

    /**
     * -1 means no command row and returns null at once. Only the first parameter row of the
     * command is returned, so fromJson for a command with several parameters always starts from
     * that one.
     */
    private MessageTemplate.TemplateField findParam(int commandRowId) {
        if (commandRowId == -1) return null;

        Cursor cursor = null;
        MessageTemplate.TemplateField param = null;
        try {
            cursor = getContext().getContentResolver()
                    .query(DatabaseContract.IntegrationCommandParameterTable.integrationCommandParameterUri,
                            null,
                            "commandRowId =?",
                            new String[]{String.valueOf(commandRowId)},
                            null);
            if (cursor != null && cursor.moveToFirst()) {
                param = readParam(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return param;
    }

    public static List<MessageTemplate.TemplateField> getParams(Context context, int commandRowId) {
        // A -1 id throws instead of querying.
        if (commandRowId == -1) throw new NullPointerException("command row id is -1");

        Cursor cursor = context.getContentResolver()
                .query(DatabaseContract.IntegrationCommandParameterTable.integrationCommandParameterUri, null,
                        "commandRowId = ? ",
                        new String[]{String.valueOf(commandRowId)}, null);
        return readParams(cursor);
    }

    // Returns null when there is no cursor or no rows
    private static List<MessageTemplate.TemplateField> readParams(Cursor cursor) {
        List<MessageTemplate.TemplateField> params = new ArrayList<MessageTemplate.TemplateField>();
        try {
            if (cursor != null && cursor.moveToNext()) {
                do {
                    params.add(readParam(cursor));
                } while (cursor.moveToNext());
                return params;
            }
        } catch (Exception e) {
            // Unlike the command reader, a read error propagates here as an IllegalStateException
            // instead of a partial list.
            throw new IllegalStateException("Failed to read command parameters", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    private static MessageTemplate.TemplateField readParam(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        MessageTemplate.TemplateField field = new MessageTemplate.TemplateField();
        field.setId(values.getAsInteger("_id").intValue());
        field.setTemplateId(values.getAsInteger("commandRowId").intValue());
        field.setLabel(values.getAsString("title"));
        // The paramKey column goes into the placeholder, while the placeholder column goes into
        // the hint; toContentValues reverses this mapping.
        field.setPlaceholder(values.getAsString("paramKey"));
        field.setRequired(values.getAsInteger("required").intValue());
        field.setSortOrder(values.getAsInteger("type").intValue());
        field.setHint(values.getAsString("placeholder"));
        field.setKind(values.getAsInteger("isSelect").intValue());
        field.setName(values.getAsString("options"));

        return field;
    }

    public MessageTemplate.TemplateField getParam() {
        return param;
    }

    /**
     * commandRowId only selects the stored parameter to update; the field's template id is not set
     * here and is stamped later by the command DAO's saveParams. Missing type, required and
     * isSelect become 0.
     */
    public void fromJson(JSONObject jsonParam, int commandRowId) throws Exception {
        if (jsonParam == null) throw new IllegalArgumentException("Invalid JSON object");

        String title = (String) AppUtils.getJsonValue(jsonParam, "title");
        String paramKey = (String) AppUtils.getJsonValue(jsonParam, "paramKey");
        String defaultValue = (String) AppUtils.getJsonValue(jsonParam, "placeholder");
        int valueType = jsonParam.has("type") ? jsonParam.getInt("type") : 0;
        int required = jsonParam.has("required") ? jsonParam.getInt("required") : 0;
        int uiSelect = jsonParam.has("isSelect") ? jsonParam.getInt("isSelect") : 0;
        JSONArray values = (JSONArray) AppUtils.getJsonValue(jsonParam, "options");

        param = findParam(commandRowId);
        if (param == null) {
            param = new MessageTemplate.TemplateField();
        }

        param.setLabel(title);
        param.setPlaceholder(paramKey);
        param.setRequired(required);
        param.setSortOrder(valueType);
        param.setHint(defaultValue);
        param.setKind(uiSelect);
        // The options array is stored as its JSON text, and an empty or missing array keeps any
        // options already loaded.
        if (values != null && values.length() > 0)
            param.setName(values.toString());
    }

    /**
     * No _id is written, and each column mirrors readParam's mapping, so a row read and written
     * back keeps its values.
     */
    public ContentValues toContentValues() {
        if (param == null) return null;

        ContentValues values = new ContentValues();
        values.put("commandRowId", param.getTemplateId());
        values.put("title", param.getLabel());
        values.put("type", param.getSortOrder());
        values.put("paramKey", param.getPlaceholder());
        values.put("required", param.getRequired());
        values.put("placeholder", param.getHint());
        values.put("isSelect", param.getKind());
        values.put("options", param.getName());
        return values;
    }

    /**
     * Deletes every parameter row in the table, for all commands, and returns true when at least
     * one row was removed.
     */
    public boolean deleteAllParams() {
        return getContext().getContentResolver().delete(DatabaseContract.IntegrationCommandParameterTable.integrationCommandParameterUri, null, null) > 0;
    }
}
