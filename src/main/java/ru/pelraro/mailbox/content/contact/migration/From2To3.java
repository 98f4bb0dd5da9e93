/*
 * Upgrades the contacts table from version 2 to 3. It rebuilds the table as contact_new, which
 * adds a lastname column and a UNIQUE constraint on account and email. It then copies the rows
 * across and renames the new table, with each statement run in array order through execSQL.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From2To3 Contacts DB")
class From2To3 implements Migration {
    private static final Log LOG = Log.forClass(From1To2.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        updateContactTable(db);
    }

    private void updateContactTable(SQLiteDatabase db) {
        // lastname is added to the old table before the copy so that the INSERT … SELECT can name
        // it, and its values arrive as null. The copy keeps each _id. Old rows sharing an account
        // and email make the INSERT fail under the UNIQUE constraint. The old table is dropped
        // first so that the rename can take the name contact.
        final String[] queries = new String[] {
                "CREATE TABLE IF NOT EXISTS `contact_new` (" +
                "`account` VARCHAR " +
                ", `_data` VARCHAR " +
                ", `email` VARCHAR " +
                ", `email_words` VARCHAR " +
                ", `display_name` VARCHAR " +
                ", `lastname` VARCHAR " +
                ", `name` VARCHAR " +
                ", `name_words` VARCHAR " +
                ", `_id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `priority` INTEGER " +
                ", UNIQUE (`account`,`email`) " +
                ");",
                "ALTER TABLE 'contact' add column `lastname` VARCHAR;",
                "INSERT INTO contact_new (_id, account, _data, email, email_words, display_name, lastname, name, " +
                "name_words, priority) SELECT _id, account, _data, email, email_words, display_name, lastname, name, " +
                "name_words, priority FROM contact;",
                "DROP TABLE contact;",
                "ALTER TABLE contact_new RENAME TO contact;"
        };
        for (String query : queries) {
            db.execSQL(query);
        }
    }
}
