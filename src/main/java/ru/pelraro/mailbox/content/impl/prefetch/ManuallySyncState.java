/*
 * Prefetch state that runs a one-off background message sync for its mailbox context and then
 * moves on to headers prefetching via getNextState. The sync is wrapped in a request that reports
 * authorization failures.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;

public class ManuallySyncState extends PrefetcherState {

    public ManuallySyncState(Prefetcher prefetcher, MailboxContext context) {
        super(prefetcher, context);
        setPrefetchCmd();
    }

    @Override
    protected CommandRequestFactory getPrefetchCmd() {
        return prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
        Context context = mPrefetcher.getDataManager().getApplicationContext();
        // Params are built from this state's own mailbox context, so the sync targets the profile
        // this state was created for.
        SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(getMailboxContext(), 0L, 0, 1 * 60);
        prefetchCmd = CommandRequestFactory.createRequestWithNotifyAuthFailure(context,
                getMailboxContext(), new SyncMessagesCommand(context, params, RequestInitiator.BACKGROUND));
    }

    @Override
    protected PrefetcherState getNextState() {
        // Each call builds a fresh HeadersPrefetchState on the same mailbox context rather than
        // reusing an instance.
        return new HeadersPrefetchState(mPrefetcher, getMailboxContext());
    }
}
