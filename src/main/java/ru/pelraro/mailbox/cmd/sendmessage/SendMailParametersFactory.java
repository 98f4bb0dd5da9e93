/*
 * Base for the per-flow factories. It stores a progress listener and a message id, and both public
 * methods take a builder from the subclass and preset those two values on it. Callers then set the
 * recipients, body and the rest, and call build.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressListener;

public abstract class SendMailParametersFactory<T> {
    private final ProgressListener<T> progressListener;
    private final String messageId;

    public SendMailParametersFactory(ProgressListener<T> progressListener, String messageId) {
        this.progressListener = progressListener;
        this.messageId = messageId;
    }

    public SendMailParameters.SendMailBuilder<T> createEditParameters() {
        // The message id goes into setSendingModeMessageId, which the parameter classes expose
        // through their draft_msg, fwd_msg and re_msg getters.
        return createEditBuilder().setProgressListener(getProgressListener()).setSendingModeMessageId(getMessageId());
    }

    public SendMailParameters.SendMailBuilder<T> createNewParameters() {
        return createNewBuilder().setProgressListener(getProgressListener()).setSendingModeMessageId(getMessageId());
    }

    private ProgressListener<T> getProgressListener() {
        return progressListener;
    }

    private String getMessageId() {
        return messageId;
    }

    public abstract SendMailParameters.SendMailBuilder<T> createEditBuilder();

    public abstract SendMailParameters.SendMailBuilder<T> createNewBuilder();
}
