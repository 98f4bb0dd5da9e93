/*
 * Reconciles each account's type between the accounts table and the Android AccountManager. Each
 * account is looked up by its _id under a fixed account type. The manager is fetched once in the
 * constructor and shared by every per-row updateType call. Which side is overwritten depends on
 * which value is empty and whether they differ, and each change is reported through Flurry.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From55To56")
public class From55To56 extends MigrationWithContext implements Migration {
    private static final Log LOG = Log.forClass(From55To56.class);

    private AccountManager mAccountManager;

    protected From55To56(Context context) {
        super(context);
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        Cursor result = null;

        try {
            // Get all accounts and sync their types between the database and the account manager
            result = db.query("accounts", null, null, null, null, null, null);
            // The null check guards the loop, and each row is handled while the cursor stays open
            // on it.
            while (result != null && result.moveToNext()) {
                updateType(db, result);
            }
        } finally {
            if (result != null) result.close();
        }
    }

    private void updateType(SQLiteDatabase db, Cursor result) {
        String accountID = result.getString(result.getColumnIndex("_id"));
        String typeFromDb = result.getString(result.getColumnIndex("type"));
        Account dbAccount = new Account(accountID, "com.my.mail");
        String accType = mAccountManager.getUserData(dbAccount, "type");
        ContentValues cv = new ContentValues();

        // Worked cases: table empty and manager "X" sets the table to X; table "A" and manager "B"
        // sets the table to B, so the manager wins a disagreement. Table "A" with a null manager
        // value writes A into the manager. Both empty, or both null, write the default type to
        // both sides. Equal values change nothing.
        if (((TextUtils.isEmpty(typeFromDb)) && (!TextUtils.isEmpty(accType))) ||
                (accType != null && !accType.equals(typeFromDb))) {
            cv.put("type", accType);
            db.update("accounts", cv, "_id=?", new String[]{ accountID });
            Flurry.sendAccountTypeChangedInDb(typeFromDb, accType);
        } else if ((!TextUtils.isEmpty(typeFromDb)) && TextUtils.isEmpty(accType)) {
            mAccountManager.setUserData(dbAccount, "type", typeFromDb);
            Flurry.sendAccountTypeRestoredInAccountManager(typeFromDb);
        } else if ((TextUtils.isEmpty(typeFromDb)) && (TextUtils.isEmpty(accType))) {
            // The default type is stored as the toString text of Authenticator.Type.DEFAULT, in
            // both the table and the AccountManager.
            String accountType = Authenticator.Type.DEFAULT.toString();
            cv.put("type", accountType);
            db.update("accounts", cv, "_id=?", new String[]{ accountID });
            mAccountManager.setUserData(dbAccount, "type", accountType);
            Flurry.sendAccountTypeSetToDefault();
        }
    }
}
