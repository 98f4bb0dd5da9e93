/*
 * Prefetches the attachments of one message. It first reads the stored message content for the id
 * and account, then loads the message's attachment list, and then requests each attachment not yet
 * prefetched, one after another. Nothing starts when external storage is unavailable. The sender
 * and content id read in the first step are kept in fields and passed to every later attachment
 * check and request.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "MailAttachmentsPrefetch")
public class MailAttachmentsPrefetch extends CommandRequestFactory {


    private static final Log log = Log.forClass(MailAttachmentsPrefetch.class);
    /**
     * Starts as the id passed in and is replaced by the stored content's id once that content is
     * read.
     */
    private String messageId;
    /**
     * Sender read from the stored content; passed to each prefetch check and each attachment
     * request.
     */
    private String from;

    private final Context context;

    public MailAttachmentsPrefetch(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        this.context = context;
        attachQueue = Collections.synchronizedList(new ArrayList<Attach>());
        this.messageId = messageId;
        startPrefetch();
    }

    public MailAttachmentsPrefetch(CommonDataManager dataManager, String messageId, MailboxContext mailboxContext) {
        this(dataManager.getApplicationContext(), mailboxContext, messageId);
    }

    private void startPrefetch() {
        // Without external storage no command is added, so this prefetch ends without doing any
        // work.
        if (!AttachmentHelper.isExternalStorageAvailable(context)) {
            return;
        }
        addCommand(new MessageContentRequest(context, new AccountValue<String>(messageId, getAccountLogin())));
    }

    private List<Attach> attachQueue;
    private Attach currentAttach;

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {

        Object result = super.onExecuteCommand(command);
        if (command instanceof MessageContentRequest && result != null) {

            AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response =
                    (AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result;
            MailMessageContent content = response.getItem();
            // A missing content row ends the prefetch here.
            if (content != null) {
                from = content.getFrom();
                messageId = content.getId();
                addCommand(new LoadAttachmentsCommand(
                        context,
                        new AccountValue<String>(String.valueOf(messageId), getAccountLogin())));
            }
        } else if (command instanceof LoadAttachmentsCommand && result != null) {
            AsyncDbHandler.CommonResponse<Attach, String> response = (AsyncDbHandler.CommonResponse<Attach, String>) result;
            // Copying the loaded list means removing from the front leaves the response untouched.
            attachQueue = new ArrayList<Attach>(response.getList());
            prefetchNextAttach();
        } else if (command instanceof AttachRequestCommand) {
            // Each finished attachment request, whatever its outcome, moves on to the next
            // attachment.
            prefetchNextAttach();
        }
        return (T) result;
    }

    private String getAccountLogin() {
        return getMailboxContext().getProfile().getLogin();
    }

    private void prefetchNextAttach() {
        if (!attachQueue.isEmpty()) {
            currentAttach = attachQueue.remove(0);
            // A null or already prefetched attachment queues no request, and the queue only
            // advances when an AttachRequestCommand finishes.
            if (currentAttach != null) {
                if (!AttachmentHelper.isAttachPrefetched(context, getMailboxContext().getProfile().getLogin(), messageId, from, currentAttach)) {
                    addCommand(new AttachRequestCommand(context,
                            new AttachRequestCommand.Params(getMailboxContext(), currentAttach, from, messageId), null));
                }
            }
        }
    }
}
