package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.SelectChangedMailsCommand2;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.cmd.server.MoveMessageToFolderCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Adds an upload loop in front of the new-mail check. It first selects locally changed mails.
 * While some exist and fewer than five rounds have run, it queues mark, spam and move batches plus
 * a changed-folders lookup. The lookup's result queues one move per folder and another selection,
 * so the loop repeats until nothing is changed or five rounds are done, and then it falls back to
 * the inherited requestFolderInfo. A failing batch or move result empties the queue and becomes
 * this command's result.
 */
public class SyncMessagesCommand2 extends CheckNewEmailsCommand {

    /**
     * Counts the upload rounds queued so far. It is compared with 5 to stop the loop.
     */
    private int syncRounds = 0;

    public SyncMessagesCommand2(Context context, MailboxContext mailboxContext, long defaultFolderId, int position, int pageSize) {
        super(context, mailboxContext, defaultFolderId, position, pageSize);
    }

    public SyncMessagesCommand2(Context context, MailboxContext mailboxContext, RequestInitiator requestInitiator,
            int position, int pageSize) {
        super(context, mailboxContext, requestInitiator, position, pageSize);
    }

    public SyncMessagesCommand2(Context context, MailboxContext mailboxContext, RequestInitiator requestInitiator,
            long folderId, int position, int pageSize) {
        super(context, mailboxContext, requestInitiator, folderId, position, pageSize);
    }


    @Override
    protected void requestFolderInfo() {
        // Starts with the changed-mails selection instead of the inherited folder request.
        addCommand(new SelectChangedMailsCommand2(mContext, new MailboxParams(getMailboxContext())));
    }

    private void queueChangesUploadRound() {
        addCommand(new MarkMailsBatchCommand(mContext, getMailboxContext(), notifyAuthFailure()));
        addCommand(new SpamMailsBatchCommand(mContext, getMailboxContext(), notifyAuthFailure()));
        addCommand(new MoveMailsBatchCommand(mContext, getMailboxContext(), notifyAuthFailure()));
        addCommand(new ChangedFoldersCommand(mContext, getMailboxContext()));
        syncRounds++;
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof SelectChangedMailsCommand2) {
            final AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // For example, a count of 3 with syncRounds at 5 goes to the inherited folder request
            // even though changes remain. A negative count matches no branch and queues nothing.
            if (response.getCount() == 0) {
                super.requestFolderInfo();
            } else if (response.getCount() > 0 && syncRounds < 5) {
                queueChangesUploadRound();
            } else if (response.getCount() > 0 && syncRounds >= 5) {
                super.requestFolderInfo();
            }
        } else if (cmd instanceof SpamMailsBatchCommand || cmd instanceof MoveMailsBatchCommand
                || cmd instanceof MarkMailsBatchCommand || cmd instanceof MoveMessageToFolderCommand) {
            // A VoidResult does not count as a failure. Any other non-OK result drops every
            // command still queued, including later batches, and is stored as the result.
            if (!ServerCommandBase.statusOK(result) && !(result instanceof CommandResult.VoidResult)) {
                removeAllCommands();
                setResult(result);
            }
        } else if (cmd instanceof ChangedFoldersCommand && result != null) {
            final ChangedFoldersCommand.FolderIdsResult folderIdsResult = (ChangedFoldersCommand.FolderIdsResult) result;
            List<Long> folders = folderIdsResult.getFolderIds();
            // One move command is queued per changed folder id, and a fresh selection follows them
            // to decide whether another round runs.
            for (Long folder : folders) {
                addCommand(new MoveMessageToFolderCommand(mContext, getMailboxContext(), folder, notifyAuthFailure()));
            }
            addCommand(new SelectChangedMailsCommand2(mContext, new MailboxParams(getMailboxContext())));
        }
        return result;
    }

}
