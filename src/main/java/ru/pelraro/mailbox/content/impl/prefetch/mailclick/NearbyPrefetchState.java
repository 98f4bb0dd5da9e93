/*
 * Prefetch state that fetches one message by mailId for navigation in its mailbox context, and can
 * continue into attachment prefetching for that same mail. withAttachments decides whether the
 * base completion handling runs. getNextState supplies a MailAttachmentsPrefetchState for the same
 * mail id.
 */
package ru.pelraro.mailbox.content.impl.prefetch.mailclick;

import ru.pelraro.mailbox.cmd.messages.MessageNavigationCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.MailAttachmentsPrefetchState;

public class NearbyPrefetchState extends PrefetcherState {
    private final String mailId;
    private final boolean withAttachments;

    public NearbyPrefetchState(Prefetcher manager, MailboxContext context, String mailId, boolean withAttachments,
                               String folderUrl) {
        super(manager, context);
        this.mailId = mailId;
        this.withAttachments = withAttachments;
        // Both fields are set before this call because setPrefetchCmd reads mailId.
        setPrefetchCmd();
    }

    @Override
    protected MessageNavigationCommand getPrefetchCmd() {
        return (MessageNavigationCommand) prefetchCmd;
    }

    @Override
    protected void successufullyComplete() {
        // When withAttachments is false, completion does nothing here, so this class moves the
        // prefetcher to no further state.
        if (withAttachments) {
            super.successufullyComplete();
        }
    }

    @Override
    protected void setPrefetchCmd() {
        prefetchCmd = new MessageNavigationCommand(mPrefetcher.getDataManager(), getMailboxContext(), mailId);
    }

    @Override
    protected PrefetcherState getNextState() {
        return new MailAttachmentsPrefetchState(mPrefetcher, getMailboxContext(), mailId);
    }
}
