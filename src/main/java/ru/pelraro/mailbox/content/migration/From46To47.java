/*
 * Rebuilds accounts so it keeps only _id, type, order_number and unread_count. Rows are copied out
 * to a temporary backup table, the table is dropped and recreated, and the rows are copied back.
 * Every other column, such as password and active_session, is lost.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From46To47")
public class From46To47 implements Migration {

    private static final Log LOG = Log.forClass(From46To47.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // A temporary table lives only on this connection; it is dropped once its rows are copied
        // back.
        db.execSQL("create temporary table accounts_backup(_id, type, order_number, unread_count);");
        db.execSQL("insert into accounts_backup select _id, type, order_number, unread_count from accounts;");
        db.execSQL("drop table accounts;");
        // The recreated columns have no declared types, so they take SQLite's default affinity.
        db.execSQL("create table accounts(_id, type, order_number, unread_count);");
        db.execSQL("insert into accounts select _id, type, order_number, unread_count from accounts_backup;");
        db.execSQL("drop table accounts_backup;");
    }
}
