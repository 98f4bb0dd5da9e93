/*
 * Marks every system account of the mail type as syncable for the mailbox content authority and
 * turns on its automatic sync. The database is not touched; only account sync settings change.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.util.log.Log;

public class From38To39 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From38To39.class);

    public From38To39(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        final AccountManager am = AccountManager.get(getContext());
        final Account[] accounts = am.getAccountsByType("com.my.mail");

        for (Account account : accounts) {
            // A value of 1 means syncable, as opposed to 0 for not syncable or a negative value
            // for unknown.
            ContentResolver.setIsSyncable(account, "com.my.mailbox.content", 1);
            ContentResolver.setSyncAutomatically(account, "com.my.mailbox.content", true);
        }
    }
}
