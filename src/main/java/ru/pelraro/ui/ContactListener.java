package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * Callbacks raised when a contact is picked, and when loading a message finishes or fails.
 */
public interface ContactListener {
	void onContactSelected(ContactInfoFragment.ContactInfo contact);
	void onMessageLoaded(String messageId);
	void onMessageLoadFailed(String messageId);
}
