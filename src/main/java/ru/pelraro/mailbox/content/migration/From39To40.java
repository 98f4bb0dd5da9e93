/*
 * Clears the stored plain-text reply and forward bodies in every message content row, setting both
 * columns to NULL and leaving the other columns as they are.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From39To40")
public class From39To40 implements Migration {

    private static final Log LOG = Log.forClass(From39To40.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("UPDATE 'mail_message_content' SET let_body_re_plain = NULL, let_body_fwd_plain = null;");
    }
}
