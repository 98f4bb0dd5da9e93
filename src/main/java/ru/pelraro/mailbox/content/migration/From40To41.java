/*
 * Sets the tutorial_edit_menu_key flag to true in the default shared preferences; the database is
 * not touched. commit writes synchronously, so the flag is stored before the upgrade moves on.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From40To41")
public class From40To41 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From40To41.class);

    public From40To41(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean("tutorial_edit_menu_key", true).commit();
    }
}
