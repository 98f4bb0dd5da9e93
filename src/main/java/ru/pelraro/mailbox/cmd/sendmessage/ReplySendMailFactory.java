/*
 * Picks builders for replies: a new reply uses ReplySendMailBuilder, which gives re_msg and
 * ReplySendCommand. Editing uses DraftReplySendMailBuilder, which saves as a draft and sends
 * through DraftReplyCommand, starting with attachments.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressListener;

public class ReplySendMailFactory<T> extends SendMailParametersFactory<T> {

    public ReplySendMailFactory(ProgressListener<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createEditBuilder() {
        return new DraftReplySendMailParameters.DraftReplySendMailBuilder();
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createNewBuilder() {
        return new ReplySendMailParameters.ReplySendMailBuilder();
    }
}
