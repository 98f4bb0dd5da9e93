/*
 * Drops mail_message_content and recreates it empty with `id` as primary key, then empties the
 * attachments table so no attachment row is left for the discarded contents. IF EXISTS lets the
 * drop succeed when the table is absent.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From42To43")
public class From42To43 implements Migration {

    private static final Log LOG = Log.forClass(From42To43.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // recreate the message content table from scratch
        db.execSQL("DROP TABLE IF EXISTS mail_message_content;");

        // The column list matches the table that From41To43 builds, so the content table has the
        // same schema whichever step last built it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_message_content` (`to_list` VARCHAR , `copy` VARCHAR , `to` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `is_unreaded` SMALLINT , `id` INTEGER , `hasHtml` INTEGER , PRIMARY KEY (`id`) ) ");

        // purge attachments of the dropped contents
        db.execSQL("DELETE FROM 'mais_attachments';");
    }
}
