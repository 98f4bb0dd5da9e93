/*
 * Adds an order_index column to filters_table; existing filters hold NULL there until an index is
 * written.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From44To45")
public class From44To45 implements Migration {

    private static final Log LOG = Log.forClass(From44To45.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE 'filters_table' add column order_index SMALLINT;");
    }
}
