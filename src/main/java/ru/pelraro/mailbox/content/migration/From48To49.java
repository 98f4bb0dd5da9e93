/*
 * Creates the notification table with one statement; IF NOT EXISTS makes running it against a
 * database that already has the table a no-op.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From48To49")
public class From48To49 implements Migration {
    private static final Log LOG = Log.forClass(From48To49.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        try {
            // The UNIQUE pair lets the same message_id appear once per profile_id, and rejects a
            // second row for the same pair.
            db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`subject` VARCHAR , `snippet` VARCHAR , `sender` VARCHAR , `message_id` VARCHAR , `time` BIGINT , `folder_id` BIGINT , `has_attachments` SMALLINT , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `counter` INTEGER , `counter_account` INTEGER , `important` SMALLINT , `profile_id` VARCHAR , UNIQUE (`message_id`,`profile_id`) )");
        } finally {
        }
    }
}
