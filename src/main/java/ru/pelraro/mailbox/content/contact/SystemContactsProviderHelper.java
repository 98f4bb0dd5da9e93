/*
 * Reads contacts from Android's system contacts provider and turns them into Contact objects
 * holding name, last name, nickname and email. Each public method first collects raw contact ids,
 * then queries the Data table with a five-column projection and a selection of the form
 * raw_contact_id IN (...) AND mimetype IN (name, email, nickname). getContacts groups the returned
 * rows by raw contact id, fills one Contact per id through setValue, and drops those without an
 * email. NOT_MAIL_ACCOUNT excludes one account type in every lookup except getSystemContacts
 * called with isLinkContacts true.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SystemContactsProviderHelper")
public class SystemContactsProviderHelper {
    private static final Log LOG = Log.forClass(SystemContactsProviderHelper.class);
    /** Raw contacts outside the com.my.mail account type, local ones (no account type) included. */
    private static final String NOT_MAIL_ACCOUNT = "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR "
            + ContactsContract.RawContacts.ACCOUNT_TYPE + " != 'com.my.mail')";

    /**
     * Indices into the five-column Data projection used below; what DATA1 to DATA3 hold depends on
     * the row's mimetype, which is why several names share an index.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_MIMETYPE = 1;

    public static final int COLUMN_DATA1 = 2;

    public static final int COLUMN_DATA2 = 3;

    public static final int COLUMN_DATA3 = 4;

    /**
     * In a StructuredName row DATA1 is the display name, DATA2 the given name and DATA3 the family
     * name; setValue reads only the last two.
     */
    public static final int COLUMN_FULL_NAME = 2;
    public static final int COLUMN_GIVEN_NAME = 3;
    public static final int COLUMN_FAMILY_NAME = 4;
    /**
     * Nickname rows keep the nickname in DATA1.
     */
    public static final int COLUMN_NICK_NAME = 2;

    /**
     * Email rows keep the address in DATA1 and its type in DATA2.
     */
    public static final int COLUMN_EMAIL_ADDRESS = 2;
    public static final int COLUMN_EMAIL_TYPE = 3;


    /**
     * With isLinkContacts false the excluded account type is filtered out, with true every raw
     * contact is read. A null cursor gives an empty list.
     */
    public static List<Contact> getSystemContacts(Context context, boolean isLinkContacts) {
        String[] projection = new String[]{
                ContactsContract.Data.RAW_CONTACT_ID, // 0 id

                ContactsContract.Data.MIMETYPE, // 1 mimetype

                ContactsContract.Data.DATA1, // 2 data1

                ContactsContract.Data.DATA2, // 3 data2
                ContactsContract.Data.DATA3 // 4 data3
        };

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                getWhereString(context, isLinkContacts), null, null);

        if (cursor == null) {
            return new ArrayList<Contact>();
        }

        return getContacts(cursor);
    }

    /**
     * The first row for an id creates the Contact and each row fills one field, so a later email
     * or name row for the same id overwrites an earlier one. HashMap order leaves the result order
     * unspecified, and the cursor is always closed.
     */
    private static List<Contact> getContacts(Cursor contactsCursor) {
        Map<Long, Contact> map = new HashMap<Long, Contact>();

        try {
            while (contactsCursor.moveToNext()) {
                Long contactId = contactsCursor.getLong(COLUMN_ID);
                Contact contact = map.get(contactId);

                if (contact != null) {
                    setValue(contact, contactsCursor);
                } else {
                    Contact newContact = new Contact();
                    map.put(contactId, newContact);
                    setValue(newContact, contactsCursor);
                }
            }
        } finally {
            contactsCursor.close();
        }
        return removeEmptyEmails(map.values());

    }

    /**
     * Removing through the iterator of the map's values view deletes the entries from the backing
     * map; the remaining contacts are then copied into a new list.
     */
    private static List<Contact> removeEmptyEmails(Collection<Contact> values) {
        Iterator<Contact> contactIterator = values.iterator();
        while (contactIterator.hasNext()) {
            Contact contact =contactIterator.next();
            if (TextUtils.isEmpty(contact.getEmail())) {
                contactIterator.remove();
            }
        }
        return new ArrayList<Contact>(values);
    }

    /**
     * Lists every matching raw contact id, e.g. ids 5 and 9 give 'raw_contact_id IN ( 5,9,' before
     * appendMimeTypeSelection cuts the comma and closes the list. With no ids the list ends up
     * empty, and IN () matches no row in SQLite.
     */
    private static String getWhereString(Context context, boolean isLinkContacts) {
        Cursor cursor = null;
        String selection = isLinkContacts ? null : NOT_MAIL_ACCOUNT;
        StringBuilder sb = new StringBuilder();
        sb.append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");

        try {
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID}, selection, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    sb.append(String.valueOf(cursor.getLong(0)));
                    sb.append(",");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        appendMimeTypeSelection(sb);
        return sb.toString();
    }

    /**
     * Chooses the field by the row's mimetype; rows of any other type are ignored.
     */
    private static void setValue(Contact contact, Cursor cursor) {
        String mime_type = cursor.getString(COLUMN_MIMETYPE);

        if (mime_type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
            contact.setName(cursor.getString(COLUMN_GIVEN_NAME));
            contact.setLastName(cursor.getString(COLUMN_FAMILY_NAME));
        } else if (mime_type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
            contact.setEmail(cursor.getString(COLUMN_EMAIL_ADDRESS));
        } else if (mime_type.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
            contact.setNick(cursor.getString(COLUMN_NICK_NAME));
        }
    }

    /**
     * Turns aggregate contact ids into contact_id IN ( 3,7) AND the account filter, for a
     * RawContacts query, and closes the id cursor. The prefix keeps the length above 1, so the
     * last character is always dropped: the trailing comma, or the space after '(' when the cursor
     * is empty.
     */
    private static String buildWhereContactIdString(Cursor idCursor) {
        StringBuilder sb = new StringBuilder();
        sb.append(ContactsContract.RawContacts.CONTACT_ID).append(" IN ( ");

        try {
            while (idCursor.moveToNext()) {
                sb.append(String.valueOf(idCursor.getLong(0)));
                sb.append(",");
            }
        } finally {
            idCursor.close();
        }

        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
        }

        sb.append(") AND ").append(NOT_MAIL_ACCOUNT);
        return sb.toString();
    }

    /**
     * Same as above for raw contact ids, finished by appendMimeTypeSelection instead of the
     * account filter.
     */
    private static String buildWhereRawContactIdString(Cursor idCursor) {
        StringBuilder sb = new StringBuilder();
        sb.append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");

        try {
            while (idCursor.moveToNext()) {
                sb.append(String.valueOf(idCursor.getLong(0)));
                sb.append(",");
            }
        } finally {
            idCursor.close();
        }

        appendMimeTypeSelection(sb);
        return sb.toString();
    }

    /**
     * Expects sb to end in ',' or in the space after '('; cuts that one character and appends the
     * three mimetype values in quotes.
     */
    private static void appendMimeTypeSelection(StringBuilder sb) {
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1); //remove last ','
        }

        sb.append(") AND ").append(ContactsContract.Data.MIMETYPE).append(" IN ('");
        sb.append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        sb.append("','").append(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        sb.append("','").append(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        sb.append("')");
    }

    /**
     * Two steps: CONTENT_FILTER_URI matches aggregate contacts by the encoded term, capped at
     * count through the limit parameter, and then their raw contacts outside the excluded account
     * type are queried. The first cursor is closed in buildWhereContactIdString; the returned one
     * is left to the caller.
     */
    private static Cursor getRawContactsId(ContentResolver cr, String searchTerm, int count) {
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchTerm));

        Cursor cursor = cr.query(contactUri.buildUpon().appendQueryParameter("limit", String.valueOf(count)).build(),
                new String[]{ContactsContract.Contacts._ID}, null, null, null);

        return cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                buildWhereContactIdString(cursor), null, null);
    }

    /**
     * count caps the aggregate contacts matched, not the Contacts returned, because one contact
     * may have several raw contacts.
     */
    public static List<Contact> getSudggestions(Context context, String prefix, int count) {
        ContentResolver cr = context.getContentResolver();
        Cursor idCursor = getRawContactsId(cr, prefix, count);

        String[] projection = new String[]{
                ContactsContract.Data.RAW_CONTACT_ID, // 0 id

                ContactsContract.Data.MIMETYPE, // 1 mimetype

                ContactsContract.Data.DATA1, // 2 data1

                ContactsContract.Data.DATA2, // 3 data2
                ContactsContract.Data.DATA3 // 4 data3
        };

        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, buildWhereRawContactIdString(idCursor),
                null, null);

        return getContacts(cursor);
    }

    /**
     * Finds the raw contacts whose email rows match any pattern; the patterns are bound to the
     * LIKE placeholders as they are, so wildcards must already be in them. The LIMIT is carried
     * inside the sort order, keeping the limit email rows with the highest raw contact ids, and
     * one raw contact can appear more than once.
     */
    private static String getWhereStringFromRawContacts(ContentResolver contentResolver, String[] emails, int limit) {
        String[] projection = {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1};

        String selection = getWhereString(emails);

        String sortOrder = ContactsContract.Data.RAW_CONTACT_ID + " DESC LIMIT " + String.valueOf(limit);
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, emails, sortOrder);
        return buildWhereRawContactIdString(cursor);
    }

    /**
     * i is the row limit passed on; each resulting Contact, built from all its name, email and
     * nickname rows, is wrapped in a Suggestion tagged with the given type.
     */
    public static List<AddressbookAutoCompleteAdapter.Suggestion> getEmailStartWithSudggestions(Context context, String[] emailStartWith, int i, AddressbookAutoCompleteAdapter.SudggestionType contact) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.Data.RAW_CONTACT_ID, // 0 id

                ContactsContract.Data.MIMETYPE, // 1 mimetype

                ContactsContract.Data.DATA1, // 2 data1

                ContactsContract.Data.DATA2, // 3 data2
                ContactsContract.Data.DATA3 // 4 data3
        };

        String whereString = getWhereStringFromRawContacts(contentResolver, emailStartWith, i);
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, whereString,
                null, null);

        List<Contact> contacts = getContacts(cursor);
        List<AddressbookAutoCompleteAdapter.Suggestion> result = new ArrayList<>();

        for (Contact c : contacts) {
            result.add(new AddressbookAutoCompleteAdapter.Suggestion(c, contact));
        }

        return result;
    }

    /**
     * Adds one LIKE placeholder per pattern joined by OR, e.g. two patterns give the email
     * mimetype test AND the account filter AND ( data1 LIKE ?  OR data1 LIKE ? ); the placeholder
     * count has to equal the number of selection arguments.
     */
    private static String getWhereString(String[] emailStartWith) {
        StringBuilder sb = new StringBuilder();
        sb.append(ContactsContract.Data.MIMETYPE + " ='").append(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).append("'");
        sb.append(" AND ").append(NOT_MAIL_ACCOUNT);
        sb.append(" AND ( ");
        for (int i = 0; i < emailStartWith.length; i++) {
            sb.append(ContactsContract.Data.DATA1).append(" LIKE ? ");
            if (i != emailStartWith.length - 1) {
                sb.append(" OR ");
            }
        }
        sb.append(")");
        return sb.toString();

    }
}
