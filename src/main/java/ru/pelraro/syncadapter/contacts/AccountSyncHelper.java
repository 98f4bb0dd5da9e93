/*
 * Keeps one account's raw contacts in the system contacts provider in step with a list of
 * ContactSyncRequest objects. Every URI goes through asSyncAdapter, so writes are made as the sync
 * adapter of that account. updateContacts loads the existing SOURCE_ID-to-_ID map, rewrites the
 * data rows of matched contacts, inserts new raw contacts whose data rows back-reference them, and
 * finally deletes raw contacts that no request named. Operations collect in one list that is
 * applied in batches of about 100 and emptied after each batch.
 */
package ru.pelraro.syncadapter.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.util.log.Log;

/**
 * Writes the mail contacts of an account into the system contacts as raw contacts of account type
 * "com.my.mail". A raw contact's SOURCE_ID is the request id, so a later sync finds and rewrites it.
 */
@Log.LogConfig(level = Log.Level.D, tag = "AccountSyncHelper")
public class AccountSyncHelper {
    private static final Log LOG = Log.forClass(AccountSyncHelper.class);

    /**
     * Written into every raw contact and settings row and used in every selection; rows written
     * under another type are not seen by these queries.
     */
    private static final String ACCOUNT_TYPE = "com.my.mail";

    private AccountSyncHelper() {
    }

    /**
     * With CALLER_IS_SYNCADAPTER set, the provider does not mark changes dirty for upload, and
     * deletes remove rows instead of flagging them deleted; the account name and type travel with
     * the flag.
     */
    private static Uri asSyncAdapter(Uri uri, String accountName) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();
    }

    /**
     * Removes every raw contact of the account.
     */
    public static void clearContacts(Context context, Account account) {
        // The selection repeats the account, so only rows of this account and type match.
        context.getContentResolver().delete(asSyncAdapter(RawContacts.CONTENT_URI, account.name),
                RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                new String[]{account.name, ACCOUNT_TYPE});
    }

    /**
     * Removes the account's contact settings.
     */
    public static void clearAccount(Context context, Account account) {
        // The same account match as in clearContacts, applied to the settings rows.
        context.getContentResolver().delete(asSyncAdapter(ContactsContract.Settings.CONTENT_URI, account.name),
                ContactsContract.Settings.ACCOUNT_NAME + " = ? AND " + ContactsContract.Settings.ACCOUNT_TYPE + " = ?",
                new String[]{account.name, ACCOUNT_TYPE});
    }

    /**
     * Registers the account with the contacts provider and sets whether its contacts are shown.
     */
    public static void prepareAccount(Context context, Account account, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, ACCOUNT_TYPE);
        // UNGROUPED_VISIBLE covers contacts with no group membership, which includes every contact
        // written with groupId 0 in updateContacts.
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
        values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
        context.getContentResolver().insert(asSyncAdapter(ContactsContract.Settings.CONTENT_URI, account.name), values);
    }

    /**
     * Makes the account's raw contacts match the requests: known ones are rewritten, new ones added
     * and those no longer requested removed.
     *
     * @param groupId system group the contacts join, 0 for none
     */
    public static void updateContacts(Context context, String accountName, List<ContactSyncRequest> requests, long groupId) {
        ContentResolver resolver = context.getContentResolver();
        // Entries are removed as requests match them, so whatever remains after the loop is the
        // set of stale raw contacts.
        Map<String, Long> existing = loadRawContacts(resolver, accountName);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (ContactSyncRequest request : requests) {
            // The request id in decimal is the key, so id 42 matches the raw contact whose
            // SOURCE_ID is "42". When two requests share an id, the first takes the existing raw
            // contact and the second gets a new insert with the same SOURCE_ID.
            String sourceId = String.valueOf(request.getId());
            Long rawContactId = existing.remove(sourceId);
            if (rawContactId != null) {
                // A known contact keeps its raw contact row, but all of its data rows are deleted
                // and written again, so anything missing from the request disappears, including a
                // photo whose fetch failed.
                operations.add(ContentProviderOperation.newDelete(asSyncAdapter(ContactsContract.Data.CONTENT_URI, accountName))
                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(rawContactId)})
                        .build());
                addData(operations, accountName, request, groupId, rawContactId, -1);
            } else {
                // The insert's index within the current batch; for example, with 3 operations
                // queued the insert is index 3, and its data rows point there through
                // withValueBackReference.
                int backReference = operations.size();
                operations.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, accountName))
                        .withValue(RawContacts.ACCOUNT_NAME, accountName)
                        .withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                        .withValue(RawContacts.SOURCE_ID, sourceId)
                        .build());
                addData(operations, accountName, request, groupId, -1, backReference);
            }
            // Flushing only after a whole contact is queued keeps each insert in the same batch as
            // the rows that back-reference it; a batch can therefore exceed 100, for example 98
            // queued plus a contact of 6 operations gives 104.
            applyIfFull(resolver, operations);
        }
        // Stale raw contacts are queued after the loop and go out in the last apply together with
        // any leftover operations.
        for (Long staleId : existing.values()) {
            operations.add(ContentProviderOperation.newDelete(asSyncAdapter(
                    Uri.withAppendedPath(RawContacts.CONTENT_URI, String.valueOf(staleId)), accountName)).build());
        }
        // Sends whatever remains, even when fewer than 100 operations are queued.
        apply(resolver, operations);
    }

    private static Map<String, Long> loadRawContacts(ContentResolver resolver, String accountName) {
        Map<String, Long> result = new HashMap<String, Long>();
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                new String[]{accountName, ACCOUNT_TYPE}, null);
        // A null cursor gives an empty map, so every request is then inserted as a new raw
        // contact.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column 1 is SOURCE_ID and column 0 is _ID, following the projection. A null
                    // SOURCE_ID goes in under the null key, which no request matches, so that raw
                    // contact is deleted as stale. When SOURCE_IDs repeat, only the last _ID read
                    // is kept.
                    result.put(cursor.getString(1), cursor.getLong(0));
                }
            } finally {
                // Closed in finally so that the cursor is released even if reading throws.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Data rows of one contact, tied either to a known raw contact id or to the insert at
     * backReference.
     */
    private static void addData(List<ContentProviderOperation> operations, String accountName, ContactSyncRequest request,
            long groupId, long rawContactId, int backReference) {
        // A name row and an email row are always written; nickname, phone, photo and group rows
        // are added only when their data is present.
        List<ContentValues> rows = new ArrayList<ContentValues>();
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // A contact with only a nick is named by its nick, as the app names it (Contact.getDisplayName).
        name.put(StructuredName.DISPLAY_NAME, request.getDisplayName() == null && request.getFirstName() == null
                && request.getLastName() == null ? request.getNick() : request.getDisplayName());
        name.put(StructuredName.GIVEN_NAME, request.getFirstName());
        name.put(StructuredName.FAMILY_NAME, request.getLastName());
        rows.add(name);
        if (request.getNick() != null) {
            ContentValues nick = new ContentValues();
            nick.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
            nick.put(Nickname.NAME, request.getNick());
            rows.add(nick);
        }
        ContentValues email = new ContentValues();
        email.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        email.put(Email.ADDRESS, request.getEmail());
        email.put(Email.TYPE, Email.TYPE_OTHER);
        rows.add(email);
        if (request.getPhones() != null) {
            for (ContactSyncRequest.ContactEntry entry : request.getPhones()) {
                ContentValues phone = new ContentValues();
                phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                phone.put(Phone.NUMBER, entry.getPhoneNumber());
                // The type is stored as given, so it has to be one of the Phone.TYPE_* values.
                phone.put(Phone.TYPE, entry.getType());
                rows.add(phone);
            }
        }
        // A network fetch is made here for every contact on every sync, so this code must not run
        // on the main thread, where Android refuses network access.
        byte[] photo = loadAvatar(request.getAvatarUrl());
        if (photo != null) {
            ContentValues avatar = new ContentValues();
            avatar.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            avatar.put(Photo.PHOTO, photo);
            rows.add(avatar);
        }
        // A groupId of 0 or below adds no membership row.
        if (groupId > 0) {
            ContentValues group = new ContentValues();
            group.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            group.put(GroupMembership.GROUP_ROW_ID, groupId);
            rows.add(group);
        }
        for (ContentValues row : rows) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(asSyncAdapter(ContactsContract.Data.CONTENT_URI, accountName))
                    .withValues(row);
            // Callers pass -1 for the one of the two ids they do not use; a backReference of 0 or
            // more means a raw contact inserted in this batch.
            if (backReference >= 0) {
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference);
            } else {
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            }
            operations.add(builder.build());
        }
    }

    /**
     * The avatar image, or null when it cannot be fetched.
     */
    private static byte[] loadAvatar(String url) {
        if (url == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the whole stream in 4 KB chunks until read returns -1.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LOG.warn("avatar not loaded: " + e);
            return null;
        } finally {
            // in stays null when openStream itself failed; a failure to close is ignored because
            // the bytes have already been returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Batches stay below the provider's limit of operations per transaction.
     */
    private static void applyIfFull(ContentResolver resolver, ArrayList<ContentProviderOperation> operations) {
        // For example, 97 queued operations wait for more, while 103 are sent and the list is
        // cleared.
        if (operations.size() >= 100) {
            apply(resolver, operations);
        }
    }

    private static void apply(ContentResolver resolver, ArrayList<ContentProviderOperation> operations) {
        if (operations.isEmpty()) {
            return;
        }
        try {
            // applyBatch runs the operations in order, so a contact's data-row delete comes before
            // its new data-row inserts.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            // A failed batch is logged and dropped, so the contacts in it stay as they were until
            // a later sync.
            LOG.errorWithThrowable("contacts batch failed", e);
        } catch (OperationApplicationException e) {
            LOG.errorWithThrowable("contacts batch failed", e);
        }
        // Clearing also runs after a failure, which restarts back-reference indexes at 0 for the
        // next contact's insert.
        operations.clear();
    }
}
