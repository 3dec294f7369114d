/*
 * A notification's fields, loaded from and written to storage through IntegrationDao. Static
 * helpers look a record up by key through getByIdForUser, or change its status and write it back.
 * sync chooses insert, delete or update from id and emailEnabled. toContentOperation builds the
 * matching ContentProviderOperation for a batch instead of writing directly. Two more static
 * helpers build configuration URLs from the authenticated user's org and user ids.
 */
package com.synomex.model.integration;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.database.DatabaseContract;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MessageTemplate;
import com.synomex.utils.LogUtils;

import java.util.List;

public class NotificationRecord {

    /**
     * -1L marks a record that has not been inserted; sync and toContentOperation both branch on
     * it.
     */
    private long id = -1L;
    private String title;
    private String subtitle;
    private String imageUrl;
    private String sender;
    private String subject;
    private String link;
    private String category;
    private List<MessageTemplate> recipients;
    private String note;
    private String tag;
    /**
     * priority and visible are ints; isHighPriority and isVisible are true only for exactly 1.
     */
    private int priority;
    private int visible;
    private int count;
    private int retries;
    private boolean read;
    private boolean starred;
    private boolean emailEnabled;
    /**
     * Stored as 1 or 0 by setDeleted; isDeleted compares with 1.
     */
    private int deleted;
    private long timestamp;
    private long lastModified;
    /**
     * -1 until setStatus is called.
     */
    private int status = -1;

    /**
     * Returns what the DAO returns, which can be null: updateAndSave checks for that case.
     */
    public static NotificationRecord loadByKey(Context context, String key) {
        IntegrationDao dao = new IntegrationDao(context);
        return dao.getByIdForUser(key);
    }

    /**
     * Uses the application context for both lookup and write. When no record matches the key,
     * nothing is changed.
     */
    public static void updateAndSave(String key, int status) {
        IntegrationDao dao = new IntegrationDao(App.getInstance().getApplicationContext());
        NotificationRecord record = dao.getByIdForUser(key);

        if(record != null) {
            record.setStatus(status);
            record.sync(App.getInstance().getApplicationContext());
        }
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void sync(Context context) {
        IntegrationDao dao;

        try {
            dao = new IntegrationDao(context, this);

            if (dao == null) {
                return;
            }

            // The order of checks matters: a new record is always inserted, even with emailEnabled
            // set. Only an already stored record (id not -1) with emailEnabled true is deleted;
            // otherwise it is updated.
            if (id == -1L) {
                id = dao.insert();
            } else if (emailEnabled) {
                dao.delete();
            } else {
                dao.update();
            }
        } catch (Exception e) {
            // Exceptions are logged, not rethrown; id is left unchanged when insert fails.
            LogUtils.logThrowable(NotificationRecord.class.getSimpleName(), e);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRecipients(List<MessageTemplate> recipients) {
        this.recipients = recipients;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted ? 1 : 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getStatus() {
        return status;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<MessageTemplate> getRecipients() {
        return recipients;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSender() {
        return sender;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isRead() {
        return read;
    }

    public String getLink() {
        return link;
    }

    public int getCount() {
        return count;
    }

    public boolean isStarred() {
        return starred;
    }

    public String getCategory() {
        return category;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isDeleted() {
        return deleted == 1;
    }

    public String getTag() {
        return tag;
    }

    public String getNote() {
        return note;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isHighPriority() {
        return priority == 1;
    }

    public boolean isVisible() {
        return visible == 1;
    }

    public int getVisible() {
        return visible;
    }

    /**
     * Returns null if building the DAO or the operation throws, so callers must check before
     * adding it to a batch. The DAO is built around this record only to obtain its content values.
     */
    public ContentProviderOperation toContentOperation() {
        ContentProviderOperation operation = null;

        try {
            IntegrationDao dao = new IntegrationDao(
                    App.getInstance().getApplicationContext(),
                    this);

            // Unsaved records become an insert. Stored ones become an update whose selection "_id
            // =? " takes this id as its argument, so only the row with that _id is changed.
            if (id == -1L)
                operation = ContentProviderOperation.newInsert(DatabaseContract.IntegrationTable.integrationUri)
                        .withValues(dao.toContentValues())
                        .build();
            else
                operation = ContentProviderOperation.newUpdate(DatabaseContract.IntegrationTable.integrationUri)
                        .withValues(dao.toContentValues())
                        .withSelection("_id =? ", new String[]{String.valueOf(id)})
                        .build();

        } catch (Exception e) {
            LogUtils.logThrowable(NotificationRecord.class.getSimpleName(), e);
        }

        return operation;
    }

    public String getSubject() {
        return subject;
    }

    public static String buildLoginUrl(Context context, String destination) {
        UserProfile.loadCurrent(context);
        String str = "https://login.%s/configuration/%s/%s/%s";

        return Constants.host(String.format(
                str,
                "platform.example",
                destination,
                AuthenticatedUser.getInstance().getOrgId(),
                AuthenticatedUser.getInstance().getUserId()));
    }

    public static String buildNonAuthUrl(Context context, String destination) {
        UserProfile profile = UserProfile.loadCurrent(context);
        String str = "https://%s.%s/nonauthconfig/%s/%s/%s";

        return Constants.host(String.format(
                str,
                profile.getLocale(),
                "platform.example",
                destination,
                AuthenticatedUser.getInstance().getOrgId(),
                AuthenticatedUser.getInstance().getUserId()));
    }
}
