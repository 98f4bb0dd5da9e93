/*
 * Upgrades the contacts database from version 3 to 4 by creating the contact_phone table. That
 * table holds an auto-increment _id, a contact reference, a type and a phone number.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From3To4 Contacts DB")
class From3To4 implements Migration {
    private static final Log LOG = Log.forClass(From1To2.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        updateContactTable(db);
    }

    private void updateContactTable(SQLiteDatabase db) {
        // IF NOT EXISTS leaves an existing contact_phone table untouched, so this step does not
        // fail when the table is already there.
        final String[] queries = new String[] {
                "CREATE TABLE IF NOT EXISTS `contact_phone` (" +
                "`_id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `contact` BIGINT " +
                ", `type` INTEGER " +
                ", `phone_number` VARCHAR " +
                ");"
        };
        for (String query : queries) {
            db.execSQL(query);
        }
    }
}
