/*
 * Moves the image cache database to the next schema: it deletes every image_parameters row, adds
 * the is_local_avatar column that ImageWorker queries, and pauses the image loader's disk cache.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.MailApplication;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "SqlMigrationFrom2To3", level = Log.Level.D)
public class SqlMigrationFrom2To3 implements ImageCacheMigrations.Migration2 {

    private static final Log logger = Log.forClass(SqlMigrationFrom1To2.class);

    @Override
    public void migrate(SQLiteDatabase database, Context context) {
        database.execSQL("DELETE FROM 'image_parameters';");
        database.execSQL("ALTER TABLE 'image_parameters' add column `is_local_avatar` INTEGER;");
        MailApplication application = (MailApplication) context.getApplicationContext();
        application.getImageLoader().pauseLoading();
    }
}
