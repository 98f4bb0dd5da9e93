/*
 * Contract for building QuickAction objects over message ids. The flag and read actions also take
 * a MARK_OPERATION that selects the mark to apply. Varargs accept one id or many.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;

public interface MessageOperations {
    MailsAbstractFragment.QuickAction flagAction(MarkMessageCommand.MARK_OPERATION operation, String... messageIds);

    MailsAbstractFragment.QuickAction deleteAction(String... messageIds);

    MailsAbstractFragment.QuickAction readAction(MarkMessageCommand.MARK_OPERATION operation, String... messageIds);

    MailsAbstractFragment.QuickAction spamAction(String... messageIds);

    MailsAbstractFragment.QuickAction notSpamAction(String... messageIds);

    MailsAbstractFragment.QuickAction moveAction(String... messageIds);

    MailsAbstractFragment.QuickAction archiveAction(String... messageIds);
}
