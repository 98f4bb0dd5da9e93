/*
 * Holds one mail folder of an account and is stored as a row of the folder table through ORMLite.
 * It can also be built from server JSON, either as an object with named keys or as a positional
 * array. Fixed server ids mark the inbox, sent, drafts, trash, spam and all-mail folders. Two
 * negative ids mark the virtual unread and flagged lists. The static predicates test those ids,
 * and getName swaps in localized resource strings for them. Folders sort by index, and serialize
 * and deserialize move a fixed subset of fields through binary streams in one fixed order.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.StringUtils;

@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME, daoClass = UpdatableObjectsDao.class)
public class MailBoxFolder implements BaseColumns, Serializable, Comparable<MailBoxFolder>, Identifier<Long> {
	private static final long serialVersionUID = -5688875723383147126L;

	public static final String CONTENT_URI_PATH = "folder";
	public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

	/**
	 * MIME types for a folder list and a single folder, following Android's vnd.android.cursor dir
	 * and item convention.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content." + CONTENT_URI_PATH;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content." + CONTENT_URI_PATH;

	public static final int FOLDER_ID_INCOMING = 0;
	public static final int FOLDER_NULL = -1;
	public static final String FOLDER_NAME_INCOMING = "Входящие";
	/**
	 * Negative ids for the virtual unread and flagged lists. isVirtual is true for exactly these
	 * two.
	 */
	public static final long FOLDER_ID_ALL_UNREAD = -2;
	public static final long FOLDER_ID_ALL_FLAGGED = -3;

	public static final String TABLE_NAME = "folder";
	public static final String COL_NAME_ACCOUNT = "account";
	public static final String COL_NAME_NAME = "name";
	public static final String COL_NAME_MSG_COUNT = "msg_count";
    public static final String COL_NAME_INDEX = "index";
	public static final String COL_NAME_PARENT_ID = "parent_id";
	public static final String COL_NAME_UNREAD_COUNT = "unread_count";
	public static final String COL_NAME_ORDER = "order_n";
	public static final String COL_NAME_IS_ROOT = "is_root";
	public static final String COL_NAME_ACCESS_TYPE = "access_type";
	public static final String COL_NAME_HAS_SUB_FOLDERS = "has_sub_folders";
    private static final String COL_NAME_LAST_MESSEGE_ID = "last_message_id";
	/**
	 * Value of the server's IsSubfolder field that sets mIsSubfolder. The JSON constructors
	 * compare against 1, so any other number, or a missing field, reads as false.
	 */
	public static final int SUBFOLDERS_HAS = 1;
	public static final int SUBFOLDERS_DOES_NOT_HAVE = 0;

	public static final int ROOT_TYPE_ROOT = 1;
	public static final int ROOT_TYPE_NOT_ROOT = 0;

	// стандартные фолдеры
	public static final int FOLDER_ID_DRAFTS = 500001;
	public static final int FOLDER_ID_SENT = 500000;
	public static final int FOLDER_ID_ALL_MAIL = 500009;
	public static final int FOLDER_ID_TRASH = 500002;
	public static final int FOLDER_ID_SPAM = 950;
	/**
	 * Values of mAccessType. isAccessRestricted and isPasswordFolder treat anything other than 0
	 * as restricted.
	 */
	public static final int ACCESS_TYPE_ORDINARY = 0;
	public static final int ACCESS_TYPE_LOCK = 1;

	@DatabaseField(columnName = "id", generatedId = true)
	int _id;
	/**
	 * The only sort key used by compareTo. It is stored in the database but is neither written by
	 * serialize nor read by deserialize.
	 */
	@DatabaseField(columnName = "index")
    private int index;
	@DatabaseField(columnName = "is_root")
	private boolean mIsRoot;
	@DatabaseField(columnName = COL_NAME_ORDER)
	private int mOrderNumber;

	@DatabaseField(columnName = COL_NAME_MSG_COUNT)
	private int mMessagesCount;

	@DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
	private String mAccountName;

	/**
	 * mId and mAccountName form one unique combination, so a server folder id can appear once per
	 * account.
	 */
	@DatabaseField(columnName = BaseColumns._ID, uniqueCombo = true)
	private long mId;

	@DatabaseField(columnName = COL_NAME_NAME)
	private String mName;

	@DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
	private int mUnreadMessagesCount;

	@DatabaseField(columnName = COL_NAME_PARENT_ID)
	private long mParentId;

	@DatabaseField(columnName = COL_NAME_ACCESS_TYPE)
	public int mAccessType;

    /**
     * Set true by the JSON constructors only when IsSubfolder equals SUBFOLDERS_HAS.
     */
    @DatabaseField(columnName = COL_NAME_HAS_SUB_FOLDERS)
	private boolean mIsSubfolder;

    /**
     * Neither JSON form nor deserialize sets this value. It comes only from the database or from
     * setLastMessageId.
     */
    @DatabaseField(columnName = COL_NAME_LAST_MESSEGE_ID)
    private String mLastMessageId;

	/**
	 * Not a database field, so a store and reload resets it to 0. It still takes part in equals
	 * and hashCode.
	 */
	private long mCollector;

	/**
	 * ORMLite builds rows through this no-argument constructor before filling the fields. Here the
	 * unread count starts at Integer.MAX_VALUE instead of 0, and the unread_count column replaces
	 * it on load.
	 */
	public MailBoxFolder() {
		mUnreadMessagesCount = Integer.MAX_VALUE;
	}

	/**
	 * Starts a folder with the given name and server id, zero counts, ordinary access, no parent
	 * and no collector.
	 */
	public MailBoxFolder(String name, long id) {
		mId = id;
		mName = name;
		mUnreadMessagesCount = 0;
		mMessagesCount = 0;
		mAccessType = 0;
		mParentId = 0L;
		mIsSubfolder = false;
		mCollector = 0L;
        mLastMessageId = null;
	}

    /**
     * Each key is read with a fallback value. A missing Id gives 0, which is the inbox id, and a
     * missing Name gives "unknown". Ids are read as int and widened to long. The account, index
     * and root flag keep their defaults.
     */
    public MailBoxFolder(JSONObject obj) {
		mId = NetworkUtils.optInt(obj, "Id", 0);
		mName = NetworkUtils.optString(obj, "Name", "unknown");
		mUnreadMessagesCount = NetworkUtils.optInt(obj, "Unread", 0);
		mMessagesCount = NetworkUtils.optInt(obj, "Messages", 0);
		mAccessType = NetworkUtils.optInt(obj, "Secure", 0);
		mParentId = NetworkUtils.optInt(obj, "ParentId", 0);
		mIsSubfolder = NetworkUtils.optInt(obj, "IsSubfolder", 0) == SUBFOLDERS_HAS;
	}


	/**
	 * Positional form: slots 0 to 4 are the id, name, unread count, message count and access type.
	 * Slot 6 is the subfolder flag and slot 7 is the parent id, while slot 5 is not read. Only
	 * this form passes the name through StringUtils.normalize, and it skips that step if the read
	 * yields null.
	 */
	public MailBoxFolder(JSONArray array) {
		this.mId = NetworkUtils.optInt(array, 0, 0);
		this.mName = NetworkUtils.optString(array, 1, "unknown");
		if (mName != null) {
			mName = StringUtils.normalize(mName);
		}
		this.mUnreadMessagesCount = NetworkUtils.optInt(array, 2, 0);
		this.mMessagesCount = NetworkUtils.optInt(array, 3, 0);
		this.mAccessType = NetworkUtils.optInt(array, 4, 0);
		this.mParentId = NetworkUtils.optInt(array, 7, 0);
		this.mIsSubfolder = NetworkUtils.optInt(array, 6, 0) == SUBFOLDERS_HAS;
	}
	
	public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

	@Override
	public Long getId() {
		return mId;
	}

	/**
	 * Built-in and virtual folders are matched by id in this order and receive their localized
	 * label. Any other folder returns its stored name, which may be null.
	 */
	public String getName(Context context) {
		if (isIncoming(this)) {
			return context.getString(R.string.inbox_folder);
		} else if (isSpam(this)) {
			return context.getString(R.string.spam_folder);
		} else if (isSent(this)) {
			return context.getString(R.string.sent_folder);
		} else if (isDraft(this)) {
			return context.getString(R.string.drafts_folder);
		} else if (isTrash(this)) {
			return context.getString(R.string.trash_folder);
		} else if (isAllMail(this)) {
			return context.getString(R.string.all_mail_folder);
		} else if (isVirtualUnread(this)) {
			return context.getString(R.string.mailbox_all_unread);
		} else if (isVirtualFlagged(this)) {
			return context.getString(R.string.mailbox_all_flagged);
		}
		return this.mName;
	}

	public String getName() {
		return this.mName;
	}

	public String getAccountName() {
		return this.mAccountName;
	}

	public void setAccountName(String accountName) {
		this.mAccountName = accountName;
	}

	public int getUnreadMessagesCount() {
		return this.mUnreadMessagesCount;
	}

	public int getMessagesCount() {
		return mMessagesCount;
	}

	public void setMessagesCount(int messagesCount) {
		this.mMessagesCount = messagesCount;
	}

	public int getAccessType() {
		return this.mAccessType;
	}

	public void setAccessType(int type) {
		this.mAccessType = type;
	}

	public long getParentId() {
		return this.mParentId;
	}

	public void setParentId(long parId) {
		this.mParentId = parId;
	}

	public void setUnreadCount(int count) {
		mUnreadMessagesCount = count;
	}

	public void setCollectorId(long collector) {
		this.mCollector = collector;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Writes the id, name, unread count, message count, access type, root flag, subfolder flag and
	 * parent id, in that order. A null name is written as "", so it reads back as an empty string.
	 * The account, index, order, collector and last message id are not written.
	 */
	public void serialize(DataOutputStream out) throws IOException {
		out.writeLong(this.mId);
		out.writeUTF(this.mName == null ? "" : this.mName);
		out.writeInt(this.mUnreadMessagesCount);
		out.writeInt(this.mMessagesCount);
		out.writeInt(this.mAccessType);
		out.writeBoolean(this.mIsRoot);
		out.writeBoolean(this.mIsSubfolder);
		out.writeLong(this.mParentId);
	}

	/**
	 * Reads the fields in exactly the order serialize writes them. Changing the order in only one
	 * of the two would make later fields read the wrong bytes.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		this.mId = in.readLong();
		this.mName = in.readUTF();
		this.mUnreadMessagesCount = in.readInt();
		this.mMessagesCount = in.readInt();
		this.mAccessType = in.readInt();
		this.mIsRoot = in.readBoolean();
		this.mIsSubfolder = in.readBoolean();
		this.mParentId = in.readLong();
	}

	/**
	 * Uses the usual 31-multiplier mix. Booleans add 1231 or 1237, and each long folds its high
	 * and low 32 bits together. index is left out, but equals does compare it, so equal objects
	 * still hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAccessType == 0) ? 0 : this.mAccessType);
		result = prime * result
				+ ((mAccountName == null) ? 0 : mAccountName.hashCode());
		result = prime * result + (mIsSubfolder ? 1231 : 1237);
		result = prime * result + (int) (mId ^ (mId >>> 32));
		result = prime * result + (mIsRoot ? 1231 : 1237);
		result = prime * result + mMessagesCount;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + (int) (mParentId ^ (mParentId >>> 32));
		result = prime * result + mUnreadMessagesCount;
		result = prime * result + mUnreadMessagesCount;
		result = prime * result + (int) (mCollector ^ (mCollector >>> 32));
		return result;
	}

	/**
	 * Compares the server id, counts, name, account, parent, access type, flags, collector and
	 * index. Two copies of the same server folder therefore differ as soon as any count changes.
	 * mOrderNumber and mLastMessageId are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof MailBoxFolder)) {
			return false;
		}
		MailBoxFolder other = (MailBoxFolder) obj;
		if (this.mAccessType != other.mAccessType) {
			return false;
		}
		if (this.mAccountName == null) {
			if (other.mAccountName != null) {
				return false;
			}
		} else if (!this.mAccountName.equals(other.mAccountName)) {
			return false;
		}
		if (this.mIsSubfolder != other.mIsSubfolder) {
			return false;
		} else if (this.mId != other.mId) {
			return false;
		} else if (this.mCollector != other.mCollector) {
			return false;
		} else if (this.mIsRoot != other.mIsRoot) {
			return false;
		} else if (this.mMessagesCount != other.mMessagesCount) {
			return false;
		}
		if (this.mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!this.mName.equals(other.mName)) {
			return false;
		}
		if (this.mParentId != other.mParentId) {
			return false;
		} else if (this.mUnreadMessagesCount != other.mUnreadMessagesCount) {
			return false;
		} else if (this.index != other.index) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("folder [ ");
		sb.append("name = " + mName);
		sb.append(", id = " + mId);
        sb.append(", index " + this.index);
		sb.append(", account = " + mAccountName);
		sb.append(" collector =" + mCollector);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public void setId(Long id) {
		this.mId = id;
	}

    /**
     * Orders by index alone, ascending. Folders with the same index compare as 0 even when equals
     * returns false.
     */
    @Override
    public int compareTo(MailBoxFolder mailBoxFolder) {
        if (this.index > mailBoxFolder.index) {
            return 1;
        } else if (mailBoxFolder.index > this.index) {
            return -1;
        }

        return 0;

    }
    /**
     * Returns the local key from the id column, not the server id that getId returns.
     */
    public int getGeneratedId() {
		return _id;
	}

	public void setGeneratedId(int generatedId) {
		this._id = generatedId;
	}

	public long getCollectorId() {
        return mCollector;
    }

	public boolean isAccessRestricted(){
		return mAccessType!= ACCESS_TYPE_ORDINARY;
	}

    /**
     * getId returns a Long, which is unboxed here for the comparison with the int constant 0.
     */
    public static boolean isIncoming(MailBoxFolder item) {
		return item.getId() == FOLDER_ID_INCOMING;
	}

	public static boolean isIncoming(long folderId) {
		return folderId == FOLDER_ID_INCOMING;
	}


    public static boolean isVirtual(MailBoxFolder folder) {
        return isVirtual(folder.getId().longValue());
    }

    public static boolean isVirtual(long id) {
        return (id == FOLDER_ID_ALL_UNREAD) || (id == FOLDER_ID_ALL_FLAGGED);
    }

    public static boolean isVirtualUnread(MailBoxFolder folder) {
		return folder.getId() == FOLDER_ID_ALL_UNREAD;
	}

	public static boolean isVirtualFlagged(MailBoxFolder folder) {
		return folder.getId() == FOLDER_ID_ALL_FLAGGED;
	}

	public static boolean isDraft(MailBoxFolder draft) {
		return isDraft(draft.getId());
	}

	public static boolean isDraft(long draftId) {
		return draftId == FOLDER_ID_DRAFTS;
	}

	public static boolean isSent(MailBoxFolder sent) {
		return isSent(sent.getId());
	}

	public static boolean isSent(long sentId) {
		return sentId == FOLDER_ID_SENT;
	}

	public static boolean isSpam(MailBoxFolder spam) {
		return isSpam(spam.getId());
	}

	public static boolean isSpam(long spamId) {
		return spamId == FOLDER_ID_SPAM;
	}

	public static boolean isTrash(MailBoxFolder trash) {
		return isTrash(trash.getId());
	}

	public static boolean isTrash(long trashId) {
		return trashId == FOLDER_ID_TRASH;
	}

	public static boolean isAllMail(MailBoxFolder allmail) {
		return isAllMail(allmail.getId());
	}

	public static boolean isAllMail(long allmailId) {
		return allmailId == FOLDER_ID_ALL_MAIL;
	}

    public boolean isSubFolder() {
        return mIsSubfolder;
    }

    public void setSubFolder(boolean isSubFolder) {
        this.mIsSubfolder = isSubFolder;
    }

    public boolean isPasswordFolder() {
		return mAccessType != ACCESS_TYPE_ORDINARY;
	}

    /**
     * Uses the same id mapping as the instance getName but leaves out the virtual folders. Any id
     * that is not a built-in folder returns null rather than a name.
     */
    public static String getName(Context context, long mFolderId) {
        if (isIncoming(mFolderId)) {
            return context.getString(R.string.inbox_folder);
        } else if (isSpam(mFolderId)) {
            return context.getString(R.string.spam_folder);
        } else if (isSent(mFolderId)) {
            return context.getString(R.string.sent_folder);
        } else if (isDraft(mFolderId)) {
            return context.getString(R.string.drafts_folder);
        } else if (isTrash(mFolderId)) {
            return context.getString(R.string.trash_folder);
        } else if (isAllMail(mFolderId)) {
            return context.getString(R.string.all_mail_folder);
        }
        return null;
    }

    public void setLastMessageId(String lastMessageId) {
        this.mLastMessageId = lastMessageId;
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }
}
