/*
 * Send command for reply drafts whose sending starts with the attachments step, not the params
 * step that DraftSendCommand uses.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class DraftReplyCommand extends ComplexSendMessage {

    public DraftReplyCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    @Override
    protected void startSending() {
        addAttachmentsCommand();
    }
}
