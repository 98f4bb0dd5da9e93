/*
 * Command that looks up the email from its AvatarParams in the device address book and copies the
 * matching contact's photo into the output stream it was given. Three steps run in order: check
 * that the contacts package is installed, resolve the email to a contact id, then open and copy
 * the photo. Any failure along the way is reported as an empty DataResult rather than thrown. A
 * successful copy carries an expiry one day ahead.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "LoadAvatarFromLocalAdressbookCommand")

public class LoadAvatarFromLocalAdressbookCommand extends AbstractCommand {
    private static final Log LOG = Log.forClass(LoadAvatarFromLocalAdressbookCommand.class);

    private final Context context;
    /**
     * Written to and then closed by copyStream, so one command instance can deliver only one
     * photo.
     */
    private OutputStream output;


    @Override
    protected Object onExecute() {
        return loadAvatar();
    }

    public LoadAvatarFromLocalAdressbookCommand(OutputStream output, Context context, AvatarParams avatarParams) {
        super(avatarParams);
        this.context = context;
        this.output = output;
    }

    /**
     * Every outcome returns a result instead of throwing. A missing contacts app, an invalid
     * email, an unknown contact, a contact with no photo and an IO error all give an empty
     * DataResult; only a copied photo gives the OptionalDataResult with an ExpiringDate.
     */
    protected CommandResult<?> loadAvatar() {
        try {
            if (!PackageUtils.isPackageInstalled("com.android.contacts", context)) {
                return new CommandResult.DataResult<>();
            }

            long id = getContactId();
            InputStream is = openContactPhoto(id);
            if (is != null) {
                copyStream(is);
                return new CommandResult.OptionalDataResult<>(new ExpiringDate(computeExpiry()));
            }
            return new CommandResult.DataResult<>();
        } catch (ContactNotFoundException | IOException | IllegalArgumentException e) {
            return new CommandResult.DataResult<>();
        }
    }

    /**
     * Rejects empty input first, then hands the check to Authenticator.checkCredentials with a
     * fixed non-empty string in the password position.
     */
    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        final String dummyPassword = "noempty_password";
        return Authenticator.checkCredentials(email, dummyPassword);
    }

    /**
     * Looks the email up through the Email lookup URI and returns the CONTACT_ID of the first
     * matching row. An invalid email throws IllegalArgumentException; no matching row throws
     * ContactNotFoundException.
     */
    protected long getContactId() throws ContactNotFoundException, IllegalArgumentException {
        if (!isValidEmail(((AvatarParams) getParams()).getEmail())) {
            throw new IllegalArgumentException("invalid email:" + ((AvatarParams) getParams()).getEmail());
        }

        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                Uri.encode(((AvatarParams) getParams()).getEmail()));
        String[] mProjection =
                {
                        ContactsContract.Data.CONTACT_ID

                };
        Cursor mCursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            mCursor = cr.query(lookupUri, mProjection, null, null, null);
            if ((mCursor != null) && mCursor.moveToFirst()) {
                return mCursor.getLong(0);
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        throw new ContactNotFoundException("not find id for this email:" + ((AvatarParams) getParams()).getEmail());
    }

    private InputStream openContactPhoto(long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // Returns null when the contact has no photo, and loadAvatar treats that as no avatar.
        return ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), uri);
    }

    /**
     * Copies one byte per read call until end of stream. Both streams are then always closed, each
     * in its own try, so a failed close of the output does not prevent closing the input.
     */
    private void copyStream(InputStream in) throws IOException {
        try {
            int c;
            while ((c = in.read()) != -1) {
                output.write(c);
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // Log error
                e.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Log error
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one calendar day to the current time, for example noon today becomes noon tomorrow.
     */
    private Date computeExpiry() {
        Date dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        c.add(Calendar.DATE, 1);
        dt = c.getTime();
        return dt;
    }

    /**
     * Copies the date on the way in and on the way out, so callers cannot change the stored
     * expiry.
     */
    public static class ExpiringDate {
        private final Date expiryDate;

        public ExpiringDate(Date expiryDate) {
            this.expiryDate = new Date(expiryDate.getTime());
        }

        public Date getExpiryDate() {
            return new Date(expiryDate.getTime());
        }
    }


    /**
     * Checked exception, so getContactId callers must handle a lookup that finds no contact.
     */
    public static class ContactNotFoundException extends Exception {

        public ContactNotFoundException(String message) {
            super(message);
        }
    }
}
