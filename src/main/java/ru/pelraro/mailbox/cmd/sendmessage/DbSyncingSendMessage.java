/*
 * Extends the send chain so that, after a successful send, the sent message is read back from the
 * local database, handed to a subclass hook and saved again. The reload is queued from
 * onSendSuccess, and its result is handled in onExecuteCommand after the parent has handled its
 * own commands.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class DbSyncingSendMessage extends ComplexSendMessage {

    public DbSyncingSendMessage(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParams) {
        super(context, mailboxContext, sendMailParams);
    }

    @Override
    protected void onSendSuccess() {
        // The query matches the sending-mode message id within the login of the current profile.
        addCommand(new LoadSentMessagesCommand(mContext, new AccountValue<String>(
                params.getSendingModeMessageId(), getMailboxContext().getProfile().getLogin())));
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        Object result = super.onExecuteCommand(cmd);
        // A null result means the local query failed, so nothing is processed. The list is copied
        // because LoadedMessages exposes a read-only view. Each message is processed and then
        // updated on its own, and a failed update is printed while the loop goes on to the next
        // one.
        if (cmd instanceof LoadSentMessagesCommand && result != null) {
            List<MailMessage> messages = new ArrayList<MailMessage>(((LoadSentMessagesCommand.LoadedMessages) result).getMessages());
            for (MailMessage message : messages) {
                processSentMessage(message);
                try {
                    mailDao.update(message);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }

        return (T) result;
    }

    protected abstract void processSentMessage(MailMessage message);
}
