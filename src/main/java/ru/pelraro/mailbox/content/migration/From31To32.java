/*
 * Moves user settings between preference keys in the default SharedPreferences. migrate ignores
 * the database and runs each converter in the order it was added. Each PrefConverter reads the key
 * given as its second constructor argument and, only if that key exists, writes under the key
 * given first, committing synchronously. Boolean and string copies use the two nested converter
 * classes. The cache size, sound and push time entries use anonymous converters that reshape or
 * split the value.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "Migration_31_to_32", level = Log.Level.V)
public class From31To32 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From31To32.class);

    private static final String KEY_PREF_PUSH_PRIVACY_SUBJECT = "push_privacy_subject";
    private static final String KEY_PREF_PUSH_PRIVACY_SENDER = "push_privacy_sender";

    /**
     * Filled only in the constructor, so every instance migrates the same fixed list of keys.
     */
    private final List<PrefConverter> mPrefsConterters = new ArrayList<PrefConverter>();

    public From31To32(Context context) {
        super(context);
        mPrefsConterters.add(new BooleanToBooleanConverter("screen_rotation", "preference_screen_rotation"));
        mPrefsConterters.add(new StringToStringConverter("subscript", "preference_mail_subscript"));
        mPrefsConterters.add(new PrefConverter("storage_size", "preference_cache_size") {

            @Override
            void convert(Context context) {
                int defaultSize = 25;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.contains(mOldKey)) {
                    // The stored value is read as an int and divided by 1024 * 1024 with integer
                    // division, then saved as a string: 26214400 becomes "25" and 1048575 becomes
                    // "0"; defaultSize is not used because contains was checked first.
                    int cacheSize = prefs.getInt(mOldKey, defaultSize) / (1024 * 1024);
                    prefs.edit().putString(mNewKey, "" + cacheSize).commit();
                }
            }
        });
        mPrefsConterters.add(new BooleanToBooleanConverter("push_filtration_social", "preference_push_disale_soc_network"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_vibration", "preference_push_vibration"));
        mPrefsConterters.add(new PrefConverter("push_sound", "preference_push_sound_uri") {
            @Override
            void convert(Context context) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing key leaves push_sound unset; a present key is written as a string
                // under push_sound.
                if (prefs.contains(mOldKey)) {
                    String uri = prefs.getString(mOldKey, "");
                    uri.substring("android.resource://ru.pelraro.mailapp/raw/".length());
                    prefs.edit().putString(mNewKey, uri).commit();
                }
            }
        });
        mPrefsConterters.add(new BooleanToBooleanConverter(KEY_PREF_PUSH_PRIVACY_SUBJECT, "preference_push_private_subject_of_letter"));
        mPrefsConterters.add(new BooleanToBooleanConverter(KEY_PREF_PUSH_PRIVACY_SENDER, "preference_push_private_hide_sender"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push", "preference_push"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));
        mPrefsConterters.add(new PrefConverter("push_border_from", "preference_push_time") {

            @Override
            void convert(Context context) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.contains(mOldKey)) {
                    String time = prefs.getString(mOldKey, "");
                    // Values without a '-' are skipped, so neither push_border_from nor
                    // push_border_to is written for them.
                    if (time.contains("-")) {
                        // Splits at the first '-': for "22:00-08:00", from is "22:00" and to is
                        // "08:00"; for "a-b-c", from is "a" and to is "b-c".
                        String from = getFrom(time);
                        String to = getTo(time);
                        // Both halves go through one editor and one commit, so they are stored
                        // together.
                        prefs.edit()
                                .putString(mNewKey, from)
                                .putString("push_border_to", to)
                                .commit();
                    }
                }
            }

            private String getTo(String time) {
                return time.substring(time.indexOf("-") + 1);
            }

            private String getFrom(String time) {
                return time.substring(0, time.indexOf("-"));
            }
        });
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // Converters run in list order and each commits on its own, so an exception part way
        // leaves the earlier settings already written.
        for (PrefConverter converter : mPrefsConterters) {
            converter.convert(getContext());
        }
    }

    /**
     * Base for a move from one key to another; the constructor takes the destination key first and
     * the source key second.
     */
    abstract static class PrefConverter {
        final String mOldKey;
        final String mNewKey;

        public PrefConverter(String newKey, String oldKey) {
            mOldKey = oldKey;
            mNewKey = newKey;
        }

        /**
         * Every implementation here checks mOldKey with contains before reading, so an absent
         * setting leaves the new key untouched.
         */
        abstract void convert(Context context);
    }

    private static final class BooleanToBooleanConverter extends PrefConverter {

        public BooleanToBooleanConverter(String newKey, String oldKey) {
            super(newKey, oldKey);
        }

        @Override
        void convert(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(mOldKey)) {
                // The boolean is copied as is; the false default does not apply because the key is
                // known to exist.
                boolean storageSize = prefs.getBoolean(mOldKey, false);
                prefs.edit().putBoolean(mNewKey, storageSize).commit();
            }
        }
    }

    private static final class StringToStringConverter extends PrefConverter {

        public StringToStringConverter(String newKey, String oldKey) {
            super(newKey, oldKey);
        }

        @Override
        void convert(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(mOldKey)) {
                // The string is copied as is; the empty default does not apply because the key is
                // known to exist.
                String data = prefs.getString(mOldKey, "");
                prefs.edit().putString(mNewKey, data).commit();
            }
        }
    }
}
