/*
 * Prefetch state that downloads the attachments of the one mail given by mailId, then hands
 * control to headers prefetching. On success it builds a HeadersPrefetchState. If another state
 * was already queued as the raw next state, the headers state is appended after that queued state,
 * which becomes current. Otherwise the headers state becomes current directly.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.messages.MailAttachmentsPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "MailAttachmentsPrefetchState", level = Log.Level.I)
public class MailAttachmentsPrefetchState extends PrefetcherState {
    private static final Log LOG = Log.forClass(MailAttachmentsPrefetchState.class);
    private final String mailId;

    public MailAttachmentsPrefetchState(Prefetcher prefetcher, MailboxContext context, String mailId) {
        super(prefetcher, context);
        this.mailId = mailId;
        // Runs after mailId is assigned because setPrefetchCmd reads it; in the other order the
        // command would be built with a null mail id.
        setPrefetchCmd();
    }

    @Override
    protected MailAttachmentsPrefetch getPrefetchCmd() {
        return (MailAttachmentsPrefetch) prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
        prefetchCmd = new MailAttachmentsPrefetch(mPrefetcher.getDataManager(), mailId, getMailboxContext());
    }

    @Override
    protected void successufullyComplete() {
        HeadersPrefetchState state = new HeadersPrefetchState(mPrefetcher, getMailboxContext());
        // The next state is chained here instead of through getNextState, which throws for this
        // class.
        if (getRawNextState() != null) {
            getRawNextState().setNextState(state);
            mPrefetcher.setState(getRawNextState());
        } else {
            mPrefetcher.setState(state);
        }
    }

    @Override
    protected PrefetcherState getNextState() {
        throw new UnsupportedOperationException("MailAttachmentsPrefetchState has not next state.");
    }

}
