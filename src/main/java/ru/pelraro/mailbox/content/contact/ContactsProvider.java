/*
 * Serves the app's own contact table and its contact_phone child table through a content provider
 * backed by an ORMLite helper. Every CRUD method first maps the URI to a case with the static
 * UriMatcher, then reads the account, email or id from fixed path segments, so segment positions
 * are the contract with callers. Phone rows are addressed by the owning contact's account and
 * email: reads and deletes resolve the contact through an SQL subquery, while insert looks the id
 * up first. Each write calls notifyChange, and query cursors register for the request URI, so open
 * cursors are told to reload.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.List;

import ru.pelraro.mailbox.content.OrmContentProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "ContactsProvider")
public class ContactsProvider extends OrmContentProvider {
    public static final String CONTACTS_AUTHORITY = "com.my.mailbox.contacts";

    /**
     * Match codes for the registered patterns; the CRUD methods switch on them.
     */
    private static final int ALL = 1;
    private static final int ID = 2;
    private static final int ALL_FOR_ACCOUNT = 3;
    private static final int SEARCH = 4;
    private static final int PHONES_FOR_CONTACT = 5;

    private static final UriMatcher sUriMatcher;

    static {
        String prefix;

        // A slash is put before each pattern only when SDK_INT is above 17.
        if (Build.VERSION.SDK_INT > 17) {
            prefix = "/";
        } else {
            prefix = "";
        }

        // The argument 0 is what match returns for an unregistered URI; no case handles it, so
        // such URIs fall to the IllegalArgumentException branches.
        sUriMatcher = new UriMatcher(0);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, prefix + "/", ALL);
        // '#' matches one numeric segment, e.g. .../42, which getContactId parses as 42.
        sUriMatcher.addURI(CONTACTS_AUTHORITY, prefix + "#", ID);
        // The account lands in segment 1, where getContactAccount reads it.
        sUriMatcher.addURI(CONTACTS_AUTHORITY, prefix + "account/*", ALL_FOR_ACCOUNT);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, prefix + "search/*", SEARCH);
        // contact_phones/<account>/<email> puts the account in segment 1 and the email in segment
        // 2, the positions getContactAccount and getContactEmail read.
        sUriMatcher.addURI(CONTACTS_AUTHORITY, prefix + "contact_phones/*/*", PHONES_FOR_CONTACT);

    }

    @Override
    protected OrmLiteSqliteOpenHelper initHelper() {
        return new ContactsHelper(getContext());
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (sUriMatcher.match(uri)) {
            case ALL:
            case ALL_FOR_ACCOUNT:
            case SEARCH:
                result = "vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact";
                break;
            case ID:
                result = "vnd.android.cursor.item/vnd.com.my.mailbox.contacts.contact";
                break;
            case PHONES_FOR_CONTACT:
                result = Phone.CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case ALL:
                count = db.delete("contact", selection, selectionArgs);
                db.delete(Phone.TABLE_NAME, null, null);
                break;
            case ID:
                // The id is an int parsed from the path, so it is concatenated into SQL directly;
                // phones pointing at that contact are deleted with it.
                int id = getContactId(uri);
                count = db.delete("contact", "_id=" + id, null);
                db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + "=" + id, null);
                break;
            case ALL_FOR_ACCOUNT:
                String account = getContactAccount(uri);
                // The account is quoted by sqlEscapeString, and the caller's selection is wrapped
                // in parentheses so an OR inside it stays under the account filter, e.g. account =
                // 'acc' AND (x=1 OR y=2). Only the contact count is returned.
                count = db.delete("contact", "account = " + DatabaseUtils.sqlEscapeString(account) + (selection
                        == null ? "" : (" AND (" + selection + ")")), selectionArgs);
                break;
            case PHONES_FOR_CONTACT:
                String email = getContactEmail(uri);
                account = getContactAccount(uri);

                // Phones are matched against a scalar subquery, so no separate lookup is needed;
                // if no contact has this account and email the subquery yields NULL and no row is
                // deleted.
                String selectContactId = getContactIdSelect(email, account);
                count = db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + " = " + selectContactId, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the request URI, which query registers its cursors on.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Builds a parenthesised scalar subquery, e.g. (SELECT _id FROM contact WHERE account = 'acc'
     * AND email = 'x@y' ), with both values quoted by sqlEscapeString so it can be embedded in
     * another statement.
     */
    private String getContactIdSelect(String email, String account) {
        return "(" +
                "SELECT _id " +
                "FROM contact " +
                "WHERE account = " + DatabaseUtils.sqlEscapeString(account) + " AND "
                + "email = " + DatabaseUtils.sqlEscapeString(email) + " " +

                ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            throw new IllegalArgumentException("Content Values can't be null");
        }

        // Works on a copy so the put in insertPhone does not alter the caller's ContentValues.
        ContentValues cv = new ContentValues(values);

        // _id is assigned by the database, so callers may not set it.
        if (cv.containsKey("_id")) {
            throw new IllegalArgumentException("Content Values for contact shouldn't contain _id" + "key");
        }

        Uri resultUri;
        // Only the collection URI and the phone URI accept inserts; any other URI throws.
        switch (sUriMatcher.match(uri)) {
            case ALL:
                resultUri = insertContact(uri, cv);
                break;
            case PHONES_FOR_CONTACT:
                resultUri = insertPhone(uri, cv);
                break;
            default:
                throw new IllegalArgumentException("Cant insert to the uri " + uri);
        }

        return resultUri;
    }


    /**
     * Looks up a contact's _id by account and email with bound arguments; returns 0 when the query
     * gives null or no row, and the first row's id if several match. The cursor is closed in
     * finally on every path.
     */
    private long findContactId(String account, String email) {
        SQLiteDatabase db = getDataBaseHelper().getReadableDatabase();
        Cursor result = null;
        try {
            String selection = "account=? AND email=?";
            result = db.query("contact", new String[]{"_id"}, selection,
                    new String[]{account, email}, null, null, null
            );

            if (result == null) {
                return 0;
            }

            if (!result.moveToFirst()) {
                return 0;
            }

            return result.getLong(0);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    private Uri insertContact(Uri uri, ContentValues cv) {
        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();

        long rowId = db.insert("contact", "", cv);

        // SQLiteDatabase.insert returns -1 on failure, which this check turns into an
        // SQLException.
        if (rowId <= 0) {
            throw new SQLException("Error while inserting " + uri + " with content values " + cv);
        }

        // The new row's URI, not the request URI, is both returned and notified.
        Uri resultUri = ContentUris.withAppendedId(Contact.CONTENT_URI, rowId);

        getContext().getContentResolver().notifyChange(resultUri, null);

        return resultUri;
    }

    private Uri insertPhone(Uri uri, ContentValues cv) {
        String email = getContactEmail(uri);
        String account = getContactAccount(uri);

        // The owning contact's id goes into the contact column; when findContactId finds no match,
        // 0 is written.
        cv.put(Phone.COL_NAME_CONTACT, findContactId(account, email));

        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();

        long rowId = db.insert(Phone.TABLE_NAME, "", cv);

        if (rowId <= 0) {
            throw new SQLException("Error while inserting " + uri + " with content values " + cv);
        }

        // The phone's row id is appended to Contact.CONTENT_URI for both the result and the
        // notification.
        Uri resultUri = ContentUris.withAppendedId(Contact.CONTENT_URI, rowId);

        getContext().getContentResolver().notifyChange(resultUri, null);

        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // appendWhere adds the URI's fixed condition, and SQLiteQueryBuilder ANDs it with the
        // caller's selection, so callers can only narrow it.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        Cursor result;
        switch (sUriMatcher.match(uri)) {
            case ALL:
                builder.setTables("contact");
                break;
            case ID:
                builder.setTables("contact");
                builder.appendWhere("_id=" + getContactId(uri));
                break;
            case ALL_FOR_ACCOUNT:
                builder.setTables("contact");
                builder.appendWhere("account=" + DatabaseUtils.sqlEscapeString(getContactAccount(uri)));
                break;
            case PHONES_FOR_CONTACT:
                builder.setTables(Phone.TABLE_NAME);
                String email = getContactEmail(uri);
                String account = getContactAccount(uri);
                String contactId = getContactIdSelect(email, account);

                builder.appendWhere(Phone.COL_NAME_CONTACT + " = " + contactId);

                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }

        SQLiteDatabase db = getDataBaseHelper().getReadableDatabase();
        result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Registers the cursor on the request URI, so a delete or update that notifies the same
        // URI makes it reload.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            throw new IllegalArgumentException("Content Values can't be null");
        }

        int updatedCount = 0;
        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case ALL:
                updatedCount = db.update("contact", values, selection, selectionArgs);
                break;
            case ALL_FOR_ACCOUNT:
                // Same composition as in delete: escaped account, then the caller's selection in
                // parentheses.
                String where = "account = " + DatabaseUtils.sqlEscapeString(getContactAccount(uri)) + (selection
                        == null ? "" : (" AND (" + selection + ")"));
                updatedCount = db.update("contact", values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return updatedCount;
    }

    /**
     * Takes the last path segment as an int, e.g. .../42 gives 42; a non-numeric or out-of-range
     * segment makes Integer.parseInt throw NumberFormatException.
     */
    private int getContactId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 1) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }

        return Integer.parseInt(segments.get(segments.size() - 1));
    }

    private String getContactAccount(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }

        return segments.get(1);
    }

    /**
     * Segment 2 holds the email, present only in phone URIs; fewer than three segments throw.
     */
    private String getContactEmail(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }

        return segments.get(2);
    }

}
