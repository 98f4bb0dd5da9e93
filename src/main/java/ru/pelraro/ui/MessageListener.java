/*
 * Callbacks for a chosen message and for a close request.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailMessage;

public interface MessageListener {

	void onMessageSelected(MailMessage message);

	void onCloseRequested();

}
