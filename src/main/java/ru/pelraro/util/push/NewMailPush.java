/*
 * Describes a new message from a push and also serves as an ORMLite row of the notification table.
 * The same object can be stored and can also be sent, as the Serializable extra "pushMessage", to
 * the action ru.pelraro.service.ShowNotificationTask in this app's package. The getters and
 * setters read and write the mapped fields directly.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A push about a new message, kept in the "notification" table until its notification is cleared.
 */
@DatabaseTable(tableName = "notification")
public class NewMailPush extends PushMessage {

    /**
     * Assigned by the database when the row is inserted. Until then it stays 0, since neither
     * constructor sets it.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int mEventId;
    /**
     * Forms a unique pair together with message_id, so inserting a second row for the same message
     * of the same account fails.
     */
    @DatabaseField(columnName = "profile_id", uniqueCombo = true)
    private String mProfileId;
    @DatabaseField(columnName = "message_id", uniqueCombo = true)
    private String mMessageId;
    @DatabaseField(columnName = "folder_id")
    private long mFolderId;
    @DatabaseField(columnName = "sender")
    private String mSender;
    @DatabaseField(columnName = "subject")
    private String mSubject;
    @DatabaseField(columnName = "snippet")
    private String mSnippet;
    @DatabaseField(columnName = "time")
    private long mTimestamp;
    @DatabaseField(columnName = "has_attachments")
    private boolean mHasAttachments;
    @DatabaseField(columnName = "important")
    private boolean mImportant;
    @DatabaseField(columnName = "counter")
    private int mCounter;
    @DatabaseField(columnName = "counter_account")
    private int mCounterAccount;

    /**
     * ORMLite creates rows through this no-argument constructor and then fills the fields from the
     * columns.
     */
    public NewMailPush() {
    }

    /**
     * Used when a push arrives; it sets every field except mEventId from the arguments.
     */
    public NewMailPush(String profileId, String messageId, long folderId, String sender, String subject, String snippet,
                long timestamp, boolean hasAttachments, boolean important, int counter, int counterAccount) {
        mProfileId = profileId;
        mMessageId = messageId;
        mFolderId = folderId;
        mSender = sender;
        mSubject = subject;
        mSnippet = snippet;
        mTimestamp = timestamp;
        mHasAttachments = hasAttachments;
        mImportant = important;
        mCounter = counter;
        mCounterAccount = counterAccount;
    }

    @Override
    public String getProfileId() {
        return mProfileId;
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getEventId() {
        return mEventId;
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent("ru.pelraro.service.ShowNotificationTask").setPackage(context.getPackageName())
                .putExtra("pushMessage", this);
    }
}
