/*
 * Converts push-filter preferences from a JSON array string into a string set stored under the
 * same key. The per-account keys come from a PushFilterKeys built for each login in the accounts
 * table, followed by four fixed keys. Each key goes through stringPrefsToSet, which rewrites only
 * keys that hold a non-empty string.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.fragments.settings.FoldersPushFilterActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From53To54")
public class From53To54 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From53To54.class);

    public From53To54(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Each account has a main key and a reserved key, and both are converted. The logins come
        // from the accounts table, as the data manager has no accounts loaded while the database
        // upgrades.
        Cursor accounts = db.query("accounts", new String[]{"_id"}, null, null, null, null, null);
        try {
            // A fresh cursor sits before the first row, so moveToNext also visits the first
            // account; an empty table skips the loop entirely.
            while (accounts.moveToNext()) {
                FoldersPushFilterActivity.PushFilterKeys keys = new FoldersPushFilterActivity.PushFilterKeys(accounts.getString(0));
                stringPrefsToSet(prefs, keys.getKey());
                stringPrefsToSet(prefs, keys.getReservedKey());
            }
        } finally {
            accounts.close();
        }

        stringPrefsToSet(prefs, "push_filtration_social_set");
        stringPrefsToSet(prefs, "push_filtration_social_set_reserved");
        stringPrefsToSet(prefs, "push_filtration_coupon_set");
        stringPrefsToSet(prefs, "push_filtration_coupon_set_reserved");
    }

    private void stringPrefsToSet(SharedPreferences preferences, String key) {
        // Missing or empty values are left as they are. If a key already holds a set, getString
        // throws ClassCastException, so each key can be converted only once.
        String oldFormat = preferences.getString(key, "");
        if (!TextUtils.isEmpty(oldFormat)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(key, stringToSet(oldFormat));
            editor.commit();
        }
    }

    /**
     * Each element becomes its toString text: ["12","34"] gives {"12","34"}, and [5, 5] gives
     * {"5"} because duplicates collapse. Text that is not a JSON array fails in the constructor,
     * and the caught exception leaves the set empty, so an empty set is what gets stored.
     */
    private Set<String> stringToSet(String keysJson) {
        Set<String> filterKeySet = new HashSet<String>();
        try {
            JSONArray array = new JSONArray(keysJson);
            for (int i = 0; i < array.length(); i++) {
                filterKeySet.add(array.get(i).toString());
            }
        } catch (JSONException e) {}
        return filterKeySet;
    }
}
