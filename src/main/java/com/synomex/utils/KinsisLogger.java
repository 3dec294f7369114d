/*
 * Turns chat-message events and free-form text into log lines or JSON log records, which are
 * either uploaded at once through PutLogsRequest or appended to a local file on a background
 * queue. The file holds one compact JSON object per line, and readLogEntries parses it back into a
 * JSONArray. Records queued through logEvent, logInfo, logEmit and logCustom are kept only when
 * the authenticated user has logs enabled. logSyncSent and the immediate-upload methods skip that
 * check. State shared with the rest of the app is the user's canSendLog flag: startSync sets and
 * persists it, and a successful upload clears it through stopSync.
 */
package com.synomex.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.request.ClientEvent;
import com.synomex.request.PutLogsRequest;
import com.synomex.request.RefreshTokenClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KinsisLogger {

    /**
     * Formats a log line for a message
     *
     * @param src     Log source (2 = emit, 3 = APN, 4 = sent)
     * @param message Message Object
     * @param params  Server response, used for sent messages
     */
    public static String logByType(int src, ChatMessage message, String params) {
        // Any exception while formatting, for example from a null message, is caught here and
        // gives the same empty result as an unknown source.
        try {
            switch (src) {
                case 2: {
                    return formatEmitLog(message);
                }
                case 3: {
                    return formatApnLog(message);
                }
                case 4: {
                    return formatSentLog(message, params);
                }
                // Sources other than 2, 3 and 4 give an empty string; for example, src 1 returns
                // "".
                default:
                    return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String formatEmitLog(ChatMessage message) {
        // The received time is the current clock, not a field of the message. Size is the text
        // length, or 0 when the content is null or its text is empty.
        return String.format("Log Messages from EMIT:: src=%d, MessageID=%s, EmitReceivedTime=%s, " +
                        "size=%d",
                2, message.getMessageId(),AppUtils.formatDate(ChatUtils.now(), AppUtils.SERVER_DATE_FORMAT),
                (message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText()))
                        ? message.getContent().getText().length() : 0);
    }

    private static String formatApnLog(ChatMessage message) {
        return String.format("Log Messages from APN:: src=%d, MessageID=%s, APNReceivedTime=%s, " +
                        "size=%d",
                3, message.getMessageId(),AppUtils.formatDate(ChatUtils.now(), AppUtils.SERVER_DATE_FORMAT),
                (message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText()))
                        ? message.getContent().getText().length() : 0);
    }

    private static String formatSentLog(ChatMessage message, String serverResponse) {
        // Unlike the emit and APN lines, the time here comes from the message's creation date. A
        // null server response is printed as an empty string.
        return String.format("Log Messages from Sent:: src=%d, MessageID=%s, sentTime=%s, " +
                        "serverResponse=%s, serverReceiveDate=%s, size=%d",
                4, message.getMessageId(),AppUtils.formatDate(message.getCreationDate(), AppUtils.SERVER_DATE_FORMAT),
                ((serverResponse == null) ? "" : serverResponse),AppUtils.formatDate(message.getServerReceivedDate(), AppUtils.SERVER_DATE_FORMAT),
                message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText())
                        ? message.getContent().getText().length() : 0);
    }
    public static String formatSyncLog(String synParams,String messageIDs,String syncCallTime)
    {
        // The source number is fixed at 1, and the three arguments are inserted as given.
        return String.format("Log When Message Sent:: src=%d, SyncParameters=%s, ResponseMessageIDs=%s, SyncCallTime=%s",
                1, synParams,messageIDs,syncCallTime);
    }

    /**
     * This method and the next three upload a single record straight away with their own type
     * code. They skip both the isLoggingEnabled check and the local file.
     */
    public static void logCritical(String data) {
        logRecord(1,data);
    }

    public static void logDebug(String data) {
        logRecord(2001, data);
    }

    public static void logVerbose(String data) {
        logRecord(22, data);
    }

    public static void logTrace(String data) {
        logRecord(21, data);
    }

    /**
     * Passes null as the record, so the request carries no entry of its own. A successful response
     * still clears canSendLog through stopSync.
     */
    public static void sendEmptyLog() {
        uploadLog(null);
    }

    private static boolean isLoggingEnabled() {
        // With no authenticated user, logging counts as disabled.
        return (AuthenticatedUser.getInstance() != null && AuthenticatedUser.getInstance().isEnabledLogs());
    }

    private static JSONObject buildLogEntry(int type, String data, String optional) throws JSONException {
        Context c = App.getInstance().getApplicationContext();
        JSONObject object = new JSONObject();
        // With org.json, putting a null value removes the key, so "ot" is absent when optional is
        // null.
        object.put("lt", type);
        object.put("ld", data);
        object.put("ot", optional);
        // Device name and app version are joined with a colon, for example "devicename:1.2".
        object.put("bv", Build.DEVICE + ":" + AppUtils.getAppVersion(c));
        object.put("ts", ChatUtils.now());
        return object;
    }

    private static void logRecord(int type, String data) {
            try {
                // A null or empty string is dropped without sending anything.
                if (!TextUtils.isEmpty(data)) {
                    JSONObject object = buildLogEntry(type, data, null);
                    if (object != null) {
                        uploadLog(object);
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }catch (Exception e1){e1.printStackTrace();}
    }

    public static void logEvent(int type, String data, String options) {
        if(isLoggingEnabled()) {
            enqueueLog(type, data, options);
        }
    }

    public static void logInfo(String data) {
        if(isLoggingEnabled()) {
            enqueueLog(1, data, null);
        }
    }

    public static void logSyncSent(String data, String response) {
        // The send flag is raised before the entry is queued. This path is not gated by
        // isLoggingEnabled, and the server response goes into the "ot" field.
        startSync();
        enqueueLog(18, data, response);
    }

    public static void startSync() {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        if (authenticatedUser != null) {
            authenticatedUser.setCanSendLog(true);
            // The flag is saved to the database, not only kept on the in-memory user.
            authenticatedUser.saveToDatabase(App.getInstance().getApplicationContext());
        }
    }

    public static void stopSync() {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        if (authenticatedUser != null) {
            authenticatedUser.setCanSendLog(false);
            authenticatedUser.saveToDatabase(App.getInstance().getApplicationContext());
        }

    }

    public static void logEmit(String data) {
        if(isLoggingEnabled()) {
            enqueueLog(2, data, null);
        }
    }

    public static void logCustom(String data) {
        if(isLoggingEnabled()) {
            enqueueLog(9, data, null);
        }
    }

    private static void uploadLog(final JSONObject object) {
        try {
            Context context = App.getInstance().getApplicationContext();
            RefreshTokenClientEvent tokenEvent = RefreshTokenClientEvent.getInstance(context);
            // While a token refresh is running, the record is dropped rather than kept for later.
            if(tokenEvent.isRefreshing()) return;
            PutLogsRequest logsRequest = new PutLogsRequest(context, object);
            logsRequest.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError err, Object obj, ClientEvent event) {
                    // On an error response the flag is left as it was; only success clears it.
                    if (err != null) {
                        return;
                    }
                    KinsisLogger.stopSync();
                }
            });
            logsRequest.fire();
        }catch (Exception e){e.printStackTrace();}
    }

    // entries are appended to the local log file on a background queue
    private static void enqueueLog(final int type, final String data, final String extra) {
        try {
            // The entry is built on the calling thread, so "ts" records the call time, not the
            // time the write happens on the queue.
            final JSONObject object = buildLogEntry(type, data, extra);
            queueEntry(object);
        } catch (JSONException je) {
            je.printStackTrace();
        }catch (Exception e){e.printStackTrace();}
    }

    private static void queueEntry(final JSONObject entry) {
        ChatManager.kinsisLogQueue.post(new Runnable() {
            @Override
            public void run() {
                File file = AppUtils.getLogFile();
                if (file != null) {
                    appendToFile(file, entry);
                }
            }
        });
    }

    private static void appendToFile(File file, JSONObject object) {
        if (object == null) return;
        try {
            if (!file.exists()){
                file.createNewFile();
            }
            // Opened in append mode, so earlier entries stay in place.
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            try {
                // JSONObject.toString() has no line breaks and escapes newlines inside strings, so
                // each record takes exactly one line. readLogEntries depends on this.
                bufferedWriter.append(object.toString());
                bufferedWriter.newLine();
                bufferedWriter.flush();
            } finally {
                // The nested finally makes sure the FileWriter close is attempted even if closing
                // the buffered writer throws.
                try {
                    bufferedWriter.close();
                } finally {
                    fileWriter.close();
                }
            }
        } catch (IOException io) {
            io.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing file yields an empty array. A line that fails to parse is skipped alone; for
     * example, three lines with a corrupt middle one give two entries. A read error stops reading
     * and returns whatever was parsed before it.
     */
    public static JSONArray readLogEntries() {
        JSONArray array = new JSONArray();
        BufferedReader bufferedReader = null;
        try {
            File file = AppUtils.getLogFile();
            if (!FileUtils.exists(file)) return array;
            bufferedReader = new BufferedReader(new FileReader(file));
            String data = null;
            while ((data = bufferedReader.readLine()) != null) {
                try {
                    array.put(new JSONObject(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            LogUtils.error("KinsisLog : file not found error");
            e.printStackTrace();
        } catch (IOException io) {
            LogUtils.error("KinsisLog : read  init file error");
            io.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogUtils.error("KinsisLog : buffer reader close error");
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

}
