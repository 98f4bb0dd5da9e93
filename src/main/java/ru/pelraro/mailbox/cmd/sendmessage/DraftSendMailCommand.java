/*
 * Supplies the two parameter builders for sending from a draft: a draft-editing builder for edits
 * and a plain builder for new mail.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressListener;

public class DraftSendMailCommand<T> extends SendMailParametersFactory<T> {

    public DraftSendMailCommand(ProgressListener<T> progressListener,String draftId) {
        super(progressListener,draftId);
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createEditBuilder() {
        // Edits go through the draft-specific builder, which is created without a type argument.
        return new DraftEditSendMailParameters.DraftEditSendMailBuilder();
    }

    @Override
    public SendMailParameters.SendMailBuilder<T> createNewBuilder() {
        return new SendMailParameters.SendMailBuilder<T>();
    }

}
