/*
 * Parameters for editing a reply as a draft. Like DraftEditSendMailParameters, it uses
 * "message_to_draft" with draft mode "1", but it reports no draft_msg id and hands sending to
 * DraftReplyCommand.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

class DraftReplySendMailParameters extends DraftEditSendMailParameters {

    protected DraftReplySendMailParameters(DraftReplySendMailBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        // Called from the base constructor before this subclass's constructor body runs, so the
        // command gets an object whose base fields are already set.
        return new DraftReplyCommand(context, mailboxContext, this);
    }

    @Override
    public String getMDraftMsg() {
        return null;
    }

    protected static class DraftReplySendMailBuilder extends DraftEditSendMailBuilder {
        public DraftReplySendMailBuilder() {
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftReplySendMailParameters(this, context, mailboxContext);
        }
    }
}
