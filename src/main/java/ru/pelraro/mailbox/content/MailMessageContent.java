/*
 * Maps one mail message, as received in a JSON object, onto an ORMLite row in the
 * mail_message_content table. The JSON constructor reads each field, cleans the subject and the
 * plain-text body, and builds three attachment collections through AttachmentHelper. After that it
 * copies the group id and due date of the first attach link into their own columns. The no-arg
 * constructor is left for ORMLite, which fills the fields from a row and loads the three foreign
 * collections eagerly. Each row is identified by the message id together with the account.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.util.StringUtils;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
@Log.LogConfig(level = Log.Level.I, tag = "MailMessageContent")
public class MailMessageContent implements BaseColumns, Serializable, Identifier<java.lang.String> {

    public static final String TABLE_NAME = "mail_message_content";
    private static final Log LOG = Log.forClass(MailMessageContent.class);
    /**
     * MIME types in the Android cursor convention: the dir form describes a set of rows and the
     * item form describes a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message_content";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message_content";


    private static final String COL_NAME_SUBJECT = "subject";
    private static final String COL_NAME_IS_UNREADED = "is_unreaded";
    private static final String COL_NAME_IS_FLAGGED = "is_flagged";
    private static final String COL_NAME_IS_REPLIED = "is_replied";
    private static final String COL_NAME_IS_FORWARDED = "is_forwarded";

    private static final String COL_NAME_REPLY_TO = "reply_to";

    private static final String COL_NAME_REPLAY_ALL_TO = "reply_all_to";
    private static final String COL_NAME_REPLAY_ALL_CC = "reply_all_cc";

    private static final String COL_NAME_DATE_FULL = "date_full";
    private static final String COL_NAME_TO = "to";
    private static final String COL_NAME_COPY = "copy";
    private static final String COL_NAME_FROM_FULL = "from_full";
    private static final String COL_NAME_TO_LIST = "to_list";
    private static final String COL_NAME_FROM = "from";
    private static final String COL_NAME_ATTACHMENTS_LIST = "attachments";
    private static final  String COL_NAME_ATTACHLINKS_LIST = "attachlinks";
    private static final String COL_NAME_ATTACH_CLOUD_LIST = "attach_cloud";

    private static final String COL_NAME_RESENT_TO = "resent_to";
    private static final String COL_NAME_RESENT_FROM = "resent_from";
    private static final String COL_NAME_RESENT_DATE = "resent_date";
    private static final String COL_NAME_RESENT_COMMENT = "resent_comment";
    private static final String COL_NAME_SUBJECT_RE = "subject_re";
    private static final String COL_NAME_SUBJECT_FWD = "subject_fwd";

    private static final String COL_NAME_NEXT_ID = "next_id";
    private static final String COL_NAME_PREV_ID = "prev_id";

    private static final String COL_NAME_LET_BODY_HTML = "let_body_html";
    private static final String COL_NAME_LET_BODY_PLAIN = "let_body_plain";


    private static final String COL_NAME_QUOTE_STRING = "quote_string";
    private static final String COL_NAME_HAS_HTML = "hasHtml";

    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_ATTACHLINKS_GROUP_ID = "attachlinks_group_id";
    public static final String COL_NAME_ATTACHLINKS_DUE_DATE = "attachlinks_duedate";

    public static final String ATTACHMENTS = "Attachments";
    public static final String ATTACHLINKS = "Attachlinks";
    public static final String ATTACHMENTS_CLOUD = "Attachlinks_cloud";


    private static final long serialVersionUID = -3517098419334541274L;

    @DatabaseField(columnName = "id", generatedId = true)
    private int _id;

    /**
     * The message id is stored in the BaseColumns _ID column ("_id"). Because both this field and
     * mAccount are marked uniqueCombo, each account can hold only one row per message id.
     */
    @DatabaseField(columnName = _ID, uniqueCombo = true, dataType = DataType.STRING)
    private String mMailMessageId;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true, dataType = DataType.STRING)
    private String mAccount;

    @DatabaseField(columnName = COL_NAME_NEXT_ID)
    public String mNextMessageId;

    @DatabaseField(columnName = COL_NAME_PREV_ID)
    public String mPrevMessageId;

    @DatabaseField(columnName = COL_NAME_IS_UNREADED)
    public boolean mIsUnreaded;

    @DatabaseField(columnName = COL_NAME_IS_FLAGGED)
    private boolean mIsFlagged;

    @DatabaseField(columnName = COL_NAME_IS_REPLIED)
    private boolean mIsReplied;

    @DatabaseField(columnName = COL_NAME_IS_FORWARDED)
    private boolean mIsForwarded;

    /**
     * Milliseconds. The constructor multiplies the seconds value read from JSON by 1000.
     */
    @DatabaseField(columnName = COL_NAME_DATE_FULL)
    public long mMillis;

    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;

    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;

    @DatabaseField(columnName = COL_NAME_COPY)
    public String mCC;

    @DatabaseField(columnName = COL_NAME_TO_LIST)
    private String mToList;

    @DatabaseField(columnName = COL_NAME_FROM_FULL)
    private String mFromFull;

    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;

    @DatabaseField(columnName = COL_NAME_RESENT_TO)
    private String mReSentTo;

    @DatabaseField(columnName = COL_NAME_RESENT_FROM)
    private String mReSentFrom;

    @DatabaseField(columnName = COL_NAME_RESENT_DATE)
    private String mReSentDate;

    @DatabaseField(columnName = COL_NAME_RESENT_COMMENT)
    private String mReSendComment;

    @DatabaseField(columnName = COL_NAME_REPLY_TO)
    private String mReplyTo;

    @DatabaseField(columnName = COL_NAME_SUBJECT_RE)
    private String mSubjectRe;

    @DatabaseField(columnName = COL_NAME_SUBJECT_FWD)
    private String mSubjectFwd;

    @DatabaseField(columnName = COL_NAME_LET_BODY_HTML)
    private String mLetBodyHtml;

    @DatabaseField(columnName = COL_NAME_LET_BODY_PLAIN)
    private String mLetBodyPlain;

    @DatabaseField(columnName = COL_NAME_QUOTE_STRING)
    private String mQuoteString;

    /**
     * Defaults to 1 only for instances built with the no-arg constructor. The JSON constructor
     * overwrites it and uses 0 when "has_html_part" is absent.
     */
    @DatabaseField(columnName = COL_NAME_HAS_HTML)
    public int m_HasHtmlPart = 1;

    /**
     * Eager foreign collection, so ORMLite fills it whenever the row is queried. The JSON
     * constructor replaces this empty list with the result from AttachmentHelper.
     */
    @ForeignCollectionField(columnName = COL_NAME_ATTACHMENTS_LIST, eager = true)
    private Collection<Attach> mAttachments = new ArrayList<Attach>();

    @ForeignCollectionField(columnName = COL_NAME_ATTACHLINKS_LIST, eager = true)
    private Collection<AttachLink> mAttachLinks = new ArrayList<AttachLink>();

    @ForeignCollectionField(columnName = COL_NAME_ATTACH_CLOUD_LIST, eager = true)
    private Collection<AttachCloud> mAttachmentsCloud = new ArrayList<AttachCloud>();


    @DatabaseField(columnName = COL_NAME_REPLAY_ALL_TO)
    public String mReplyAllTo = "";

    @DatabaseField(columnName = COL_NAME_REPLAY_ALL_CC)
    public String mReplyAllCC = "";

    /**
     * Filled only by setAttachLinkInfo, from the first attach link. It stays null when a message
     * has no attach links.
     */
    @DatabaseField(columnName = COL_NAME_ATTACHLINKS_GROUP_ID)
    private String mAttachLinkGroupId;

    @DatabaseField(columnName = COL_NAME_ATTACHLINKS_DUE_DATE)
    private String mAttachLinkDueDate;

    /**
     * Used by ORMLite, which creates the object and then sets its annotated fields. None of the
     * trimming or truncation in the JSON constructor runs on this path.
     */
    public MailMessageContent() {


    }

    /**
     * Fills every field from msgJO for the given account. The attachment lists are built last
     * because each helper receives this object. setAttachLinkInfo must run after mAttachLinks is
     * assigned, otherwise it would inspect the empty default list.
     */
    public MailMessageContent(JSONObject msgJO, String account) {

        mReplyAllTo = StringUtils.normalize(NetworkUtils.getString(msgJO, "ReplyAllTo", null));
        mReplyAllCC = StringUtils.normalize(NetworkUtils.getString(msgJO, "ReplyAllCC", null));
        mMailMessageId = NetworkUtils.getString(msgJO, "Id", null);
        mAccount = account;

        mNextMessageId = NetworkUtils.getString(msgJO, "NextId", null);
        mPrevMessageId = NetworkUtils.getString(msgJO, "PrevId", null);

        // Only the integer 1 counts as true. A missing key gives 0 and therefore false.
        mIsUnreaded = NetworkUtils.getInt(msgJO, "Unread", 0) == 1;

        mIsFlagged = NetworkUtils.getInt(msgJO, "Flagged", 0) == 1;

        mIsReplied = NetworkUtils.getInt(msgJO, "Reply", 0) == 1;

        mIsForwarded = NetworkUtils.getInt(msgJO, "Forward", 0) == 1;

        // The seconds value is assigned to the long field before it is multiplied. The
        // multiplication therefore happens in long arithmetic and cannot overflow an int. For
        // example, 90 becomes 90000.
        mMillis = NetworkUtils.getInt(msgJO, "DateFull", 0);
        mMillis *= 1000;

        mTo = StringUtils.normalize(NetworkUtils.getString(msgJO, "To", null));

        mFrom = StringUtils.normalize(NetworkUtils.getString(msgJO, "From", null));

        mCC = StringUtils.normalize(NetworkUtils.getString(msgJO, "Cc", null));

        mToList = StringUtils.normalize(NetworkUtils.getString(msgJO, "ToList", null));

        mFromFull = StringUtils.normalize(NetworkUtils.getString(msgJO, "FromFull", null));

        mSubject = StringUtils.normalize(NetworkUtils.getString(msgJO, "Subject", null));
        // Caps the subject right away, so the stored column already holds the truncated text.
        checkSubjectMaxLength();
        mReSentTo = NetworkUtils.getString(msgJO, "ReSentTo", null);
        mReSentFrom = NetworkUtils.getString(msgJO, "ReSentFrom", null);
        mReSentDate = NetworkUtils.getString(msgJO, "ReSentDate", null);
        mReSendComment = NetworkUtils.getString(msgJO, "ReSendComment", null);

        mReplyTo = StringUtils.normalize(NetworkUtils.getString(msgJO, "ReplyTo", null));
        // Turns the escaped &lt; and &gt; back into real angle brackets, so "Bob &lt;b@x&gt;"
        // becomes "Bob <b@x>".
        if (mReplyTo != null) {
            mReplyTo = mReplyTo.replace("&lt;", "<").replace("&gt;", ">");
        }

        mSubjectRe = StringUtils.normalize(NetworkUtils.getString(msgJO, "SubjectRe", null));
        mSubjectFwd = StringUtils.normalize(NetworkUtils.getString(msgJO, "SubjectFwd", null));
        mLetBodyHtml = NetworkUtils.getString(msgJO, "let_body", null);

        mLetBodyPlain = NetworkUtils.getString(msgJO, "let_body_converted", null);

        // First pass: removes leading and trailing '\n' and '\t' characters.
        if (mLetBodyPlain != null) {
            mLetBodyPlain = deleteOffsetsIfNeedIt();
        }

        mQuoteString = NetworkUtils.getString(msgJO, "quote_string", "> ");

        // Second pass: removes leading '\n' and ' ' characters. If the body consists only of these
        // characters, it is left as it is. For example, "\t \nHi" becomes " \nHi" after the first
        // pass and "Hi" after this one.
        if (mLetBodyPlain != null && mLetBodyPlain.length() > 0 && (mLetBodyPlain.charAt(0) == '\n' || mLetBodyPlain.charAt(0) == ' ')) {
            int length = mLetBodyPlain.length();
            int offset = 0;
            while (offset < length && (mLetBodyPlain.charAt(offset) == '\n' || mLetBodyPlain.charAt(offset) == ' ')) {
                offset++;
            }
            if (offset < length) {
                mLetBodyPlain = mLetBodyPlain.substring(offset);
            }
        }

        m_HasHtmlPart = NetworkUtils.getInt(msgJO, "has_html_part", 0);

        mAttachments = AttachmentHelper.createAttachmentsList(
                NetworkUtils.getArray(msgJO, ATTACHMENTS),
                NetworkUtils.getString(msgJO, "AttachmentHost", null),
                this
        );

        mAttachLinks = AttachmentHelper.createAttachLinksList(NetworkUtils.getArray(msgJO, ATTACHLINKS), this);
        mAttachmentsCloud = AttachmentHelper.createAttachCloudList(NetworkUtils.getArray(msgJO,  ATTACHMENTS_CLOUD), this);
        // Reads the attach link fields, so it has to come after mAttachLinks is built.
        setAttachLinkInfo();
    }


    /**
     * Uses whichever link the collection's iterator returns first. Any other links do not affect
     * the group id or the due date.
     */
    private void setAttachLinkInfo() {
        if (!mAttachLinks.isEmpty()) {
            AttachLink attachLink = mAttachLinks.iterator().next();
            mAttachLinkGroupId = getGroupId(attachLink.getDownloadLink());
            mAttachLinkDueDate = attachLink.getDueDate();
        }
    }

    /**
     * Returns the first alphanumeric path segment that sits between two slashes, or null when
     * there is none. For example, "/ab12/doc.txt" gives "ab12". Segments containing a dot or a
     * dash never match.
     */
    public static String getGroupId(String downloadLink) {
        String groupId = null;

        Pattern p = Pattern.compile("/([a-zA-Z0-9]+)/");
        Matcher m = p.matcher(downloadLink);
        if (m.find()) {
            groupId = m.group(0);
            // group(0) includes both slashes, so one character is removed from each end: "/ab12/"
            // becomes "ab12".
            groupId = groupId.substring(1, groupId.length() - 1); //отрезать /
        }

        return groupId;
    }

    public String getAttachLinkGroupId() {
        return mAttachLinkGroupId;
    }

    public String getNextMessageId() {
        return mNextMessageId;
    }

    public String getPrevMessageId() {
        return mPrevMessageId;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public String getAttachLinkDueDate() {
        return mAttachLinkDueDate;
    }

    /**
     * Returns mLetBodyPlain without its leading and trailing '\n' and '\t' characters. For
     * example, "\n\tHello\n" becomes "Hello". If the text contains nothing else, or if any
     * Throwable is raised, the original string is returned.
     */
    private String deleteOffsetsIfNeedIt() {
        String result = mLetBodyPlain;
        try {
            int offset = 0;
            int length = mLetBodyPlain.length();

            while (offset < length && (mLetBodyPlain.charAt(offset) == '\n' || mLetBodyPlain.charAt(offset) == '\t')) {
                offset++;
            }

            String subst = mLetBodyPlain.substring(offset);

            // An empty remainder means the text was made entirely of '\n' and '\t', so result
            // keeps the original string.
            if (!subst.equals("")) {
                offset = subst.length() - 1;
                while (offset >= 0 && (subst.charAt(offset) == '\n' || subst.charAt(offset) == '\t')) {
                    offset--;
                }
                // offset points at the last character to keep. Adding one turns it into the
                // exclusive end index that substring expects.
                offset++;
                result = subst.substring(0, offset);
            }
        } catch (Throwable ignored) {

        }

        return result;
    }

    /**
     * Truncates again on read so that rows loaded through the no-arg constructor are also capped.
     * Repeated calls return the same string, because the first MAX_SUBJECT_LENGTH characters of a
     * truncated subject are unchanged.
     */
    public String getSubject() {
        checkSubjectMaxLength();
        return mSubject;
    }

    public String getSubjectFwd() {
        return mSubjectFwd;
    }

    public String getSubjectRe() {
        return mSubjectRe;
    }

    public String getQuoteString() {
        return mQuoteString;
    }

    public String getFromFull() {
        return mFromFull;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getReplyAll() {
        return mReplyAllTo;
    }

    public String getTo() {
        return mTo;
    }

    public String getCC() {
        return mCC;
    }

    public boolean getFlagged() {
        return mIsFlagged;
    }

    public String getBodyHTML() {
        return mLetBodyHtml;
    }

    public void setBodyHTML(String text) {
        mLetBodyHtml = text;
    }

    public String getBodyPlain() {
        return mLetBodyPlain;
    }

    /**
     * Total across all three collections: regular attachments, attach links and cloud attachments.
     */
    public int getAttachCount() {
        return mAttachments.size() + mAttachLinks.size() + mAttachmentsCloud.size();
    }

    public Collection<Attach> getAttachList() {
        return mAttachments;
    }

    public Collection<AttachLink> getAttachLinksList() {
        return mAttachLinks;
    }

    public Collection<AttachCloud> getAttachmentsCloud() {
        return mAttachmentsCloud;
    }

    public void setAttachments(Collection<Attach> mAttachments) {
        this.mAttachments = mAttachments;
    }

    /**
     * A non-empty CC list on its own is enough. Otherwise the To list must contain a comma, and
     * the first '@' must come before the first comma. That test also passes when there is no '@'
     * at all, since indexOf then returns -1.
     */
    public boolean canReplyAll() {
        //TODO: Проверка на валидность CC и ТО???
        boolean canReplyAll = false;
        if (mReplyAllCC != null && mReplyAllCC.length() > 0) {
            canReplyAll = true;
        } else if (mReplyAllTo != null && mReplyAllTo.length() != 0) {
            int idx = mReplyAllTo.indexOf(',');
            // For example, "a@x, b@y" has its '@' at index 1 and its comma at index 3, which gives
            // true. "a@x" has no comma, which gives false.
            if (idx > -1 && mReplyAllTo.indexOf('@') < idx) {
                canReplyAll = true;
            }
        }

        return canReplyAll;
    }

    @Override
    public java.lang.String getId() {
        return mMailMessageId;
    }

    @Override
    public void setId(java.lang.String id) {
        mMailMessageId = id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[ ");
        sb.append("id = ").append(mMailMessageId);
        sb.append(", profile = ").append(mAccount);
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Keeps the first MailMessage.MAX_SUBJECT_LENGTH characters and appends "...". The result is
     * therefore three characters longer than the limit.
     */
    private void checkSubjectMaxLength() {
        if(mSubject != null && mSubject.length() > MailMessage.MAX_SUBJECT_LENGTH)
            mSubject = mSubject.substring(0,MailMessage.MAX_SUBJECT_LENGTH) + "...";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MailMessageContent)) return false;

        MailMessageContent that = (MailMessageContent) o;

        // equals also compares the row id, while hashCode uses only the message id and the
        // account. Objects that are equal therefore still share a hash code.
        if (_id != that._id) return false;
        if (mMailMessageId != null ? !mMailMessageId.equals(that.mMailMessageId) : that.mMailMessageId != null) return false;
        if (mAccount != null ? !mAccount.equals(that.mAccount) : that.mAccount != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mMailMessageId != null ? mMailMessageId.hashCode() : 0;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        return result;
    }

    public long getFullDate() {
        return mMillis;
    }

    public String getAccount() {
        return mAccount;
    }

    public int getRowId() {
        return _id;
    }

    public void setRowId(int rowId) {
        _id = rowId;
    }

    public void setAccount(String account) {
        mAccount = account;
    }
}
