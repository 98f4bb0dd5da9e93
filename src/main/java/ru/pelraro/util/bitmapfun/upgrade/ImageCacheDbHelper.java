/*
 * Opens the SQLite file image_cache.db that holds the image_parameters table. A new install gets
 * the current schema from onCreate directly. An older file is brought forward by onUpgrade, which
 * runs the steps from ImageCacheMigrations one version at a time and gives each step the kept
 * Context.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind DiskCacheContentProvider: one row of parameters per cached avatar, keyed
 * by AvatarParams.getKey(), with the file of its image in _data.
 */
public class ImageCacheDbHelper extends SQLiteOpenHelper {

    private static final int VERSION = 3;

    private final Context context;

    public ImageCacheDbHelper(Context context) {
        super(context, "image_cache.db", null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE 'image_parameters' (_id TEXT PRIMARY KEY, avatar_email TEXT, size INTEGER, "
                + "account TEXT, expired_date INTEGER, _data TEXT, `is_local_avatar` INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order: an upgrade from 1 to 3 applies from(1) and then from(2). A
        // version with no step yields null and is passed over.
        for (int version = oldVersion; version < newVersion; version++) {
            ImageCacheMigrations.Migration2 migration = ImageCacheMigrations.from(version);
            if (migration != null) {
                migration.migrate(db, context);
            }
        }
    }
}
