/*
 * Prefetches message bodies as one state of the prefetcher's chain. It builds its command when
 * created and, once finished, hands over to the attachments state.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.messages.BodiesPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

/**
 * Second step of the ordinary cycle, between headers and attachments.
 */
public class BodiesPrefetchState extends OrdinaryPrefetchState {

    public BodiesPrefetchState(Prefetcher prefetcher, MailboxContext context) {
        super(prefetcher, context);
        // Creating the command here means every instance, including those made by getState, has
        // its command from the start.
        setPrefetchCmd();
    }

    @Override
    protected BodiesPrefetch getPrefetchCmd() {
        return (BodiesPrefetch) prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
        prefetchCmd = new BodiesPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
    }

    @Override
    protected PrefetcherState getNextState() {
        // If a raw next state is already set, it goes first: it is given the attachments state as
        // its own next state and is returned. The chain then runs that state, then attachments.
        // With no raw next state, attachments follows directly.
        PrefetcherState state = new AttachmentsPrefetchState(mPrefetcher, getMailboxContext());
        if (getRawNextState() != null) {
            getRawNextState().setNextState(state);
            state = getRawNextState();
        }
        return state;
    }

    @Override
    protected OrdinaryPrefetchState getState(MailboxContext context) {
        // Builds a fresh bodies state with its own command for the given context; nothing from
        // this state is carried over.
        return new BodiesPrefetchState(mPrefetcher, context);
    }
}
