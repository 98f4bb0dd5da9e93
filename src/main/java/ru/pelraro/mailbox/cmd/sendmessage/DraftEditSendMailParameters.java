/*
 * Builds the parameters for writing an existing message back as a draft. Its builder changes the
 * function name to "message_to_draft". The getters report the draft mode as "1" and the inherited
 * send mode as null. Construction, the choice of command and the draft_msg value come from the
 * parent classes, and DraftNewEditSendMailParameters and DraftReplySendMailParameters extend this
 * class.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class DraftEditSendMailParameters extends DraftSendMailParameters {

    @Param(method = HttpMethod.POST,
            name = "draft",
            optional = true)
    private String mDraftSendingMode;

    protected DraftEditSendMailParameters(DraftEditSendMailBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    public String getMSendingMode() {
        // Overrides the parent's constant "1", so in this mode and in every subclass the send mode
        // is reported as null.
        return null;
    }

    public String getMDraftSendingMode() {
        // Returns the constant "1" whatever mDraftSendingMode holds.
        return "1";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // super.equals already requires the exact same runtime class, so this check only guards
        // the cast below.
        if (!(o instanceof DraftEditSendMailParameters)) return false;
        if (!super.equals(o)) return false;

        DraftEditSendMailParameters that = (DraftEditSendMailParameters) o;

        if (mDraftSendingMode != null ? !mDraftSendingMode.equals(that.mDraftSendingMode) : that.mDraftSendingMode != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mDraftSendingMode != null ? mDraftSendingMode.hashCode() : 0);
        return result;
    }

    public static class DraftEditSendMailBuilder extends DraftSendMailBuilder {
        public DraftEditSendMailBuilder() {
            // Runs after the base builder constructor has set "send", so this value replaces it,
            // and the subclass builders inherit it.
            setFuncName("message_to_draft");
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftEditSendMailParameters(this, context, mailboxContext);
        }
    }
}
