/*
 * Upgrades the mail database from schema 47 to 48. It builds three SQL statements: a new
 * attachment-link table and two added columns on mail_message_content. It then clears the cached
 * attachment previews kept under "attach_preview" and runs the statements in order, using the
 * context held by MigrationWithContext.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From47To48")
public class From47To48 extends MigrationWithContext implements Migration {

	private static final Log LOG = Log.forClass(From47To48.class);

	public From47To48(Context context) {
		super(context);
	}

	/* (non-Javadoc)
	 * @see ru.pelraro.mailbox.content.migration.Migration#migrate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {

		// _id is the autoincrement key, and messageContent_id holds the integer id of a message
		// content row, which From54To55Fixed later rewrites. There is no IF NOT EXISTS, so execSQL
		// throws if mais_attachlinks is already present.
		StringBuilder sb = new StringBuilder("create table ").append("mais_attachlinks")
				.append("(")
				.append("content_type").append(" VARCHAR,")
				.append("download_link").append(" VARCHAR,")
				.append("duedate").append(" VARCHAR,")
				.append("file_id").append(" BIGINT,")
				.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append("messageContent_id").append(" INTEGER,")
				.append("name").append(" VARCHAR,")
				.append("size").append(" BIGINT,")
				.append("static_file").append(" VARCHAR")
				.append(")");

		StringBuilder sbB = new StringBuilder();
		sbB.append("ALTER TABLE ").append("mail_message_content").append(" ADD COLUMN ")
				.append("attachlinks_group_id").append(" VARCHAR;");

		StringBuilder sbС = new StringBuilder();
		sbС.append("ALTER TABLE ").append("mail_message_content").append(" ADD COLUMN ")
				.append("attachlinks_duedate").append(" VARCHAR;");

		// The preview cache is cleared before any statement runs, so it stays cleared even when
		// one of the execSQL calls below throws.
		AttachPreviewCache.clearPreferences(getContext(), "attach_preview");

		db.execSQL(sb.toString());
		db.execSQL(sbB.toString());
		db.execSQL(sbС.toString());
	}
}
