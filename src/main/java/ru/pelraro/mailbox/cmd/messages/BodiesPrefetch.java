/*
 * Downloads message bodies in the background for a list of messages returned by the first queued
 * command. Once that list arrives, it is sorted and the first message is requested from the
 * server. A request whose result carries content leads to an insert command, and each finished
 * insert starts the request for the next pending message unless prefetch is cancelled. A request
 * answered with a string reference instead leads to save and mark-read commands. setFolderId
 * re-sorts the pending queue so the current folder's messages move ahead.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.InsertMailContentCommand;
import ru.pelraro.mailbox.cmd.MarkMessageReadCommand;
import ru.pelraro.mailbox.cmd.SaveMailContentCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MailMessageRequestCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "BodiesPrefetch")
public class BodiesPrefetch extends FolderIdCommand {

    private static final Log log = Log.forClass(BodiesPrefetch.class);

    public BodiesPrefetch(CommonDataManager dataManager, MailboxContext context) {
        super(dataManager, context);
        appContext = dataManager.getApplicationContext();
        messagesDao = MailContentProvider.getMailsDao(appContext);
        contentDao = MailContentProvider.getMailsContentDao(appContext);
        attachDao = MailContentProvider.getAttachDao(appContext);
        attachLinkDao = MailContentProvider.getAttachLinkDao(appContext);
        dbHandler = new AsyncDbHandler();

        addCommand(new NoContentMessagesCommand(appContext, getMailboxContext()));
    }

    private final Dao<MailMessage, Integer> messagesDao;
    private final Dao<MailMessageContent, Integer> contentDao;
    private final AsyncDbHandler dbHandler;
    private final Dao<Attach, String> attachDao;
    private final Context appContext;
    /**
     * Messages still waiting for a body request, consumed from the front; replaced by a
     * synchronized copy when the list arrives.
     */
    private List<MailMessage> pendingMessages = Collections.synchronizedList(new LinkedList<MailMessage>());
    private final Dao<AttachLink, Integer> attachLinkDao;
    /**
     * Message whose body request was last added; set each time one is taken from the queue.
     */
    private MailMessage currentMessage;


    @Override
    public void setFolderId(long folderId) {
        super.setFolderId(folderId);
        // Sorting after super.setFolderId is needed because the comparator reads getFolderId
        // rather than the argument.
        sortMessages();
    }

    void onAttachDone() {

    }

    // New messages first, then messages of the current folder, then newest first
    private void sortMessages() {
        Collections.sort(pendingMessages, new Comparator<MailMessage>() {

            public int compare(MailMessage left, MailMessage right) {

                if (left.isNew() ^ right.isNew()) {
                    return left.isNew() ? -1 : 1;
                }
                // == binds tighter than ^, so this XORs the two folder-membership tests.
                if (left.getFolder() == getFolderId() ^ right.getFolder() == getFolderId()) {
                    return left.getFolder() == getFolderId() ? -1 : 1;
                }
                return right.getmDate().compareTo(left.getmDate());
            }
        });
    }


    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {

        Object result = super.onExecuteCommand(command);

        if (command instanceof NoContentMessagesCommand && result != null) {

            MessageListCommand.MessagesResult messagesResult = (MessageListCommand.MessagesResult) result;
            pendingMessages = Collections.synchronizedList(new LinkedList<MailMessage>(messagesResult.getMessages()));
            if (!pendingMessages.isEmpty()) {
                // The arrived list is sorted at once, since setFolderId may have run while the
                // queue was still empty.
                sortMessages();
                currentMessage = pendingMessages.remove(0);

                addCommand(new MailMessageRequestCommand(appContext,
                        new MailMessageRequestCommand.Params(getMailboxContext(), currentMessage.getId(), true),
                        RequestInitiator.BACKGROUND));
            }
        } else if (command instanceof MailMessageRequestCommand && result instanceof CommandResult.OptionalDataResult) {

            // getOkData extracts the message result from the OptionalDataResult; a null content
            // adds no command.
            MailMessageRequestCommand.MailMessageResult res = ((MailMessageRequestCommand) command).getOkData((CommandResult<?>) result);
            if (res.getContent() != null) {
                // Content is inserted only when the mailbox context has a profile. The chain
                // advances only through a finished insert, so a request that adds no insert also
                // adds no next request.
                if (getMailboxContext().getProfile() != null) {
                    addCommand(new InsertMailContentCommand(appContext, new InsertMailContentCommand.Params(res.getContent())));
                }
            }
        } else if (command instanceof MailMessageRequestCommand && result instanceof CommandResult.StringRefResult) {
            // The value is read from command.getResult() and cast to an AccountValue of a string
            // and a login; the save and the mark-read commands both receive that same string and
            // login.
            CommandResult.StringRefResult stringResult = (CommandResult.StringRefResult) command.getResult();
            AccountValue<String> content = (AccountValue<String>) stringResult.getValue();
            addCommand(new SaveMailContentCommand(appContext, new SaveMailContentCommand.Params(content.getValue(),
                    content.getLogin())));
            addCommand(new MarkMessageReadCommand(appContext, new MarkMessageReadCommand.Params(content.getValue(),
                    content.getLogin())));
        } else if (command instanceof InsertMailContentCommand) {
            onAttachDone();
            // Cancellation is checked here between messages; a request already added is not
            // affected by this check.
            if (pendingMessages.size() > 0 && !isCancelled()) {
                currentMessage = pendingMessages.remove(0);
                addCommand(new MailMessageRequestCommand(appContext,
                        new MailMessageRequestCommand.Params(getMailboxContext(), currentMessage.getId(), true),
                        RequestInitiator.BACKGROUND));
            }
        }
        return (T) result;
    }

}
