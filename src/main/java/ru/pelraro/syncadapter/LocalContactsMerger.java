/*
 * Reconciles a given contact list with the rows stored for one account in the contacts provider.
 * merge queries the account's stored ids and emails, and applyChanges then updates contacts whose
 * email already exists (deleting their phones) and inserts the rest. Next it inserts phones for
 * every given contact, and last it deletes stored rows whose email is absent from the list. Every
 * pass appends to one shared operation list, which flushIfFull sends through applyBatch once it
 * holds more than batchSize entries. Contacts are kept in a set, so equal contacts are written
 * once, and the set is empty after merge returns.
 */
package ru.pelraro.syncadapter;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "MergeContacsLocal")
public class LocalContactsMerger {

    private static final Log log = Log.forClass(LocalContactsMerger.class);
    private final String accountName;
    private final Set<Contact> contacts;
    private Context context;
    /**
     * Because flushIfFull triggers only above this size, a batch can hold up to 52 operations: two
     * ops added at 50 give 52 before the flush.
     */
    private final int batchSize = 50;

    public LocalContactsMerger(Context context, String accountName, List<Contact> contactList) {
        this.context = context;
        this.accountName = accountName;
        contacts = new HashSet<Contact>(contactList);
    }

    public void merge() {
        Cursor cursor = null;
        try {
            Uri uri = Contact.CONTENT_URI.buildUpon().appendPath("account").appendPath(accountName)
                    .build();
            cursor = context.getContentResolver()
                    .query(uri, new String[] { BaseColumns._ID, "email" }, null, null, null);
            // A null cursor passes readEmails but throws in deleteStale. The catch below then
            // swallows it after the update and phone batches have already been applied.
            applyChanges(cursor);
        } catch (Exception e) {
            // merge failures are ignored; the cursor is closed below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        contacts.clear();
    }

    private Set<String> collectLocalEmails() {
        HashSet<String> emails = new HashSet<String>();
        for (Contact contact : contacts) {
            emails.add(contact.getEmail());
        }
        return emails;
    }

    private void applyChanges(Cursor cursor) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Emails already stored for the account decide between update and insert; an empty cursor
        // makes every contact an insert.
        Set<String> remoteEmails = readEmails(cursor);
        for (Contact contact : contacts) {
            if (remoteEmails.contains(contact.getEmail())) {
                operations.add(updateOp(contact));
                // The contact's stored phones are deleted here, and addPhones re-inserts the
                // current ones later.
                operations.add(phoneDeleteOp(contact));
                flushIfFull(operations);
            } else {
                operations.add(insertOp(contact));
            }
            flushIfFull(operations);
        }

        remoteEmails.clear();

        // Flushing here sends every update, insert and phone delete before any phone insert is
        // queued, so a contact's old phones are removed before its new ones are added.
        applyBatch(operations);
        addPhones(operations);

        // Delete ops share the list with any phone inserts still pending, and the final applyBatch
        // sends them together.
        deleteStale(cursor, operations);

        applyBatch(operations);
    }

    private void addPhones(ArrayList<ContentProviderOperation> operations) {
        for (Contact contact : contacts) {
            for (Phone phone : contact.getPhones()) {
                operations.add(phoneInsertOp(phone));
                flushIfFull(operations);
            }
        }
    }

    private void deleteStale(Cursor cursor, ArrayList<ContentProviderOperation> operations) {
        Set<String> localEmails = collectLocalEmails();
        // On an empty cursor moveToFirst leaves it after last, so the loop body never runs.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            String remoteEmail = cursor.getString(cursor.getColumnIndex("email"));
            if (!localEmails.contains(remoteEmail)) {
                // Column 0 is _ID, because the query's projection lists it first.
                Uri deleteUri = ContentUris.withAppendedId(Contact.CONTENT_URI, cursor.getLong(0));
                ContentProviderOperation operation = ContentProviderOperation.newDelete(deleteUri)
                        .build();
                operations.add(operation);
                flushIfFull(operations);
            }
            cursor.moveToNext();
        }
    }

    private void flushIfFull(ArrayList<ContentProviderOperation> operations) {
        if (operations.size() > batchSize) {
            applyBatch(operations);
        }
    }

    private void applyBatch(ArrayList<ContentProviderOperation> operations) {
        if (operations.size() == 0) {
            return;
        }
        try {
            context.getContentResolver().applyBatch("com.my.mailbox.contacts", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            // The list is cleared even when the batch fails, so failed operations are dropped, not
            // retried.
            operations.clear();
        }
    }

    private Set<String> readEmails(Cursor cursor) {
        Set<String> result = new HashSet<String>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                result.add(cursor.getString(cursor.getColumnIndex("email")));
                cursor.moveToNext();
            }
        }
        return result;
    }

    private ContentProviderOperation updateOp(Contact contact) {
        // Updates go to the account-scoped URI and pick the row by email; the insert below goes to
        // the base URI and stores the account as a column.
        return ContentProviderOperation
                .newUpdate(
                        Contact.CONTENT_URI.buildUpon().appendPath("account").appendPath(accountName)
                                .build())
                .withSelection("email = ?", new String[] { contact.getEmail() })
                .withValue("account", accountName)
                .withValue("email", contact.getEmail())
                .withValue("display_name", contact.getDisplayName())
                .withValue("name", contact.getName())
                .withValue("lastname", contact.getLastName())
                .withValue("priority", contact.getPriority())
                .withValue("email_words", contact.getEmailWords())
                .withValue("name_words", contact.getNameWords()).build();
    }

    private ContentProviderOperation insertOp(Contact contact) {
        return ContentProviderOperation.newInsert(Contact.CONTENT_URI)
                .withValue("account", accountName)
                .withValue("email", contact.getEmail())
                .withValue("display_name", contact.getDisplayName())
                .withValue("name", contact.getName())
                .withValue("lastname", contact.getLastName())
                .withValue("priority", contact.getPriority())
                .withValue("email_words", contact.getEmailWords())
                .withValue("name_words", contact.getNameWords()).build();
    }

    private ContentProviderOperation phoneInsertOp(Phone phone) {
        return ContentProviderOperation
                .newInsert(
                        Contact.CONTENT_URI.buildUpon().appendPath("contact_phones")
                                .appendPath(accountName)
                                .appendPath(phone.getContact().getEmail()).build())
                .withValue("type", phone.getType())
                .withValue("phone_number", phone.getPhoneNumber()).build();
    }

    private ContentProviderOperation phoneDeleteOp(Contact contact) {
        return ContentProviderOperation
                .newDelete(
                        Contact.CONTENT_URI.buildUpon().appendPath("contact_phones")
                                .appendPath(accountName)
                                .appendPath(contact.getEmail()).build()).build();
    }
}
