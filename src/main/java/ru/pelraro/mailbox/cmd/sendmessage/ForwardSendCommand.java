/*
 * Sends a forward. When attachments are present it starts at the params step; otherwise it uses
 * the start inherited from DbSyncingSendMessage. The sent message is marked as forwarded.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class ForwardSendCommand extends DbSyncingSendMessage {

    public ForwardSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    @Override
    protected void startSending() {
        // getAttachmentsEditor() is called with no null check, so forward parameters need an
        // attachments editor set on the builder.
        if (params.getAttachmentsEditor().hasAttaches()) {
            addParamsCommand();
        } else {
            super.startSending();
        }
    }

    @Override
    protected void processSentMessage(MailMessage message) {
        message.setForwarded(true);
    }

}
