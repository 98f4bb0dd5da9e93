/*
 * Re-keys the image cache database. Each image_parameters row with both avatar_email and size is
 * paired as its old _id with the key AvatarParams now derives from that row. The table's ids are
 * rewritten, and the same pairs go to the image loader so its disk cache entries are renamed to
 * match. Afterwards the loader re-keys account avatars and flushes its cache in the background.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "SqlMigrationFrom1To2", level = Log.Level.D)

public class SqlMigrationFrom1To2 implements ImageCacheMigrations.Migration2 {

    private static final Log logger = Log.forClass(SqlMigrationFrom1To2.class);

    @Override
    public void migrate(SQLiteDatabase database, Context context) {
        final List<Pair<String>> pairs = new ArrayList<Pair<String>>();
        final String whereClause = "avatar_email NOT NULL AND size NOT NULL";
        Cursor cursor = null;
        try {
            cursor = database.query("image_parameters", null, whereClause,
                    null, null, null, null);
            // All pairs are collected and the cursor is closed before any UPDATE runs, so the
            // table is not changed while it is being read.
            if (cursor.moveToFirst()) {
                do {
                    AvatarParams param = AvatarParams.fromCursor(cursor, context);
                    String oldAvatarRow = cursor.getString(cursor.getColumnIndex("_id"));
                    pairs.add(new Pair<String>(oldAvatarRow, param.getKey()));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        updateImageParameterIds(pairs, database);
        notifyLoader(pairs, context);

        ((MailApplication) context.getApplicationContext()).getImageLoader().refreshAvatars(context);
        ((MailApplication) context.getApplicationContext()).getImageLoader().flushCacheAsync();
    }

    private void notifyLoader(List<Pair<String>> pairs, Context context) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().putEntries(pairs);
    }

    private void updateImageParameterIds(List<Pair<String>> pairs, SQLiteDatabase database) {
        for (Pair<String> pair : pairs) {
            // Each row is matched by its old _id and given the new key as its _id.
            database.execSQL("UPDATE 'image_parameters' SET _id = ? WHERE _id = ?;",
                    new Object[]{pair.getSecond(), pair.getFirst()});
        }
    }

}
