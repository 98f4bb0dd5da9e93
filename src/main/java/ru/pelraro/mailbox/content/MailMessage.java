/*
 * A mail message as stored in the mail_message table through ORMLite annotations. It is built
 * either empty, for the ORM, or from one positional JSONArray row sent by the server. The raw
 * sender and recipient header strings (from_full, to_full) are parsed lazily with
 * EmailAddressParser into cached address, name, email-list and concise display strings.
 * setMFromFull and setMToFull clear the matching caches so those values are rebuilt from the new
 * header. For the sent and drafts folders, getEmail, getEmails, getName and therefore getAvatarUrl
 * switch from the sender to the recipient. Static helpers build content URIs per account and
 * folder, and string constants name the table's columns.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.UriMapper;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.StringUtils;
import ru.pelraro.util.NetworkUtils;

/**
 * accountName and mId are both marked uniqueCombo, so the pair (account, server id) must be
 * unique. The same server id may appear once under each account.
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements BaseColumns, Serializable, Comparable<MailMessage>, Identifier<String>, RawId<Integer> {

    private static final long serialVersionUID = -5452403382760463214L;

    /**
     * The MIME type for a cursor over many messages; CONTENT_ITEM_TYPE below is the one for a
     * single message.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message";
    /**
     * This path segment is placed after the account name by getContentUri(String).
     */
    static final String CONTENT_URI_PATH = "mail";

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String accountName;

    /**
     * The field is deprecated but the JSON constructor still fills it, and it takes part in equals
     * and hashCode.
     */
    @DatabaseField(columnName = COL_NAME_AUTHOR)
    @Deprecated
    private String mAuthor;
    /**
     * The JSON constructor fills this from a timestamp in seconds. getmDate and setmDate copy the
     * Date in both directions, so callers never share the stored instance.
     */
    @DatabaseField(columnName = COL_NAME_DATE_SERV, dataType = DataType.DATE)
    private Date mDate;
    @DatabaseField(columnName = COL_NAME_IS_NEW)
    private boolean mIsNew;
    @DatabaseField(columnName = COL_NAME_HAS_CONTENT)
    private boolean mHasContent;
    @DatabaseField(columnName = COL_NAME_SNIPPET)
    private String mSnippet;
    @DatabaseField(columnName = COL_NAME_IS_FORWARDED)
    private boolean mIsForwarded;
    @DatabaseField(columnName = COL_NAME_HAS_ATTACH)
    private boolean mHasAttaches;
    /**
     * Uses the same column name as COL_NAME_DATE. No method here sets it, yet equals and hashCode
     * compare it.
     */
    @DatabaseField(columnName = "letter_date")
    private String mLetterDate;

    /**
     * Not persisted because it has no DatabaseField; getAvatarUrl fills it on first use.
     */
    private String mAvatarUrl;
    /**
     * The server-side message id, stored as a string in column "_id". It is separate from the
     * generated int primary key in column "id" (_id field).
     */
    @DatabaseField(columnName = "_id", dataType = DataType.STRING, uniqueCombo = true)
    private String mId;
    @DatabaseField(columnName = COL_NAME_THEME)
    private String mSubject;

    /**
     * checkSubjectMaxLength enforces this limit; a truncated subject ends up 1003 characters long
     * including the appended "...".
     */
    public static final int MAX_SUBJECT_LENGTH = 1000;

    @DatabaseField(columnName = COL_NAME_IS_REPLIED)
    private boolean mIsReplied;
    @DatabaseField(columnName = COL_NAME_FOLDER_ID)
    private long mFolder;
    @DatabaseField(columnName = COL_NAME_PRIORITY, dataType = DataType.ENUM_STRING)
    private MailPriority mPriority;

    /**
     * Starts at 0, meaning no bits set; equals and hashCode include it.
     */
    @DatabaseField(columnName = COL_NAME_LOCAL_CHANGES_BITMASK)
    private int mLocalChangesBitmask = 0;

    /**
     * Unlike the other column names, this one is private to the class.
     */
    private static final String COL_NAME_SNIPPET = "snippet";

    public static final String TABLE_NAME = "mail_message";

    @DatabaseField(columnName = COL_NAME_IS_FLAGGED)
    private boolean mIsFlagged;

    /**
     * With useGetSet, ORMLite goes through getMFromFull and setMFromFull, so loading a row also
     * clears the sender caches derived from this string.
     */
    @DatabaseField(columnName = COL_NAME_FROM_FULL, useGetSet = true)
    public String mFromFull;

    @DatabaseField(columnName = COL_NAME_TO_FULL, useGetSet = true)
    private String mToFull;

    /**
     * The fields from here down are derived caches and are not persisted. An empty or null value
     * means the value must be recomputed from mToFull or mFromFull.
     */
    private String mToConcise; // comma-separated names or addresses
    private String mFromConcise; // comma-separated names or addresses
    private String mFormattedStr;

    private String mFromAddress;
    private String mToAddress;

    private List<String> mFromEmails;
    private List<String> mToEmails;

    private String mFromName;
    private String mToName;

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    /**
     * Reads the row by fixed slot index, with a default for each missing slot. Slots 1, 6 and 15
     * count as true only when they equal 1, whereas slots 3 and 4 count as true for any nonzero
     * value. For example, a value of 2 in slot 3 sets replied, but a value of 2 in slot 1 leaves
     * the message not new.
     */
    public MailMessage(JSONArray parsed, MailPriority.MailPriorityParser priorityParser) {
        mId = NetworkUtils.getString(parsed, 0, null);

        mIsNew = NetworkUtils.getInt(parsed, 1, 0) == 1;
        mPriority = priorityParser.parsePriority(NetworkUtils.getInt(parsed, 2, 0));
        mIsReplied = NetworkUtils.getInt(parsed, 3, 0) == 0 ? false : true;
        mIsForwarded = NetworkUtils.getInt(parsed, 4, 0) == 0 ? false : true;
        mHasAttaches = NetworkUtils.getInt(parsed, 6, 0) == 1;
        mAuthor = NetworkUtils.getString(parsed, 7, null);
        // If slot 20 is absent, the sender header falls back to the author value from slot 7,
        // which has not been decoded yet at this point. It is decoded just below.
        mFromFull = NetworkUtils.getString(parsed, 20, mAuthor);
        mFolder = NetworkUtils.getInt(parsed, 16, 0);
        if (mAuthor != null) {
            mAuthor = StringUtils.decode(mAuthor);
        }
        if (mFromFull != null) {
            mFromFull = StringUtils.decode(mFromFull);
        }
        // Defaults to an empty string rather than null when slot 22 is absent.
        mToFull = NetworkUtils.getString(parsed, 22, "");
        if (mToFull != null)  {
            mToFull = StringUtils.decode(mToFull);
        }
        mSnippet = StringUtils.decode(NetworkUtils.getString(parsed, 8, null));
        mSubject = NetworkUtils.getString(parsed, 9, null);
        if (mSubject != null) {
            mSubject = StringUtils.decode(mSubject);
            // Truncation runs after decoding, so the 1000-character limit counts decoded
            // characters.
            checkSubjectMaxLength();
        }
        // The server sends seconds, and the default is the current time in seconds. For example,
        // 1500000000 becomes new Date(1500000000000L); the long arithmetic keeps the product from
        // overflowing.
        final long timestamp = NetworkUtils.getLong(parsed, 10, System.currentTimeMillis() / 1000);
        // Goes through the setter so the cached formatted date string is cleared as well.
        setmDate(new Date(timestamp * 1000));
        mIsFlagged = NetworkUtils.getInt(parsed, 15, 0) == 1;
        // When the author field is empty, a fallback slot is chosen by folder. Folders
        // FOLDER_ID_SENT and FOLDER_ID_DRAFTS read slot 21, and all other folders read slot 19.
        // These are the same two folder ids for which getEmail, getEmails and getName use the
        // recipient instead of the sender.
        if (mAuthor == null || mAuthor.length() == 0) {
            // Reads slot 16 again, the same slot that filled mFolder, this time as a long.
            final long folderId = NetworkUtils.getLong(parsed, 16, 0L);
            if (folderId == MailBoxFolder.FOLDER_ID_SENT
                    || folderId == MailBoxFolder.FOLDER_ID_DRAFTS) {
                mAuthor = NetworkUtils.getString(parsed, 21, null);
            } else {
                mAuthor = NetworkUtils.getString(parsed, 19, null);
            }
            // Decodes only a non-empty fallback value.
            if (mAuthor != null && mAuthor.length() > 0) {
                mAuthor = StringUtils.decode(mAuthor);
            }
        }
    }

    /**
     * ORMLite needs a no-argument constructor to create an instance before filling its fields from
     * a row.
     */
    public MailMessage() {
    }

    public void setHasContent(final boolean hasContent) {
        mHasContent = hasContent;
    }

    public boolean hasContent() {
        return mHasContent;
    }

    /**
     * The RawId view of the message is the generated int column, not the string server id.
     */
    @Override
    public Integer getGeneratedId() {
        return getRowId();
    }

    @Override
    public void setGeneratedId(Integer generatedId) {
        setRowId(generatedId);
    }

    /**
     * Truncation is idempotent. Truncating a 1200-character subject gives 1000 characters plus
     * "...", 1003 in total. A second call cuts that to the same 1000 characters and appends "..."
     * again, producing the same string.
     */
    private void checkSubjectMaxLength() {
        if (mSubject != null && mSubject.length() > MAX_SUBJECT_LENGTH) {
            mSubject = mSubject.substring(0, MAX_SUBJECT_LENGTH) + "...";
        }
    }

    public boolean hasAttaches() {
        return mHasAttaches;
    }

    public void setHasAttaches(final boolean hasAttaches) {
        mHasAttaches = hasAttaches;
    }

    @Deprecated
    public String getAuthor() {
        return mAuthor;
    }

    @Deprecated
    public void setAuthor(final String author) {
        mAuthor = author;
    }

    /**
     * mDate must already be set, either by the JSON constructor, by setmDate or by a database
     * load.
     */
    public Date getmDate() {
        return new Date(mDate.getTime());
    }

    public void setmDate(final Date date) {
        mDate = new Date(date.getTime()); // reset the cached formatted date
        mFormattedStr = null;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * setSubject and database loads store the subject as given, so the length limit is applied
     * here on read.
     */
    public String getSubject() {
        checkSubjectMaxLength();
        return mSubject;
    }

    public void setSubject(final String subject) {
        this.mSubject = subject;
    }

    public boolean isFlagged() {
        return mIsFlagged;
    }

    public boolean isForwarded() {
        return mIsForwarded;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isReplied() {
        return mIsReplied;
    }

    /**
     * Mixes the same persisted fields that equals compares using the multiply-by-31 scheme.
     * Booleans contribute 1231 or 1237, and the subject is taken through getSubject, so it is
     * already truncated.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((accountName == null) ? 0 : accountName.hashCode());
        result = prime * result + ((mAuthor == null) ? 0 : mAuthor.hashCode());
        result = prime * result + ((mDate == null) ? 0 : mDate.hashCode());
        result = prime * result + (mHasAttaches ? 1231 : 1237);
        result = prime * result
                + ((mFromFull == null) ? 0 : mFromFull.hashCode());
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + (mIsFlagged ? 1231 : 1237);
        result = prime * result + (mIsForwarded ? 1231 : 1237);
        result = prime * result + (mIsNew ? 1231 : 1237);
        result = prime * result + (mIsReplied ? 1231 : 1237);
        result = prime * result
                + ((mLetterDate == null) ? 0 : mLetterDate.hashCode());
        // Folds the long folder id into an int by xoring its high and low 32 bits.
        result = prime * result + (int) (mFolder ^ (mFolder >>> 32));
        result = prime * result + ((mPriority == null) ? 0 : mPriority.hashCode());
        result = prime * result
                + ((getSubject() == null) ? 0 : getSubject().hashCode());
        result = prime * result + (mLocalChangesBitmask ^ (mLocalChangesBitmask >>> 32));
        return result;
    }

    /**
     * Compares persisted fields one by one, including the deprecated author. The derived caches,
     * mToFull, mSnippet and mHasContent take no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MailMessage))
            return false;
        MailMessage other = (MailMessage) obj;
        if (accountName == null) {
            if (other.accountName != null)
                return false;
        } else if (!accountName.equals(other.accountName))
            return false;
        if (mAuthor == null) {
            if (other.mAuthor != null)
                return false;
        } else if (!mAuthor.equals(other.mAuthor))
            return false;
        if (mDate == null) {
            if (other.mDate != null)
                return false;
        } else if (!mDate.equals(other.mDate))
            return false;
        if (mHasAttaches != other.mHasAttaches)
            return false;
        if (mFolder != other.mFolder) {
            return false;
        }
        if (mFromFull == null) {
            if (other.mFromFull != null)
                return false;
        } else if (!mFromFull.equals(other.mFromFull))
            return false;
        if (mId == null) {
            if (other.mId != null)
                return false;
        } else if (!mId.equals(other.mId))
            return false;
        if (mIsFlagged != other.mIsFlagged)
            return false;
        if (mIsForwarded != other.mIsForwarded)
            return false;
        if (mIsNew != other.mIsNew)
            return false;
        if (mIsReplied != other.mIsReplied)
            return false;
        if (mLetterDate == null) {
            if (other.mLetterDate != null)
                return false;
        } else if (!mLetterDate.equals(other.mLetterDate))
            return false;
        if (mPriority != other.mPriority) {
            return false;
        }
        // Both subjects are read through getSubject, so each is truncated before the comparison.
        if (mSubject == null) {
            if (other.getSubject() != null)
                return false;
        } else if (!getSubject().equals(other.getSubject()))
            return false;
        else if (getLocalChangesBitmask() != other.getLocalChangesBitmask())
            return false;
        return true;
    }

    public void setFlagged(boolean isFlagged) {
        this.mIsFlagged = isFlagged;
    }

    public void setIsNew(boolean isNew) {
        this.mIsNew = isNew;
    }

    public void setForwarded(boolean isForwarded) {
        this.mIsForwarded = isForwarded;
    }

    public void setReplied(boolean isReplied) {
        this.mIsReplied = isReplied;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public static Uri getContentUri() {
        return getContentUri("any");
    }

    /**
     * The path is appended as already encoded, so the slash makes the account and "mail" two
     * separate segments. For account "x" this gives .../account/x/mail.
     */
    public static Uri getContentUri(String account) {
        return Uri.withAppendedPath(CONTENT_URI, account + '/' +CONTENT_URI_PATH);
    }

    /**
     * Appends the numeric folder id to the folder URI that UriMapper returns for the account.
     */
    public static Uri getContentUri(String account, long folderId) {
        return ContentUris.withAppendedId(UriMapper.getFolderContentUri(account), folderId);
    }

    /**
     * For account "x" and folder "5" this gives .../account/x/mail/5.
     */
    public static Uri getContentUri(String account, String folderId) {
        return  Uri.withAppendedPath(getContentUri(account),folderId);
    }

    @Override
    public void setId(String id) {
        this.mId = id;
    }

    @Override
    public String toString() {
        return "MailMessage [mId=" + mId + ", mAcc=" + accountName + "]";
    }

    /**
     * Orders messages by server id in descending string order, and both ids must be non-null.
     * Because the comparison is lexicographic, "9" sorts before "10".
     */
    @Override
    public int compareTo(MailMessage another) {
        return another.getId().compareTo(getId());
    }

    /**
     * In the sent and drafts folders, the other party is the recipient, so the To address is used
     * instead of the From address.
     */
    public String getEmail() {
        return (mFolder == MailBoxFolder.FOLDER_ID_SENT || mFolder == MailBoxFolder.FOLDER_ID_DRAFTS) ? getToAddress() : getFromAddress();
    }

    /**
     * The cache is refilled whenever it is empty, so a header that yields an empty result is
     * parsed again on every call.
     */
    public String getToAddress() {
        if (TextUtils.isEmpty(mToAddress)) {
            mToAddress = getAddress(mToFull);
        }
        return mToAddress;
    }

    public String getFromAddress() {
        if (TextUtils.isEmpty(mFromAddress)) {
            mFromAddress = getAddress(mFromFull);
        }
        return mFromAddress;
    }

    /**
     * Returns the email of the first parsed address. If parsing finds none, it returns the raw
     * header string unchanged, and null stays null.
     */
    private String getAddress(String fullAddress) {
        if (fullAddress != null) {
            EmailAddress[] addrs = EmailAddressParser.parse(fullAddress);
            if (addrs.length > 0) {
                return addrs[0].getEmail();
            }
        }
        return fullAddress;
    }

    /**
     * These list caches are tested against null rather than emptiness, so an empty parsed list is
     * kept and not reparsed.
     */
    public List<String> getEmails() {
        List<String> emails = null;
        if (mFolder == MailBoxFolder.FOLDER_ID_SENT || mFolder == MailBoxFolder.FOLDER_ID_DRAFTS) {
            if (mToEmails == null) {
                mToEmails = getEmails(mToFull);
            }
            emails = mToEmails;
        } else
        {
            if (mFromEmails == null) {
                mFromEmails = getEmails(mFromFull);
            }
            emails = mFromEmails;
        }
        return emails;
    }

    /**
     * Never returns null; a null header gives an empty list.
     */
    private List<String> getEmails(String fullAddress) {
        final List<String> emails = new ArrayList<String>();
        if (fullAddress != null) {
            EmailAddress[] addrs = EmailAddressParser.parse(fullAddress);
            for (EmailAddress emailAddress : addrs) {
                emails.add(emailAddress.getEmail());
            }
        }
        return emails;
    }

    public String getName() {
        return (mFolder == MailBoxFolder.FOLDER_ID_SENT || mFolder == MailBoxFolder.FOLDER_ID_DRAFTS) ? getToName() : getFromName();
    }

    public String getToName() {
        if (TextUtils.isEmpty(mToName)) {
            mToName= getName(mToFull);
        }
        return mToName;
    }

    public String getFromName() {
        if (TextUtils.isEmpty(mFromName)) {
            mFromName = getName(mFromFull);
        }
        return mFromName;
    }

    /**
     * Returns an empty string when no address is parsed. The callers test for emptiness, so that
     * case is parsed again on every call.
     */
    private String getName(String fullAddress) {
        String name = "";
        if (fullAddress != null) {
            final EmailAddress[] addrs = EmailAddressParser.parse(fullAddress);
            if (addrs.length > 0) {
                name = addrs[0].getName();
            }
        }
        return name;
    }

    /**
     * The URL is built once, from getEmail and getName. After that, later calls return the cached
     * URL whatever avatarSize they pass.
     */
    public String getAvatarUrl(final Context context, final int avatarSize) {
        if(TextUtils.isEmpty(mAvatarUrl)) {
            mAvatarUrl = AvatarUrlCreator.getUrl(context, getEmail(), getName(), avatarSize);
        }
        return mAvatarUrl;
    }

    public long getFolder() {
        return mFolder;
    }

    public void setmFolder(long mFolder) {
        this.mFolder = mFolder;
    }
    
    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        this.mSnippet = snippet;
    }

    public MailPriority getPriority() {
        return mPriority;
    }

    public void setPriority(MailPriority priority) {
        this.mPriority = priority;
    }

    public String getMFromFull() {
        return mFromFull;
    }

    /**
     * Clears all four sender caches so that names, addresses and lists are derived again from the
     * new header. ORMLite also calls this setter when loading a row.
     */
    public void setMFromFull(String fromFull) {
        mFromFull = fromFull;
        mFromName = null;
        mFromConcise = null;
        mFromAddress = null;
        mFromEmails = null;
    }

    public String getMToFull() {
        return mToFull;
    }

    /**
     * Clears the recipient caches for the same reason setMFromFull clears the sender caches.
     */
    public void setMToFull(String toFull) {
        mToFull = toFull;
        mToName = null;
        mToConcise = null;
        mToAddress = null;
        mToEmails = null;
    }

    public String getToConcise(final Context context) {
        if(TextUtils.isEmpty(mToConcise)) {
            mToConcise = getAddressesConcise(context, mToFull);
        }
        return mToConcise;
    }

    public String getFromConcise(final Context context) {
        if(TextUtils.isEmpty(mFromConcise)) {
            mFromConcise = getAddressesConcise(context, mFromFull);
        }
        return mFromConcise;
    }

    private String getAddressesConcise(final Context context, final String addresses) {
        String concise;
        if(TextUtils.isEmpty(addresses)) {
            concise = context.getString(R.string.from_is_empty_in_list);
        } else {
            final List<String> names = new ArrayList<String>();
            final EmailAddress[] emailAddressList = EmailAddressParser.parse(addresses);
            for(EmailAddress emailAddress : emailAddressList) {
                if(emailAddress.getEmail() != null) {
                    String name = emailAddress.getName();
                    if(TextUtils.isEmpty(name)) {
                        name = emailAddress.getEmail();
                    }
                    names.add(name);
                }
            }
            concise = TextUtils.join(", ", names);
        }
        return concise;
    }

    /**
     * Formats the message time in milliseconds through DateFormatHelper and caches the result
     * until setmDate clears it.
     */
    public String getFormattedStr(final Context context){
        if(TextUtils.isEmpty(mFormattedStr)) {
            mFormattedStr = DateFormatHelper.getInstance().format(getmDate().getTime(), context);
        }
        return mFormattedStr;
    }

    public int getLocalChangesBitmask() {
        return mLocalChangesBitmask;
    }

    public void setLocalChangesBitmask(int localChangesBitmask) {
        this.mLocalChangesBitmask = localChangesBitmask;
    }

    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_THEME = "theme";
    /**
     * Holds the same column name as mLetterDate, while COL_NAME_DATE_SERV is the column that
     * stores mDate.
     */
    public static final String COL_NAME_DATE = "letter_date";
    public static final String COL_NAME_DATE_SERV = "date";
    public static final String COL_NAME_AUTHOR = "author";
    public static final String COL_NAME_FOLDER_ID = "mFolder";
    public static final String COL_NAME_FOLDER_ID_RAW = "mFolderId_id";
    public static final String COL_NAME_IS_NEW = "is_new";
    public static final String COL_NAME_HAS_CONTENT = "has_content";
    public static final String COL_NAME_IS_REPLIED = "is_replied";
    public static final String COL_NAME_IS_FORWARDED = "is_forwarded";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_IS_FLAGGED = "is_flagged";
    public static final String COL_NAME_IS_CHECKED = "is_checked";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_FROM_FULL = "from_full";
    public static final String COL_NAME_TO_FULL = "to_full";
    public static final String COL_NAME_LOCAL_CHANGES_BITMASK = "changes";

    @Deprecated
    public static final String COL_NAME_CONTENT = "content";
    
    @DatabaseField(columnName = "id", generatedId = true)
    int _id;

    public void setRowId(int id) {
        _id = id;
    }

    public int getRowId() {
        return _id;
    }
}
