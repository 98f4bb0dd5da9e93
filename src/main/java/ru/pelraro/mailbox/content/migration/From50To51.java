/*
 * Adds a changes column to mail_message, copies each account's unread_count into
 * CommonDataManager, then rebuilds accounts with only _id, type and order_number. moveCounter must
 * run before alterTablProfile, since the rebuilt table no longer has unread_count to read.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From50To51")
public class From50To51 extends MigrationWithContext implements Migration {
    private static final Log LOG = Log.forClass(From50To51.class);

    public From50To51(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {

        try {
            db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN 'changes' INTEGER;");
            moveCounter(getContext(), db);
            alterTablProfile(db);
        } finally {
        }
    }

    /**
     * Walks accounts ordered by _id and stores each row's unread_count under its _id as the login.
     * An empty table leaves moveToFirst false, so nothing is stored. The cursor is closed in
     * finally even when a store call throws.
     */
    private void moveCounter(Context context, SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            cursor = db.query("accounts", null, null, null, null, null,
                    "_id");
            if (cursor.moveToFirst()) {
                do {
                    String login = cursor.getString(cursor.getColumnIndex("_id"));
                    CommonDataManager.setUnreadCount(context, login, cursor.getInt(cursor.getColumnIndex("unread_count")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Rebuilds accounts by copy, drop and rename, which keeps only the three listed columns. _id
     * becomes the primary key of the new table, so a duplicate _id among the old rows makes the
     * INSERT throw before the old table is dropped.
     */
    private void alterTablProfile(SQLiteDatabase db) {
        String tempTableName = "tempTable";

        db.execSQL("CREATE TABLE IF NOT EXISTS `" + tempTableName + "` (" +
                "`_id` VARCHAR , " +
                "`type` VARCHAR , " +
                "`order_number` INTEGER , " +
                "PRIMARY KEY (`_id`) " +
                ");");

        db.execSQL("INSERT INTO '" + tempTableName + "' (" +
                " _id, " +
                "type, " +
                "order_number" +
                " ) SELECT " +
                "_id, " +
                "type, " +
                "order_number" +
                " FROM 'accounts';");

        db.execSQL("DROP TABLE accounts;");
        db.execSQL("ALTER TABLE " + tempTableName + " RENAME " +
                "TO accounts;");
    }
}
