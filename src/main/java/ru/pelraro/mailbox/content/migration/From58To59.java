/*
 * Clears the google_archive preference, adds a last_message_id column to the folder table, and
 * fills that column for each folder with the highest message _id stored for the folder and its
 * account. migrate walks the accounts table and hands each account id to UpdateLastMessageID. That
 * helper lists the account's folders first, then runs one MAX query on mail_message and at most
 * one UPDATE per folder. The column has to be added before any update runs, because the UPDATE
 * statements name it.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From58To59")
public class From58To59 extends MigrationWithContext implements Migration {
    private static final Log LOG = Log.forClass(From58To59.class);

    protected From58To59(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // commit writes the preference synchronously, so the flag is stored before the schema
        // change starts.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("google_archive", false).commit();
        // Existing rows get NULL here; only folders that have messages are filled in below.
        db.execSQL("ALTER TABLE 'folder' add column 'last_message_id' VARCHAR;");
        UpdateLastMessageID updateLastMessageID = new UpdateLastMessageID(db);
        // One pass per account of the accounts table (the data manager has no accounts loaded while
        // the database upgrades); with no accounts the new column stays NULL in every row.
        Cursor accounts = db.query("accounts", new String[]{"_id"}, null, null, null, null, null);
        try {
            while (accounts.moveToNext()) {
                updateLastMessageID.update(accounts.getString(0));
            }
        } finally {
            accounts.close();
        }
    }

    /**
     * Holds the one database handle that every query and update in this pass goes through.
     */
    private static class UpdateLastMessageID {
        private final SQLiteDatabase database;

        private UpdateLastMessageID(SQLiteDatabase db) {
            database = db;
        }

        public void update(String account) {
            for (Long id : getAllFoldersId(account)) {
                String maxMessageID = getMaxMessageId(id, account);
                updateFolderMaxMessageId(id, account, maxMessageID);
            }
        }

        private void updateFolderMaxMessageId(Long folderId, String account, String messageId) {
            // A folder with no messages gives a NULL maximum, and this guard skips the UPDATE so
            // its column stays NULL.
            if (messageId != null) {
                database.execSQL("UPDATE 'folder' SET 'last_message_id' = ? WHERE _id = ? AND account = ? ;",
                        new Object[]{messageId, folderId, account});
            }
        }

        private String getMaxMessageId(Long mFolder, String account) {
            Cursor cursor = null;
            String maxID = null;
            try {
                String[] columns = {"MAX(_id)"};
                cursor = database.query("mail_message", columns, "mFolder = ? AND account = ?", new String[]{String.valueOf(mFolder), account}, null, null, null);
                // An aggregate without GROUP BY returns one row even when no message matches, so
                // moveToFirst succeeds and getString yields null in that case.
                if (cursor.moveToFirst()) {
                    maxID = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return maxID;
        }

        private ArrayList<Long> getAllFoldersId(String account) {

            Cursor cursor = null;
            ArrayList<Long> folders = new ArrayList<>();
            try {
                // All ids are read and this cursor is closed before update starts writing to the
                // folder table; an account with no folders gives an empty list and no updates.
                cursor = database.query("folder", new String[]{"_id"}, "account=?", new String[]{account}, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        folders.add(cursor.getLong(cursor.getColumnIndex("_id")));

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return folders;
        }

    }
}
