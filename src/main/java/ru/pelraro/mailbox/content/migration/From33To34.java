/*
 * Schema step that adds a to_full column to mail_message and deletes every message whose mFolder
 * is 500000 or 500001.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "From33To34", level = Log.Level.V)
public class From33To34 implements Migration {

    private static final Log LOG = Log.forClass(From33To34.class);

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        try {
            database.execSQL("ALTER TABLE 'mail_message' ADD COLUMN to_full VARCHAR;");
            // Messages in all other folders are kept; only rows with these two mFolder values are
            // removed.
            database.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500000;");
            database.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500001;");
        } catch (Throwable t) {
            throw t;
        }
    }
}
