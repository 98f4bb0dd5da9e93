/*
 * Schema step that adds an order_number column to accounts and fills it with consecutive numbers
 * starting at 0, in the order of the accounts' _id values. migrate runs the ALTER first so the
 * column exists before setMailboxProfileOrderNumber updates each row.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "From27To28", level = Log.Level.D)
public class From27To28 implements Migration {

    private static final Log LOG = Log.forClass(From27To28.class);

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        try {
            database.execSQL("ALTER TABLE 'accounts' ADD COLUMN order_number INTEGER;");
            setMailboxProfileOrderNumber(database);
        } catch (Throwable t) {
            throw t;
        }
    }

    private void setMailboxProfileOrderNumber(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            // Rows come back sorted by _id; with ids 3, 7 and 9 the accounts get order numbers 0,
            // 1 and 2.
            cursor = database.query("accounts", null, null, null, null, null, "_id");
            // An empty accounts table skips the loop and leaves only the added column.
            if (cursor.moveToFirst()) {
                int orderNumber = 0;
                do {
                    updateMailboxProfile(database, cursor.getString(cursor.getColumnIndex("_id")), orderNumber);
                    orderNumber++;
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if an update throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateMailboxProfile(SQLiteDatabase database, String mArg, int orderNumber) {
        ContentValues cv = new ContentValues();
        cv.put("order_number", orderNumber);
        database.update("accounts", cv, "_id=?", new String[] {mArg});
    }
}
