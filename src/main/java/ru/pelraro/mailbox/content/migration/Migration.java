/*
 * MigrationFactory hands out either a single step or a MigrationComposite through this type.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * One database upgrade step, or a chain of them.
 */
public interface Migration {

    void migrate(SQLiteDatabase db) throws SQLException;
}
