/*
 * Callback reporting which mailbox profile the user chose.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailboxProfile;

public interface ProfileSelectListener {

	void onProfileSelected(MailboxProfile profile);

}
