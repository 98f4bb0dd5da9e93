/*
 * Rewrites the priority column of every mail_message row from the old codes to MailPriority
 * values: old 1 becomes HIGH, old 5 becomes LOW, and any other value becomes NORMAL. Three UPDATE
 * statements run in a fixed order, and each one matches rows by an old code passed as a text
 * argument.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From58To59")
public class From59To60 extends MigrationWithContext implements Migration {
    private static final Log LOG = Log.forClass(From59To60.class);

    protected From59To60(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        String PRIORITY_HIGH = String.valueOf(1);
        String PRIORITY_LOW = String.valueOf(5);
        //1. set old NORMAL priority
        {
            // This step must run first, while HIGH and LOW rows still hold 1 and 5; if it ran
            // after steps 2 and 3, its not-1-and-not-5 filter would also catch their new values
            // (unless those happen to be 1 or 5) and turn them into NORMAL.
            ContentValues values = new ContentValues();
            values.put("priority", String.valueOf(MailPriority.NORMAL));
            String[] where = {PRIORITY_HIGH, PRIORITY_LOW};
            // Rows whose priority is NULL match neither comparison, since != against NULL is never
            // true in SQL, so they stay NULL.
            String selection = "priority" + " != ? AND " + "priority" + " != ?";
            db.update("mail_message", values, selection, where);
        }
        //2. set old HIGH priority
        {
            ContentValues values = new ContentValues();
            values.put("priority", String.valueOf(MailPriority.HIGH));
            String[] where = {String.valueOf(PRIORITY_HIGH)};
            String selection = "priority" + " = ? ";
            db.update("mail_message", values, selection, where);
        }
        //3. set old LOW priority
        {
            ContentValues values = new ContentValues();
            values.put("priority", String.valueOf(MailPriority.LOW));
            String[] where = {PRIORITY_LOW};
            String selection = "priority" + " = ? ";
            db.update("mail_message", values, selection, where);
        }
    }


    private void log(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("Select * From '" + "mail_message" + "'", null);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String _id = cursor.getString(cursor.getColumnIndex("_id"));
                    String priority = cursor.getString(cursor.getColumnIndex("priority"));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
