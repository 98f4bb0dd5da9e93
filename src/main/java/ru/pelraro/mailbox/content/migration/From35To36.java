/*
 * Adds a show_thumbnail column to the attachments table and empties stored message contents and
 * attachments. It then registers every row of the accounts table as a system account. Each account
 * gets its password, order number and auth token, has contacts sync turned on, and gets a manual
 * contacts sync requested through the application's data manager. The context must be the
 * MailApplication instance, because the last step casts it.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.sql.SQLException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.AccountBuilder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "Migration_35_to_36")
public class From35To36 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From35To36.class);

    public From35To36(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE 'mais_attachments' ADD COLUMN show_thumbnail BOOLEAN;");

        //purge all loaded emails. Database structure has changed.
        db.execSQL("DELETE FROM 'mail_message_content';");
        db.execSQL("DELETE FROM 'mais_attachments';");

        addAccountsToSystem(db, getContext());
    }

    private void addAccountsToSystem(SQLiteDatabase db, Context context) {
        Cursor cursor = null;
        try {
            // Rows come in _id order; with an empty table moveToFirst returns false and nothing is
            // registered.
            cursor = db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    addAccountToAccountManager(context,
                        cursor.getString(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("password")),
                        cursor.getInt(cursor.getColumnIndex("order_number")),
                        cursor.getString(cursor.getColumnIndex("active_session")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The login becomes the account name and the session becomes the auth token under the
     * "ru.pelraro" token type.
     */
    void addAccountToAccountManager(Context ctx, String login, String password, int order, String session) {
        final AccountManager accountManager = AccountManager.get(ctx);
        final Account account = new Account(login, "com.my.mail");
        final AccountBuilder accountBuilder = new AccountBuilder(accountManager, account, password);
        // The order goes in as a string, since account user data holds only strings.
        accountBuilder.withUserData("order_number", String.valueOf(order));

        accountBuilder.commit(); // add account to the system
        accountManager.setAuthToken(account, "ru.pelraro", session); // set auth token
        ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
        final Bundle b = new Bundle();
        // SYNC_EXTRAS_MANUAL marks the request as user-initiated, so it runs even when automatic
        // sync settings would hold it back.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ((MailApplication) getContext()).getDataManager().requestSync(account, "com.android.contacts", b);
    }
}
