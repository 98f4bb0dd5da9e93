/*
 * Adds a type column to the accounts table and sets it to 'DEFAULT' on every existing row, so no
 * existing account is left with a NULL type.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From37To38")
public class From37To38 implements Migration {

    private static final Log LOG = Log.forClass(From37To38.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE 'accounts' add column type VARCHAR;");
        db.execSQL("UPDATE 'accounts' SET type = 'DEFAULT';");
    }
}
