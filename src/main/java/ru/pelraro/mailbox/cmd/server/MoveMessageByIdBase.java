/*
 * Runs a mass operation over message id strings. After each child command runs, a
 * SelectChangedMailsCommand result with ids is passed to executeChunked, so the selection step
 * triggers the chunked per-id commands.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.MassOperationCommand;
import ru.pelraro.mailbox.cmd.SelectChangedMailsCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MoveMessageBaseChunkbyMessageId")
public abstract class MoveMessageByIdBase<T extends AbstractCommand<?, ? extends CommandResult<?>>> extends MassOperationCommand<String, T> {

    private static final Log log = Log.forClass(MoveMessageToFolderBase.class);

    public MoveMessageByIdBase(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // The result is cast to ChangedMailsResult; a null result or an empty id list skips
        // chunking. For example, ids [a, b, c] become executeChunked(["a","b","c"]).
        if (command instanceof SelectChangedMailsCommand && result != null && ((SelectChangedMailsCommand.ChangedMailsResult) result).getIds().size() > 0) {
            executeChunked(((SelectChangedMailsCommand.ChangedMailsResult) result).getIds().toArray(new String[0]));
        }
        // The child result is returned unchanged whether or not chunking ran.
        return result;
    }
}
