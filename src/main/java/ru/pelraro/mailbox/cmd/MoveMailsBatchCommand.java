/*
 * Reports messages back to the server after the user has moved them out of spam. The constructor
 * queues a selection of messages in the incoming folder whose spam/no-spam change bit is set.
 * createCommand turns a chunk of message ids into a ReportSpamCmd. Each chunk is routed through
 * clearFlagsAfterMove, which adds that command and then a command that clears the same bit for the
 * same ids.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.MoveMessage;
import ru.pelraro.mailbox.cmd.server.MoveMessageByIdBase;
import ru.pelraro.mailbox.cmd.server.ReportSpamCmd;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class MoveMailsBatchCommand extends MoveMessageByIdBase {
    @Override
    protected void addChunkCommand(Object[] messageIds) {
        // The chunk must be a String[] of message ids, because the cast fails on any other array
        // type.
        clearFlagsAfterMove((String[]) messageIds);
    }

    @Override
    protected AbstractCommand createCommand(Object[] payload) {
        return createMoveCommand((String[]) payload);
    }

    public MoveMailsBatchCommand(final Context context, final MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
        addCommand(new SelectChangedMailsCommand(mContext, new SelectChangedMailsCommand.Params(getMailboxContext(), MessageChangesBitmask.SPAM_NOSPAM_BIT_INDEX)){

            @Override
            protected void applyExtraFilters(Where<MailMessage, Integer> mMailMessageWhere) throws SQLException {
                // only changed messages in folder 0
                mMailMessageWhere.and().eq("mFolder", MailBoxFolder.FOLDER_ID_INCOMING);
            }
        });
    }

    protected ReportSpamCmd createMoveCommand(String... messages) {
        return new ReportSpamCmd(mContext, new MoveMessage.Params(getMailboxContext(), messages));
    }

    /**
     * Adds the move command for the given messages and then a command that clears
     * their change flag
     */
    protected void clearFlagsAfterMove(String... messages) {
        // The order is fixed: the report command is queued first and the flag-clearing command
        // after it, for the same ids.
        super.addChunkCommand(messages);
        addCommand(new ClearMessagesChangesFlagCommand(mContext, new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), MessageChangesBitmask.SPAM_NOSPAM_BIT_INDEX, messages)));
    }


}
