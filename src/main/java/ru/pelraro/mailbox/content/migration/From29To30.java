/*
 * Schema step that empties sessions, adds six VARCHAR columns to it, and then sets active_session
 * to NULL on every account.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "From29to30", level = Log.Level.V)
public class From29To30 implements Migration {

    private static final Log LOG = Log.forClass(From29To30.class);

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        try {
            // Rows are removed before the columns are added, so no existing session row is left
            // with empty values in the new columns.
            database.execSQL("DELETE FROM 'sessions';");
            for (String alterStmt : new String[] {
                    "ALTER TABLE 'sessions' ADD COLUMN signBounceMsg VARCHAR;",
                    "ALTER TABLE 'sessions' ADD COLUMN signMoveMsg VARCHAR;",
                    "ALTER TABLE 'sessions' ADD COLUMN signSentMsg VARCHAR;",
                    "ALTER TABLE 'sessions' ADD COLUMN tokenBounceMsg VARCHAR;",
                    "ALTER TABLE 'sessions' ADD COLUMN tokenMoveMsg VARCHAR;",
                    "ALTER TABLE 'sessions' ADD COLUMN tokenSentMsg VARCHAR;"})  {
                database.execSQL(alterStmt);
            }
            // Runs last, after sessions has been emptied and extended, and touches every accounts
            // row because there is no WHERE clause.
            database.execSQL("UPDATE 'accounts' SET active_session = NULL;");
        } catch (Throwable t) {
            throw t;
        }
    }
}
