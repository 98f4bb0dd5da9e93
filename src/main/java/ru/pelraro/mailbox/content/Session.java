/*
 * Stores one login session as a row keyed by its cookie value and linked to the owning
 * MailboxProfile through the account_id column. Three sign and token pairs, for send, move and
 * bounce, are filled when GoogleAuthStrategy parses an HTML form and calls back through
 * TokenPairListener. Reads and writes of those pairs are synchronized. Equality and hashing use
 * only the cookie value, and the ordering treats every session as equal.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.auth.GoogleAuthStrategy;
import ru.pelraro.mailbox.cmd.server.PagedServerCommand;
import ru.pelraro.mailapp.AccountConstants;
import ru.pelraro.util.log.Log;

@DatabaseTable(tableName = Session.TABLE_NAME)
@Log.LogConfig(tag = "Cookie", level = Log.Level.W)
public class Session implements Serializable, Comparable<Session>, GoogleAuthStrategy.TokenPairListener {
    public static final String ACCOUNT_ID = "account_id";
    public static final Log LOG = Log.forClass(Session.class);
    private static final String CONTENT_URI_PATH = "session";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content."
                    + Session.TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.my.mailbox.content."
                    + Session.TABLE_NAME;
    /**
     * The leading dot makes the domain match subdomains as well as the host.
     */
    public static final String COOKIE_DOMAIN = "." + AccountConstants.DOMAIN;
    public static final String TABLE_NAME = "sessions";
    /**
     * Session URIs nest under an account, so the builders below give account/login/session and,
     * with a cookie, account/login/session/cookie.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content"
            + "/account");
    /**
     * foreignAutoRefresh loads the whole profile whenever a session is read; the column holds the
     * profile's login key.
     */
    @DatabaseField(foreign = true, columnName = ACCOUNT_ID, foreignAutoRefresh = true)
    private MailboxProfile profile;
    @DatabaseField
    private String signSentMsg;
    @DatabaseField
    private String tokenSentMsg;
    @DatabaseField
    private String signMoveMsg;
    @DatabaseField
    private String tokenMoveMsg;
    @DatabaseField
    private String signBounceMsg;
    @DatabaseField
    private String tokenBounceMsg;

    /**
     * The cookie value is the primary key, so saving the same cookie again updates that row.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String cookieValue;

    public static Uri getContentUri(String login) {
        return Uri.withAppendedPath(CONTENT_URI, login + "/" + CONTENT_URI_PATH);
    }

    public static Uri getContentUri(String login, String cookieValue) {
        return Uri.withAppendedPath(CONTENT_URI, login + "/" + CONTENT_URI_PATH + "/" + cookieValue);
    }

    public void setProfile(MailboxProfile profile) {
        this.profile = profile;
    }

    /**
     * No-argument constructor that ORMLite uses to build rows read from the table.
     */
    public Session() {

    }

    public Session(MailboxProfile profile, String cookieValue) {
        this.profile = profile;
        this.cookieValue = cookieValue;
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public void setCookieValue(String cookieValue) {
        this.cookieValue = cookieValue;
    }

    public synchronized String getSignSentMsg() {
        return signSentMsg;
    }

    public synchronized String getTokenSentMsg() {
        return tokenSentMsg;
    }

    public synchronized String getSignMoveMsg() {
        return signMoveMsg;
    }

    public synchronized String getTokenMoveMsg() {
        return tokenMoveMsg;
    }

    public synchronized String getSignBounceMsg() {
        return signBounceMsg;
    }

    public synchronized String getTokenBounceMsg() {
        return tokenBounceMsg;
    }

    @Override
    public synchronized void setSendTokensPair(String signMsg, String tokenMsg) {
        signSentMsg = signMsg;
        tokenSentMsg = tokenMsg;
    }

    @Override
    public synchronized void setMoveTokensPair(String signMsg, String tokenMsg) {
        signMoveMsg = signMsg;
        tokenMoveMsg = tokenMsg;
    }

    @Override
    public synchronized void setBounceTokensPair(String signMsg, String tokenMsg) {
        signBounceMsg = signMsg;
        tokenBounceMsg = tokenMsg;
    }

    public String getCookieHeader() {
        // Passes the domain without its leading dot; header formatting is left to
        // PagedServerCommand.
        return PagedServerCommand.buildCookieHeader(cookieValue, AccountConstants.DOMAIN);
    }

    public void handleSignsAndTokens(String htmlGotInConversionMode) {
        // This session is the strategy's listener, so the pairs found by parseForm arrive through
        // the set methods above.
        GoogleAuthStrategy strategy = new GoogleAuthStrategy(this);
        strategy.parseForm(htmlGotInConversionMode);
    }

    @Override
    public synchronized String toString() {
        return "Session [cookieValue=" + cookieValue + ", signSentMsg=" + signSentMsg
                + ", tokenSentMsg=" + tokenSentMsg
                + ", signMoveMsg=" + signMoveMsg + ", tokenMoveMsg=" + tokenMoveMsg
                + ", signBounceMsg=" + signBounceMsg + ", tokenBounceMsg=" + tokenBounceMsg
                + "]";
    }

    @Override
    public int compareTo(Session another) {
        // Every pair compares as equal, so sorting sessions leaves their order unchanged.
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the cookie value to match equals, which is what storeInvalidSession relies
        // on to skip duplicates.
        result = prime * result + ((cookieValue == null) ? 0 : cookieValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Session))
            return false;
        Session other = (Session) obj;
        if (cookieValue == null) {
            if (other.cookieValue != null)
                return false;
        } else if (!cookieValue.equals(other.cookieValue))
            return false;
        return true;
    }

}
