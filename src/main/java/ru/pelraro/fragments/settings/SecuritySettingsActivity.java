/*
 * Lays out a container and places the security settings fragment in it. addFragment uses a plain
 * add transaction, and commit schedules it rather than running it at once.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Hosts SecuritySettingsFragment. onCreate adds a new fragment only on first creation, not after a
 * recreate.
 */
public class SecuritySettingsActivity extends BaseMailActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_settings);
		if (savedInstanceState == null) {
			addFragment(R.id.fragment_container, new SecuritySettingsFragment());
		}
	}

	@Override
	protected void addFragment(int containerId, Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(containerId, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Cancelling folder access needs no handling on this screen.
	 */
	@Override
	public void onFolderAccessCancelled(MailBoxFolder folder) {

	}

}
