/*
 * Ordinary prefetch state that downloads attachments for its mailbox context and, once that
 * succeeds, switches the prefetcher back to headers prefetching. getState lets the shared profile
 * and network handling in OrdinaryPrefetchState recreate this same kind of state for another
 * context.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.messages.AttachmentsPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class AttachmentsPrefetchState extends OrdinaryPrefetchState {

    public AttachmentsPrefetchState(Prefetcher prefetcher, MailboxContext context) {
        super(prefetcher, context);
        setPrefetchCmd();
    }

    @Override
    protected AttachmentsPrefetch getPrefetchCmd() {
        return (AttachmentsPrefetch) prefetchCmd;
    }

    @Override
    protected void successufullyComplete() {
        // Switches directly instead of going through getNextState, which throws for this class;
        // the extra false argument is passed through to Prefetcher.setState.
        mPrefetcher.setState(new HeadersPrefetchState(mPrefetcher, getMailboxContext()), false);
    }

    @Override
    protected void setPrefetchCmd() {
        prefetchCmd = new AttachmentsPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
    }

    @Override
    protected PrefetcherState getNextState() {
        throw new UnsupportedOperationException("AttachmentsPrefetchState have not next state.");
    }

    @Override
    protected OrdinaryPrefetchState getState(MailboxContext context) {
        return new AttachmentsPrefetchState(mPrefetcher, context);
    }
}
