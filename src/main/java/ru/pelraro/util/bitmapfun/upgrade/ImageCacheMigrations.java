/*
 * Maps a database version to the step that upgrades it by one. ImageCacheDbHelper.onUpgrade calls
 * from for each version between the old and the new.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Upgrades of the image_parameters database, one for each step of its version.
 */
public class ImageCacheMigrations {

    /**
     * One upgrade step, run on the open database while it is being upgraded.
     */
    public interface Migration2 {
        void migrate(SQLiteDatabase database, Context context);
    }

    /**
     * The step that takes the database from this version to the next; null past the last one.
     */
    static Migration2 from(int version) {
        switch (version) {
            case 1:
                return new SqlMigrationFrom1To2();
            case 2:
                return new SqlMigrationFrom2To3();
            default:
                return null;
        }
    }
}
