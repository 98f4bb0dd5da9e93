package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class ContactActivity extends BaseMailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Serializable serializable = intent
				.getSerializableExtra("contactInfo");
		ContactInfoFragment.ContactInfo contactInfo = (ContactInfoFragment.ContactInfo) serializable;

		ContactInfoFragment contactInfoFragment = ContactInfoFragment
				.newInstance(contactInfo);

		// The contact fragment fills the whole content view; the intent must carry a "contactInfo"
		// extra. After recreation the restored fragment is kept.
		if (savedInstanceState == null) {
			addFragment(android.R.id.content, contactInfoFragment);
		}
	}

	@Override
	public void onFolderAccessCancelled(MailBoxFolder folder) {
	}

}
