/*
 * Parameters for forwarding a message. The factory's message id is reported as fwd_msg, the send
 * mode stays "1" and the function name stays "send". Sending goes to ForwardSendCommand, which
 * marks the sent message as forwarded, and all other fields, equality and hashing build on
 * SendMailParameters.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

class ForwardSendMailParameters extends SendMailParameters {

    @Param(method = HttpMethod.POST,
            name = "fwd_msg",
            optional = true)
    private String mForwardMsg;

    protected ForwardSendMailParameters(ForwardSendMailBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        // Runs inside the base constructor, so the command holds this object before its
        // construction finishes.
        return new ForwardSendCommand(context, mailboxContext, this);
    }

    public String getMForwardMsg() {
        // Uses the same source as draft_msg and re_msg in the sibling classes: the id stored
        // through setSendingModeMessageId, which is null when the factory was given none.
        return getSendingModeMessageId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ForwardSendMailParameters)) return false;
        if (!super.equals(o)) return false;

        ForwardSendMailParameters that = (ForwardSendMailParameters) o;

        if (mForwardMsg != null ? !mForwardMsg.equals(that.mForwardMsg) : that.mForwardMsg != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mForwardMsg != null ? mForwardMsg.hashCode() : 0);
        return result;
    }

    protected static class ForwardSendMailBuilder extends SendMailBuilder {
        public ForwardSendMailBuilder() {
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ForwardSendMailParameters(this, context, mailboxContext);
        }
    }
}
