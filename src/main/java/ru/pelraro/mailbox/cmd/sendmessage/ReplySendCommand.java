/*
 * Sends a reply. It keeps the sending steps of DbSyncingSendMessage and only marks the sent
 * message as replied in processSentMessage.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplySendCommand extends DbSyncingSendMessage {
    public ReplySendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    @Override
    protected void processSentMessage(MailMessage message) {
        message.setReplied(true);
    }
}
