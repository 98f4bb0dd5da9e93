/*
 * Listener for prefetcher events. Every overload receives the current network and battery state
 * plus one extra input: nothing, an email id, a mailbox context with a check-new flag, or a
 * mailbox context with a new-mail push message.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.util.push.NewMailPush;

/**
 * Events a prefetcher state reacts to.
 */
public interface OnPrefetcherStateChanged {

    void onStateChanged(NetworkState networkState, BatteryState batteryState);

    void onStateChanged(NetworkState networkState, BatteryState batteryState, String emailId);

    void onStateChanged(MailboxContext context, NetworkState networkState, BatteryState batteryState, boolean isCheckNew);

    void onStateChanged(MailboxContext context, NetworkState networkState, BatteryState batteryState, NewMailPush message);
}
