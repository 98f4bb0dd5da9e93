/*
 * Prefetch state driven by a new-mail push: it builds a BodyPrefetchCommand for the message id
 * carried by the push, using the data manager's application context and this state's mailbox
 * context.
 */
package ru.pelraro.mailbox.content.impl.prefetch.push;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.util.push.NewMailPush;

public class BodyPrefetchState extends PrefetcherState {

    private final NewMailPush push;

    public BodyPrefetchState(Prefetcher prefetcher, MailboxContext context, NewMailPush push) {
        super(prefetcher, context);
        this.push = push;
        // push must be assigned before this call, since setPrefetchCmd reads push.getMessageId();
        // a null push would fail here in the constructor.
        setPrefetchCmd();
    }

    @Override
    protected CommandRequestFactory getPrefetchCmd() {
        return prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
        CommonDataManager dataManager = mPrefetcher.getDataManager();
        prefetchCmd = new BodyPrefetchCommand(dataManager.getApplicationContext(), getMailboxContext(), push.getMessageId());
    }
}
