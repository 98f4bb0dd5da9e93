/*
 * Removes two keys from the default shared preferences, using a separate editor and a synchronous
 * commit for each. Removing a key that is absent changes nothing, and the database handle is not
 * used.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From45To46")
public class From45To46 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From45To46.class);

    public From45To46(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        PreferenceManager.getDefaultSharedPreferences(getContext())
            .edit().remove("ru.pelraro.preference_scheme_push")
            .commit();
        PreferenceManager.getDefaultSharedPreferences(getContext())
            .edit().remove("ru.pelraro.preference_scheme_avatar")
            .commit();
    }
}
