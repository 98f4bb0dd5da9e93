/*
 * Schema step that adds a has_content flag to mail_message, sets it from whether content was
 * present, and then clears content on every message.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "32To33 migration", level = Log.Level.V)
public class From32To33 implements Migration {

    private static final Log LOG = Log.forClass(From32To33.class);

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        try {
            database.execSQL("ALTER TABLE 'mail_message' add column has_content BOOLEAN;");
            // Both flag updates must run before content is set to NULL; in the other order every
            // row would end up with has_content = 0.
            database.execSQL("UPDATE 'mail_message' SET has_content = 1 WHERE content IS NOT NULL;");
            database.execSQL("UPDATE 'mail_message' SET has_content = 0 WHERE content IS NULL;");
            database.execSQL("UPDATE 'mail_message' SET content = NULL;");
        } catch (Throwable t) {
            throw t;
        }
    }
}
