package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.sql.SQLException;

import ru.pelraro.fragments.settings.SubscriptPreference;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From41To42")
public class From41To42 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From41To42.class);

    public From41To42(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String subScript = prefs.getString("subscript", getContext().getString(R.string.default_subscript));
        // if user had changed the default subscript we must update it in the all accounts distinctly
        if (!subScript.equals(getContext().getString(R.string.default_subscript))) {
            setSubscriptForAllAccounts(subScript, getContext(), db);
        }

        // add snippet column and purge messages
        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");
        // Deleting every message leaves existing rows without an empty snippet, and the messages
        // load again later.
        db.execSQL("DELETE FROM 'mail_message';");
    }

    private void setSubscriptForAllAccounts(String subScript, Context context, SQLiteDatabase db) {
        // Each account gets its own key, built from its login, that holds the same subscript
        // value. The logins come from the accounts table, as the data manager has no accounts
        // loaded while the database upgrades.
        for (String login : From41To43.getAllAccounts(db)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            prefs.edit().putString(SubscriptPreference.buildPrefKey(login), subScript).commit();
        }
    }
}
