/*
 * Its migrate does nothing with db. MigrationFactory maps version 57 to it, so upgrades through 57
 * continue.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Keeps the chain whole across version 58; no change of the stored data is known for this step.
 */
public class From57To58 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
    }
}
