/*
 * ORMLite entity for a mail contact, stored in the contact table through ContactDao. The generated
 * id is the key, email and account are unique as a pair, and phones load eagerly. Besides plain
 * fields, it builds search strings. The email and name word helpers split text into words joined
 * by the divider, each word followed by its TextNormalizer form. The instance getters cache these
 * strings in their persisted fields. The display name is derived from name, last name, nick and
 * email, and cached in a non-persisted field. Equality uses id and email, hashing uses only email,
 * and ordering uses email.
 */
package ru.pelraro.mailbox.content.contact;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.MediaStore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.TextNormalizer;

@SuppressWarnings("unused")
@DatabaseTable(daoClass = ContactDao.class, tableName = Contact.TABLE_NAME)
public class Contact implements MediaStore.MediaColumns, Serializable, Comparable<Contact>,
		Identifier<Long>{

    private static final long serialVersionUID = -3622413584336898623L;

    public static final String TABLE_NAME = "contact";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.contacts.contact";

	public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.contacts");

    public static final String COL_NAME_EMAIL = "email";

    public static final String COL_NAME_NAME = "name";

    public static final String COL_NAME_NICK = "display_name";

    public static final String COL_NAME_LAST_NAME = "lastname";

    public static final String COL_NAME_ACCOUNT = "account";

    public static final String COL_NAME_PRIORITY = "priority";

    public static final String COL_NAME_NAME_WORDS = "name_words";

    public static final String COL_NAME_EMAIL_WORDS = "email_words";

    public static final String COL_NAME_PHONE = "phone";

    /**
     * The alternatives are at-sign, whitespace, comma, semicolon, hyphen, dot or double quote.
     * Each single occurrence is a split point, so adjacent separators yield empty words in the
     * middle.
     */
    public static final String WORDS_SPLIT_REGEXP = "@|\\s|,|;|-|\\.|\"";

    public static final String WORDS_DIVIDER = "*";

    @DatabaseField(columnName = _ID, generatedId = true)
	private long mId;

	@DatabaseField(columnName = COL_NAME_PRIORITY)
	private int mPriority;

	/**
	 * Forms a unique pair with mAccount, so the same email may be stored once per account.
	 */
	@DatabaseField(columnName = COL_NAME_EMAIL, uniqueCombo = true)
	private String mEmail;

	@DatabaseField(columnName = DATA)
	private String mAvatarUri;
	
	@DatabaseField(columnName = COL_NAME_NAME)
	private String mName;

    @DatabaseField(columnName = COL_NAME_LAST_NAME)
    private String mLastName;

	@DatabaseField(columnName = COL_NAME_NICK)
	private String mNick;

	@DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
	private String mAccount;
	
	@DatabaseField(columnName = COL_NAME_NAME_WORDS)
	private String mNameWords;

    /**
     * Eager, so phones are read together with the contact row.
     */
    @ForeignCollectionField(columnName = COL_NAME_PHONE, eager = true)
    private Collection<Phone> mPhones = new ArrayList<Phone>();

    /**
     * mConnectData, mDisplayName and mSelected carry no DatabaseField annotation, so they are
     * never stored and reset to defaults when a row is loaded.
     */
    private String mConnectData;
	private String mDisplayName;
	private boolean mSelected;
	@DatabaseField(columnName = COL_NAME_EMAIL_WORDS)
	private String mEmailWords;

	public Contact() {
	}

	public Contact(String address, String name, String lastName, String nick, int priority, String account) {
		mEmail = address;
		mName = name;
        mLastName = lastName;
		mNick = nick;
		mPriority = priority;
		mAccount = account;
		// Null makes getNameWords and getEmailWords compute their strings on first use.
		mNameWords = null;
		mEmailWords = null;
	}

	public static String getEmailWords(String email) {
		email = email.toLowerCase();
		Pattern nameRegExp =  Pattern.compile("^(.+)@.*");
		Matcher matcher = nameRegExp.matcher(email);

		if (matcher.find()) {
			String name = matcher.group(1);
			return getWordsWithDivider(name, name.split(WORDS_SPLIT_REGEXP), email);
		}
		return "";
	}

	private static String getWordsWithDivider(String name, String[] names, String email) {
		StringBuilder builder = new StringBuilder();
		builder.append(WORDS_DIVIDER);
		// The whole text is added only when it splits into several words and a name was passed. A
		// one-word name would otherwise appear twice.
		if (names.length > 1 && name != null) {
			builder.append(name + WORDS_DIVIDER);
			builder.append(TextNormalizer.getInstance().normalize(name) + WORDS_DIVIDER);
		}
		for (String shortName : names) {
			builder.append(shortName + WORDS_DIVIDER);
			builder.append(TextNormalizer.getInstance().normalize(shortName) + WORDS_DIVIDER);
		}
		// The trailing entry is always the full last argument, lowercased, both raw and
		// normalized.
		builder.append(email.toLowerCase() + WORDS_DIVIDER);
		builder.append(TextNormalizer.getInstance().normalize(email).toLowerCase() + WORDS_DIVIDER);
		return builder.toString();
	}
	
	private static String getWordsWithDivider(String[] names, String email) {
		return getWordsWithDivider(null, names, email);
	}

	public static String getNameWords(String name) {
		// The full name goes in as the trailing entry. For "Anna Lee" the result is
		// "*anna*…*lee*…*anna lee*…*", where each "…" is the preceding word's normalized form.
		return getWordsWithDivider(name.toLowerCase().split(WORDS_SPLIT_REGEXP), name);
	}

	@Override
	public Long getId() {
		return mId;
	}

	@Override
	public void setId(Long id) {
		this.mId = id;
	}
	
	public int getPriority() {
		return mPriority;
	}
	
	public void setPriority(int priority) {
		this.mPriority = priority;
	}

	public String getAvatarUri() {
		return mAvatarUri;
	}
	
	public String getNick() {
		return mNick;
	}

	public void setNick(String nick) {
		mNick = nick;
	}

	public void setAvatarUri(String avatarUri) {
		mAvatarUri = avatarUri;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getConnectData() {
        return mConnectData;
    }

    public void setConnectData(String connectData) {
        mConnectData = connectData;
    }

    public String getDisplayName() {
        // Computed once and kept. Later changes to email, name, last name or nick are not
        // reflected unless setDisplayName replaces it.
        if (null == mDisplayName) {
            mDisplayName = getDisplayName(mEmail, mName, mLastName, mNick);
        }
        return mDisplayName;
    }

    /**
     * Example: name "Ivan" with last name "Petrov" gives "Petrov Ivan". An empty name and last
     * name with nick "ip" gives "ip". If all three are empty or null, the email is returned, and
     * it may be null.
     */
    public static String getDisplayName(String email, String name, String lastName, String nick) {
        String displayName;
        if (null == name || name.equals("")) {
            if (null != lastName && !lastName.equals("")) {
                displayName = lastName;
            } else if (null != nick && !nick.equals("")) {
                displayName = nick;
            } else {
                displayName = email;
            }
        } else {
            if (null == lastName || lastName.equals("")) {
                displayName = name;
            } else {
                displayName = lastName + " " + name;
            }
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public boolean isSelected() {
        return mSelected;
    }

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	@Override
	public int hashCode() {
		// Built only from email. This stays consistent with equals, because equal contacts always
		// share an email.
		return 31 + (mEmail == null ? 0 : mEmail.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Contact)) {
			return false;
		}
		Contact other = (Contact) obj;
		// Both id and email must match. Two unsaved contacts keep the default id 0 and are equal
		// when their emails match.
		if (mId != other.mId) {
			return false;
		}
		if (mEmail == null) {
			if (other.mEmail != null) {
				return false;
			}
		} else if (!mEmail.equals(other.mEmail)) {
			return false;
		}
		return true;
	}

	@SuppressLint("FieldGetter")
	@Override
	public String toString() {
		return getDisplayName() + "<" + getEmail() + ">";
	}

	@Override
	public int compareTo(Contact another) {
		// Throws NullPointerException when this contact's email is null.
		return mEmail.compareTo(another.getEmail());
	}
	
	public String getEmailWords() {
		if (null == mEmailWords) {
			// A value loaded from the email_words column is used as is and is not recomputed from
			// mEmail.
			mEmailWords = getEmailWords(mEmail);
		}
		return mEmailWords;
	}

	public String getNameWords() {
		if (null == mNameWords) {
			// Derived from the display name, so a contact with no name, last name or nick is
			// indexed by its email.
			mNameWords = getNameWords(getDisplayName());
		}
		return mNameWords;
	}

    public void setPhones(Collection<Phone> phones) {
        this.mPhones = phones;
    }

    public Collection<Phone> getPhones() {
        return mPhones;
    }
}
