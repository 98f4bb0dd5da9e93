/*
 * Schema step that deletes every row from mail_message_content without changing any table
 * structure.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "From28To29", level = Log.Level.D)
public class From28To29 implements Migration {

    private static final Log LOG = Log.forClass(From28To29.class);

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        database.execSQL("DELETE FROM 'mail_message_content';");
    }
}
