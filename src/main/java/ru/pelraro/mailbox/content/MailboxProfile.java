/*
 * Represents one mail account as an ORMLite row keyed by login, with its order number and
 * authenticator type as columns, and an eager collection of Session rows recorded as invalid. The
 * password lives only in the object, because it carries no database annotation. Static helpers
 * read flags from AccountManager user data to decide whether an account is unauthorized or
 * deleted. They also copy the account's cached auth token into the WebView cookie store as a
 * session cookie. Equality and hashing use login plus password, while sorting uses the order
 * number.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AccountConstants;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Log;

@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
@Log.LogConfig(tag = "MailboxProfile", level = Log.Level.OFF)
public class MailboxProfile implements BaseColumns, Serializable, Comparable<MailboxProfile> {
    private static final Log LOG = Log.forClass(MailboxProfile.class);

    /**
     * Both MIME types end with the table name, so renaming TABLE_NAME changes the types the
     * provider reports.
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content."
                    + MailboxProfile.TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.my.mailbox.content."
                    + MailboxProfile.TABLE_NAME;
    public static final String TABLE_NAME = "accounts";
    public static final String CONTENT_URI_PATH = "account";
    public static final String COL_NAME_ACCOUNT_TYPE = "type";
    public static final String COL_NAME_ORDER_NUMBER = "order_number";
    public static final String COL_NAME_ACTIVE_COOKIE = "active_session";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public static final String PASSWORD_FAKE = "SUPER_PUPER_PASSWORD";
    public static final String KEY = "password";
    /**
     * This key and value pair is stored in AccountManager user data, and isAccountDeleted treats
     * only this exact value as deleted.
     */
    public static final String ACCOUNT_KEY_DELETED = "account_key_deleted";
    public static final String ACCOUNT_VALUE_DELETED = "account_value_deleted";
    public static final String ACCOUNT_KEY_FIRST_NAME = "account_key_first_name";
    public static final String ACCOUNT_KEY_LAST_NAME = "account_key_last_name";
    public static final String ACCOUNT_KEY_PHONE_NUMBER = "account_key_phone_number";

    public static final Uri CONTENT_URI = Uri
            .parse("content://com.my.mailbox.content");

    private static final long serialVersionUID = -1047220546219729049L;

    /**
     * Only this field drives compareTo, so profile lists sort by it.
     */
    @DatabaseField(columnName = COL_NAME_ORDER_NUMBER)
    private int mOrderNumber;
    /**
     * The enum is stored by constant name, so renaming a constant of the authenticator type leaves
     * existing rows unreadable as that value.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT_TYPE, dataType = DataType.ENUM_STRING)
    private Authenticator.Type mType;
    /**
     * The login is the primary key and is stored in the BaseColumns _ID column, which lets other
     * code look up a profile with queryForEq on _ID.
     */
    @DatabaseField(id = true, columnName = _ID)
    private String mLogin;
    /**
     * This field has no column, so a profile loaded from the database has a null password until
     * one is set through the constructor.
     */
    private String mPassword;
    /**
     * Becomes true after a successful DAO refresh and is never reset; both accessors are
     * synchronized so another thread sees the change.
     */
    private boolean mRefreshed = false;
    /**
     * Filled by ORMLite when the profile is loaded. A profile built with the public constructor
     * has none until setInvalidSessions is called, so storeInvalidSession needs one of the two
     * first. Marked transient, so Java serialization skips it.
     */
    @ForeignCollectionField(eager = true)
    transient ForeignCollection<Session> mInvalidSessions;

    /**
     * No-argument constructor that ORMLite uses to build rows read from the table.
     */
    protected MailboxProfile() {
    }

    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    public String getLogin() {
        return mLogin;
    }

    public void clearPassword() {
        mPassword = null;
    }

    /**
     * True only when the user data under the unauthorized key holds exactly the unauthorized
     * marker; a missing entry reads as null and gives false.
     */
    public static boolean isUnauthorized(String accountName, AccountManager accountManager) {
        Account account = new Account(accountName, "com.my.mail");
        String value = accountManager.getUserData(account, "key_unauthorized");
        return "value_unauthorized".equals(value);
    }

    public String getPassword() {
        return mPassword;
    }

    public void setActiveSessionGlobally(Context context) {
        setActiveSessionGlobally(context, mLogin);
    }

    /**
     * Being static synchronized serializes callers that clear and rewrite the process-wide cookie
     * store; calling setUpSessionInBrowser directly does not take this lock.
     */
    public static synchronized void setActiveSessionGlobally(Context context, String accountName) {
        setUpSessionInBrowser(context, accountName);
    }

    /**
     * The contains check uses Session.equals, which compares cookie values, so the same cookie is
     * stored once. Adding to an ORMLite foreign collection also inserts the row.
     */
    public void storeInvalidSession(Session cookieToDelete) {
        if (!mInvalidSessions.contains(cookieToDelete))
            mInvalidSessions.add(cookieToDelete);
    }

    public void setInvalidSessions(ForeignCollection<Session> invalidSessions) {
        mInvalidSessions = invalidSessions;
    }

    public ForeignCollection<Session> getInvalidSessions() {
        return mInvalidSessions;
    }

    /**
     * Appends the account segment to the provider base; the overload below adds one more segment,
     * so path "5" gives account/5.
     */
    public static Uri getContentUri() {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH);
    }

    public static Uri getContentUri(String path) {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH + "/" + path);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same two fields equals compares, so equal profiles share a hash.
        result = prime * result + ((mLogin == null) ? 0 : mLogin.hashCode());
        result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MailboxProfile))
            return false;
        MailboxProfile other = (MailboxProfile) obj;
        // Two profiles with the same login but different passwords are unequal; a null field
        // matches only another null.
        if (mLogin == null) {
            if (other.mLogin != null)
                return false;
        } else if (!mLogin.equals(other.mLogin))
            return false;
        if (mPassword == null) {
            if (other.mPassword != null)
                return false;
        } else if (!mPassword.equals(other.mPassword))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MailboxProfile [mLogin=" + mLogin + "]";
    }

    public void setUpSessionInBrowser(Context context) {
        setUpSessionInBrowser(context, mLogin);
    }

    /**
     * A null or empty name does nothing. The token comes from peekAuthToken, which reads the
     * cached value without a network request. All cookies are removed first, so only this
     * account's session remains. The cookie is then set for the bare host and for the dot-prefixed
     * domain so subdomains receive it. createInstance must run before
     * CookieSyncManager.getInstance, and sync pushes the cookies to storage.
     */
    public static void setUpSessionInBrowser(Context context, String accountName) {
        if (!TextUtils.isEmpty(accountName)) {
            Account account = new Account(accountName, "com.my.mail");
            AccountManager accountManager = AccountManager.get(context);
            String cookie = accountManager.peekAuthToken(account, "ru.pelraro");
            String domain = AccountConstants.DOMAIN;
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setCookie("https://" + domain, "Mpop=" + cookie + "; path=/; domain=" + domain + "; Secure");
            CookieManager.getInstance().setCookie("https://." + domain, "Mpop=" + cookie + "; path=/; domain=." + domain + "; Secure");
            CookieSyncManager.getInstance().sync();

        }
    }

    /**
     * An empty login is never treated as deleted; otherwise the result compares the account's user
     * data with the deleted marker.
     */
    public static boolean isAccountDeleted(AccountManager accountManager, String login) {
        if (TextUtils.isEmpty(login)) {
            return false;
        }
        Account account = new Account(login, "com.my.mail");
        String isDeleted = accountManager.getUserData(account, MailboxProfile.ACCOUNT_KEY_DELETED);
        return MailboxProfile.ACCOUNT_VALUE_DELETED.equals(isDeleted);
    }

    @Override
    public int compareTo(MailboxProfile another) {
        // Sorts in ascending order through Integer.compareTo without subtraction, so extreme
        // values cannot overflow; order 1 against order 3 gives a negative result.
        return Integer.valueOf(mOrderNumber).compareTo(another.mOrderNumber);
    }

    public String getAvatarUrl(Context context, int imageSize) {
        return AvatarUrlCreator.getUrl(context, mLogin, null, imageSize);
    }

    /**
     * A null password means any password matches, so only the login is compared; for login "a",
     * equals("a", null) is true.
     */
    public boolean equals(String login, String password) {
        return mLogin.equals(login)
                && (password == null || password.equals(mPassword));

    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }

    public synchronized boolean isRefreshed() {
        return mRefreshed;
    }

    public Authenticator.Type getType() {
        return mType;
    }

    public void setType(Authenticator.Type type) {
        mType = type;
    }

    public synchronized void setRefreshed() {
        mRefreshed = true;
    }

    /**
     * Valid means a non-empty login that AccountManager has not flagged as unauthorized.
     */
    public boolean isValid(AccountManager accountManager) {
        return !TextUtils.isEmpty(mLogin) && !isUnauthorized(mLogin, accountManager);
    }
}
