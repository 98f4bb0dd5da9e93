package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.UpdateMailMessageMove;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class MoveMessagesCommand extends CommandRequestFactory {

    /**
     * Queues the local move; for a real folder it also records the last id of the array as the target
     * folder's newest message.
     */
    public MoveMessagesCommand(Context context, MailboxContext mailboxContext, long targetFolderId, int changeBitIndex, String[] ids) {
        super(context, mailboxContext);
        addCommand(new UpdateMailMessageMove(context, new UpdateMailMessageMove.Params(getMailboxContext(), targetFolderId, changeBitIndex, ids)));
        if (!MailBoxFolder.isVirtual(mailboxContext.getFolderId())) {
            // Assumes ids is non-empty and ordered oldest to newest.
            String newestId = ids[ids.length - 1];
            addCommand(new UpdateFolderLastMessageId(context, new UpdateFolderLastMessageId.Params(mailboxContext, targetFolderId, newestId, false)));
        }
    }
}
