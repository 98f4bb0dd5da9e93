/*
 * Removes a message's attachments one at a time by chaining server commands. The constructor
 * copies the file ids into a queue and adds a removal command for the first id. Each removal that
 * finishes with an OK status adds the removal of the next id. A removal without an OK status adds
 * nothing, so the ids still queued are not removed.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.RemoveAttachmentCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsRemover")
public class AttachmentsRemover extends CommandRequestFactory {

    protected static final Log log = Log.forClass(AttachmentsRemover.class);

    /**
     * File ids still waiting to be removed, consumed one by one from the front.
     */
    private final LinkedList<String> pendingFileIds = new LinkedList<String>();

    /**
     * Message that every removal in the chain targets; the inner command reads it when it builds
     * the next request.
     */
    private final String messageId;

    protected AttachmentsRemover(Context context, MailboxContext mailboxContext, String messageId, List<String> fileIds) {
        super(context, mailboxContext);
        this.messageId = messageId;
        pendingFileIds.addAll(fileIds);
        // Copying all ids first and then polling leaves the queue holding only the ids after the
        // first one.
        String name = pendingFileIds.poll();
        addCommand(new RemoveNextAttachmentCmd(mContext, new RemoveAttachmentCmd.Params(getMailboxContext(), this.messageId, name)));

    }

    // Removes one attachment and, on success, queues the removal of the next one
    private class RemoveNextAttachmentCmd extends RemoveAttachmentCmd {

        public RemoveNextAttachmentCmd(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected void onDone() {
            // Only a successful removal continues the chain; each poll shrinks the queue by one,
            // so the chain ends once the queue is drained.
            if (statusOK()) {
                if (!pendingFileIds.isEmpty()) {
                    addCommand(new RemoveNextAttachmentCmd(mContext, new Params(getMailboxContext(), messageId,
                            pendingFileIds.poll())));
                }
            }
        }
    }
}
