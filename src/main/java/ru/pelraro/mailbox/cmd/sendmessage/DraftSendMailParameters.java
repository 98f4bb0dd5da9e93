/*
 * Parameters for sending a message tied to a draft. The factory's message id is reported as
 * draft_msg and sending goes through a DraftSendCommand. Every other field and the send mode "1"
 * come from SendMailParameters, and the builder only changes which class build() creates.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

class DraftSendMailParameters extends SendMailParameters {

    @Param(method = HttpMethod.POST,
            name = "draft_msg",
            optional = true)
    private String mDraftMsg;

    protected DraftSendMailParameters(DraftSendMailBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        return new DraftSendCommand(context, mailboxContext, this);
    }

    public String getMDraftMsg() {
        // Returns the id given through setSendingModeMessageId, which is the factory's messageId;
        // the DraftNewEdit and DraftReply subclasses override this to return null.
        return getSendingModeMessageId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DraftSendMailParameters)) return false;
        // The base check compares exact runtime classes, so an instance of this class never equals
        // a subclass instance, even when the fields match.
        if (!super.equals(o)) return false;

        DraftSendMailParameters that = (DraftSendMailParameters) o;

        if (mDraftMsg != null ? !mDraftMsg.equals(that.mDraftMsg) : that.mDraftMsg != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mDraftMsg != null ? mDraftMsg.hashCode() : 0);
        return result;
    }

    protected static class DraftSendMailBuilder extends SendMailBuilder {
        public DraftSendMailBuilder() {
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftSendMailParameters(this, context, mailboxContext);
        }
    }
}
