/*
 * Builds the main settings screen from the preference XML and refreshes the push preference
 * summary on each resume. It reacts to one preference change: flipping "addressbook_sync" starts
 * SystemContactsManagerService with an action that turns merging of local contacts on or off.
 */
package ru.pelraro.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.my.mail.R;

import ru.pelraro.syncadapter.SystemContactsManagerService;

public class SettingsActivity extends BaseSettingsActivity {

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before initSettingsItems and onResume run, since
        // updatePushSummary looks up the "push" preference and findPreference would return null
        // without it.
        addPreferencesFromResource(R.xml.preference);
        initSettingsItems();
        setupListeners();
    }

    protected void initSettingsItems() {
        initGeneralSettings();
        initNotificationSettings();
        initSyncSettings();
        initSecuritySettings();
        initAboutSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
    }

    private void refreshOnResume() {
        updatePushSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("addressbook_sync")) {
            updateContactsSync(sharedPreferences);
        }
    }

    private void updateContactsSync(SharedPreferences sharedPreferences) {
        // The resource default applies only while the key has never been written; true selects the
        // enable action and false the disable action.
        final String action = sharedPreferences.getBoolean("addressbook_sync",
                getResources().getBoolean(R.bool.prefs_addressbook_sync)) ?
                "enable_merge_local_contacts" :
                "disable_merge_local_contacts";
        startService(new Intent(this, SystemContactsManagerService.class).setAction(action));
    }

    private void updatePushSummary() {
        Preference push = findPreference("push");
        // An unset "push" value counts as true.
        push.setSummary(getPushSummary(getPreferenceScreen().getSharedPreferences().
                getBoolean("push", true), this));
    }
}
