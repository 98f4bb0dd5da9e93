/*
 * Picks builders for the draft flow: editing yields a DraftEditSendMailBuilder with function
 * "message_to_draft", and a new message yields a DraftSendMailBuilder with function "send". The
 * base factory then presets the listener and message id on either builder.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressListener;

public class DraftSendMailFactory<T> extends SendMailParametersFactory<T> {

    public DraftSendMailFactory(ProgressListener<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createEditBuilder() {
        return new DraftEditSendMailParameters.DraftEditSendMailBuilder();
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createNewBuilder() {
        return new DraftSendMailParameters.DraftSendMailBuilder();
    }
}
