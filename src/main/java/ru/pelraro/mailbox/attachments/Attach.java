/*
 * Maps one mail attachment part to an ORMLite table row and to the server URLs used to fetch it.
 * buildFromJson is the usual entry point: it reads a server JSON object, decodes the names and
 * records the host, giving an instance tied to its message content. Callers then read the fields
 * through AttachInformation, build a download URI with buildUri on a builder they supply, or ask
 * getThumbnailUrl for a preview address whose base comes from AttachPreviewCache. The part id is
 * both the row key and the Identifier id.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.StringDecoder;

@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements BaseColumns, AttachInformation, Identifier<String> {

    /**
     * Foreign reference to the owning message; getMailId dereferences it, so it must be set,
     * through buildFromJson or setMessageContent, before that call.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_ID, foreign = true)
    private MailMessageContent mMessageContent;
    /**
     * Primary key of the row and the "id" query value in both the download and thumbnail URLs;
     * getId and setId read and write it.
     */
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = BaseColumns._ID, id = true, dataType = DataType.STRING)
    private String mPartId;
    /**
     * Has no DatabaseField, so ORMLite does not persist it and objects loaded from the table come
     * back with it null.
     */
    @SuppressWarnings("UnusedDeclaration")
    private String mFileId;
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_ATTACH_NAME)
    private String mAttachName;
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_ATTACH_NAME_SHOW)
    private String mAttachNameShow;
    /**
     * Kept as the raw server string; getFileSizeInBytes parses it on each call.
     */
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_ATTACH_SIZE)
    private String mAttachSize;
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_URL_ATTACH_NAME)
    private String mUrlAttachName;
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_ATTACH_CONTENT_TYPE)
    private String mAttachContentType;
    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = COL_NAME_ATTACH_HOST)
    private String mAttachHost;
    /**
     * Neither equals nor hashCode looks at this flag, the display name or the message reference.
     */
    @DatabaseField(columnName = COL_NAME_SHOW_THUMBNAIL)
    private boolean mShowThumbnails;

    /**
     * Needed because AttachInformation extends Serializable.
     */
    private static final long serialVersionUID = -8257340104825525754L;

    public static final String TABLE_NAME = "mais_attachments";
    public static final String COL_NAME_MESSAGE_ID = "mMessageContent_id";
    public static final String COL_NAME_ATTACH_NAME = "name";
    public static final String COL_NAME_ATTACH_NAME_SHOW = "show_name";
    public static final String COL_NAME_ATTACH_SIZE = "size";
    public static final String COL_NAME_URL_ATTACH_NAME = "url_name";
    public static final String COL_NAME_ATTACH_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_ATTACH_HOST = "host";
    public static final String COL_NAME_SHOW_THUMBNAIL = "show_thumbnail";
    public static final String PREF_ATTACH_PREVIEW = "attach_preview";

    /**
     * Reached only through buildFromJson; ORMLite uses the public no-argument constructor when it
     * loads rows.
     */
    private Attach(MailMessageContent messageContent, String partId, String fileId, String attachName, String attachNameShow,
                   String attachSize, String urlFileName, String attachContentType, String attachHost, boolean showThumbnail) {
        mMessageContent = messageContent;
        mPartId = partId;
        mFileId = fileId;
        mAttachName = attachName;
        mAttachNameShow = attachNameShow;
        mAttachSize = attachSize;
        mUrlAttachName = urlFileName;
        mAttachContentType = attachContentType;
        mAttachHost = attachHost;
        mShowThumbnails = showThumbnail;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Attach() {
    }

    public MailMessageContent getMessageContent() {
        return mMessageContent;
    }

    /**
     * Throws NullPointerException if no message content is attached.
     */
    public String getMailId() {
        return mMessageContent.getId();
    }

    public String getPartId() {
        return mPartId;
    }

    public String getFileId() {
        return mFileId;
    }

    @Override
    public String getFullName() {
        return mAttachName;
    }

    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        // The file name is URL-encoded here and appended as an already-encoded path, so it is
        // encoded exactly once; a name of "a b" becomes "a+b" because URLEncoder uses form
        // encoding. The host is taken as an encoded authority, so a host:port stays as given.
        return builder.encodedAuthority(getAttachmentHost())
                .appendEncodedPath(URLEncoder.encode(getFullName(), "utf-8"))
                .appendQueryParameter("id", getPartId())
                .appendQueryParameter("mode", "attachment")
                .appendQueryParameter("notype", String.valueOf(1)).build();
    }

    public String getFileSize() {
        return mAttachSize;
    }

    public String getmUrlFileName() {
        return mUrlAttachName;
    }

    @Override
    public String getContentType() {
        return mAttachContentType;
    }

    /**
     * The context is unused; the answer is the ShowThumbnail flag read from JSON.
     */
    @Override
    public boolean hasThumbnail(Context context) {
        return needShowThumbnail();
    }

    /**
     * Narrows the byte count to int, and the static overload widens it back to long for
     * FileSizeFormatter.
     */
    public String getFormattedSize(Context context) {
        return getFormattedSize((int) getFileSizeInBytes(), context);
    }

    public static String getFormattedSize(long size, Context context) {
        return FileSizeFormatter.format(context, size);
    }

    @Override
    public long getFileSizeInBytes() {
        int size = 0;
        // A null or unparsable size yields 0, while "15" yields 15 * 1024 = 15360.
        if (mAttachSize != null) {
            try {
                // the stored size is in kilobytes
                size = Integer.parseInt(mAttachSize) * 1024;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    @Override
    public String getId() {
        return mPartId;
    }

    @Override
    public void setId(String id) {
        mPartId = id;
    }

    public String getAttachmentHost() {
        return mAttachHost;
    }

    public boolean needShowThumbnail() {
        return mShowThumbnails;
    }

    /**
     * Uses this attachment's own part id.
     */
    public String getThumbnailUrl(Context context, int w, int h) {
        return getThumbnailUrl(context, mPartId, w, h);
    }

    /**
     * The scheme and host come from AttachPreviewCache under the attach_preview preference,
     * falling back to the string resources, and the path becomes cgi-bin/readmsg/thumbnail.jpg. ps
     * is the larger side, so w=200 and h=120 give ps=200; channel is sent with an empty value.
     */
    public static String getThumbnailUrl(Context context, String partId, int w, int h) {
        return new AttachPreviewCache(context, PREF_ATTACH_PREVIEW,
                R.string.attach_preview_default_scheme, R.string.attach_preview_default_host).createUriBuilder().appendPath("cgi-bin")
                .appendPath("readmsg")
                .appendEncodedPath("thumbnail.jpg")
                .appendQueryParameter("id", partId)
                .appendQueryParameter("mode", "attachment")
                .appendQueryParameter("channel", "")
                .appendQueryParameter("preview", String.valueOf(1))
                .appendQueryParameter("full", String.valueOf(1))
                .appendQueryParameter("ps", String.valueOf(Math.max(w, h)))
                .appendQueryParameter("exif", String.valueOf(1)).build().toString();
    }

    /**
     * PartID, FileName, FileNameShow, FileSize, URLFileName and ContentType are required: if any
     * is missing, getString throws JSONException out of this method.
     */
    public static Attach buildFromJson(JSONObject jsonObject, String host, MailMessageContent mailMessage) throws JSONException {
        String partId = jsonObject.getString("PartID");
        String fileId = null;
        // FileId is the only optional key; when it is absent the exception is logged and the field
        // stays null.
        try {
            fileId = jsonObject.getString("FileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String fileName = jsonObject.getString("FileName");
        // An empty file name falls back to the Subject value, which must then be present.
        if (fileName.equals("")) {
            fileName = jsonObject.getString("Subject");
        }
        // Both names pass through StringDecoder before they are stored, so getFullName returns the
        // decoded form.
        fileName = fileName != null ? StringDecoder.decode(fileName) : fileName;
        String fileNameShow = jsonObject.getString("FileNameShow");
        fileNameShow = fileNameShow != null ? StringDecoder.decode(fileNameShow) : fileNameShow;
        String fileSize = jsonObject.getString("FileSize");
        String fileNameUrl = jsonObject.getString("URLFileName");
        String mimeType = jsonObject.getString("ContentType");
        // isNull is true for an absent key as well as for JSON null, so either case gives false;
        // otherwise only the integer 1 turns thumbnails on.
        boolean showThumbnail = !jsonObject.isNull("ShowThumbnail") && jsonObject.getInt("ShowThumbnail") == 1;
        return new Attach(mailMessage, partId, fileId, fileName, fileNameShow, fileSize, fileNameUrl, mimeType, host, showThumbnail);
    }

    @Override
    public void accept(AttachVisitor visitor) {
        visitor.visit(this);
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }

    /**
     * Compares seven value fields and ignores message content, display name and the thumbnail
     * flag, so the same part under two different message objects is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Attach)) return false;

        Attach attach = (Attach) o;

        if (mAttachContentType != null ? !mAttachContentType.equals(attach.mAttachContentType) : attach.mAttachContentType != null)
            return false;
        if (mAttachHost != null ? !mAttachHost.equals(attach.mAttachHost) : attach.mAttachHost != null)
            return false;
        if (mAttachName != null ? !mAttachName.equals(attach.mAttachName) : attach.mAttachName != null)
            return false;
        if (mAttachSize != null ? !mAttachSize.equals(attach.mAttachSize) : attach.mAttachSize != null)
            return false;
        if (mFileId != null ? !mFileId.equals(attach.mFileId) : attach.mFileId != null) return false;
        if (mPartId != null ? !mPartId.equals(attach.mPartId) : attach.mPartId != null) return false;
        if (mUrlAttachName != null ? !mUrlAttachName.equals(attach.mUrlAttachName) : attach.mUrlAttachName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects get equal hash
        // codes.
        int result = mPartId != null ? mPartId.hashCode() : 0;
        result = 31 * result + (mFileId != null ? mFileId.hashCode() : 0);
        result = 31 * result + (mAttachName != null ? mAttachName.hashCode() : 0);
        result = 31 * result + (mAttachSize != null ? mAttachSize.hashCode() : 0);
        result = 31 * result + (mUrlAttachName != null ? mUrlAttachName.hashCode() : 0);
        result = 31 * result + (mAttachContentType != null ? mAttachContentType.hashCode() : 0);
        result = 31 * result + (mAttachHost != null ? mAttachHost.hashCode() : 0);
        return result;
    }
}
