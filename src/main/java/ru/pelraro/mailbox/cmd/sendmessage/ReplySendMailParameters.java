/*
 * Parameters for replying to a message. The factory's message id is reported as re_msg, the send
 * mode is "1" and the function name stays "send". Sending goes to ReplySendCommand, which flags
 * the sent message as replied.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplySendMailParameters extends SendMailParameters {

    @Param(method = HttpMethod.POST,
            name = "re_msg",
            optional = true)
    private String mReplyMsg;

    protected ReplySendMailParameters(ReplySendMailBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        return new ReplySendCommand(context, mailboxContext, this);
    }

    public String getMReplyMsg() {
        // Returns the id stored through setSendingModeMessageId, which is the messageId given to
        // the factory, not the value of mReplyMsg.
        return getSendingModeMessageId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReplySendMailParameters)) return false;
        if (!super.equals(o)) return false;

        ReplySendMailParameters that = (ReplySendMailParameters) o;

        if (mReplyMsg != null ? !mReplyMsg.equals(that.mReplyMsg) : that.mReplyMsg != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mReplyMsg != null ? mReplyMsg.hashCode() : 0);
        return result;
    }

    /**
     * Has no explicit constructor, so the inherited one still assigns the clock-based unique id
     * and the function name "send".
     */
    public static class ReplySendMailBuilder extends SendMailBuilder {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ReplySendMailParameters(this, context, mailboxContext);
        }
    }
}
