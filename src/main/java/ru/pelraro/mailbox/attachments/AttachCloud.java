/*
 * Stores a cloud-hosted attachment, described by a server JSON object, as an ORMLite row linked to
 * its message content. The JSON constructor fills in the name, type, exact byte size and download
 * link. It strips a leading "/public/" from the link so that buildUri can append the rest to a
 * builder the caller has already pointed at the download base. It never reports a thumbnail.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessageContent;

@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud implements BaseColumns, AttachInformation {

    /**
     * Generated by ORMLite on insert, so it stays null until the row is saved.
     */
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private Integer mId;

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_FILE_NAME)
    private String mName;

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;

    /**
     * Already in bytes, unlike the kilobyte sizes that the other attachment kinds convert.
     */
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_EXACT_SIZE)
    private Long mSize;

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_DOWNLOAD_LINK)
    private String mDownloadLink;
    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private MailMessageContent mMessageContent;

    public static final String TABLE_NAME = "mails_cloud_attachments";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent";
    public static final String COL_NAME_EXACT_SIZE = "size";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    public static final String COL_NAME_FILE_NAME = "file_name";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";

    /**
     * Used by ORMLite when it loads rows.
     */
    public AttachCloud () {
        //default constructor
    }

    /**
     * If name, ext, size_exact or downloadlink is missing, a JSONException is thrown; the ext
     * value is stored as the content type.
     */
    public AttachCloud(JSONObject attachInfo, MailMessageContent messageContent) throws JSONException {
        mName = attachInfo.getString("name");
        mContentType = attachInfo.getString("ext");
        mSize = attachInfo.getLong("size_exact");
        mDownloadLink = attachInfo.getString("downloadlink");
        // A link of "/public/abc/file" becomes "abc/file"; any other link is kept whole.
        if (mDownloadLink.startsWith("/public/")) {
            mDownloadLink = mDownloadLink.substring("/public/".length());
        }
        mMessageContent = messageContent;
    }

    /**
     * Includes the generated id and the message content, so a copy that has not been saved, with a
     * null id, never equals the saved row.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttachCloud)) return false;
        final AttachCloud that = (AttachCloud) o;
        if (mContentType != null ? !mContentType.equals(that.mContentType) : that.mContentType != null)
            return false;
        if (mDownloadLink != null ? !mDownloadLink.equals(that.mDownloadLink) : that.mDownloadLink != null)
            return false;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mMessageContent != null ? !mMessageContent.equals(that.mMessageContent) : that.mMessageContent != null)
            return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mSize != null ? !mSize.equals(that.mSize) : that.mSize != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (mMessageContent != null ? mMessageContent.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mContentType != null ? mContentType.hashCode() : 0);
        result = 31 * result + (mSize != null ? mSize.hashCode() : 0);
        result = 31 * result + (mDownloadLink != null ? mDownloadLink.hashCode() : 0);
        return result;
    }

    public void setMessageContent(MailMessageContent mailMessage) {
        mMessageContent = mailMessage;
    }

    /**
     * Needs the message content to be set first.
     */
    public String getMailId() {
        return mMessageContent.getId();
    }

    @Override
    public String getFullName() {
        return mName;
    }

    /**
     * Unboxes mSize, so it throws NullPointerException when no size was stored.
     */
    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public boolean hasThumbnail(Context context) {
        return false;
    }

    /**
     * Appends the stored link as an already-encoded path and adds nothing else, so the scheme and
     * host must already be on the builder.
     */
    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        return builder.appendEncodedPath(mDownloadLink).build();
    }

    public String getDownloadLink() {
        return mDownloadLink;
    }

    public Long getSize() {
        return mSize;
    }

    @Override
    public void accept(AttachVisitor visitor) {
        visitor.visit(this);
    }
}
