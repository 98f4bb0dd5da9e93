/*
 * Shared base for the background prefetch states that react to mailbox, network and battery
 * changes. changeState swaps in a fresh state of the same concrete kind through getState when the
 * profile differs or a refresh is forced. Otherwise it only retargets the current command's
 * folder. onStateChanged starts the command on Wi-Fi with an acceptable battery, and cancels it
 * when the network is missing or the battery is not acceptable.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.messages.FolderIdCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;

public abstract class OrdinaryPrefetchState extends PrefetcherState {

    public OrdinaryPrefetchState(Prefetcher prefetcher, MailboxContext context) {
        super(prefetcher, context);
    }

    @Override
    public void changeState(MailboxContext context, NetworkStateReceiver.NetworkState networkState,
            BatteryStateReceiver.BatteryState batteryState, boolean force) {
        if (!context.getProfile().equals(getMailboxContext().getProfile())) {
            // The new state is built for the incoming context first; this state's own command is
            // then rebuilt on its old context before the prefetcher switches.
            OrdinaryPrefetchState state = getState(context);
            setPrefetchCmd();
            mPrefetcher.setState(state);
        } else if (force) {
            setPrefetchCmd();
            // Same profile but forced: a new state of the same kind replaces this one and keeps
            // the current mailbox context.
            mPrefetcher.setState(getState(getMailboxContext()));
        } else {
            // Same profile and not forced: there is no state switch, and only the existing
            // command's folder id is updated, so the next run targets the folder of context.
            getPrefetchCmd().setFolderId(context.getFolderId());
        }
    }

    @Override
    public void onStateChanged(NetworkStateReceiver.NetworkState networkState,
            BatteryStateReceiver.BatteryState batteryState) {
        if (isWiFi(networkState) && isBatteryOk(batteryState)) {
            // A locked prefetcher skips execution, but nothing is cancelled either.
            if (!mPrefetcher.isLock()) {
                execute();
            }
        } else if (isNetMissing(networkState) || !isBatteryOk(batteryState)) {
            cancel();
        }
    }

    @Override
    protected abstract FolderIdCommand getPrefetchCmd();

    protected abstract OrdinaryPrefetchState getState(MailboxContext context);
}
