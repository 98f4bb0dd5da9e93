/*
 * Immutable value object that carries one contact from the mail side to the contacts sync: its
 * display name, name parts, nick, email, avatar address, id and phone list. It is built only
 * through create and read back through plain getters. Every field is final and set once, so an
 * instance never changes after construction, though the phone list is kept exactly as it was
 * passed in.
 */
package ru.pelraro.syncadapter.contacts;

import java.util.List;

/**
 * One mail contact as it goes into the system contacts of an account.
 */
public class ContactSyncRequest {

    private final String mDisplayName;
    private final String mFirstName;
    private final String mLastName;
    private final String mNick;
    private final String mEmail;
    private final String mAvatarUrl;
    private final long mId;
    /**
     * Stored as the caller passed it, not copied, so a later change to that list shows through
     * getPhones.
     */
    private final List<ContactEntry> mPhones;

    /**
     * Private so that the static create is the one way to build an instance.
     */
    private ContactSyncRequest(String displayName, String firstName, String lastName, String nick, String email,
            String avatarUrl, long id, List<ContactEntry> phones) {
        mDisplayName = displayName;
        mFirstName = firstName;
        mLastName = lastName;
        mNick = nick;
        mEmail = email;
        mAvatarUrl = avatarUrl;
        mId = id;
        mPhones = phones;
    }

    /**
     * @param displayName may be null; the contacts provider then builds it from the name parts
     * @param id          stable id of the contact within the account
     */
    public static ContactSyncRequest create(String displayName, String firstName, String lastName, String nick,
            String email, String avatarUrl, long id, List<ContactEntry> phones) {
        return new ContactSyncRequest(displayName, firstName, lastName, nick, email, avatarUrl, id, phones);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getNick() {
        return mNick;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public long getId() {
        return mId;
    }

    public List<ContactEntry> getPhones() {
        return mPhones;
    }

    /**
     * A phone number with its ContactsContract phone type.
     */
    public static class ContactEntry {
        private final String mPhoneNumber;
        private final int mType;

        /**
         * The type is kept as a plain int and is not checked here, so any value passes through to
         * whoever reads it.
         */
        public ContactEntry(String phoneNumber, int type) {
            mPhoneNumber = phoneNumber;
            mType = type;
        }

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        public int getType() {
            return mType;
        }
    }
}
