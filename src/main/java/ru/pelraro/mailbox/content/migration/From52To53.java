/*
 * Resets the attachment prefetch setting: a stored WIFI becomes NEVER, and any other value is left
 * unchanged.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From52To53")
public class From52To53 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From52To53.class);

    public From52To53(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key falls back to "NEVER", which valueOf accepts. A stored string that names
        // no PrefetchAttach constant makes valueOf throw IllegalArgumentException, which fails
        // this step.
        BaseSettingsActivity.PrefetchAttach prefetchAttach = BaseSettingsActivity.PrefetchAttach.valueOf(prefs.getString("prefs_key_prefetch_attach", "NEVER"));
        if (prefetchAttach == BaseSettingsActivity.PrefetchAttach.WIFI) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putString(
                            "prefs_key_prefetch_attach",
                            "NEVER").commit();
        }
    }
}
