/*
 * Copies each account's order number and active session from the accounts table onto the matching
 * system account of the mail type, as user data and an auth token. Rows are read in _id order. A
 * row with no matching system account changes nothing.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From36To37")
public class From36To37 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From36To37.class);

    public From36To37(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // copy the order number of each account into the Account Manager
        updateAccounts(db, getContext());
    }

    private void updateAccounts(SQLiteDatabase db, Context context) {
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    updateOrder(context,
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
     * Scans every system account of the mail type and updates each one whose name equals the
     * login. The scan repeats for every row, so the cost grows with rows times accounts.
     */
    static void updateOrder(Context ctx, String login, String password, int order, String session) {
        final AccountManager accountManager = AccountManager.get(ctx);
        final Account accounts[] = accountManager.getAccountsByType("com.my.mail");
        for (Account account : accounts) {
            if (account.name.equals(login)) {
                accountManager.setUserData(account, "order_number", String.valueOf(order));
                accountManager.setAuthToken(account, "ru.pelraro", session); // set auth token
            }
        }
    }
}
