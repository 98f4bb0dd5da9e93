package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Queues a single local flag update that applies the mark operation to the given message ids in
 * the current mailbox context.
 */
public class MarkMessagesCommand extends CommandRequestFactory {

    public MarkMessagesCommand(Context context, MailboxContext mailboxContext, MarkMessageCommand.MARK_OPERATION markOperation, String[] ids) {
        super(context, mailboxContext);
        addCommand(new UpdateMailMessageFlag(context, new UpdateMailMessageFlag.Params(getMailboxContext(), markOperation, ids)));
    }
}
