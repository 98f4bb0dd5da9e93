/*
 * Rebuilds the mail_message_content table with a fixed set of columns and drops every other column
 * the old table had. A new table is created, the listed columns are copied over from the old one,
 * the old table is dropped, and the new table takes its name.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From60To61")
public class From60To61 extends MigrationWithContext implements Migration {
	private static final Log LOG = Log.forClass(From60To61.class);

	protected From60To61(Context context) {
		super(context);
	}
	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		deleteUnusedColumndsFromTable(db, MailMessageContent.class);
	}

	private void deleteUnusedColumndsFromTable(SQLiteDatabase db, Class contentClass) throws SQLException {
		String sourceTable = "mail_message_content";
		String tempTableRenamed = "mail_message_content"+"_and"+"mail_3670";
		// id stays the AUTOINCREMENT primary key and (account, _id) stays unique; a plain INSERT
		// that breaks either constraint aborts the copy.
		db.execSQL("CREATE TABLE IF NOT EXISTS `" + tempTableRenamed
				+ "` (`to_list` VARCHAR , `account` VARCHAR , `attachlinks_duedate` VARCHAR , `attachlinks_group_id` VARCHAR , `copy` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `to` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `hasHtml` INTEGER , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_unreaded` SMALLINT , UNIQUE (`account`,`_id`) ) ");
		String fieldsList = fieldsList();
		// One column list names both the target and the source columns, so values move by name,
		// and every listed column must exist in the old table or the SELECT fails. Copying id
		// keeps each row's primary key.
		String migrateScript = "INSERT INTO " + tempTableRenamed + " (" +
				fieldsList +") SELECT " +
				fieldsList + " FROM " +
				sourceTable + ";";
		db.execSQL(migrateScript);
		// The drop has to come before the rename, because the name stays taken until then.
		db.execSQL("DROP TABLE " + sourceTable + ";");
		db.execSQL("ALTER TABLE " + tempTableRenamed + " RENAME TO " + sourceTable + ";");
	}
	private String fieldsList(){
		return "`to_list`, `account`, `attachlinks_duedate`, `attachlinks_group_id`, `copy`, `from`, `from_full`, `to`, `subject_re`, `subject_fwd`, `subject`, `let_body_html`, `let_body_plain`, `_id`, `reply_to`, `next_id`, `prev_id`, `quote_string`, `resent_comment`, `resent_date`, `resent_from`, `resent_to`, `reply_all_cc`, `reply_all_to`, `hasHtml`, `date_full`, `is_replied`, `is_forwarded`, `is_flagged`, `id`, `is_unreaded`";
	}
}
