/*
 * Works the same way as the id-based variant but over MailMessage objects. A
 * SelectChangedMailsCommand result whose message list is non-empty is turned into an array and
 * handed to executeChunked, which starts the per-chunk commands.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.MassOperationCommand;
import ru.pelraro.mailbox.cmd.SelectChangedMailsCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MoveMessageToFolder")
public abstract class MoveMessageToFolderBase<T extends AbstractCommand<?, ? extends CommandResult<?>>> extends MassOperationCommand<MailMessage, T> {

    private static final Log log = Log.forClass(MoveMessageToFolderBase.class);

    public MoveMessageToFolderBase(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Only SelectChangedMailsCommand results are inspected; a null result or an empty message
        // list leaves the queue as it is.
        if (command instanceof SelectChangedMailsCommand && result != null && ((SelectChangedMailsCommand.ChangedMailsResult)result).getMessages().size() >0) {
            executeChunked(((SelectChangedMailsCommand.ChangedMailsResult)result).getMessages().toArray(new MailMessage[0]));
        }
        // The child result is returned unchanged to the caller.
        return result;
    }
}
