/*
 * Lets the user pick email addresses from the device contacts and share through ShareMailCommand,
 * by overriding the hooks of ContactChooserFragment. The nested loader queries the contacts
 * provider's email rows, drops blank addresses and builds Contact objects in display-name order.
 * Header text, the failure message and the analytics event after sending are email-specific too.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.ShareMailCommand;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.Flurry;

public class RegShareEmailChooserFragment extends ContactChooserFragment {

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new EmailContactsLoader(getActivity());
    }

    @Override
    protected AbstractCommand createShareCommand(List<Contact> contacts) {
        // The command gets the application context rather than the activity, plus the mailbox
        // context, the chosen contacts and the message type from the base class.
        return new ShareMailCommand(getActivity().getApplicationContext(),
                new ShareMailCommand.Params(getMailboxContext(), contacts, getMessageType()));
    }

    @Override
    protected int getFailureMessageId() {
        return R.string.reg_share_mail_error;
    }

    static protected class EmailContactsLoader extends ContactChooserFragment.ContactsLoader {

        public EmailContactsLoader(Context context) {
            super(context);
        }

        @Override
        protected Collection<Contact> readContacts(Cursor cursor) {
            // LinkedHashSet keeps the cursor's name order and drops any contact that Contact's
            // equality treats as a duplicate.
            Set<Contact> contacts = new LinkedHashSet<Contact>();
            while (cursor.moveToNext()) {
                String connectData = cursor.getString(cursor.getColumnIndex("data1"));

                // The selection already filters NULL, empty and "-" values, so this guard only
                // catches empty strings that still come back from the cursor.
                if (TextUtils.isEmpty(connectData)) {
                    continue;
                }

                Contact contact = new Contact();
                contact.setId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
                contact.setConnectData(connectData);

                contacts.add(contact);
            }
            return contacts;
        }

        @Override
        protected String[] getProjection() {
            // For email rows the provider stores the address in the generic "data1" column, which
            // readContacts reads as the connect data.
            return new String[]{"contact_id", "display_name", "data1"};
        }

        @Override
        protected String getSelection() {
            // Rejects NULL, empty and single-dash addresses in the query itself, so those rows
            // never reach readContacts.
            return "data1 IS NOT NULL AND data1 != '' AND data1 != '-'";
        }

        @Override
        protected String getSortOrder() {
            // NOCASE makes the order ignore case, so "anna" sorts before "Boris" rather than after
            // it.
            return "display_name COLLATE NOCASE ASC";
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        }

    }

    @Override
    protected void sendSelectedContacts() {
        super.sendSelectedContacts();
        // Logs the send event after the base class has sent, using the launch extras as parameters
        // and no value.
        Flurry.logBundleValue(getLaunchExtras(), getString(R.string.flurry_tell_email_send_key), null);
    }

    @Override
    protected String getHeaderText() {
        // RegShareFragment forwards this label extra; when it is absent the default email label is
        // used.
        String text = getActivity().getIntent().getStringExtra(getString(R.string.extra_email_fragment_label_key));
        return text != null ? text : getString(R.string.reg_share_chooser_mail_label);
    }
}
