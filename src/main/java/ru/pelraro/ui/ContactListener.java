package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * Callbacks raised when a contact, an address or a phone number is picked.
 */
public interface ContactListener {
	void onContactSelected(ContactInfoFragment.ContactInfo contact);
	void onAddressSelected(String address);
	void onNumberSelected(String number);
}
