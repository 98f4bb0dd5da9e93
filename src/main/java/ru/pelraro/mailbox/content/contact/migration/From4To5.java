/*
 * Upgrades the contacts database from version 4 to 5 by deleting every row of contact_phone. The
 * table itself and all other tables are kept.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Log;

public class From4To5 implements Migration {
    private static final Log LOG = Log.forClass(From4To5.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        final String[] queries = new String[] {
                "DELETE FROM 'contact_phone';",
        };
        for (String query : queries) {
            db.execSQL(query);
        }
    }
}
