/*
 * Send command for draft parameters; sending begins with the params step, and
 * DraftEditSendMailParameters and DraftNewEditSendMailParameters inherit this command.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class DraftSendCommand extends ComplexSendMessage {

    public DraftSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    @Override
    protected void startSending() {
        addParamsCommand();
    }
}
