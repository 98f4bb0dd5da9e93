/*
 * Shows the push notification time preferences under their screen title.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import com.my.mail.R;

public class PushTimeSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_time_preference);
        setTitle(R.string.mapp_set_notif_date);
    }
}
