/*
 * Exposes the image_parameters table of an ImageCacheDbHelper database through a content provider.
 * The table is reached either as a whole list or as one row picked by the last path segment.
 * Query, insert, update and delete each match the URI, build the SQL condition and then run
 * against a readable or writable database. Successful changes notify observers of the URI.
 * openFile hands file access to the framework helper.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "DiskCacheContentProvider")
public class DiskCacheContentProvider extends ContentProvider {

    /**
     * Its authority is the only one registered with the matcher, so every handled URI must use it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailapp.images.cache");

    private static final int IMAGE_LIST = 1;
    private static final int IMAGE_ID = 2;

    /**
     * Built with root code 0 rather than NO_MATCH, so an unmatched URI returns 0 and lands in each
     * switch's default branch.
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(0);
    private static final Log LOG = Log.forClass(DiskCacheContentProvider.class);

    private ImageCacheDbHelper dbHelper;

    static {
        // Each path is registered with and without a leading slash, so both spellings resolve to
        // the same codes.
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "/image_parameters/*", IMAGE_ID);
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "/image_parameters", IMAGE_LIST);

        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "image_parameters/*", IMAGE_ID);
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "image_parameters",
                IMAGE_LIST);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The framework helper queries this URI for its _data column and opens the file named
        // there. It throws FileNotFoundException when no single row supplies the path.
        return openFileHelper(uri, mode);
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; the database itself is opened lazily on the first read or
        // write.
        dbHelper = new ImageCacheDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("image_parameters");

        switch (URI_MATCHER.match(uri)) {
            case IMAGE_LIST:
                break;
            case IMAGE_ID:
                // adding the ID to the original query
                String id = getImageId(uri);
                // The id is quoted as an SQL literal, so a path segment such as 5 becomes _id='5'
                // and quote characters in it cannot end the condition. Any caller selection is
                // ANDed on by the builder.
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(id));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Lets the cursor refresh when a notifyChange is later sent for this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are only accepted on the list URI; a row URI throws.
        if (URI_MATCHER.match(uri) != IMAGE_LIST) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("image_parameters", null, values);

        Uri insertedImageUri = null;
        // SQLiteDatabase.insert returns -1 on failure, so in that case null is returned and no
        // change is announced. On success the returned URI is built on AvatarParams.CONTENT_URI
        // rather than on this provider's URI.
        if (rowId > 0) {
            insertedImageUri = ContentUris.withAppendedId(AvatarParams.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertedImageUri,
                    null);
        }
        return insertedImageUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        String id;

        switch (URI_MATCHER.match(uri)) {
            case IMAGE_LIST:
                count = db.delete("image_parameters", selection,
                        selectionArgs);
                break;
            case IMAGE_ID:
                // adding the ID to the original query
                id = getImageId(uri);
                // The row id and the caller's selection are combined. For example, id 7 with
                // selection "w=?" gives _id='7' AND (w=?), and the selectionArgs still bind to the
                // placeholders in the caller part.
                String where = "_id=" + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                        + ')' : "");
                count = db.delete("image_parameters", where,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are notified only when at least one row was removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        String id;

        switch (URI_MATCHER.match(uri)) {
            case IMAGE_LIST:
                count = db.update("image_parameters", values, selection,
                        selectionArgs);
                break;
            case IMAGE_ID:
                // adding the ID to the original query
                id = getImageId(uri);
                // Same condition as delete: the quoted id alone, or ANDed with the parenthesised
                // caller selection when one is given.
                String where = "_id"
                        + "="
                        + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                        + ")" : "");
                count = db.update("image_parameters", values, where,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the dir MIME type for the whole table and the item type for a single row; any
        // other URI throws instead of returning null.
        String contentType = null;
        switch (URI_MATCHER.match(uri)) {
            case IMAGE_LIST:
                contentType = "vnd.android.cursor.dir/vnd.com.my.mailapp.images.cache.image_parameters";
                break;
            case IMAGE_ID:
                contentType = "vnd.android.cursor.item/vnd.com.my.mailapp.images.cache.image_parameters";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return contentType;
    }

    /**
     * Takes the last path segment as the id, so .../image_parameters/abc yields "abc".
     */
    String getImageId(Uri uri) {
        return uri.getLastPathSegment();
    }
}
