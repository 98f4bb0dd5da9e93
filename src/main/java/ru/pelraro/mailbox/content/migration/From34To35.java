/*
 * Converts the stored start and end times of the push window into one encoded long per preference,
 * then runs the settings consolidation helpers for each platform group. Both times go through
 * upgradeTimePreference, which accepts either an "HH:MM" string or a millisecond timestamp. If any
 * step throws, both old time keys are removed.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.Calendar;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.TimePreference;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "Migration_34_to_35")
public class From34To35 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From34To35.class);

    /**
     * Keys read on API 14 and later; both branches of upgradeTimePreference write the converted
     * value back under these names.
     */
    private static final String PREF_FROM = "push_border_from";

    private static final String PREF_TO = "push_border_to";

    /**
     * Keys read below API 14 instead; they are only read here, never written.
     */
    private static final String PREF_FROM_UPDATED = "push_border_start";

    private static final String PREF_TO_UPDATED = "push_border_end";

    public From34To35(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            upgradeTimePreference(prefs, PREF_FROM, PREF_FROM_UPDATED);
            upgradeTimePreference(prefs, PREF_TO, PREF_TO_UPDATED);

            BaseSettingsActivity.consolidatePreferencesGB(getContext());
            BaseSettingsActivity.consolidatePreferencesHC(getContext());
            BaseSettingsActivity.consolidatePreferencesICS(getContext());
        } catch (Throwable e) {
            // Any Throwable lands here, including one from a consolidation call, and removes both
            // time keys.
            PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit().remove(PREF_FROM).remove(PREF_TO).commit();
        }
    }

    protected void upgradeTimePreference(SharedPreferences prefs, String oldPrefName, String newPrefName) {
        // Below API 14 the value is read from the new key name, but it is still stored under the
        // old one.
        final String prefNameToCheck = Build.VERSION.SDK_INT >= 14 ? oldPrefName : newPrefName;
        if (prefs.contains(prefNameToCheck)) {
            try {
                String timeStr = prefs.getString(prefNameToCheck, null);
                // Example: "09:30" splits at the colon into 9 and 30, which are passed to
                // encodeTime.
                if (!TextUtils.isEmpty(timeStr)) {
                    // 09:00
                    long time = TimePreference.encodeTime(Integer.parseInt(getHours(timeStr)), Integer.parseInt(getMinutes(timeStr)));
                    prefs.edit().putLong(oldPrefName, time).commit();
                }
            } catch (ClassCastException e) {
                // stored as a long timestamp
                Long time = prefs.getLong(prefNameToCheck, 0);
                // Reached when the key holds a non-String value, because getString then throws
                // ClassCastException. The value is read as milliseconds and reduced to the local
                // hour and minute; a timestamp at 07:15 local time encodes 7 and 15.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(time);
                time = TimePreference.encodeTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                prefs.edit().putLong(oldPrefName, time).commit();
            }
        }
    }

    /**
     * Returns everything after the first colon. Without a colon indexOf gives -1, so the whole
     * string is returned.
     */
    private String getMinutes(String timeStr) {
        return timeStr.substring(timeStr.indexOf(":") + 1);
    }

    /**
     * Returns everything before the first colon. Without a colon substring(0, -1) throws, and the
     * catch in migrate handles it.
     */
    private String getHours(String timeStr) {
        return timeStr.substring(0, timeStr.indexOf(":"));
    }
}
