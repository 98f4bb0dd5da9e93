/*
 * Hosts the address-book fragment and hands the chosen contact back to the caller. Selecting a
 * contact sets RESULT_OK with the contact's email and display name as extras, then finishes.
 * Cancelled folder access finishes without setting a result, so the caller sees the default
 * cancelled result.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class AddressBookActivity extends BaseMailActivity implements AddressBookListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);
        // The fragment is added only on first creation; after recreation the framework restores
        // the old one, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, AddressBookFragment.newInstance());
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        Intent intent = new Intent();
        intent.putExtra("contact_email", contact.getEmail());
        intent.putExtra("contact_display_name", contact.getDisplayName());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        finish();
    }
}
