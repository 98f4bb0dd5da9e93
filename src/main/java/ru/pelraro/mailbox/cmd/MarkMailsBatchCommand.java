/*
 * Turns locally changed read or flag marks into server mark commands. The constructor queues a
 * selection of messages whose change bits 0 or 1 are set. Each chunk of messages then becomes a
 * MarkMessageCommand, followed by one clear command for each operation that has ids.
 * createMarkCommand stores the grouped ids in markedIds, and clearChangeFlags reads that map after
 * calling super.addChunkCommand. The clear commands therefore use the groups from the most recent
 * createMarkCommand call.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.MoveMessageToFolderBase;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Command that marks MailMessages (see function {@code createMarkCommand}) and clears their change flags
 * (function {@code clearChangeFlags})
 */
@Log.LogConfig(tag = "MarkMailsCmd", level = Log.Level.V)
public class MarkMailsBatchCommand extends MoveMessageToFolderBase {

    private static final Log log = Log.forClass(MarkMailsBatchCommand.class);
    /**
     * Maps each mark operation to the ids it marks. Only createMarkCommand assigns it, so it is
     * null until that method has run at least once.
     */
    private HashMap<MarkMessageCommand.MARK_OPERATION, List<String>> markedIds = null;
    @Override
    protected void addChunkCommand(Object[] messages) {
        // The chunk must be a MailMessage[], because the cast fails on any other array type.
        clearChangeFlags((MailMessage[])messages);
    }

    @Override
    protected AbstractCommand createCommand(Object[] payload) {
        return createMarkCommand((MailMessage[])payload);
    }

    public MarkMailsBatchCommand(final Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
		addCommand(new SelectChangedMailsCommand(mContext, new SelectChangedMailsCommand.Params(getMailboxContext(), 0)) {
			
			@Override
			protected String buildChangedQuery() {		
				// Keeps rows where bit 0 or bit 1 of changes is set. For example, changes = 2
				// (binary 10) matches, while 4 (binary 100) does not.
				return "(( changes & (1 << 0 ) ) = (1 << 0 ) OR ( changes & (1 << 1 ) ) = (1 << 1 ))";
			}
		});
	}

    protected MarkMessageCommand
            createMarkCommand(MailMessage... messages) {
        // The builder groups the messages by mark operation, and build returns the map that is
        // also stored in markedIds.
        MarkMessageCommand.Params.Builder builder = MarkMessageCommand.Params.getBuilder();
        for(MailMessage message : messages) {
            builder.add(message);
        }
        markedIds = builder.build();
        return new MarkMessageCommand(
                mContext,
                new MarkMessageCommand.Params (
                        getMailboxContext(),
                        markedIds));
    }

    /**
     * Adds the mark command for the given messages and then adds commands that clear
     * the change flags of the marked messages
     */
    protected void clearChangeFlags(MailMessage... messages) {
        super.addChunkCommand(messages);
        // One clear command is added for each operation with a non-empty id list, using that
        // operation's bit. For example, two operations in the map yield two clear commands after
        // the mark command.
        for (MarkMessageCommand.MARK_OPERATION op : markedIds.keySet()) {
            List<String> markedMessageIds = markedIds.get(op);
            if (markedMessageIds !=null && !markedMessageIds.isEmpty()) {
                addCommand(new ClearMessagesChangesFlagCommand(mContext, new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), op.getBit(), markedMessageIds.toArray(new String[markedMessageIds.size()]))));
            }
        }
    }


}
