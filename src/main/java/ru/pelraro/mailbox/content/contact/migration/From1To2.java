/*
 * Upgrades the contacts table from version 1 to 2 by adding the email_words and name_words columns
 * and then filling them for every existing row. The columns must be added first, because
 * setEmailAndNameWords writes to them. It reads each contact and derives both word values through
 * Contact. It then issues one update per row, keyed by _id.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From1To2 Contacts DB")
class From1To2 implements Migration {

    private static final Log LOG = Log.forClass(From1To2.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        final String[] queries = new String[] {
                "ALTER TABLE contact ADD COLUMN email_words STRING;",
                "ALTER TABLE contact ADD COLUMN name_words STRING;"
        };
        for (String query : queries) {
            db.execSQL(query);
        }
        setEmailAndNameWords(db);
    }

    private void setEmailAndNameWords(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Reads all columns of every contact, ordered by _id. An empty table skips the loop,
            // because moveToFirst returns false.
            cursor = db.query("contact", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String emailWords = Contact.getEmailWords(cursor.getString(cursor.getColumnIndex("email")));
                    // The name words come from the display name, as Contact derives them; it falls
                    // back to the email where the contact has no name.
                    String nameWords = Contact.getNameWords(Contact.getDisplayName(cursor.getString(cursor.getColumnIndex("email")),
                            cursor.getString(cursor.getColumnIndex("name")), null,
                            cursor.getString(cursor.getColumnIndex("display_name"))));
                    updateContactFilteringWords(db, contactId, emailWords, nameWords);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is released even when a column lookup or an update throws. It stays null
            // only if the query itself failed.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private void updateContactFilteringWords(SQLiteDatabase db, long contactId,
                                             String emailWords, String nameWords) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("email_words", emailWords);
        contentValues.put("name_words", nameWords);
        // Targets the single row with this _id; the id is written into the where clause as a
        // quoted literal rather than as a bound argument.
        db.update("contact", contentValues, "_id='" + contactId + "'", null);
    }
}
