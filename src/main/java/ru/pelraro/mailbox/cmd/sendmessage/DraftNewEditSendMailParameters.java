/*
 * Parameters for editing a draft where getMDraftMsg reports null instead of the sending-mode
 * message id. The function name "message_to_draft", draft mode "1" and DraftSendCommand come
 * unchanged from DraftEditSendMailParameters.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

class DraftNewEditSendMailParameters extends DraftEditSendMailParameters {

    protected DraftNewEditSendMailParameters(DraftNewEditSendMailBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    public String getMDraftMsg() {
        return null;
    }

    protected static class DraftNewEditSendMailBuilder extends DraftEditSendMailBuilder {

        public DraftNewEditSendMailBuilder() {
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftNewEditSendMailParameters(this, context, mailboxContext);
        }

    }
}
