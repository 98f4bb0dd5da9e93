/*
 * Background request that bundles a message sync with a fetch of a single message by id, for
 * push-triggered prefetching; both commands are added in the constructor, sync first.
 */
package ru.pelraro.mailbox.content.impl.prefetch.push;

import android.content.Context;

import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class BodyPrefetchCommand extends CommandRequestFactory {

    protected BodyPrefetchCommand(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        // Params take 0 and 20 after the mailbox context, and both commands carry the BACKGROUND
        // initiator.
        SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(mailboxContext, 0, 20);
        addCommand(new SyncMessagesCommand(context, params, RequestInitiator.BACKGROUND));
        addCommand(new GetMailMessageCmd(context, getMailboxContext(), messageId, false, RequestInitiator.BACKGROUND));
    }
}
