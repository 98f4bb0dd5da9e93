/*
 * Hosts a SearchMailsFragment seeded with the launching intent's extras and routes its callbacks.
 * Picked messages are opened, while close requests and a cancelled folder access finish the
 * activity. Back presses go to the fragment first. Opening a message builds an intent that carries
 * the fragment's current search query.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class SearchActivity extends BaseMailActivity implements MessageListener {

	private SearchMailsFragment searchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_mails);

		// After recreation the fragment manager restores the fragment and onAttachFragment sets
		// the reference, so no second one is added.
		if (savedInstanceState == null) {
			searchFragment = new SearchMailsFragment();
			Bundle args = createSearchArguments();
			searchFragment.setArguments(args);
			addFragment(R.id.fragment_container, searchFragment);
		}
	}

	private Bundle createSearchArguments() {
		Bundle bundle = new Bundle();
		if (getIntent() != null) {
			bundle.putAll(getIntent().getExtras());
		}
		return bundle;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof SearchMailsFragment) {
			searchFragment = (SearchMailsFragment) fragment;
		}
	}

	@Override
	protected Intent createOpenIntent(MailMessage message) {
		return createSearchIntent(message, searchFragment.getSearchQuery());
	}

	@Override
	public void onBackPressed() {
		if (searchFragment.isBackHandled()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onFolderAccessCancelled(MailBoxFolder folder) {
		finish();
	}

	@Override
	public void onMessageSelected(MailMessage message) {
		openMessage(message);
	}

	@Override
	public void onCloseRequested() {
		finish();
	}

}
