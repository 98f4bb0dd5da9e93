/*
 * Request factory that loads one message's content and then queues background loads of its
 * neighbours. The public constructor adds a MessageContentRequest for the given mail id and
 * account. When that command finishes, onExecuteCommand reads the next and previous message ids
 * from the content and adds a GetMailMessageCmd for each one that is set.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MessageNavigationCommand extends CommandRequestFactory {

    /**
     * Kept because the neighbour commands are built later, inside onExecuteCommand, not at
     * construction.
     */
    private final Context context;

    protected MessageNavigationCommand(Context context, MailboxContext cmdParams) {
        super(context, cmdParams);
        this.context = context;
    }

    public MessageNavigationCommand(CommonDataManager dataManager, MailboxContext cmdParams, String mailId) {
        this(dataManager.getApplicationContext(), cmdParams);
        // The login is read from the mailbox context stored by the super constructor, so this line
        // depends on this(...) having run.
        String account = getMailboxContext().getProfile().getLogin();
        AccountValue<String> accountParams = new AccountValue<String>(mailId, account);
        addCommand(new MessageContentRequest(context, accountParams));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        T resultObject = super.onExecuteCommand(command);
        // Only a content request with a non-null result triggers the neighbour loads; every other
        // command's result passes through unchanged.
        if (command instanceof MessageContentRequest && resultObject != null) {
            //noinspection ConstantConditions
            AsyncDbHandler.CommonResponse<MailMessageContent, String> contentResponse =
                    (AsyncDbHandler.CommonResponse<MailMessageContent, String>) resultObject;
            MailMessageContent messageContent = contentResponse.getItem();
            if (messageContent != null) {
                // A null id or the string "0" is skipped, so at most two commands are added, next
                // before previous.
                if (messageContent.getNextMessageId() != null && !messageContent.getNextMessageId().equals("0")) {
                    addCommand(new GetMailMessageCmd(context, getMailboxContext(), messageContent.getNextMessageId(),
                            false, RequestInitiator.BACKGROUND));
                }
                if (messageContent.getPrevMessageId() != null && !messageContent.getPrevMessageId().equals("0")) {
                    addCommand(new GetMailMessageCmd(context, getMailboxContext(), messageContent.getPrevMessageId(),
                            false, RequestInitiator.BACKGROUND));
                }
            }
        }
        return resultObject;
    }
}
