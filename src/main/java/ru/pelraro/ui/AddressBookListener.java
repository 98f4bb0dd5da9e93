/*
 * Implementers receive the chosen contact through one callback that returns nothing.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Told which contact the user picked in the address book.
 */
public interface AddressBookListener {

	void onContactSelected(Contact contact);
}
