/*
 * Rebuilds mail_message_content as From54To55 does, but repoints the three attachment tables at
 * the new content ids before dropping the old table. For each attachment, getNewMessageContentId
 * finds the old content row by the attachment's stored id and reads its _id.
 * getMessageContentRowId then finds the copy row with that _id and returns its new id. Attachments
 * whose content cannot be traced this way are deleted. The lookups read both the old table and the
 * copy, which is why the drop and rename come only after all three updateAttachments calls.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From54To55Fixed")
public class From54To55Fixed implements Migration {
    private static final Log LOG = Log.forClass(From54To55Fixed.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // The copy has the same columns as in From54To55, with id as a fresh autoincrement key and
        // a UNIQUE pair of account and _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_message_content_copy` (`to_list` VARCHAR , `account` VARCHAR , `attachlinks_duedate` VARCHAR , `attachlinks_group_id` VARCHAR , `copy` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `to` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `reply_to` VARCHAR , `hasHtml` INTEGER , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_unreaded` SMALLINT , UNIQUE (`account`,`_id`) ) ");

        logCount(db, "mail_message_content");
        // Copied rows get new ids, so every attachment link column still holds old ids after this
        // statement until updateAttachments rewrites them.
        db.execSQL("INSERT INTO mail_message_content_copy (to_list, attachlinks_duedate, attachlinks_group_id, copy, 'from', from_full, 'to', subject_re, subject_fwd, subject, let_body_html, let_body_plain, _id, next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, reply_to, hasHtml, date_full, is_replied, is_forwarded, is_flagged, is_unreaded,account) SELECT mail_message_content.to_list,          mail_message_content.attachlinks_duedate,   mail_message_content.attachlinks_group_id,  mail_message_content.copy, mail_message_content.`from`,           mail_message_content.from_full,            mail_message_content.`to`,                   mail_message_content.subject_re, mail_message_content.subject_fwd,      mail_message_content.subject,               mail_message_content.let_body_html,         mail_message_content.let_body_plain,mail_message_content._id,              mail_message_content.next_id,               mail_message_content.prev_id,               mail_message_content.quote_string,     mail_message_content.resent_comment,   mail_message_content.resent_date,           mail_message_content.resent_from,           mail_message_content.resent_to,mail_message_content.reply_all_cc,     mail_message_content.reply_all_to,          mail_message_content.reply_to,              mail_message_content.hasHtml, mail_message_content.date_full,        mail_message_content.is_replied,            mail_message_content.is_forwarded,          mail_message_content.is_flagged, mail_message_content.is_unreaded,      mail_message.account FROM mail_message_content INNER JOIN mail_message ON mail_message_content.id = mail_message.id;");
        logCount(db, "mail_message_content_copy");
        // Each attachment table names its link column differently, so the column name is passed
        // alongside the table name.
        updateAttachments(db, "mais_attachments", "mMessageContent_id");
        updateAttachments(db, "mais_attachlinks", "messageContent_id");
        updateAttachments(db, "mails_cloud_attachments", "messageContent");
        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE mail_message_content_copy RENAME TO mail_message_content;");
    }

    /**
     * Visits every row of tableName and either rewrites its link column to the new content id or
     * deletes the row. Rows are updated and deleted while the query cursor over the same table is
     * still open. Worked example: an attachment whose link holds 7 finds old content row id 7 with
     * _id "abc"; the copy row with _id "abc" has id 3, so the link becomes 3.
     */
    private void updateAttachments(SQLiteDatabase db, String tableName, String colMessageContentAlias) {
        Cursor wrongAttachments = null;
        try {
            wrongAttachments = db.rawQuery("SELECT * from " + tableName, null);
            if (wrongAttachments.moveToFirst()) {
                do {
                    String attachId = wrongAttachments.getString(wrongAttachments.getColumnIndex("_id"));
                    int rowId = getNewMessageContentId(db, wrongAttachments.getString(wrongAttachments.getColumnIndex(colMessageContentAlias)));
                    // -1 also comes back when the old content row exists but had no mail_message
                    // row, because the join left it out of the copy.
                    if (rowId == -1) {
                        // Can't find new message content id, remove attach
                        db.execSQL("DELETE FROM " + tableName + " WHERE _id = ?",
                                new String[] {attachId});
                    } else {
                        db.execSQL("UPDATE " + tableName +
                                        " SET " + colMessageContentAlias + " = ? WHERE _id = ?",
                                new String[] {String.valueOf(rowId), attachId});
                    }
                } while (wrongAttachments.moveToNext());
            }
        } finally {
            if (wrongAttachments != null) {
                wrongAttachments.close();
            }
        }
    }

    /**
     * Returns -1 when no old content row has the given id, or when the second lookup finds no copy
     * row; otherwise it returns the copy's id.
     */
    private int getNewMessageContentId(SQLiteDatabase db, String oldColMessageContent) {
        int result = -1;
        Cursor originalMessageContentCursor = null;

        try {
            originalMessageContentCursor = db.rawQuery("SELECT * from mail_message_content WHERE " +
                    "mail_message_content.id = ?", new String[] {String.valueOf(oldColMessageContent)});
            if (originalMessageContentCursor.moveToFirst()) {
                result = getMessageContentRowId(db, originalMessageContentCursor.getString(
                        originalMessageContentCursor.getColumnIndex("_id")));
            }
        } finally {
            if (originalMessageContentCursor != null) originalMessageContentCursor.close();
        }
        return result;
    }

    /**
     * The copy is searched by _id alone, not by account, so the first row with that _id supplies
     * the returned id; -1 means no row matched.
     */
    private int getMessageContentRowId(SQLiteDatabase db, String colId) {
        int result = -1;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT id from mail_message_content_copy WHERE " +
                    "mail_message_content_copy._id = ?", new String[] {String.valueOf(colId)});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("id"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Runs a count(*) query on the named table and closes the cursor in finally.
     */
    private void logCount(SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + table + ";", null);
            cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
