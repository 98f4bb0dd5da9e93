/*
 * Runs each added migration against the same database, in the order it was added; an exception
 * from one stops the ones after it.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class MigrationComposite implements Migration{
    private final Collection<Migration> childs = new ArrayList<Migration>();

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        for (Migration child : childs) {
            child.migrate(db);
        }
    }
    public void addChild(Migration child){
        childs.add(child);
    }
}
