/*
 * Pushes contacts of "com.my.mail" accounts to the account sync helper. A user-data marker stored
 * on each Account records whether that account has been synced. syncAccounts either wipes every
 * account's synced contacts and resets the marker to 0, or reloads each account's contacts from
 * the provider and runs sync on them. sync prepares the account when the marker is 0, turns each
 * contact into a ContactSyncRequest, pushes them, then sets the marker to 1. syncAccounts locks
 * the class and sync locks the instance, so these are separate monitors.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.syncadapter.contacts.AccountSyncHelper;
import ru.pelraro.syncadapter.contacts.ContactSyncRequest;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "MailContactsMerger")
public class MailContactsMerger {

    private static final Log log = Log.forClass(MailContactsMerger.class);
    private final List<Contact> contacts;
    private final Account account;
    private final Context context;

    public MailContactsMerger(Context context, Account account, List<Contact> contacts) {
        this.contacts = contacts;
        this.account = account;
        this.context = context;
    }

    public synchronized static void syncAccounts(Context context, boolean resync) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType("com.my.mail");
        // With resync false, accounts are cleared and their markers reset, not merely skipped.
        if (!resync) {
            for (Account account : accounts) {
                AccountSyncHelper.clearContacts(context, account);
                AccountSyncHelper.clearAccount(context, account);
                setLastSyncMarker(context, account, 0);
            }
        } else {
            for (Account account : accounts) {
                MailContactsMerger merge = new MailContactsMerger(context, account,
                        loadContacts(context, account.name));
                merge.sync();
            }
        }
    }

    private static List<Contact> loadContacts(Context context, String accountName) {
        String[] columns = new String[] { BaseColumns._ID, "email", "name",
                "lastname", "display_name", "priority", "account"};
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, columns,
                "account = ?", new String[] { accountName }, null);
        List<Contact> result = new ArrayList<Contact>();
        if (cursor != null) {
            // moveToFirst on an empty cursor leaves it after last, so an account with no rows
            // yields an empty list.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                Contact contact = readContact(cursor);
                result.add(contact);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    private static Contact readContact(Cursor cursor) {
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String firstName = cursor.getString(cursor.getColumnIndex("name"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
        String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String account = cursor.getString(cursor.getColumnIndex("account"));
        return new Contact(email, firstName, lastName, displayName, priority, account);
    }

    public synchronized void sync() {
        long lastSync = getLastSyncMarker(account);
        // 0 covers both a marker that was never written and one reset by syncAccounts(false), so
        // either case re-prepares the account.
        if (lastSync == 0) {
            AccountSyncHelper.prepareAccount(context, account, true);
        }
        List<ContactSyncRequest> syncItems = buildSyncItems();
        AccountSyncHelper.updateContacts(context, account.name, syncItems, 0L);
        // The marker is written only after updateContacts returns, so later syncs skip
        // prepareAccount.
        setLastSyncMarker(context, account, 1L);
    }

    private List<ContactSyncRequest> buildSyncItems() {
        List<ContactSyncRequest> result = new ArrayList<ContactSyncRequest>();
        for (Contact contact : contacts) {
            // The int hash of account name plus email is widened to long, giving the same id for
            // the same pair on every run. For example, "a" + "bc" and "ab" + "c" both hash "abc".
            long id = (account.name + contact.getEmail()).hashCode();
            String url = AvatarUrlCreator.getUrl(context, contact.getEmail(), contact.getName(),
                    AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getPixels());
            List<ContactSyncRequest.ContactEntry> phones = new ArrayList<ContactSyncRequest.ContactEntry>();
            for(Phone phone : contact.getPhones()) {
                phones.add(new ContactSyncRequest.ContactEntry(phone.getPhoneNumber(), phone.getType()));
            }
            ContactSyncRequest item = ContactSyncRequest.create(null, contact.getName(),
                    contact.getLastName(), contact.getNick(), contact.getEmail(), url, id, phones);
            result.add(item);
        }
        return result;
    }

    private long getLastSyncMarker(Account account) {
        final AccountManager accountManager = AccountManager.get(context);
        String markerString = accountManager.getUserData(account,
                "ru.pelraro.android.sync.marker");
        // A null or empty marker reads as 0, and a non-numeric value throws NumberFormatException.
        return !TextUtils.isEmpty(markerString) ? Long.parseLong(markerString) : 0;
    }

    private static void setLastSyncMarker(Context context, Account account, long marker) {
        final AccountManager accountManager = AccountManager.get(context);
        accountManager.setUserData(account, "ru.pelraro.android.sync.marker",
                Long.toString(marker));
    }
}
