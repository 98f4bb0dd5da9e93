/*
 * Holds a link-style attachment: a file reached through a download link, with an optional file id
 * and static preview file, stored as an ORMLite row under its message content. The JSON
 * constructor creates it without a file id or preview, and updateAttachLink later copies those
 * from a newer instance. equals treats two links as the same file by file id when both have one,
 * and otherwise by name and size in whole kilobytes.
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

@DatabaseTable(tableName = AttachLink.TABLE_NAME)
public class AttachLink implements BaseColumns, AttachInformation {

	/**
	 * Required because AttachInformation is Serializable.
	 */
	private static final long serialVersionUID = 5546992866852360768L;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = BaseColumns._ID, generatedId = true)
	private Integer mId;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_FILE_ID)
	private Long mFileId;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_NAME)
	private String mName;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_SIZE)
	private Long mSize;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_STATIC_FILE)
	private String mStaticFile;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_DOWNLOAD_LINK)
	private String mDownloadLink;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_CONTENT_TYPE)
	private String mContentType;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_DUEDATE)
	private String mDueDate;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = COL_NAME_MESSAGE_ID, foreign = true)
	private MailMessageContent mMessageContent;
	
	public static final String TABLE_NAME = "mais_attachlinks";
	
	/**
	 * JSON keys read by the constructor; the COL_ names below are table columns.
	 */
	public static final String ATTACH_NAME = "name";
	public static final String ATTACH_SIZE = "size";
	
	public static final String COL_FILE_ID = "file_id";
	public static final String COL_NAME = "name";
	public static final String COL_CONTENT_TYPE = "content_type";
	public static final String COL_SIZE = "size";
	public static final String COL_STATIC_FILE = "static_file";
	public static final String COL_NAME_MESSAGE_ID = "messageContent_id";
    public static final String COL_DOWNLOAD_LINK = "download_link";
	public static final String COL_DUEDATE = "duedate";

	public static final String EXTENSION = "ext";
	public static final String DOWNLOAD_LINK = "downloadlink";
	public static final String DUEDATE = "duedate";
	
	/**
	 * Required by ORMLite to load rows.
	 */
	@SuppressWarnings("UnusedDeclaration")
    public AttachLink() {
        //default constructor
    }
	
	@SuppressWarnings("UnusedDeclaration")
    public AttachLink(Long fileId, String name, Long size, String static_file, String downloadLink) {
		mFileId = fileId;
		mName = name;
		mSize = size;
		mStaticFile = static_file;
		mDownloadLink = downloadLink;
	}
	
	/**
	 * name, ext, size, downloadlink and duedate must all be present or JSONException is thrown; a
	 * size of 3 is stored as 3072 bytes.
	 */
	public AttachLink(JSONObject attachInfo, MailMessageContent messageContent) throws JSONException {
        mFileId = null;
        mStaticFile = null;
        mName = attachInfo.getString(ATTACH_NAME);
        mContentType = attachInfo.getString(EXTENSION);
        // the size comes in kilobytes
        mSize = attachInfo.getLong(ATTACH_SIZE) * 1024L;
        mDownloadLink = attachInfo.getString(DOWNLOAD_LINK);
        mDueDate = attachInfo.getString(DUEDATE);
        mMessageContent = messageContent;
    }

    public String getThumbnailUrl() {
        return mStaticFile;
    }

    /**
     * A link shows a thumbnail only once a static file has been set, and the JSON constructor
     * never sets one.
     */
    public boolean needShowThumbnail() {
        return (mStaticFile != null);
    }

    /**
     * Overwrites the file id, size, static file and download link, and keeps the name, type, due
     * date and message. newAttach must have a non-null file id and size, because setPreview takes
     * primitive longs and unboxing null throws NullPointerException.
     */
    public void updateAttachLink(AttachLink newAttach){
    	setPreview(newAttach.getFileId(), newAttach.getSize(), newAttach.getStaticFile(), newAttach.getDownloadLink());
    }

	private void setPreview(long fileId, long size, String staticFile, String downloadLink) {
		mFileId = fileId;
		mSize = size;
		mStaticFile = staticFile;
		mDownloadLink = downloadLink;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof AttachLink))
			return false;

		AttachLink link = (AttachLink) o;
		// When either side lacks a file id, the names must match and the sizes must round up to
		// the same number of kilobytes: 3072 and 3000 bytes both give 3. mName and both sizes must
		// then be non-null.
		if (mFileId == null || link.getFileId() == null) {
			return mName.equals(link.getFullName()) &&
							Math.ceil(link.getFileSizeInBytes() / 1024f) == Math.ceil(mSize / 1024f);
		}
		else
			return mFileId.equals(link.getFileId());
	}

	@Override
	public int hashCode() {
		int result;
		result = (mId != null ? mId.hashCode() : 0);
		result = 31 * result + (mFileId != null ? mFileId.hashCode() : 0);
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
		result = 31 * result + (mSize != null ? mSize.hashCode() : 0);
		return result;
	}

	public void setMessageContent(MailMessageContent mailMessage) {
		mMessageContent = mailMessage;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FileId:").append(mFileId)
					 .append("AttachName:").append(mName)
					 .append("Mime:").append(mContentType)
					 .append("Static").append(mStaticFile)
					 .append("Size:").append(mSize);
		return builder.toString();
	}

	public String getMailId(){
		return mMessageContent.getId();
	}

	@Override
	public String getFullName() {
		return mName;
	}


	/**
	 * Unboxes mSize, so a row without a size throws NullPointerException.
	 */
	@Override
	public long getFileSizeInBytes() {
		return mSize;
	}

	public String getDueDate() {
		return mDueDate;
	}
	
	@Override
	public String getContentType() {
		return mContentType;
	}

	@Override
	public boolean hasThumbnail(Context context) {
		return needShowThumbnail();
	}

	/**
	 * Ignores the builder and parses the stored link as a complete URI.
	 */
	@Override
	public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
		return Uri.parse(mDownloadLink);
	}

	@Override
	public void accept(AttachVisitor visitor) {
		visitor.visit(this);
	}

	public Long getFileId() {
		return mFileId;
	}

	public Long getSize() {
		return mSize;
	}

	public void setDownloadLink(String downloadLink) {
		mDownloadLink = downloadLink;
	}

	public String getStaticFile(){
		return mStaticFile;
	}

	/**
	 * Delegates to the message content, which must be set.
	 */
	public String getGroupId(){
        return mMessageContent.getAttachLinkGroupId();
    }

	public String getDownloadLink() {
		return mDownloadLink;
	}
}
