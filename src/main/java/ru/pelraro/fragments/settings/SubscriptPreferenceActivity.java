/*
 * Shows one editable preference per mail account on the "subscript_screen" screen loaded from XML.
 * Each one is a SubscriptPreference whose key SubscriptPreference.buildPrefKey derives from the
 * account login.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SubscriptPreferenceActivity extends BaseSettingsActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.subscript_preference);
        setTitle(R.string.mapp_set_other_subscript);
        initAccountPreferences();
    }

    protected void initAccountPreferences() {
        PreferenceScreen subscriptScreen = (PreferenceScreen) findPreference("subscript_screen");
        MailApplication mailApplication = (MailApplication) getApplicationContext();
        // Preferences are added in the order getAccounts returns them; with no accounts the screen
        // keeps only what the XML declares.
        for (MailboxProfile account : mailApplication.getDataManager().getAccounts()) {
            Preference accountPreference = createAccountPreference(account);
            subscriptScreen.addPreference(accountPreference);
        }
    }

    private Preference createAccountPreference(MailboxProfile account) {
        EditTextPreference accountPreference = new SubscriptPreference(this, account.getLogin());
        // The login serves as the title, the dialog title and the source of the key.
        accountPreference.setTitle(account.getLogin());
        accountPreference.setKey(SubscriptPreference.buildPrefKey(account.getLogin()));
        accountPreference.setDialogTitle(account.getLogin());
        return accountPreference;
    }

}
