/*
 * Maps content Uris of the com.my.mailbox.content authority to MIME-style type strings, and builds
 * folder and filter Uris. A static UriMatcher gives each path pattern an integer code, and
 * getContentType turns that code into a dir or item prefix followed by a table name.
 * ResourceObservable uses these strings to choose observers. getGeneralContentType folds an item
 * type into the dir type of the same table.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.UriMatcher;
import android.net.Uri;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class UriMapper {

    /**
     * Prefix for collection types; isCollection relies on item types not containing it.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.";

    private static final String FOLDER_TABLE_NAME = "folder";

    private static final String HEADER_TABLE_NAME = "mail_message";

    private static final String ACCOUNT_TABLE_NAME = "accounts";

    private static final String SESSION_TABLE_NAME = "sessions";

    private static final String COLLECTOR_TABLE_NAME = "collector";

    private static final String MESSAGE_TABLE_NAME = "mail_message_content";

    private static final String FILTERS_TABLE_NAME = "filters_table";

    /**
     * Match codes stored in the UriMatcher; each one needs a case in getContentType, or Uris that
     * match it would throw.
     */
    private static final int FOLDERS = 1;

    private static final int MAILS_ALL = 2;

    private static final int MAILS = 3;

    private static final int MAIL_ID = 4;

    private static final int MAIL_BODY_ID = 5;

    private static final int MAIL_ATTACHES = 6;

    private static final int MAIL_ATTACHE_ID = 7;

    private static final int ACCOUNTS = 8;

    private static final int ACCOUNT_ID = 9;

    private static final int SESSIONS = 10;

    private static final int SESSION_ID = 11;

    private static final int COLLECTORS = 12;

    private static final int COLLECTOR_ID = 13;

    private static final int FILTERS = 14;

    private static UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // In these patterns * matches any one path segment and # matches only a numeric one, so
        // account/x/mail/abc matches no pattern.
        sUriMatcher.addURI("com.my.mailbox.content", "account", ACCOUNTS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*", ACCOUNT_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/session", SESSIONS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/session/*", SESSION_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/folder", FOLDERS);
        // A numeric segment after folder stands for that folder's messages, which get the same
        // type as the whole mail list.
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/folder/#", MAILS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail", MAILS_ALL);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#", MAIL_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#/body", MAIL_BODY_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#/attachments",
                MAIL_ATTACHES);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#/attachment/#",
                MAIL_ATTACHE_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/collector", COLLECTORS);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/collector/*", COLLECTOR_ID);
        sUriMatcher.addURI("com.my.mailbox.content", "account/*/filters/", FILTERS);
    }

    /**
     * For example, account/x/mail/7 matches MAIL_ID and yields the item prefix plus mail_message.
     * A Uri that matches no pattern gives NO_MATCH, which is -1, and throws
     * IllegalArgumentException.
     */
    String getContentType(Uri pUri) {
        final int match = sUriMatcher.match(pUri);
        String contentType;
        switch (match) {
        case FOLDERS:
            contentType = CONTENT_TYPE + FOLDER_TABLE_NAME;
            break;
        case MAILS:
            contentType = CONTENT_TYPE + HEADER_TABLE_NAME;
            break;
        case MAILS_ALL:
            contentType = CONTENT_TYPE + HEADER_TABLE_NAME;
            break;
        case MAIL_BODY_ID:
            contentType = CONTENT_ITEM_TYPE + MESSAGE_TABLE_NAME;
            break;
        // Attachment types are the bare prefixes, with no table name.
        case MAIL_ATTACHES:
            contentType = CONTENT_TYPE;
            break;
        case MAIL_ATTACHE_ID:
            contentType = CONTENT_ITEM_TYPE;
            break;
        case MAIL_ID:
            contentType = CONTENT_ITEM_TYPE + HEADER_TABLE_NAME;
            break;
        case ACCOUNTS:
            contentType = CONTENT_TYPE + ACCOUNT_TABLE_NAME;
            break;
        case ACCOUNT_ID:
            contentType = CONTENT_ITEM_TYPE + ACCOUNT_TABLE_NAME;
            break;
        case SESSIONS:
            contentType = CONTENT_TYPE + SESSION_TABLE_NAME;
            break;
        case SESSION_ID:
            contentType = CONTENT_ITEM_TYPE + SESSION_TABLE_NAME;
            break;
        case COLLECTORS:
            contentType = CONTENT_TYPE + COLLECTOR_TABLE_NAME;
            break;
        case COLLECTOR_ID:
            contentType = CONTENT_ITEM_TYPE + COLLECTOR_TABLE_NAME;
            break;
        case FILTERS:
            contentType = CONTENT_TYPE + FILTERS_TABLE_NAME;
            break;
        default:
            throw new IllegalArgumentException("Unsupported uri " + pUri + ", matched value = "
                    + match);
        }

        return contentType;
    }

    /**
     * True only for dir types, because an item type does not contain the dir prefix.
     */
    boolean isCollection(String content_type) {
        return content_type.contains(CONTENT_TYPE);
    }

    /**
     * For example, account/x/mail/7/body gives the item type of mail_message_content, which
     * becomes the dir type of mail_message_content. Dir types are returned unchanged, and an
     * unmatched Uri throws as in getContentType.
     */
    public String getGeneralContentType(Uri pUri) {
        final String res = getContentType(pUri);
        return !isCollection(res) ? res.replace(CONTENT_ITEM_TYPE, CONTENT_TYPE) : res;
    }

    /**
     * Uri.withAppendedPath appends the text as already encoded, so the login is not escaped and
     * any slashes in it add path segments.
     */
    public static Uri getFolderContentUri(String pLogin) {
        return Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, pLogin + "/folder");
    }

    /**
     * The folder id is also appended as encoded text, after the login's folder path.
     */
    public static Uri getFolderItemUri(String pLogin, String pFolderId) {
        Uri folder_uri = getFolderContentUri(pLogin);
        return folder_uri.buildUpon().appendEncodedPath(pFolderId).build();
    }

    public static Uri getFilterContentUri(String pLogin) {
        return Uri.withAppendedPath(Filter.CONTENT_URI, pLogin + "/filters");
    }

    /**
     * Same as the login form, but filters follows Filter.CONTENT_URI directly, with no login
     * segment.
     */
    public static Uri getFilterContentUri() {
        return Uri.withAppendedPath(Filter.CONTENT_URI, "filters");
    }

    /**
     * Passes the literal login text any to getFolderContentUri.
     */
    public static Uri getFolderContentUri() {
        return getFolderContentUri("any");
    }

}
