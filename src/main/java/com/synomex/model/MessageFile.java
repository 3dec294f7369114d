/*
 * Holds one chat message's attached file (local path, type, media id, thumbnail, duration, size,
 * download and upload bookkeeping, caption, comment and PDF page count) and moves it to and from
 * the chat message file table through the ContentResolver. fromCursor and fromContentValues
 * rebuild an object from a stored row or a value set, turning string-stored dates and durations
 * back into longs and measuring a missing duration from the file on disk. toContentValues, insert,
 * update and the partial update methods write it back. Rows are matched by the parent message row
 * id (rowId), by chatMessageFileId or by mediaId, depending on the method, so the matching field
 * must be set before the call. toInsertOperation and toUpdateOperation build
 * ContentProviderOperation steps for batched writes, and several accessors are second names for
 * the same field.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract.ChatMessageTables;
import com.synomex.database.DatabaseContract.ChatMessageTables.ChatMessageFileTable;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;

import java.io.File;

public class MessageFile {

    /**
     * Neither reader fills this, so it stays null unless setChatMessageFileId is called;
     * updateLastUploadAttempt selects rows by it.
     */
    private String chatMessageFileId;
    private String path;
    private String fileType;
    /**
     * Written only by update, not by toContentValues, and never read back by fromCursor or
     * fromContentValues.
     */
    private String mediaSourceUrl;
    private String mediaId;
    private String thumbnail;
    /**
     * Stored as a decimal string; the readers turn a null value into 0 and then try to measure the
     * duration from the local file.
     */
    private long mediaDuration;
    /**
     * Row id of the owning chat message, stored as chatMessageRowId. update, save and
     * toUpdateOperation select by it and insert writes it, so setRowId must be called first;
     * neither reader sets it.
     */
    private long rowId;


    private String fileName;
    private int contentSize;

    /**
     * The date fields are longs here but are written as decimal strings; a null or empty stored
     * value reads back as 0.
     */
    private long downloadStartDate;
    private long downloadFinishDate;
    private int downloadAttempts;
    private int downloadAbortAttempt;
    private int lastDownloadError;
    private int viewCount;
    private long lastViewDate;

    private int lastUploadAttempts;
    private long lastUploadAttemptDate;
    private long uploadedDate;
    private int lastUploadError;
    /**
     * Stored as the string "true" or "false"; Boolean.parseBoolean turns null or any text other
     * than "true" (case ignored) into false.
     */
    private boolean needToUpload;

    private String caption;
    private String comment;
    /**
     * -1 until a count is set; fromContentValues also uses -1 when the key is absent.
     */
    private int numOfPdfPages = -1;

    public MessageFile() {
    }

    /**
     * Builds a file from the cursor's current row. Every column is looked up by name and
     * getColumnIndex gives -1 for a column that is not projected, so the query must include all of
     * them. Dates are parsed from strings and a value that is not a decimal number throws
     * NumberFormatException out of this method.
     */
    public static MessageFile fromCursor(Context context, Cursor cursor, int mType) {
        String mId = cursor.getString(cursor.getColumnIndex("mediaId"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String fileType = cursor.getString(cursor.getColumnIndex("fileType"));
        String fileName = cursor.getString(cursor.getColumnIndex("fileName"));

        Integer size = cursor.getInt(cursor.getColumnIndex("contentSize"));

        String dur = cursor.getString(cursor.getColumnIndex("mediaDuration"));
        // Example: a null column gives 0, so the file-based measurement below runs; a stored
        // "4200" gives 4200 and skips it.
        long duration = Long.parseLong(dur == null ? "0" : dur);

        Integer downloadError = cursor.getInt(cursor.getColumnIndex("lastDownloadError"));
        Integer viewCount = cursor.getInt(cursor.getColumnIndex("viewCount"));
        Integer downloadAbortAttempt = cursor.getInt(cursor.getColumnIndex("downloadAbortAttempt"));
        Integer downloadAttempts = cursor.getInt(cursor.getColumnIndex("downloadAttempts"));

        String dFinish = cursor.getString(cursor.getColumnIndex("downloadFinishDate"));
        String dStart = cursor.getString(cursor.getColumnIndex("downloadStartDate"));
        String dLastView = cursor.getString(cursor.getColumnIndex("lastViewDate"));
        // TextUtils.isEmpty is true for both null and "", so either becomes 0; String.valueOf("0")
        // is simply "0".
        long dateFinish = Long.parseLong(TextUtils.isEmpty(dFinish) ? String.valueOf("0") : dFinish);
        long dateStart = Long.parseLong(TextUtils.isEmpty(dStart) ? String.valueOf("0") : dStart);
        long dateLastView = Long.parseLong(TextUtils.isEmpty(dLastView) ? String.valueOf("0") : dLastView);

        String thumbnailString = cursor.getString(cursor.getColumnIndex("thumbnail"));

        String dUploaded = cursor.getString(cursor.getColumnIndex("uploadedDate"));
        String dLastAttempt = cursor.getString(cursor.getColumnIndex("lastUploadAttemptDate"));
        Integer uploadAttempts = cursor.getInt(cursor.getColumnIndex("lastUploadAttempts"));
        Integer uploadError = cursor.getInt(cursor.getColumnIndex("lastUploadError"));

        long dateUploaded = Long.parseLong(TextUtils.isEmpty(dUploaded) ? String.valueOf("0") : dUploaded);
        long dateLastAttempt = Long.parseLong(TextUtils.isEmpty(dLastAttempt) ? String.valueOf("0") : dLastAttempt);

        // A null column gives false, the same as a stored "false".
        boolean needToUpload = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isNeedToUpload")));

        String cap = cursor.getString(cursor.getColumnIndex("caption"));
        String msgComment = cursor.getString(cursor.getColumnIndex("comment"));
        Integer numOfPdfPages = cursor.getInt(cursor.getColumnIndex("numOfPdfPages"));

        // Type 7 is kept even without media; for any other type a row with neither a thumbnail nor
        // a local path yields null, which callers must handle.
        if (mType != 7 && TextUtils.isEmpty(thumbnailString) && TextUtils.isEmpty(path)) {
            return null;
        }

        // Example: a stored duration of 0 with an existing file at path takes the value from
        // ChatUtils.getMediaDuration; if the file is gone the duration stays 0.
        if (!TextUtils.isEmpty(path) && duration <= 0) {
            if (FileUtils.exists(path)) {
                duration = ChatUtils.getMediaDuration(context, Uri.fromFile(new File(path)), mType);
            }
        }

        // create sets only type and path; every other field is copied in by the setters that
        // follow.
        MessageFile result = MessageFile.create(fileType, path);
        result.setMediaId(mId);
        result.setContentSize(size == null ? 0 : size);
        result.setMediaDuration(duration);
        result.setFileName(fileName);
        result.setCaption(cap);
        result.setComment(msgComment);
        result.setNumOfPdfPages(numOfPdfPages);

        result.setLastDownloadError(downloadError == null ? 0 : downloadError);
        result.setViewCount(viewCount == null ? 0 : viewCount);
        result.setDownloadAttempts(downloadAttempts == null ? 0 : downloadAttempts);
        result.setDownloadAbortAttempt(downloadAbortAttempt == null ? 0 : downloadAbortAttempt);
        result.setDownloadFinishDate(dateFinish);
        result.setDownloadStartDate(dateStart);
        result.setLastViewDate(dateLastView);
        result.setThumbnail(thumbnailString);

        result.setUploadedDate(dateUploaded);
        result.setLastUploadAttempts(uploadAttempts == null ? 0 : uploadAttempts);
        result.setLastUploadAttemptDate(dateLastAttempt);
        result.setNeedToUpload(needToUpload);
        result.setLastUploadError(uploadError == null ? 0 : uploadError);

        return result;
    }


    /**
     * Same reading as fromCursor but from a ContentValues, where getAsString and getAsInteger
     * return null for a missing key and the null checks below turn that into 0. It differs in two
     * ways: type 5 is also kept without media, and an absent page count becomes -1.
     */
    public static MessageFile fromContentValues(Context context, ContentValues cv, int mType) {
        String mId = cv.getAsString("mediaId");
        String path = cv.getAsString("path");
        String fileType = cv.getAsString("fileType");
        String fileName = cv.getAsString("fileName");

        Integer size = cv.getAsInteger("contentSize");

        String dur = cv.getAsString("mediaDuration");
        long duration = Long.parseLong(dur == null ? "0" : dur);

        Integer downloadError = cv.getAsInteger("lastDownloadError");
        Integer viewCount = cv.getAsInteger("viewCount");
        Integer downloadAbortAttempt = cv.getAsInteger("downloadAbortAttempt");
        Integer downloadAttempts = cv.getAsInteger("downloadAttempts");

        String dFinish = cv.getAsString("downloadFinishDate");
        String dStart = cv.getAsString("downloadStartDate");
        String dLastView = cv.getAsString("lastViewDate");
        long dateFinish = Long.parseLong(TextUtils.isEmpty(dFinish) ? String.valueOf("0") : dFinish);
        long dateStart = Long.parseLong(TextUtils.isEmpty(dStart) ? String.valueOf("0") : dStart);
        long dateLastView = Long.parseLong(TextUtils.isEmpty(dLastView) ? String.valueOf("0") : dLastView);

        String thumbnailString = cv.getAsString("thumbnail");

        String dUploaded = cv.getAsString("uploadedDate");
        String dLastAttempt = cv.getAsString("lastUploadAttemptDate");
        Integer uploadAttempts = cv.getAsInteger("lastUploadAttempts");
        Integer uploadError = cv.getAsInteger("lastUploadError");

        long dateUploaded = Long.parseLong(TextUtils.isEmpty(dUploaded) ? String.valueOf("0") : dUploaded);
        long dateLastAttempt = Long.parseLong(TextUtils.isEmpty(dLastAttempt) ? String.valueOf("0") : dLastAttempt);

        boolean needToUpload = Boolean.parseBoolean(cv.getAsString("isNeedToUpload"));

        String cap = cv.getAsString("caption");
        String msgComment = cv.getAsString("comment");
        Integer numOfPdfPages = cv.getAsInteger("numOfPdfPages");

        // Types 7 and 5 survive with no thumbnail and no path; any other type with neither gives
        // null.
        if (mType != 7 && mType != 5 && TextUtils.isEmpty(thumbnailString) && TextUtils.isEmpty(path)) {
            return null;
        }

        if (!TextUtils.isEmpty(path) && duration <= 0) {
            if (FileUtils.exists(path)) {
                duration = ChatUtils.getMediaDuration(context, Uri.fromFile(new File(path)), mType);
            }
        }

        MessageFile result = MessageFile.create(fileType, path);
        result.setMediaId(mId);
        result.setContentSize(size == null ? 0 : size);
        result.setMediaDuration(duration);
        result.setFileName(fileName);
        result.setCaption(cap);
        result.setComment(msgComment);
        // -1 keeps the field's unset value when the key is missing.
        result.setNumOfPdfPages(numOfPdfPages == null ? -1 : numOfPdfPages);

        result.setLastDownloadError(downloadError == null ? 0 : downloadError);
        result.setViewCount(viewCount == null ? 0 : viewCount);
        result.setDownloadAttempts(downloadAttempts == null ? 0 : downloadAttempts);
        result.setDownloadAbortAttempt(downloadAbortAttempt == null ? 0 : downloadAbortAttempt);
        result.setDownloadFinishDate(dateFinish);
        result.setDownloadStartDate(dateStart);
        result.setLastViewDate(dateLastView);
        result.setThumbnail(thumbnailString);

        result.setUploadedDate(dateUploaded);
        result.setLastUploadAttempts(uploadAttempts == null ? 0 : uploadAttempts);
        result.setLastUploadAttemptDate(dateLastAttempt);
        result.setNeedToUpload(needToUpload);
        result.setLastUploadError(uploadError == null ? 0 : uploadError);

        return result;
    }

    /**
     * Minimal factory: all other fields keep their defaults of 0, null and false, and -1 for the
     * page count.
     */
    public static MessageFile create(String fileType, String path) {
        MessageFile result = new MessageFile();
        result.setFileType(fileType);
        result.setPath(path);
        return result;
    }

    /**
     * Looks in the chat message table, not the file table, and uses only the first row whose
     * mediaId matches. Rows of type 0 or 6 give null, as do no match, a null cursor or any
     * exception, which is printed and swallowed; the cursor is closed in finally on every path.
     */
    public static String getPathByMediaId(Context context, String mediaId) {
        String path = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ChatMessageTables.chatMessageUri,
                    null,
                    "mediaId =?",
                    new String[]{mediaId},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));

                if (type != 0 && type != 6) {
                    path = cursor.getString(cursor.getColumnIndex("path"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Column set used by insert and toInsertOperation. Longs and the boolean go in as strings to
     * match the parsing in the readers, while counts and size stay ints. It has no
     * chatMessageRowId or mediaSourceUrl entry; insert adds the row id itself and
     * toInsertOperation gets it by back reference.
     */
    private ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("chatMessageFileId", chatMessageFileId);
        cv.put("mediaId", mediaId);

        cv.put("viewCount", viewCount);

        cv.put("downloadAbortAttempt", downloadAbortAttempt);
        cv.put("downloadAttempts", downloadAttempts);
        cv.put("downloadStartDate", Long.toString(downloadStartDate));
        cv.put("downloadFinishDate", Long.toString(downloadFinishDate));
        cv.put("lastViewDate", Long.toString(lastViewDate));

        cv.put("fileType", fileType);
        cv.put("path", path);

        cv.put("lastDownloadError", lastDownloadError);
        cv.put("thumbnail", thumbnail);
        cv.put("fileName", fileName);
        cv.put("contentSize", contentSize);
        cv.put("mediaDuration", Long.toString(mediaDuration));
        cv.put("isNeedToUpload", Boolean.toString(needToUpload));
        cv.put("uploadedDate", Long.toString(uploadedDate));
        cv.put("lastUploadAttempts", lastUploadAttempts);

        cv.put("lastUploadAttemptDate", Long.toString(lastUploadAttemptDate));
        cv.put("lastUploadError", lastUploadError);

        cv.put("caption", caption);
        cv.put("comment", comment);
        cv.put("numOfPdfPages", numOfPdfPages);

        return cv;
    }

    public int getNumOfPdfPages() {
        return numOfPdfPages;
    }

    public void setNumOfPdfPages(int numOfPdfPages) {
        this.numOfPdfPages = numOfPdfPages;
    }

    /**
     * Inserts a new file row linked to rowId, so setRowId must come first or the link is 0.
     * Exceptions are logged and swallowed, and the method returns -1 on every path; success shows
     * only as the log line.
     */
    public int insert(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = toContentValues();
            cv.put("chatMessageRowId", rowId);

            Uri insertedUri = resolver.insert(ChatMessageFileTable.chatMessageFileUri, cv);

            if (insertedUri != null) {
                LogUtils.info("MessageFile:: Save : Record Added ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.logThrowable("MessageFile", ex);
        }

        return -1;
    }


    public void setRowId(long rowId) {
        this.rowId = rowId;
    }


    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setNeedToUpload(boolean needToUpload) {
        this.needToUpload = needToUpload;
    }

    /**
     * Rewrites every file row whose chatMessageRowId equals rowId with all fields, including
     * mediaSourceUrl, which toContentValues leaves out. If no row matches, nothing is written and
     * no row is created. Errors are logged and swallowed, and the result is -1 whatever the number
     * of rows changed.
     */
    public int update(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String where = "chatMessageRowId =?";
            ContentValues cv = new ContentValues();

            String[] whereArgs = new String[]{Long.toString(rowId)};
            cv.put("chatMessageRowId", rowId);

            cv.put("chatMessageFileId", chatMessageFileId);
            cv.put("mediaId", mediaId);

            cv.put("viewCount", viewCount);

            cv.put("downloadAbortAttempt", downloadAbortAttempt);
            cv.put("downloadAttempts", downloadAttempts);
            cv.put("downloadStartDate", Long.toString(downloadStartDate));
            cv.put("downloadFinishDate", Long.toString(downloadFinishDate));
            cv.put("lastViewDate", Long.toString(lastViewDate));

            cv.put("fileType", fileType);
            cv.put("path", path);

            cv.put("lastDownloadError", lastDownloadError);
            cv.put("thumbnail", thumbnail);
            cv.put("fileName", fileName);
            cv.put("contentSize", contentSize);
            cv.put("mediaDuration", Long.toString(mediaDuration));
            cv.put("isNeedToUpload", Boolean.toString(needToUpload));
            cv.put("uploadedDate", Long.toString(uploadedDate));
            cv.put("lastUploadAttempts", lastUploadAttempts);

            cv.put("lastUploadAttemptDate", Long.toString(lastUploadAttemptDate));
            cv.put("lastUploadError", lastUploadError);
            cv.put("mediaSourceUrl", mediaSourceUrl);
            cv.put("caption", caption);
            cv.put("comment", comment);
            cv.put("numOfPdfPages", numOfPdfPages);

            resolver.update(ChatMessageFileTable.chatMessageFileUri,
                    cv,
                    where,
                    whereArgs);

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.logThrowable("MessageFile", ex);
        }

        return -1;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }


    public void setDownloadFinishDate(long downloadFinishDate) {
        this.downloadFinishDate = downloadFinishDate;
    }

    public void setChatMessageFileId(String chatMessageFileId) {
        this.chatMessageFileId = chatMessageFileId;
    }

    public int getDownloadAbortAttempt() {
        return downloadAbortAttempt;
    }

    public void setDownloadAbortAttempt(int downloadAbortAttempt) {
        this.downloadAbortAttempt = downloadAbortAttempt;
    }

    public void setDownloadStartDate(long downloadStartDate) {
        this.downloadStartDate = downloadStartDate;
    }

    /**
     * Writes only the upload attempt count and date, selecting by chatMessageFileId, which must
     * have been set because neither reader fills it. The logged count is the number of rows
     * changed, 0 meaning none matched; errors are logged and swallowed.
     */
    public void updateLastUploadAttempt(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();

            String where = "chatMessageFileId =?";
            ContentValues cv = new ContentValues();
            String[] whereArgs = new String[]{chatMessageFileId};

            cv.put("lastUploadAttemptDate", Long.toString(lastUploadAttemptDate));
            cv.put("lastUploadAttempts", lastUploadAttempts);

            int rows = resolver.update(ChatMessageFileTable.chatMessageFileUri, cv, where, whereArgs);
            LogUtils.debug("MessageFile:: updateLastUploadAttemptMessageDetails :: ID:" + Integer.toString(rows) + "Message Row ID:" + rowId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable("MessageFile", e);
        }
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getDownloadAttempts() {
        return downloadAttempts;
    }

    public void setDownloadAttempts(int downloadAttempts) {
        this.downloadAttempts = downloadAttempts;
    }

    public void setLastViewDate(long lastViewDate) {
        this.lastViewDate = lastViewDate;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDownloadFinishDate() {
        return downloadFinishDate;
    }

    public void setLastDownloadError(int lastDownloadError) {
        this.lastDownloadError = lastDownloadError;
    }

    public void setLastUploadAttemptDate(long lastUploadAttemptDate) {
        this.lastUploadAttemptDate = lastUploadAttemptDate;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getDownloadStartDate() {
        return downloadStartDate;
    }

    public void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }

    public void setUploadedDate(long uploadedDate) {
        this.uploadedDate = uploadedDate;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setLastUploadAttempts(int lastUploadAttempts) {
        this.lastUploadAttempts = lastUploadAttempts;
    }

    public void setMediaDuration(long mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    public void setMediaSourceUrl(String mediaSourceUrl) {
        this.mediaSourceUrl = mediaSourceUrl;
    }

    public int getLastDownloadError() {
        return lastDownloadError;
    }

    public void setLastUploadError(int lastUploadError) {
        this.lastUploadError = lastUploadError;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFileName() {
        return fileName;
    }

    public int getContentSize() {
        return contentSize;
    }

    public int getLastUploadAttempts() {
        return lastUploadAttempts;
    }

    public long getLastUploadAttemptDate() {
        return lastUploadAttemptDate;
    }

    public long getUploadedDate() {
        return uploadedDate;
    }

    public int getLastUploadError() {
        return lastUploadError;
    }

    /**
     * Any positive uploadedDate counts as uploaded; 0, which an empty stored date reads back as,
     * means not uploaded.
     */
    public boolean isUploaded() {
        return uploadedDate > 0;
    }

    public long getMediaDuration() {
        return mediaDuration;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Batch insert whose chatMessageRowId is filled from the result of operation 0 in the same
     * applyBatch, so the parent message insert must be first in the list. withYieldAllowed lets
     * the provider yield its transaction at this step.
     */
    public ContentProviderOperation toInsertOperation() {

        ContentProviderOperation operation = ContentProviderOperation.newInsert(ChatMessageFileTable.chatMessageFileUri)
                .withValueBackReference("chatMessageRowId", 0)
                .withValues(this.toContentValues())
                .withYieldAllowed(true).build();

        return operation;
    }

    /**
     * Batch update that sets only chatMessageFileId and mediaId on rows whose chatMessageRowId
     * equals rowId; all other stored columns are left as they are.
     */
    public ContentProviderOperation toUpdateOperation() {
        //Which row to update
        String where = "chatMessageRowId =?";
        String[] whereArgs = new String[]{Long.toString(rowId)};

        ContentValues values = new ContentValues();
        values.put("chatMessageFileId", chatMessageFileId);
        values.put("mediaId", mediaId);

        ContentProviderOperation operation = ContentProviderOperation.newUpdate(ChatMessageFileTable.chatMessageFileUri)
                .withSelection(where, whereArgs)
                .withValues(values)
                .build();

        return operation;
    }

    /**
     * Second name for path; setLocalPath and setPath write the same field.
     */
    public String getLocalPath() {
        return path;
    }

    public void setLocalPath(String path) {
        this.path = path;
    }

    public String getFileType() {
        return fileType;
    }

    public String getMediaSourceUrl() {
        return mediaSourceUrl;
    }

    /**
     * getFileId and getId both return mediaId.
     */
    public String getFileId() {
        return mediaId;
    }

    public String getId() {
        return mediaId;
    }

    public int getFileSize() {
        return contentSize;
    }

    public long getDuration() {
        return mediaDuration;
    }

    public long getDownloadedDate() {
        return downloadFinishDate;
    }

    /**
     * getDownloadRetryCount, getRetryCount and their setters all read and write
     * downloadAbortAttempt, the same field as getDownloadAbortAttempt.
     */
    public int getDownloadRetryCount() {
        return downloadAbortAttempt;
    }

    public void setDownloadRetryCount(int downloadAbortAttempt) {
        this.downloadAbortAttempt = downloadAbortAttempt;
    }

    public int getRetryCount() {
        return downloadAbortAttempt;
    }

    public void setRetryCount(int downloadAbortAttempt) {
        this.downloadAbortAttempt = downloadAbortAttempt;
    }

    /**
     * Download state and last download error are one field, so setDownloadState overwrites what
     * setLastDownloadError wrote and the reverse.
     */
    public int getDownloadState() {
        return lastDownloadError;
    }

    public void setDownloadState(int lastDownloadError) {
        this.lastDownloadError = lastDownloadError;
    }

    /**
     * Writes the same field as setLastUploadError.
     */
    public void setUploadStatus(int lastUploadError) {
        this.lastUploadError = lastUploadError;
    }

    /**
     * Files over 1 MB get the larger video thumbnail kind.
     */
    public boolean isHighResolution() {
        // Example: 1048576 bytes is not over the limit and gives false, while 1048577 gives true.
        return contentSize > 1024 * 1024;
    }

    /**
     * Goes through update, so it only changes rows matched by rowId and never inserts a missing
     * one.
     */
    public void save(Context context) {
        update(context);
    }

    /**
     * Persists downloadAttempts and downloadStartDate on every file row with this mediaId, using
     * the application context from App instead of a caller's. The logged count shows how many rows
     * matched; errors are logged and swallowed.
     */
    public void updateDownloadAttemptInDb(){
        try {
            ContentResolver resolver = App.getInstance().getApplicationContext().getContentResolver();

            String where = "mediaId =?";
            ContentValues cv = new ContentValues();
            String[] whereArgs = new String[]{mediaId};
            cv.put("downloadAttempts", downloadAttempts);
            cv.put("downloadStartDate", Long.toString(downloadStartDate));

            int rows = resolver.update(ChatMessageFileTable.chatMessageFileUri, cv, where, whereArgs);
            LogUtils.debug("MessageFile:: updateDownloadAttemptAndStartDateIntoDB :: ID:" + Integer.toString(rows) + "Message Row ID:" + rowId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable("MessageFile", e);
        }
    }


}
