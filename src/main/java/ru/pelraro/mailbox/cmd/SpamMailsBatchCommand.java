/*
 * Reports messages that the user has moved into the spam folder. The constructor queues a
 * selection of messages in the spam folder whose spam/no-spam change bit is set. Each chunk of
 * message ids becomes a SpamAbuse command, followed by a command that clears that bit for the same
 * ids. addChunkCommand is overridden to route through clearFlagsAfterSpam, which keeps that
 * pairing for every chunk.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.MoveMessageByIdBase;
import ru.pelraro.mailbox.cmd.server.SpamAbuse;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class SpamMailsBatchCommand extends MoveMessageByIdBase {
    @Override
    protected void addChunkCommand(Object[] messageIds) {
        // The chunk must be a String[] of message ids, because the cast fails on any other array
        // type.
        clearFlagsAfterSpam((String[]) messageIds);
    }

    @Override
    protected AbstractCommand createCommand(Object[] payload) {
        return createSpamCommand((String[]) payload);
    }

    public SpamMailsBatchCommand(final Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
        addCommand(new SelectChangedMailsCommand(mContext, new SelectChangedMailsCommand.Params(getMailboxContext(), MessageChangesBitmask.SPAM_NOSPAM_BIT_INDEX)){

            @Override
            protected void applyExtraFilters(Where<MailMessage, Integer> mMailMessageWhere) throws SQLException {
                // only changed messages in folder 950
                mMailMessageWhere.and().eq("mFolder", MailBoxFolder.FOLDER_ID_SPAM);
            }
        });
    }

    protected SpamAbuse
    createSpamCommand(String... messages) {
        return new SpamAbuse(
                mContext,
                new SpamAbuse.Params (
                        getMailboxContext(),
                        messages));
    }
    /**
     * Adds the SpamAbuse command for the given ids and then a command that clears their
     * spam/no-spam bit, so the clearing command always follows the report.
     */
    protected void clearFlagsAfterSpam(String... messages) {
        super.addChunkCommand(messages);
        addCommand(new ClearMessagesChangesFlagCommand(mContext, new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), MessageChangesBitmask.SPAM_NOSPAM_BIT_INDEX, messages)));
    }


}
