/*
 * Base content provider whose only job is to create and hold an ORMLite database helper, built by
 * the subclass in onCreate. All four Uri-based CRUD methods throw, so data is accessed through
 * DAOs taken from that helper. The static lookups find the provider instance for an authority
 * through the ContentResolver and return null whenever it cannot be reached.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "OrmContentProvider", level = Log.Level.I)
public abstract class OrmContentProvider extends ContentProvider {
    private static final Log LOG = Log.forClass(OrmContentProvider.class);
    private OrmLiteSqliteOpenHelper mDataBaseHelper;

    @Override
    public boolean onCreate() {
        // getDataBaseHelper returns null until the provider has been created.
        mDataBaseHelper = initHelper();
        return true;
    }

    public OrmLiteSqliteOpenHelper getDataBaseHelper() {
        return mDataBaseHelper;
    }

    /**
     * All four Uri operations throw UnsupportedOperationException, so any resolver call against
     * this provider fails at runtime.
     */
    @Deprecated
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(
                "use Dao class instead");
    }

    @Deprecated
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(
                "use Dao class instead");
    }

    @Deprecated
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException(
                "use Dao class instead");
    }

    @Deprecated
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException(
                "use Dao class instead");
    }

    /**
     * getLocalContentProvider returns an instance only when the provider runs in the calling
     * process. An unknown authority, a null client or a provider of another class all end in a
     * caught exception, and the method returns null.
     */
    public static OrmContentProvider getFromContext(Context context, String authority){
        OrmContentProvider provider = null;
        try {
            provider = (OrmContentProvider) context.getContentResolver()
                    .acquireContentProviderClient(authority).getLocalContentProvider();
        } catch (final ClassCastException e) {
        } catch (final Exception e1) {
        }
        return provider;
    }

    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context, String authority) {
        OrmContentProvider contentProvider = getFromContext(context, authority);
        // Passes the null on when no provider was found, so callers must check the result.
        return contentProvider != null? contentProvider.getDataBaseHelper() : null;
    }

    protected abstract OrmLiteSqliteOpenHelper initHelper();

}
