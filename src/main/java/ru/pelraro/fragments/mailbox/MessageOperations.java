package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;

/**
 * Each operation takes any number of message ids and returns a QuickAction for them.
 */
public interface MessageOperations {
    MailsAbstractFragment.QuickAction markAs(MarkMessageCommand.MARK_OPERATION operation, String... messageIds);

    MailsAbstractFragment.QuickAction mark(String... messageIds);

    MailsAbstractFragment.QuickAction unmarkAs(MarkMessageCommand.MARK_OPERATION operation, String... messageIds);

    MailsAbstractFragment.QuickAction unmark(String... messageIds);

    MailsAbstractFragment.QuickAction flag(String... messageIds);

    MailsAbstractFragment.QuickAction unflag(String... messageIds);

    MailsAbstractFragment.QuickAction delete(String... messageIds);
}
