/*
 * Moves locally changed messages in one folder on the server. The constructor queues a selection
 * of mails whose move bit is set in that folder. The base class then chunks the returned ids, and
 * each chunk adds a MoveMessage to folderId followed by a command that clears the move flag for
 * the same ids.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.SelectChangedMailsCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MoveMessageToFolder")
public class MoveMessageToFolderCommand extends MoveMessageByIdBase<MoveMessage> {
    private static final Log log = Log.forClass(MoveMessageToFolderBase.class);

    /**
     * The same id is used both to filter the selection and as the move target in MoveMessage.
     */
    private final long folderId;

    public MoveMessageToFolderCommand(Context context, MailboxContext mailboxContext, final long folderId, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
        this.folderId = folderId;
        // This is queued in the constructor, so it runs before any chunk; its result drives
        // chunking through onExecuteCommand.
        addCommand(new SelectChangedMailsCommand(mContext, new SelectChangedMailsCommand.Params(getMailboxContext(),
                MessageChangesBitmask.MOVE_BIT_INDEX)) {
            @Override
            protected void applyExtraFilters(Where<MailMessage, Integer> where) throws SQLException {
                where.and().eq("mFolder", folderId);
            }
        });
    }

    @Override
    protected void addChunkCommand(String ... data) {
        // The clear-flag command is added after the base chunk command for the same ids, so the
        // move flag is cleared only once the move is queued ahead of it.
        super.addChunkCommand(data);
        addCommand(new ClearMessagesChangesFlagCommand(mContext, new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), MessageChangesBitmask.MOVE_BIT_INDEX, data)));
    }

    @Override
    protected MoveMessage createCommand(String ... ids) {
        // One MoveMessage is built per chunk of ids, all targeting this command's folder.
        return new MoveMessage(mContext, new MoveMessage.Params(getMailboxContext(), getFolderId(), ids));
    }

    long getFolderId() {
        return folderId;
    }
}
