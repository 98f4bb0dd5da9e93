/*
 * Makes no schema change: it only removes one key from the app's default shared preferences.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From49To50")
public class From49To50 extends MigrationWithContext implements Migration {
    private static final Log LOG = Log.forClass(From49To50.class);

    protected From49To50(final Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        try {
            // commit() writes synchronously, so the key is gone from disk before migrate returns;
            // removing a key that was never set changes nothing.
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().remove("ru.pelraro.preference_scheme_new_mail_api").commit();
        } finally {
        }
    }
}
