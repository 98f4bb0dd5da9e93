/*
 * Prefetches attachments message by message. The constructor queues a command that loads a message
 * list. That list becomes a queue, from which one per-message attachment prefetch is started at a
 * time, the next one added whenever the previous finishes. setFolderId reorders the waiting queue
 * so new messages and those of the given folder are fetched first.
 */
package ru.pelraro.mailbox.cmd.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AttachmentsPrefetch")
public class AttachmentsPrefetch extends FolderIdCommand {
    private static final Log log = Log.forClass(AttachmentsPrefetch.class);

    /**
     * Messages still waiting for attachment prefetch, consumed from the front; replaced by a
     * synchronized copy once the list arrives.
     */
    protected List<MailMessage> messages = new ArrayList<MailMessage>();
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();
    private final MailboxContext mailboxContext;

    public AttachmentsPrefetch(CommonDataManager dataManager, MailboxContext context) {
        super(dataManager, context);
        mailboxContext = context;
        addCommand(new AttachMessagesCommand(mContext, context));
    }

    @Override
    public void setFolderId(long folder) {
        // New messages first, then messages of the given folder, then newest first
        Collections.sort(messages, new Comparator<MailMessage>() {
            public int compare(MailMessage mailMessage1, MailMessage mailMessage2) {
                // XOR is true only when exactly one of the two messages is new, so that flag
                // decides alone; otherwise the folder rule is tried next.
                if (mailMessage1.isNew() ^ mailMessage2.isNew()) {
                    return mailMessage1.isNew() ? -1 : 1;
                }
                if ((mailMessage1.getFolder() == folder) ^ (mailMessage2.getFolder() == folder)) {
                    return mailMessage1.getFolder() == folder ? -1 : 1;
                }
                return mailMessage2.getmDate().compareTo(mailMessage1.getmDate());
            }
        });
        // The sort uses the argument directly; a list that arrives afterwards replaces messages
        // and stays unsorted until setFolderId runs again.
        super.setFolderId(folder);
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        Object result = super.onExecuteCommand(command);
        if (command instanceof AttachMessagesCommand && result != null) {
            MessageListCommand.MessagesResult messagesResult = (MessageListCommand.MessagesResult) result;
            // Copying the loaded list means removing from the front leaves the result object
            // untouched.
            messages = Collections.synchronizedList(new ArrayList<MailMessage>(messagesResult.getMessages()));
            prefetchNext();
        }
        if (command instanceof MailAttachmentsPrefetch) {
            // Each finished per-message prefetch, whatever its outcome, starts the next message,
            // so this queue feeds one message at a time.
            prefetchNext();
        }
        return (T) result;
    }

    private void prefetchNext() {
        if (!messages.isEmpty()) {
            MailMessage message = messages.remove(0);
            addCommand(new MailAttachmentsPrefetch(mContext, mailboxContext, message.getId()));
        }
    }

}
