/*
 * Hosts a FiltersFragment for the login in the "account_login" extra, placed directly in the
 * window content view, and logs a filters view event on every create.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.pelraro.fragments.mailbox.FiltersFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.Flurry;

public class FiltersSettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first lets one restored after recreation be reused,
        // instead of stacking a second copy on top.
        Fragment fragment = fm.findFragmentByTag("filters_settings_fragment");
        if (fragment == null) {
            fragment = FiltersFragment.newInstance(getIntent().getStringExtra("account_login"));
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment, "filters_settings_fragment");
            ft.commit();
        }
        Flurry.logFiltersView();
    }
	@Override
	public void onFolderAccessCancelled(MailBoxFolder folder) {

	}

}
