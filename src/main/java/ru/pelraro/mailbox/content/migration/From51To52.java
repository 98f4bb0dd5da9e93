/*
 * Creates the mails_cloud_attachments table, whose messageContent column holds the integer id of a
 * message content row.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From51To52")
public class From51To52 implements Migration {
    private static final Log LOG = Log.forClass(From51To52.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Unlike the notification table, this statement has no IF NOT EXISTS, so it throws on a
        // database that already contains the table.
        StringBuilder sb = new StringBuilder("create table ").append("mails_cloud_attachments")
                .append("(")
                .append("content_type").append(" VARCHAR,")
                .append("download_link").append(" VARCHAR,")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("messageContent").append(" INTEGER,")
                .append("file_name").append(" VARCHAR,")
                .append("size").append(" BIGINT")
                .append(")");
        db.execSQL(sb.toString());
    }
}
