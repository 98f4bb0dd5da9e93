/*
 * Shows the storage settings screen and wires its "storage_reset" preference to clear cached mail
 * data in two steps. First the database cache is cleared on a background thread, then the data
 * manager's in-memory cache is cleared on the main thread once that finishes.
 */
package ru.pelraro.fragments.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MailStorePreference extends BaseSettingsActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mail_storage_preference);
        setTitle(R.string.mapp_set_cache);
        bindResetButton();
    }

    protected void bindResetButton(){
        findPreference("storage_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returns false, so the click is not reported as handled.
                RequestArbitor.executeTask(new ClearCacheTask(), new Void[]{});
                return false;
            }
        });
    }

    private final class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        final CommonDataManager cacheManager;

        {
            // Taken when the task is constructed, on the thread that handled the click, before the
            // task runs.
            cacheManager = ((MailApplication) getApplication()).getDataManager();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return clearDbCache(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            clearManagerCache(aVoid);
        }

        /**
         * Runs inside doInBackground and always returns null.
         */
        protected Void clearDbCache(Void... params) {
            final SqliteHelper baseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(MailStorePreference.this, "com.my.mailbox.content");
            baseHelper.clearCache();
            return null;
        }

        /**
         * Runs inside onPostExecute, so the in-memory cache is cleared only after the database
         * cache.
         */
        protected void clearManagerCache(Void aVoid) {
            cacheManager.clearCache();
        }
    }
}
