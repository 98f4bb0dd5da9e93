/*
 * Picks builders for forwarding: a new forward uses ForwardSendMailBuilder, which gives fwd_msg
 * and ForwardSendCommand. Editing uses the DraftNewEdit builder, which saves with
 * "message_to_draft" and reports no draft_msg.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressListener;

public class ForwardSendMailFactory<T> extends SendMailParametersFactory<T> {

    public ForwardSendMailFactory(ProgressListener<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createEditBuilder() {
        return new DraftNewEditSendMailParameters.DraftNewEditSendMailBuilder();
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createNewBuilder() {
        return new ForwardSendMailParameters.ForwardSendMailBuilder();
    }

}
