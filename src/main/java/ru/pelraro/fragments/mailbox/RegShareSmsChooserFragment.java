/*
 * Lets the user pick phone numbers from the device contacts and share through ShareSmsCommand,
 * overriding the same ContactChooserFragment hooks as the email chooser. The nested loader queries
 * phone rows, filters them once in SQL and again with a regular expression, and builds Contact
 * objects in display-name order. Header text, the failure message and the send analytics event are
 * SMS-specific.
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
import java.util.regex.Pattern;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.ShareSmsCommand;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.Flurry;

public class RegShareSmsChooserFragment extends ContactChooserFragment {

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new SmsContactsLoader(getActivity());
    }

    @Override
    protected AbstractCommand createShareCommand(List<Contact> contacts) {
        // Same construction as the email command, with ShareSmsCommand and its own Params type.
        return new ShareSmsCommand(getActivity().getApplicationContext(),
                new ShareSmsCommand.Params(getMailboxContext(), contacts, getMessageType()));
    }

    @Override
    protected int getFailureMessageId() {
        return R.string.reg_share_sms_error;
    }

    static protected class SmsContactsLoader extends ContactChooserFragment.ContactsLoader {

        /**
         * With matches() the whole string must fit: an optional leading "+", then only digits,
         * dots, spaces, parentheses and hyphens, so "+7 (900) 123-45-67" passes and "555 ext 2"
         * fails.
         */
        private final Pattern phonePattern = Pattern.compile("^\\+?[0-9. ()-]+?");

        public SmsContactsLoader(Context context) {
            super(context);
        }

        boolean isValidPhone(String connectData) {
            // The empty check runs first, so the matcher never gets a null number.
            return !TextUtils.isEmpty(connectData) && phonePattern.matcher(connectData).matches();
        }

        @Override
        protected Collection<Contact> readContacts(Cursor cursor) {
            // LinkedHashSet keeps the name order from the query and drops contacts that Contact's
            // equality treats as duplicates.
            Set<Contact> contacts = new LinkedHashSet<Contact>();
            while (cursor.moveToNext()) {
                String connectData = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Rows that passed the SQL filter can still fail here, such as numbers containing
                // letters.
                if (!isValidPhone(connectData)) {
                    continue;
                }

                Contact contact = new Contact();
                contact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                contact.setConnectData(connectData);

                contacts.add(contact);
            }
            return contacts;
        }

        @Override
        protected String[] getProjection() {
            return new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
        }

        @Override
        protected String getSelection() {
            // Builds "number IS NOT NULL AND number != '' AND number != '-' ", using the
            // provider's column constant, to remove those rows before they reach readContacts.
            return ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " != '' AND "
                   + ContactsContract.CommonDataKinds.Phone.NUMBER + " != '-' ";
        }

        @Override
        protected String getSortOrder() {
            // NOCASE keeps names that differ only in case together in the sorted list.
            return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }
    }

    @Override
    protected String getHeaderText() {
        String text = getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_fragment_label_key));
        // The label comes from the extra RegShareFragment forwards; otherwise the default SMS
        // label is used.
        return text != null ? text : getString(R.string.reg_share_chooser_sms_label);
    }

    @Override
    protected void sendSelectedContacts() {
        super.sendSelectedContacts();
        // Logs the SMS send event after the base class has sent, with the launch extras as
        // parameters and no value.
        Flurry.logBundleValue(getLaunchExtras(), getString(R.string.flurry_tell_sms_send_key), null);
    }
}
