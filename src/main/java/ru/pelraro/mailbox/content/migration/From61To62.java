/*
 * Moves the stored app version from the rating_dialog_appVersion preference to app_version,
 * writing 0 when the old key is absent, and removes both old keys; the database is not touched.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

public class From61To62 extends MigrationWithContext implements Migration {
    static final String PROPERTY_APP_VERSION_PREV_1 = "rating_dialog_appVersion";
    static final String PROPERTY_APP_VERSION_PREV_2 = "appVersion";

    public From61To62(Context context) {
        super(context);
    }


    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        long appVersion = prefs.getLong(PROPERTY_APP_VERSION_PREV_1, 0);
        // The put and both removals go through one editor, so commit stores them together.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_version", appVersion);
        editor.remove(PROPERTY_APP_VERSION_PREV_1);
        editor.remove(PROPERTY_APP_VERSION_PREV_2);
        editor.commit();
    }
}
