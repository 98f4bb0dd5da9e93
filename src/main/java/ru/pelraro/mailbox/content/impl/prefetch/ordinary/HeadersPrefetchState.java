/*
 * Ordinary prefetch state that downloads message headers for its mailbox context and leads into
 * body prefetching, after any state already queued.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.messages.HeadersPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class HeadersPrefetchState extends OrdinaryPrefetchState {

    public HeadersPrefetchState(Prefetcher prefetcher, MailboxContext context) {
        super(prefetcher, context);
        setPrefetchCmd();
    }

    @Override
    protected HeadersPrefetch getPrefetchCmd() {
        return (HeadersPrefetch) prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
        prefetchCmd = new HeadersPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
    }

    @Override
    protected PrefetcherState getNextState() {
        PrefetcherState state = new BodiesPrefetchState(mPrefetcher, getMailboxContext());
        // If a state was already queued as the raw next state, the bodies state is appended after
        // it and the queued state is returned instead, so queued work comes first and bodies still
        // follow.
        if (getRawNextState() != null) {
            getRawNextState().setNextState(state);
            state = getRawNextState();
        }
        return state;
    }

    @Override
    protected OrdinaryPrefetchState getState(MailboxContext context) {
        return new HeadersPrefetchState(mPrefetcher, context);
    }
}
